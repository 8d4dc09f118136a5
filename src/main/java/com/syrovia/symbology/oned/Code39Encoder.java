/*
 * Three Code 39 family encoders that put the text unchanged into their requests and differ in
 * encodeBits. Plain Code 39 rejects anything outside its 43 characters, Code 93 leaves everything
 * to zxing, and the extended form rewrites each character into plain Code 39 characters or pairs
 * before the same zxing writer draws them.
 */
package com.syrovia.symbology.oned;

import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.symbology.BarcodeFormat;

public final class Code39Encoder extends BarcodeEncoder {
    @Override
    public EncodeRequest encodeWithCheck(String text) {
        return new EncodeRequest(BarcodeFormat.CODE_39, text);
    }

    // Only the 43 characters of plain Code 39; zxing alone would switch other text to full ASCII.
    @Override
    public boolean[] encodeBits(String contents) {
        // An empty string passes this check, while lower case fails, e.g. "abc" throws; text like
        // that needs ExtendedCode39Encoder.
        if (!contents.matches("[0-9A-Z\\-. $/+%]*")) {
            throw new IllegalArgumentException("Not Code 39: " + contents);
        }
        return new Code39Writer().encode(contents);
    }

    // zxing writes Code 93's full ASCII shifts and both check characters.
    public static final class Code93Encoder extends BarcodeEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return new EncodeRequest(BarcodeFormat.CODE_93, text);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            return new Code93Writer().encode(contents);
        }
    }

    // Full ASCII Code 39: every character but A-Z, 0-9, space, '-' and '.' becomes a pair led by $, %, / or +.
    public static final class ExtendedCode39Encoder extends BarcodeEncoder {
        @Override
        public EncodeRequest encodeWithCheck(String text) {
            return new EncodeRequest(BarcodeFormat.ECODE_39, text);
        }

        @Override
        public boolean[] encodeBits(String contents) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < contents.length(); ++i) {
                char c = contents.charAt(i);
                // Branch order matters: the pass-through test runs before the range tests, so
                // digits never reach the ':' case, and '/' and ':' need their own branches because
                // the ranges on either side skip over them.
                if (c > 127) {
                    throw new IllegalArgumentException("Not ASCII: " + c);
                } else if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == ' ' || c == '-' || c == '.') {
                    out.append(c);
                } else if (c == 0) {
                    out.append("%U");
                } else if (c < 27) {
                    // Control codes 1 to 26 map to $A..$Z, e.g. a line feed (10) becomes $J; codes
                    // 27 to 31 become %A..%E.
                    out.append('$').append((char) ('A' + c - 1));
                } else if (c < ' ') {
                    out.append('%').append((char) ('A' + c - 27));
                } else if (c <= ',') {
                    // '!' to ',' become /A../L, e.g. '#' (35) gives /C.
                    out.append('/').append((char) ('A' + c - '!'));
                } else if (c == '/') {
                    out.append("/O");
                } else if (c == ':') {
                    out.append("/Z");
                } else if (c <= '?') {
                    // ';' to '?' continue the % series at %F..%J, and '[' to '_' continue it at
                    // %K..%O.
                    out.append('%').append((char) ('F' + c - ';'));
                } else if (c == '@') {
                    out.append("%V");
                } else if (c <= '_') {
                    out.append('%').append((char) ('K' + c - '['));
                } else if (c == '`') {
                    out.append("%W");
                } else if (c <= 'z') {
                    // Lower case becomes + and its capital, so "ab" is encoded as "+A+B"; '{' to
                    // 127 end at %P..%T.
                    out.append('+').append((char) ('A' + c - 'a'));
                } else {
                    out.append('%').append((char) ('P' + c - '{'));
                }
            }
            return new Code39Writer().encode(out.toString());
        }
    }
}
