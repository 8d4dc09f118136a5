package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class CharacteristicReadEvent extends GattEvent {
    CharacteristicReadEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status) {
        super(callback, gatt, 6, status, null);
    }
}
