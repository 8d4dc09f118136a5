package com.syrovia.common;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static int parseInt(String s, int defValue) {
        NumberValue value = NumberValue.parse(s);
        return value == null ? defValue : value.intValue;
    }

    public static String toHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }
}
