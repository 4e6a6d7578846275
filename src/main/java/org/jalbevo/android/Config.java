package org.jalbevo.android;

import android.content.Context;
import android.os.Environment;

import java.util.Calendar;

public class Config {
    /**
     * Shared files are downloaded here when external storage is mounted and writable.
     */
    public static final String EXTERNAL_STORAGE_DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/NC/Descargas";

    public static int schedulesCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 1 for January to 12 for December.
     */
    public static int schedulesCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int schedulesStartYear(Context context) {
        return context.getResources().getInteger(R.integer.schedules_start_year);
    }
}
