package com.syrovia.barcode;

public class EncodeException extends Exception {
    public EncodeException(String message) {
        super(message);
    }
}
