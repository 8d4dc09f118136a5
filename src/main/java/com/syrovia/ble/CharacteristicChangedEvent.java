package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class CharacteristicChangedEvent extends GattEvent {
    CharacteristicChangedEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, byte[] value) {
        super(callback, gatt, 258, 0, value);
    }
}
