/*
 * The 2 of 5 family: ITF and ITF-14 draw with zxing's ITFWriter, while China Post, Matrix and
 * Industrial 2 of 5 share encode25, which lays the start pattern, the digits and the stop pattern
 * into one boolean array, true for a bar. Only ITF-14 goes through withCheckDigit; the others take
 * their text as it is, apart from ITF's zero padding.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.ITFWriter;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

import java.util.Arrays;
import java.util.stream.IntStream;

public class ItfEncoder extends BarcodeEncoder {
    // Two of each digit's five elements are wide (1 = wide)
    private static final String[] TWO_OF_FIVE = {"00110", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "01010"};

    // Interleaved digits go in pairs: an odd count gets a leading 0.
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        // "123" is sent as "0123"; checking that the characters are digits is left to ITFWriter.
        return new EncodeRequest(BarcodeFormat.ITF, text.length() % 2 == 1 ? "0" + text : text);
    }

    @Override
    public boolean[] encodeBits(String contents) {
        return new ITFWriter().encode(contents);
    }

    /**
     * Non-interleaved 2 of 5, wide = 3 narrow. Matrix-style digits are bar, space, bar, space, bar
     * from the pattern and a narrow space; bars-only digits have five pattern bars each followed by
     * a narrow space.
     */
    static boolean[] encode25(String contents, int[] start, int[] stop, boolean barsOnly) {
        if (!contents.matches("\\d+")) {
            throw new IllegalArgumentException("2 of 5 needs digits: " + contents);
        }
        // Module count: the start and stop widths summed, plus 10 per matrix-style digit (two
        // elements of 3, four of 1) or 14 per bars-only digit (two wide bars, three narrow bars,
        // five narrow spaces). China Post "12" gives 4 + 20 + 5 = 29.
        boolean[] result = new boolean[IntStream.of(start).sum() + contents.length() * (barsOnly ? 14 : 10) + IntStream.of(stop).sum()];
        int pos = appendPattern(result, 0, start, true);
        for (int i = 0; i < contents.length(); ++i) {
            String pattern = TWO_OF_FIVE[contents.charAt(i) - '0'];
            // The even element counts end each digit on a space, so every appendPattern call,
            // which starts with a bar, keeps bars and spaces alternating.
            int[] widths = new int[barsOnly ? 10 : 6];
            Arrays.fill(widths, 1);
            for (int k = 0; k < 5; ++k) {
                if (pattern.charAt(k) == '1') {
                    // Bars-only digits put pattern position k on bar 2k, matrix-style digits on
                    // element k: pattern "10001" gives widths 3,1,1,1,3,1 for matrix style, and
                    // wide first and fifth bars for bars-only.
                    widths[barsOnly ? 2 * k : k] = 3;
                }
            }
            pos += appendPattern(result, pos, widths, true);
        }
        appendPattern(result, pos, stop, true);
        return result;
    }

    // ITF-14 (GTIN-14): 13 digits get their check digit, a wrong one is mended.
    public static final class Itf14Encoder extends ItfEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return withCheckDigit(BarcodeFormat.ITF_14, text, 14);
        }
    }

    // China Post (Code 2 of 5 Data Logic): Matrix 2 of 5 digits between start 1111 and stop 311.
    public static final class ChinaPostEncoder extends BarcodeEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return new EncodeRequest(BarcodeFormat.CHINA_POST, text);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode25(contents, new int[]{1, 1, 1, 1}, new int[]{3, 1, 1}, false);
        }
    }

    public static final class Matrix25Encoder extends BarcodeEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return new EncodeRequest(BarcodeFormat.MATRIX_25, text);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode25(contents, new int[]{4, 1, 1, 1, 1, 1}, new int[]{4, 1, 1, 1, 1}, false);
        }
    }

    public static final class Industrial25Encoder extends BarcodeEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return new EncodeRequest(BarcodeFormat.INDUSTRIAL_25, text);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return encode25(contents, new int[]{3, 1, 3, 1, 1, 1}, new int[]{3, 1, 1, 1, 3}, true);
        }
    }
}
