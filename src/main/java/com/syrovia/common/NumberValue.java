package com.syrovia.common;

public final class NumberValue {
    public final int intValue;

    private NumberValue(int intValue) {
        this.intValue = intValue;
    }

    /**
     * A decimal integer (trimmed), else null.
     */
    public static NumberValue parse(String s) {
        try {
            return new NumberValue(Integer.parseInt(s.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
