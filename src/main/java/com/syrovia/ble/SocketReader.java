package com.syrovia.ble;

import com.syrovia.io.InputReader;

import java.io.InputStream;

/**
 * The reader of a Bluetooth socket connection's input stream.
 */
final class SocketReader extends InputReader {
    SocketReader(BluetoothPrinterConnection connection, InputStream in) {
        super(connection, in);
    }
}
