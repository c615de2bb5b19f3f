package com.amazon.whisperlink.util;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Equal, or both null. */
    public static boolean sameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
