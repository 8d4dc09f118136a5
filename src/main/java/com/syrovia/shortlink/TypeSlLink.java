/*
 * Handles short links of pattern "sl". The link ID's last digit is the type, and the rest must be
 * a 32- or 36-character UUID, stored normalized and upper-cased; any other length returns null.
 */
package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.ble.BluetoothPrinterConnection;

/**
 * sl 类型短链，链路ID为 UUID
 */
public final class TypeSlLink extends ShortLinkBase {
    private TypeSlLink(String pattern, String data, String linkId, String modifier, String additionalData, int type) {
        super(pattern, data, linkId, modifier, additionalData, type);
    }


    protected static TypeSlLink parse(String pattern, String data, String linkId, String modifier, String additionalData) {
        // For example, 32 hex characters followed by 3 give type 3 and the hyphenated UUID.
        int type = linkId.charAt(linkId.length() - 1) - '0';
        String rule = linkId.substring(0, linkId.length() - 1);
        String uuid;
        switch (rule.length()) {
            case 32:
            case 36:
                uuid = BluetoothPrinterConnection.normalizeUuid(rule);
                if (TextUtils.isEmpty(uuid)) {
                    return null;
                }

                return new TypeSlLink(pattern, data, uuid, modifier, additionalData, type);
            default:
                return null;
        }
    }
}
