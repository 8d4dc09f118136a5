/*
 * EAN-13 and ISBN encoders: both build the request through withCheckDigit with 13 digits and draw
 * with zxing's EAN13Writer, which IsbnEncoder inherits.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

public class Ean13Encoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return withCheckDigit(BarcodeFormat.EAN_13, text, 13);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new EAN13Writer().encode(contents);
    }

    // An EAN-13 (Bookland); an ISBN-10 (hyphens allowed) becomes 978 + its first nine digits.
    public static final class IsbnEncoder extends Ean13Encoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            text = text.replace("-", "");
            // Only a 10-character result is rewritten: "0-306-40615-2" loses its hyphens and
            // becomes "978030640615"; other lengths go on as given.
            return withCheckDigit(BarcodeFormat.ISBN, text.length() == 10 ? "978" + text.substring(0, 9) : text, 13);
        }
    }
}
