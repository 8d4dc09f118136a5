package com.syrovia.common;

import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.common.BitMatrix;
import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A Data Matrix made by zxing, one module per cell at width and height 0. zxing's compact
 * encoder is used because it switches character sets (ECI) for text the given one cannot hold.
 */
public class DataMatrixEncoder {
    public static BitMatrix encode(String text, BarcodeFormat format, int width, int height, Map<EncodeHintType, Object> hints) {
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        zxingHints.put(com.google.zxing.EncodeHintType.DATA_MATRIX_COMPACT, Boolean.TRUE);
        if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            zxingHints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, hints.get(EncodeHintType.CHARACTER_SET));
        }
        return new DataMatrixWriter().encode(text, com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height, zxingHints);
    }
}
