package com.syrovia.common;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static String substring(String s, int begin, int end) {
        return s == null ? null : s.substring(begin, end);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator));
    }

    /**
     * Splits at each literal separator and keeps empty pieces: "a,,b" gives "a", "", "b". Null gives null.
     */
    public static String[] split(String s, CharSequence separator) {
        return s == null ? null : s.split(Pattern.quote(separator.toString()), -1);
    }

    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    public static String lastChars(String s, int count) {
        if (s == null) {
            return "";
        }
        return s.length() <= count ? s : s.substring(s.length() - count);
    }

    /**
     * Plain string order; null sorts before any string.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /**
     * Version order: dot-separated parts compared one by one, numerically when both are digits
     * ("1.10" > "1.9"), else as strings; missing parts count as "0"; null sorts first.
     */
    public static int compareVersion(String a, String b) {
        if (a == null || b == null) {
            return compare(a, b);
        }
        String[] pa = split(a.trim(), '.');
        String[] pb = split(b.trim(), '.');
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int result;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                x = x.replaceFirst("^0+(?=.)", "");
                y = y.replaceFirst("^0+(?=.)", "");
                result = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            } else {
                result = x.compareTo(y);
            }
            if (result != 0) {
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    public static int codePointAt(CharSequence s, int index) {
        return Character.codePointAt(s, index);
    }

    public static int codePointCount(CharSequence s) {
        return s == null ? 0 : Character.codePointCount(s, 0, s.length());
    }
}
