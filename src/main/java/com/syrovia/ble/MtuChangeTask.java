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
        // Callbacks from a gatt that is no longer current are dropped.
        if (callback.owner.isCurrentGatt(gatt)) {
            if (status == 0) {
                // The size never exceeds the stored mtuSize, less the 3-byte header. For example,
                // mtu 185 with mtuSize 247 gives 182.
                callback.owner.writeChunkSize = Math.min(mtu, callback.owner.mtuSize) - 3;
                if (DataChannelBLE.logger.isDebugEnabled())
                    DataChannelBLE.logger.debug("MyBluetoothGattCallback mPackageMTU is changed to " + callback.owner.writeChunkSize);
                callback.owner.sendMessage(4, 0, mtu);
            } else {
                // A nonzero status leaves writeChunkSize unchanged and posts 257 where success
                // posts 0.
                callback.owner.sendMessage(4, 257, mtu);
            }
        }
    }
}
