package org.jalbevo.android.util;

public class DateTimeUtils {
    /**
     * Milliseconds since the epoch.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
