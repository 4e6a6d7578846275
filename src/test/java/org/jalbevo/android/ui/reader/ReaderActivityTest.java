/*
 * Checks that the reader's fragment loads the URL saved under "schedule_user_url" in settings,
 * with the app's user agent and a JavaScript interface named "Android". A subclass records each
 * value passed to setSupportProgress. The test can then see how the page's load progress reaches
 * the activity.
 */
package org.jalbevo.android.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.jalbevo.android.R;
import org.jalbevo.android.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader shows the signed-in user's site and passes its load progress to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /** Records the progress the page reports to the screen. */
    public static class RecordingReaderActivity extends ReaderActivity {
        /**
         * Starts at -1 so that a missing call fails the check instead of looking like progress 0.
         */
        int lastProgress = -1;

        @Override
        public void setSupportProgress(int progress) {
            lastProgress = progress;
            // The real method still runs, so the activity behaves as it does in the app.
            super.setSupportProgress(progress);
        }
    }

    @Test
    public void loadsTheUsersSiteWithProgress() {
        // The setting must be written before the activity is built, because the page loads during
        // setup.
        TestSupport.settings().edit().putString("schedule_user_url", "http://estudio.example/cliente").commit();

        RecordingReaderActivity activity = Robolectric.buildActivity(RecordingReaderActivity.class).setup().get();
        ReaderWebPageFragment fragment = (ReaderWebPageFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_container);
        assertEquals("http://estudio.example/cliente", shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals("nc-android/1.0", fragment.webView.getSettings().getUserAgentString());
        assertNotNull(shadowOf(fragment.webView).getJavascriptInterface("Android"));

        shadowOf(fragment.webView).getWebChromeClient().onProgressChanged(fragment.webView, 45);
        // 45 percent arrives as 4500: the progress is scaled by 100 onto the 0 to 10000 range
        // setSupportProgress takes.
        assertEquals(4500, activity.lastProgress);
    }
}
