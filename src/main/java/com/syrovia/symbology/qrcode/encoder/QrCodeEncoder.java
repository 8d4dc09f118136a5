/*
 * Wraps zxing's QR encoder: encode translates this code's hint keys into zxing's and keeps the
 * resulting QRCode, and toMatrix copies its module grid into a ByteMatrix of the same size.
 */
package com.syrovia.symbology.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.bitmatrix.ByteMatrix;
import com.syrovia.symbology.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

// A QR code made by zxing's encoder; ENCODING_SEGMENT is zxing's QR_COMPACT (mixed modes).
public final class QrCodeEncoder {
    private final QRCode code;

    private QrCodeEncoder(QRCode code) {
        this.code = code;
    }

    public static QrCodeEncoder encode(String text, ErrorCorrectionLevel level, Map<EncodeHintType, Object> hints) throws WriterException {
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        // Only two hints cross over: MARGIN and ERROR_CORRECTION are ignored here because the
        // level comes as its own argument, and a null hints map throws.
        if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            zxingHints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, hints.get(EncodeHintType.CHARACTER_SET));
        }
        if (hints.containsKey(EncodeHintType.ENCODING_SEGMENT)) {
            // The value is passed in its string form, so Boolean.TRUE arrives as "true".
            zxingHints.put(com.google.zxing.EncodeHintType.QR_COMPACT, hints.get(EncodeHintType.ENCODING_SEGMENT).toString());
        }
        return new QrCodeEncoder(Encoder.encode(text, level, zxingHints));
    }

    // Cells 1 = dark, 0 = light
    public ByteMatrix toMatrix() {
        com.google.zxing.qrcode.encoder.ByteMatrix source = code.getMatrix();
        // The copy is made cell by cell, so changes to the returned matrix never reach the QRCode.
        ByteMatrix matrix = new ByteMatrix(source.getWidth(), source.getHeight());
        for (int y = 0; y < source.getHeight(); ++y) {
            for (int x = 0; x < source.getWidth(); ++x) {
                matrix.setCell(x, y, source.get(x, y));
            }
        }
        return matrix;
    }
}
