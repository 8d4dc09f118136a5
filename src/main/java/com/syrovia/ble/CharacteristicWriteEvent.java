package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class CharacteristicWriteEvent extends GattEvent {
    CharacteristicWriteEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status) {
        super(callback, gatt, 257, status, null);
    }
}
