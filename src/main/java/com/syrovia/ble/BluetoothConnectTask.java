/*
 * Installs a newly connected device and GATT handle on its DataChannelBLE owner. It also resets
 * the sizing fields to their starting values: the default 23-byte ATT MTU, a 20-byte write chunk
 * (MTU minus the 3-byte header), and a chunk size of 5.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

final class BluetoothConnectTask implements Runnable {
    private DataChannelBLE owner;
    private BluetoothDevice device;
    private BluetoothGatt gatt;

    BluetoothConnectTask(DataChannelBLE owner, BluetoothDevice device, BluetoothGatt gatt) {
        this.owner = owner;
        this.device = device;
        this.gatt = gatt;
    }
    @Override
    public final void run() {
        // Locking on the owner means code that synchronizes on it never sees the new handle paired
        // with stale sizes.
        synchronized (this.owner) {
            this.owner.device = device;
            this.owner.gatt = gatt;
            this.owner.mtuSize = 23;
            this.owner.writeChunkSize = 20;
            this.owner.chunkSize = 5;
        }
    }
}
