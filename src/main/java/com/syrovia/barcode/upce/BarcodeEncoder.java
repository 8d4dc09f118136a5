package com.syrovia.barcode.upce;

import com.syrovia.barcode.EncodeException;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;
import com.syrovia.common.StringUtils;
import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;

import java.util.Map;

/**
 * One linear symbology: encodeWithCheck mends the text (check digits, padding), encodeBits turns
 * it into modules (true = bar) or throws when the symbology cannot carry it.
 */
public abstract class BarcodeEncoder {
    public Map<EncodeHintType, Object> hints;

    public abstract EncodeRequest encodeWithCheck(String text);

    public abstract boolean[] encodeBits(String contents);

    // Cuts the text to maxLength; digits shorter than maxLength - 1 are left-padded with fill.
    protected EncodeRequest prepare(BarcodeFormat format, String text, int maxLength, char fill) {
        EncodeRequest request = new EncodeRequest(format, text);
        if (text.length() > maxLength) {
            return new EncodeRequest(request, text.substring(0, maxLength), true);
        }
        if (text.length() < maxLength - 1 && text.matches("\\d*")) {
            return new EncodeRequest(request, StringUtils.repeat(fill, maxLength - 1 - text.length()) + text, true, false);
        }
        return request;
    }

    // GTIN texts (EAN, UPC-A, ITF-14): the check digit is added to length - 1 digits, mended when wrong.
    protected EncodeRequest withCheckDigit(BarcodeFormat format, String text, int length) {
        EncodeRequest request = prepare(format, text, length, '0');
        text = request.text;
        try {
            if (text.length() == length - 1) {
                return new EncodeRequest(request, text + UpcEUtil.checkDigit(text), false, false);
            }
            if (text.length() == length) {
                char check = UpcEUtil.checkDigit(text.substring(0, length - 1));
                if (text.charAt(length - 1) != check) {
                    return new EncodeRequest(request, text.substring(0, length - 1) + check, true);
                }
            }
        } catch (EncodeException ignored) {
            // not digits: encodeBits refuses the text
        }
        return request;
    }

    public static int appendPattern(boolean[] target, int pos, int[] pattern, boolean startColor) {
        boolean color = startColor;
        int added = 0;
        for (int width : pattern) {
            for (int i = 0; i < width; ++i) {
                target[pos + added++] = color;
            }
            color = !color;
        }
        return added;
    }
}
