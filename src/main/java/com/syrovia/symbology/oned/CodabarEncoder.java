/*
 * Codabar encoder: the request carries the text unchanged with no check character, and encodeBits
 * returns zxing's CodaBarWriter modules, one boolean per module, true for a bar.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.CodaBarWriter;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

// zxing adds the start and stop characters A...A when the text has none.
public final class CodabarEncoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return new EncodeRequest(BarcodeFormat.CODABAR, text);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new CodaBarWriter().encode(contents);
    }
}
