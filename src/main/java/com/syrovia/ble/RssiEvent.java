package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class RssiEvent extends GattEvent {
    RssiEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int rssi) {
        super(callback, gatt, 5, status, rssi);
    }
}
