package org.jalbevo.android.ui.reader;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.jalbevo.android.NC;

/**
 * The base of the reader's fragments: the WebView settings every page gets.
 */
public class ReaderBaseFragment extends Fragment {

	protected void setDefaultWebViewSettings(WebView webView) {
		webView.getSettings().setUserAgentString("nc-android/" + NC.versionName);
		webView.getSettings().setJavaScriptEnabled(true);
	}
}
