package org.jalbevo.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.jalbevo.android.schedules.models.ScheduleUser;
import org.jalbevo.android.util.StringUtils;

/**
 * The application: opens the database at start and describes the signed-in user. Sign-in is a
 * stand-in: the user is read from the app's default SharedPreferences (keys in README.md).
 */
public class NC extends Application {
    public static WordPressDB wpDB;
    public static String versionName = "";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        wpDB = new WordPressDB(context);
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAdminUser() {
        return settings().getBoolean("admin_user", false);
    }

    /**
     * The stored schedule user with the latest last access. When none is stored yet, the one the
     * settings describe is stored and returned.
     */
    public static ScheduleUser getCurrentScheduleUser() {
        ScheduleUser scheduleUser = wpDB.fetchLastAccessedScheduleUser();
        if (scheduleUser == null) {
            SharedPreferences settings = settings();
            scheduleUser = new ScheduleUser(settings.getString("schedule_user_ruc", ""),
                    settings.getString("schedule_user_username", ""),
                    settings.getString("schedule_user_name", ""),
                    settings.getString("schedule_user_email", ""),
                    settings.getString("schedule_user_url", ""),
                    settings.getInt("schedule_user_days_before_expiry", 0));
            scheduleUser.id = wpDB.createScheduleUser(scheduleUser);
        }
        return scheduleUser;
    }

    /**
     * A new array of the current user's RUCs on each call, or null when there is none.
     */
    public static String[] getCurrentScheduleUserRucList() {
        String ruc = getCurrentScheduleUser().ruc;
        if (StringUtils.isEmptyOrNull(ruc)) {
            return null;
        }
        String[] rucList = ruc.split(",");
        for (int i = 0; i < rucList.length; i++) {
            rucList[i] = rucList[i].trim();
        }
        return rucList;
    }
}
