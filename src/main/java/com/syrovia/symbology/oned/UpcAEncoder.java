/*
 * UPC-A encoder: withCheckDigit completes the request to 12 digits, and the bars are EAN-13's for
 * the same digits with a leading 0.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

public final class UpcAEncoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return withCheckDigit(BarcodeFormat.UPC_A, text, 12);
    }

    // A UPC-A is the EAN-13 led by 0, as zxing's UPCAWriter writes it.
    @Override
    public boolean[] encodeBits(String contents) {
        // Any other length throws before zxing sees the text.
        if (contents.length() != 12) {
            throw new IllegalArgumentException("UPC-A needs 12 digits");
        }
        return new EAN13Writer().encode("0" + contents);
    }
}
