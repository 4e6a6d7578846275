package org.jalbevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the screen tests share: the signed-in user's settings, a Dropbox folder with AsyncTasks run
 * in line, and the answers a person gives to the Dropbox link, context menus and alerts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static void signIn(boolean admin) {
        settings().edit().putBoolean("admin_user", admin).commit();
    }

    /**
     * Gives each test a new empty folder that plays the Dropbox, and runs AsyncTasks' background
     * work at once (their results wait for idle()).
     */
    public static class DropboxFolder extends ExternalResource {
        public File root;

        @Override
        protected void before() throws IOException {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            root = Files.createTempDirectory("dropbox").toFile();
            System.setProperty("dropbox.root", root.getAbsolutePath());
        }

        @Override
        protected void after() {
            System.clearProperty("dropbox.root");
        }
    }

    /** Answers the Dropbox link screen the activity started last. */
    public static void answerDropboxLink(Activity activity, int resultCode) {
        ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(link.intent, resultCode, null);
        idle();
    }

    /** Chooses an entry of the context menu shown last. */
    public static void chooseContextMenuItem(int position) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        idle();
    }

    public static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }
}
