/*
 * Declares a two-way printer connection: identification, checks against a printer's PrinterParam,
 * a listener for incoming bytes, writes of a byte range, and disconnection. Writer and Options are
 * separate facets for polling write state and toggling RSSI monitoring.
 */
package com.syrovia.data;

import com.syrovia.printer.IDzPrinter2;

/**
 * A connection to a printer that data is written to and read from.
 */
public interface DataChannel {
    String getDeviceName();

    String getAddress();

    boolean hasAttributeFlag(IDzPrinter2.PrinterParam params);

    boolean isLegacyVersion(IDzPrinter2.PrinterParam params);

    void setDataListener(DataReader.Listener listener);

    boolean write(byte[] data, int from, int length, boolean writeWithResp);

    void disconnect();

    interface Writer {
        /**
         * Holds constants only; the private constructor keeps it from being instantiated.
         */
        final class WriteState {
            public static final int IDLE = 0;
            public static final int BUSY = 1;
            public static final int FULL = 2;

            private WriteState() {
            }
        }

        int getWriteState();

        boolean write(byte[] data, int from, int length, boolean writeWithResp);
    }

    interface Options {
        boolean setRssiMonitoring(boolean enable);
    }
}
