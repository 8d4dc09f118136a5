/*
 * Applies the result of an MTU negotiation to the owning DataChannelBLE, ignoring results for any
 * GATT handle that is no longer the owner's current one. On success, the write chunk size becomes
 * the smaller of the negotiated MTU and the owner's mtuSize, minus the 3-byte ATT header. Both
 * outcomes post message 4 with a status and the MTU.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class MtuChangeTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int status;
    private int mtu;

    MtuChangeTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int mtu) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.mtu = mtu;
    }

    @Override
    public final void run() {
        if (callback.owner.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // With mtu 185 and mtuSize 23, this gives 20.
                callback.owner.writeChunkSize = Math.min(mtu, callback.owner.mtuSize) - 3;
                if (DataChannelBLE.logger.isDebugEnabled())
                    DataChannelBLE.logger.debug("MyBluetoothGattCallback mPackageMTU is changed to " + callback.owner.writeChunkSize);
                callback.owner.sendMessage(4, BluetoothGatt.GATT_SUCCESS, mtu);
            } else {
                // Any other status leaves writeChunkSize unchanged and posts GATT_FAILURE.
                callback.owner.sendMessage(4, BluetoothGatt.GATT_FAILURE, mtu);
            }
        }
    }
}
