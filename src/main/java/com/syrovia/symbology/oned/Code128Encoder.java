/*
 * Code 128 encoder: it has no check step of its own, the text passes unchanged, and zxing's
 * Code128Writer picks the code sets and adds the checksum.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.Code128Writer;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

public final class Code128Encoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return new EncodeRequest(BarcodeFormat.CODE_128, text);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new Code128Writer().encode(contents);
    }
}
