/*
 * Splits an r-type link id into a trailing type digit and a base-32 rule, and returns null when
 * the rule is empty or decodeBase32 rejects it.
 */
package com.syrovia.shortlink;

import com.syrovia.ble.BluetoothPrinterConnection;

/**
 * r 类型短链，链路ID为 base32 编号
 */
public final class TypeRLink extends ShortLinkBase {
    private TypeRLink(String pattern, String data, String linkId, String modifier, String additionalData, int type) {
        super(pattern, data, linkId, modifier, additionalData, type);
    }

    protected static TypeRLink parse(String pattern, String data, String linkId, String modifier, String additionalData) {
        // The caller guarantees a trailing digit, so type is 0..9.
        int type = linkId.charAt(linkId.length() - 1) - '0';
        String rule = linkId.substring(0, linkId.length() - 1);
        // The rest must be a base-32 id (1 to 6 of A-Z and 2-7).
        if (rule.isEmpty() || BluetoothPrinterConnection.decodeBase32(rule) < 0) {
            return null;
        }

        // The stored link id is the rule without its digit: "AB3" is kept as "AB" with type 3.
        return new TypeRLink(pattern, data, rule, modifier, additionalData, type);
    }
}
