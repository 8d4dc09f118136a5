/*
 * Handles short links of pattern "p", whose link ID packs a version and two values into five
 * characters. parse decodes the ID into a two-digit version, a size from sizeTable and a checksum
 * of up to 9 bits. isValid then checks a scanned string against those three values.
 */
package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.barcode.writer.LinearBarcodeWriter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.common.StringUtils;

/**
 * 短链类型p
 */
public final class TypeOneLink extends ShortLinkParser {
    private int variant;
    private int checksum;
    private String ver;
    public static final int[] sizeTable = new int[]{305, 180, 203, 300, 600};

    private TypeOneLink(String pattern, String data, String linkId, String modifier, String additionalData, String ver, int firstValue, int variant, int checksum) {
        super(pattern, data, linkId, modifier, additionalData);
        this.ver = ver;
        this.variant = variant;
        this.checksum = checksum;
    }

    public final boolean isValid(String input) {
        // The input must have at least 10 characters and end in the stored version, ignoring case.
        // It must also parse through BluetoothUtils to a non-INVALID result whose variant equals
        // the decoded size, and computeHash of it must equal the stored checksum.
        if (TextUtils.isEmpty(input))
            return false;

        final int LENGTH_LIMIT = 10;
        if (input.length() < LENGTH_LIMIT)
            return false;

        if (!StringUtils.lastChars(input, 2).equalsIgnoreCase(this.ver))
            return false;

        BluetoothUtils.ScanResult result = new BluetoothUtils.ScanResult();
        if (BluetoothUtils.parse(input, result) == BluetoothUtils.ResultCode.INVALID)
            return false;

        if (this.variant != result.variant)
            return false;

        return (computeHash(input) == this.checksum);
    }

    protected static TypeOneLink parse(String pattern, String data, String linkId, String modifier, String additionalData) {
        // Characters 0 to 2 must each map through charToValue into 0-63, and characters 3 and 4
        // must be digits, which become ver.
        if (linkId.length() != 5)
            return null;

        String ver = linkId.substring(3, 5);
        if (!TextUtils.isDigitsOnly(ver))
            return null;

        int firstValue = LinearBarcodeWriter.Segment.charToValue(linkId.charAt(0));
        if (firstValue < 0 || firstValue >= 64)
            return null;

        int variant = LinearBarcodeWriter.Segment.charToValue(linkId.charAt(1));
        if (variant < 0 || variant >= 64)
            return null;

        int checksum = LinearBarcodeWriter.Segment.charToValue(linkId.charAt(2));
        if (checksum < 0 || checksum >= 64)
            return null;

        // The upper 3 bits of the second value become bits 6-8 of the checksum, and its low 3
        // bits select the size. For example, 10 adds 64 to the checksum and gives variant 203.
        checksum |= (variant >>> 3) << 6;
        variant &= 0x7;
        // The low values 5, 6 and 7 fall outside sizeTable and stay as those raw numbers.
        if (variant < sizeTable.length) {
            variant = sizeTable[variant];
        }

        return new TypeOneLink(pattern, data, linkId, modifier, additionalData, ver, firstValue, variant, checksum);
    }
}
