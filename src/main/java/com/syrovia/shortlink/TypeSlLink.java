package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.ble.BluetoothPrinterConnection;

/**
 * sl 类型短链，链路ID为 UUID
 */
public final class TypeSlLink extends ShortLinkBase {
    private TypeSlLink(String pattern, String data, String linkId, String ruleId, String checkCode, int type) {
        super(pattern, data, linkId, ruleId, checkCode, type);
    }


    protected static TypeSlLink parse(String pattern, String data, String linkId, String ruleId, String checkCode) {
        // The caller guarantees a trailing digit, so type is 0..9.
        int type = linkId.charAt(linkId.length() - 1) - 48;
        String rule = linkId.substring(0, linkId.length() - 1);
        String lm;
        switch (rule.length()) {
            case 32:
            case 36:
                // The rest must be a 32- or 36-character UUID and is stored uppercase with dashes.
                lm = BluetoothPrinterConnection.normalizeUuid(rule);
                if (TextUtils.isEmpty(lm)) {
                    return null;
                }

                return new TypeSlLink(pattern, data, lm, ruleId, checkCode, type);
            default:
                return null;
        }
    }
}
