package com.syrovia.barcode.upce;

import com.syrovia.barcode.EncodeException;

public final class UpcEUtil {
    private UpcEUtil() {
    }

    // GS1 check digit (UPC-A, EAN, ITF-14): weights 3 and 1 alternate from the rightmost digit.
    public static char checkDigit(String digits) throws EncodeException {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; --i, weight = 4 - weight) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                throw new EncodeException("Not a digit: " + c);
            }
            sum += (c - '0') * weight;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}
