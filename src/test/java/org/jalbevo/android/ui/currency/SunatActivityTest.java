/*
 * Checks the two SUNAT web screens: each activity hosts a WebView fragment that loads a fixed page
 * with the app's user agent. The exchange-rate test also drives navigation: a link loads inside
 * the same WebView, and Back walks the WebView's history first. It finishes the activity only when
 * there is no history left. The monthly-obligations test checks its page and the activity title.
 */
package org.jalbevo.android.ui.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.jalbevo.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The SUNAT pages load in their WebViews with the app's user agent.
 */
@RunWith(RobolectricTestRunner.class)
public class SunatActivityTest {

    @Test
    public void exchangeRatePageLoadsAndBackWalksItsHistory() {
        // setup() runs the lifecycle through resume, so the fragment has already loaded its page
        // when it is looked up.
        SunatActivity activity = Robolectric.buildActivity(SunatActivity.class).setup().get();
        SunatWebViewFragment fragment = (SunatWebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.sunatWebViewFragment);
        WebView webView = fragment.getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("http://www.sunat.gob.pe/cl-at-ittipcam/tcS01Alias", shadowWebView.getLastLoadedUrl());
        assertEquals("nc-android/1.0", webView.getSettings().getUserAgentString());
        // JavaScript must be on for the page to work inside the WebView.
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // A link followed inside the page stays in the WebView; Back returns from it first.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.sunat.gob.pe/otra"));
        assertEquals("http://www.sunat.gob.pe/otra", shadowWebView.getLastLoadedUrl());
        // The shadow reports whatever canGoBack value is set here, and counts goBack calls.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        // One goBack call while the activity keeps running means Back was taken by the page
        // history.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, Back falls through to the activity, which finishes.
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void monthlyObligationsPageLoads() {
        SunatScheduleMonthlyObligationsActivity activity = Robolectric
                .buildActivity(SunatScheduleMonthlyObligationsActivity.class).setup().get();
        SunatScheduleMonthlyObligationsWebViewFragment fragment = (SunatScheduleMonthlyObligationsWebViewFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.sunatScheduleMonthlyObligationsWebViewFragment);
        assertEquals("http://www.sunat.gob.pe/cl-ti-itcronobligme/fvS01Alias",
                shadowOf(fragment.getWebView()).getLastLoadedUrl());
        assertEquals("Obligaciones mensuales", activity.getTitle().toString());
    }
}
