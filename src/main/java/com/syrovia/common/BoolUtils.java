package com.syrovia.common;

public final class BoolUtils {
    private BoolUtils() {
    }

    /**
     * "true"/"1" and "false"/"0" (any case, trimmed); anything else gives the default.
     */
    public static boolean toBoolean(String s, boolean defValue) {
        if (s == null) {
            return defValue;
        }
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return false;
        }
        return defValue;
    }
}
