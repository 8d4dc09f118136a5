package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

/**
 * A GATT callback handed to the channel's state machine as one message, dropped when its gatt is
 * no longer the current one.
 */
class GattEvent implements Runnable {
    private final DataChannelBLE.GattCallback callback;
    private final BluetoothGatt gatt;
    private final int what;
    private final int arg1;
    private final Object obj;

    GattEvent(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int what, int arg1, Object obj) {
        this.callback = callback;
        this.gatt = gatt;
        this.what = what;
        this.arg1 = arg1;
        this.obj = obj;
    }

    @Override
    public final void run() {
        if (callback.owner.isCurrentGatt(gatt)) {
            callback.owner.sendMessage(what, arg1, obj);
        }
    }
}
