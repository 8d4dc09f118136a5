/*
 * EAN-8 encoder: the request goes through withCheckDigit for 8 digits, and the modules come from
 * zxing's EAN8Writer.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.EAN8Writer;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

public final class Ean8Encoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return withCheckDigit(BarcodeFormat.EAN_8, text, 8);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new EAN8Writer().encode(contents);
    }
}
