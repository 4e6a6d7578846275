/*
 * Device helpers: hiding the soft keyboard for a window, and formatting byte counts for display.
 */
package org.jalbevo.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class DeviceUtils {
    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the input service or the window token is missing.
        if (inputMethodManager != null && windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more: 512 is "512 B", 2048 is
     * "2.0 KB", 3145728 is "3.0 MB".
     */
    public static String toUnits(long bytes) {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Counts below 1024 are printed as whole bytes, with no decimal.
        if (bytes < 1024) {
            return bytes + " " + units[0];
        }
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB; for example, 3145728
        // becomes 3072, then 3.0 MB. Larger counts stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The default locale picks the decimal separator, so "2.0 KB" can show as "2,0 KB".
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
