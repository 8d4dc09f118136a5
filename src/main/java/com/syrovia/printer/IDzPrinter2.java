/*
 * A mutable parameter holder passed to DataChannel's attribute and version checks.
 */
package com.syrovia.printer;

/**
 * The printer's parameters that a data channel consults.
 */
public interface IDzPrinter2 {
    final class PrinterParam {
        public int attributeFlags;
        public String softwareVersion;
    }
}
