package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class ConnectionStateEvent extends GattEvent {
    ConnectionStateEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        super(callback, gatt, 1, newState, null);
    }
}
