/*
 * Recognizes short-link URLs and hands them to a pattern-specific parser. parseUrl checks the
 * host, takes a pattern and a code from the path, verifies the code's last character against
 * computeCheckChar, splits the rest into a link ID and a modifier, and dispatches on the pattern
 * to one of four subclasses. computeHash supplies the weighted character sum used by the check
 * character and by TypeOneLink. Every rejection, including any exception, ends as null.
 */
package com.syrovia.shortlink;

import android.text.TextUtils;

import com.syrovia.common.StringUtils;

import java.net.URL;

/**
 短链解析器: 根据构造体进行链接解析, 如果是短链, 则创建对应类型解析器处理
 */
public class ShortLinkParser {

    protected ShortLinkParser(String pattern, String data, String linkId, String modifier, String additionalData) {
    }

    /**
     * 强校验ASCII码值
     */
    private static char computeCheckChar(String pattern, String corpus) {
        if (TextUtils.isEmpty(pattern)) {
            return 0;
        }
        if (TextUtils.isEmpty(corpus)) {
            return 0;
        }

        int checksum;
        int radix;
        if ("p".equalsIgnoreCase(pattern)) {
            // Pattern "p" keeps the code's case and reduces modulo 51, while other patterns are
            // upper-cased and reduced modulo 25. For non-negative hashes, the index selects A-Z
            // then a-y for "p", and A-Y for the rest. For example, pattern "p" with corpus "AB"
            // has hashes 133 and 49, and 133*17 + 49*19 = 3192; then 3192 % 51 = 30, which gives
            // 'e'.
            checksum = computeHash(pattern) * 17 + computeHash(corpus) * 19;
            radix = 51;
        } else {
            pattern = StringUtils.toUpperCase(pattern);
            corpus = StringUtils.toUpperCase(corpus);
            checksum = computeHash(pattern) * 17 + computeHash(corpus) * 19;
            radix = 25;
        }

        int i = checksum % radix;
        if (i >= 0) {
            if (i < 26) {
                return (char) ('A' + i);
            }
            if (i < 52) {
                return (char) ('a' + (i - 26));
            }
            if (i < 62) {
                return (char) ('0' + (i - 52));
            }
            if (i == 62) {
                return '-';
            }
            if (i == 63) {
                return '_';
            }
        }

        return 0;
    }

    /**
     * 短码值的校验值计算
     */
    public static int computeHash(String input) {
        if (TextUtils.isEmpty(input)) {
            return 0;
        }

        int result = 0;

        // Each character is weighted by 13*i + 17 for its position i, and the sum is then taken
        // modulo 253. For "AB", 65*17 + 66*30 = 3085, and 3085 % 253 = 49. Case changes the
        // result, so callers upper-case first where they need to.
        for (int i = 0; i < input.length(); i++) {
            result = result + input.charAt(i) * (i * 13 + 17);
        }

        result %= 253;

        return result;
    }

    public static ShortLinkParser parseUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }

        urlStr = urlStr.trim();
        // A link whose scheme has lost its leading 'h' is repaired before parsing.
        if (StringUtils.startsWith(urlStr, "ttps://links.example/l/"))
            urlStr = 'h' + urlStr;

        try {
            URL url = new URL(urlStr);
            if (!StringUtils.isEqual("links.example", url.getHost()))
                return null;

            String path = url.getPath();
            if (TextUtils.isEmpty(path))
                return null;

            // Leading and trailing slashes are stripped so that the split yields only the inner
            // segments.
            for (; path.startsWith("/"); path = path.substring(1)) {
            }

            for (; path.endsWith("/"); path = path.substring(0, path.length() - 1)) {
            }

            String pattern;
            String[] data = StringUtils.split(path, '/');
            if (data == null || data.length <= 0) {
                return null;
            }

            String code;
            // One segment means pattern "p" with that segment as the code. With more segments, the
            // first (at most two characters) is the pattern, the second is the code, and any
            // further segments are ignored.
            if (data.length == 1) {
                if (TextUtils.isEmpty(data[0]))
                    return null;

                code = data[0];
                pattern = "p";
            } else {
                if (TextUtils.isEmpty(data[0]) || data[0].length() > 2)
                    return null;

                if (TextUtils.isEmpty(data[1]))
                    return null;

                pattern = StringUtils.toLowerCase(data[0]);
                code = data[1];
            }

            String query = url.getQuery();

            if (TextUtils.isEmpty(code))
                return null;

            final int MIN_LENGTH = 4;
            // Four characters is the minimum: the check character, a two-character modifier and a
            // one-character link ID.
            if (code.length() < MIN_LENGTH)
                return null;

            int checkIdx = code.length() - 1;

            // The code is upper-cased before the check, so non-"p" codes compare the same way
            // computeCheckChar hashes them.
            if (!"p".equalsIgnoreCase(pattern))
                code = StringUtils.toUpperCase(code);

            if (computeCheckChar(pattern, code.substring(0, checkIdx)) != code.charAt(checkIdx))
                return null;

            // 拆分链路ID与其后的附加数据
            String linkId;
            String modifier;
            splitModifier:
            {
                // If the character two before the check is not a digit, those last two characters
                // (starting with a letter) are the modifier. Otherwise the modifier is one
                // character. For example, "ABC12D" gives linkId "ABC1" and modifier "2", and "9K1M"
                // gives "9" and "K1".
                int modifierIndex = checkIdx - 2;
                if (!Character.isDigit(code.charAt(modifierIndex))) {
                    linkId = code.substring(0, modifierIndex);
                    modifier = code.substring(modifierIndex, checkIdx);
                    if (Character.isAlphabetic(modifier.charAt(0))) {
                        break splitModifier;
                    }

                    return null;
                }

                linkId = code.substring(0, checkIdx - 1);
                modifier = code.substring(checkIdx - 1, checkIdx);
            }

            // The link ID must end in a digit; the l and sl parsers read that digit as the link
            // type.
            if (!Character.isDigit(linkId.charAt(linkId.length() - 1)))
                return null;

            if ("p".equalsIgnoreCase(pattern)) {
                return TypeOneLink.parse("p", code, linkId, modifier, query);
            } else if ("l".equalsIgnoreCase(pattern)) {
                return TypePatternLink.parse("l", code, linkId, modifier, query);
            } else if ("r".equalsIgnoreCase(pattern)) {
                return TypeRLink.parse("r", code, linkId, modifier, query);
            } else if ("sl".equalsIgnoreCase(pattern)) {
                return TypeSlLink.parse("sl", code, linkId, modifier, query);
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }
}
