package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class DescriptorWriteEvent extends GattEvent {
    DescriptorWriteEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status) {
        super(callback, gatt, 3, status, null);
    }
}
