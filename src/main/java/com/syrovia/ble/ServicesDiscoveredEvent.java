package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class ServicesDiscoveredEvent extends GattEvent {
    ServicesDiscoveredEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status) {
        super(callback, gatt, 2, status, null);
    }
}
