package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public final class BluetoothUtils {
    private BluetoothUtils() {
    }

    public enum ResultCode {
        INVALID, VALID
    }

    public static final class ScanResult {
        public int variant;
    }

    /**
     * Null when the device is null or its name may not be read.
     */
    public static String getName(BluetoothDevice device) {
        try {
            return device == null ? null : device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAddress(BluetoothDevice device) {
        return device == null ? null : device.getAddress();
    }

    public static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A printer's identity string is MODEL-VARIANT-SERIAL (e.g. "P2-203-0042A701"): at least three
     * '-'-separated fields, the second a decimal number, which becomes result.variant.
     */
    public static ResultCode parse(String input, ScanResult result) {
        String[] fields = input == null ? new String[0] : input.split("-");
        if (fields.length < 3 || !fields[1].matches("\\d{1,9}")) {
            return ResultCode.INVALID;
        }
        result.variant = Integer.parseInt(fields[1]);
        return ResultCode.VALID;
    }
}
