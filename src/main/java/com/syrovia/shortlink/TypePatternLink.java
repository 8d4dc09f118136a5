package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.ble.BluetoothPrinterConnection;

import java.util.regex.Pattern;

/**
 * l 类型短链
 */
public final class TypePatternLink extends ShortLinkBase {
    private TypePatternLink(String pattern, String data, String linkId, String ruleId, String checkCode, int type) {
        super(pattern, data, linkId, ruleId, checkCode, type);
    }

    protected static TypePatternLink parse(String pattern, String data, String linkId, String ruleId, String checkCode) {
        // The caller guarantees a trailing digit, so type is 0..9.
        int type = linkId.charAt(linkId.length() - 1) - 48;
        String rule = linkId.substring(0, linkId.length() - 1);
        String lm;
        switch (rule.length()) {
            case 32:
            case 36:
                // UUID-length rules are stored normalized, uppercase with dashes.
                lm = BluetoothPrinterConnection.normalizeUuid(rule);
                if (TextUtils.isEmpty(lm)) {
                    return null;
                }

                return new TypePatternLink(pattern, data, lm, ruleId, checkCode, type);
            default:
                // Other rules are checked by first letter. 'A' and 'G' need odd length and 'B' and
                // 'P' need even, and each must also match its regex. Codes here were already
                // uppercased.
                switch (rule.charAt(0)) {
                    case 65:
                        if ((rule.length() & 1) != 1) {
                            return null;
                        }

                        if (!Pattern.matches("^A[A-Z0-9]{2,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 66:
                        if ((rule.length() & 1) != 0) {
                            return null;
                        }

                        if (!Pattern.matches("^BQ[0-9]{6,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 71:
                        if ((rule.length() & 1) != 1) {
                            return null;
                        }

                        if (!Pattern.matches("^G[A-Z0-9]{2,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 80:
                        if ((rule.length() & 1) != 0) {
                            return null;
                        }

                        if (!Pattern.matches("^PJBQ[0-9]{8,12}$", rule)) {
                            return null;
                        }
                        break;
                    default:
                        return null;
                }

                // Non-UUID rules are stored unchanged.
                return new TypePatternLink(pattern, data, rule, ruleId, checkCode, type);
        }
    }
}
