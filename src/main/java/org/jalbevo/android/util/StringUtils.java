package org.jalbevo.android.util;

public class StringUtils {
    public static boolean isEmptyOrNull(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmptyOrNull(String value) {
        return !isEmptyOrNull(value);
    }

    /**
     * The last length characters of value, or all of it when it is shorter.
     */
    public static String right(String value, int length) {
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(value.length() - length);
    }
}
