/*
 * Creates and configures the WebView for its hosting activity and loads one fixed page into it.
 * Cookies are cleared, the user agent is "nc-android/" plus NC.versionName, JavaScript is on and
 * caching is off. Navigation stays inside the view, and loading progress is forwarded to the
 * parent activity given through setParent. getWebView returns null until onCreateView has built
 * the view.
 */
package org.jalbevo.android.ui.currency;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jalbevo.android.NC;
import org.jalbevo.android.ui.WPActionBarActivity;

public class SunatWebViewFragment extends Fragment {

	private WebView webView;
	private WPActionBarActivity parentActivity = null;
	
	public void setParent(WPActionBarActivity theParentActivity) {
		parentActivity = theParentActivity;
	}

	public WebView getWebView() {
		return webView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());

		// Cookie handling is set up through CookieSyncManager first. removeAllCookie then wipes
		// all cookies stored for the app's WebViews, not just this page's.
		CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

		webView.getSettings().setUserAgentString("nc-android/" + NC.versionName);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WordPressWebViewClient());
		webView.setWebChromeClient(new ProgressWebChromeClient());
		webView.loadUrl("http://www.sunat.gob.pe/cl-at-ittipcam/tcS01Alias");
		
		return webView;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected class ProgressWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int progress) {
			// Updates that arrive before setParent has been called are ignored.
			if (parentActivity != null) {
				// Scales the 0 to 100 page progress to the window's 0 to 10000 range, so 100
				// becomes 10000, which marks the load as complete.
				parentActivity.setProgress(progress * 100);
			}
		}

	}
	
	private class WordPressWebViewClient extends WebViewClient {

		/**
		 * Returning true after loading the URL in the same view stops the system from opening
		 * links in an external browser.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Drops cached files, disk included, after every finished page; this works together
			// with LOAD_NO_CACHE.
			view.clearCache(true);
		}
	}
	
}
