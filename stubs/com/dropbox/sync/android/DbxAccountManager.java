// Stand-in for the Dropbox Sync API (a local folder plays the Dropbox), written for this project.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Links the app to the Dropbox. Linking needs no credentials here: startLink records the link in
 * a private preferences file of the stand-in and returns through DbxLinkActivity.
 */
public class DbxAccountManager {

    static final String PREFS_NAME = "dropbox_standin";
    private static final String KEY_LINKED = "linked";

    private final Context context;

    private DbxAccountManager(Context context) {
        this.context = context;
    }

    /** The app key and secret are not needed by the local stand-in. */
    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /** The linked account, or null when none is linked. */
    public DbxAccount getLinkedAccount() {
        return isLinked() ? new DbxAccount(this, context) : null;
    }

    /** Links at once, then reports RESULT_OK to the activity under requestCode. */
    public void startLink(Activity activity, int requestCode) {
        prefs().edit().putBoolean(KEY_LINKED, true).commit();
        activity.startActivityForResult(new Intent(activity, DbxLinkActivity.class), requestCode);
    }

    boolean isLinked() {
        return prefs().getBoolean(KEY_LINKED, false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
