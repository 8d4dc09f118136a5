/*
 * Adapts DataChannelBLE's hooks to LPAPI: every incoming byte is read as a job status, state and
 * RSSI changes are forwarded unfiltered, and only failed writes are reported, because success
 * waits for the printer's status byte.
 */
package com.syrovia.lpapi;

import android.bluetooth.BluetoothDevice;

import com.syrovia.ble.BluetoothUtils;
import com.syrovia.ble.DataChannelBLE;
import com.syrovia.printer.IDzPrinter;

/**
 * The P2's BLE channel: hands its states, RSSI readings, write results and the printer's status
 * byte to LPAPI.
 */
final class LabelChannel extends DataChannelBLE {
    private final LPAPI api;

    LabelChannel(LPAPI api) {
        super(null);
        this.api = api;
        // Any nonzero byte counts as a failed print.
        setDataListener(value -> api.onJobAnswer(value == 0));
    }

    // Connects on the main thread, where the state machine runs.
    void open(BluetoothDevice device) {
        post(() -> {
            // A connect that cannot even start is turned into a Disconnected state report.
            if (!connect(device)) api.onConnectFailed();
        });
    }

    @Override
    public synchronized String getAddress() {
        return BluetoothUtils.getAddress(device);
    }

    @Override
    protected void setPrinterState(IDzPrinter.PrinterState state) {
        api.onPrinterState(state);
    }

    @Override
    protected void onRssiChanged(int rssi) {
        api.onRssi(rssi);
    }

    @Override
    protected void onWriteFinished(byte[] data, boolean success) {
        if (!success) api.onJobAnswer(false);
    }
}
