/*
 * Handles short links of pattern "l". The link ID's final digit becomes the type, and the
 * characters before it form a rule. The rule is accepted either as a UUID or as one of four
 * letter-prefixed formats.
 */
package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.ble.BluetoothPrinterConnection;

import java.util.regex.Pattern;

/**
 * l 类型短链
 */
public final class TypePatternLink extends ShortLinkBase {
    private TypePatternLink(String pattern, String data, String linkId, String modifier, String additionalData, int type) {
        super(pattern, data, linkId, modifier, additionalData, type);
    }

    protected static TypePatternLink parse(String pattern, String data, String linkId, String modifier, String additionalData) {
        // parseUrl has already required this character to be a digit, so type is 0-9.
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

                // For UUID rules, the normalized, upper-cased UUID replaces the raw rule as the
                // stored link ID.
                return new TypePatternLink(pattern, data, uuid, modifier, additionalData, type);
            default:
                // Each prefix fixes the length parity as well as the pattern. A and G rules have
                // an odd length of 3 to 13 upper-case letters and digits. B rules are BQ plus 6-12
                // digits with an even total, and P rules are PJBQ plus 8-12 digits with an even
                // total. For example, linkId BQ1234567 gives type 7 and rule BQ123456. A
                // single-digit linkId leaves the rule empty, so charAt throws, which parseUrl
                // turns into null.
                switch (rule.charAt(0)) {
                    case 'A':
                        if ((rule.length() & 1) != 1) {
                            return null;
                        }

                        if (!Pattern.matches("^A[A-Z0-9]{2,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 'B':
                        if ((rule.length() & 1) != 0) {
                            return null;
                        }

                        if (!Pattern.matches("^BQ[0-9]{6,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 'G':
                        if ((rule.length() & 1) != 1) {
                            return null;
                        }

                        if (!Pattern.matches("^G[A-Z0-9]{2,12}$", rule)) {
                            return null;
                        }
                        break;
                    case 'P':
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

                return new TypePatternLink(pattern, data, rule, modifier, additionalData, type);
        }
    }
}
