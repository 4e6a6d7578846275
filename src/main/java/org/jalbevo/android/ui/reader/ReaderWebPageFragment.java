/*
 * Shows a reader page in a WebView. onCreateView inflates the layout, applies the base fragment's
 * WebView settings and then turns caching off, adds a script bridge named "Android" only on API 17
 * and up, and passes load progress to the hosting ReaderActivity. onPause stops any load in
 * progress and clears the cache. The public webView field is set only in onCreateView, so it stays
 * null until the view exists.
 */
package org.jalbevo.android.ui.reader;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jalbevo.android.R;

public class ReaderWebPageFragment extends ReaderBaseFragment {
	
	public WebView webView;
	
	public static ReaderWebPageFragment newInstance () {
		return new ReaderWebPageFragment();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_readerwebpage, container, false);
		webView = (WebView) view.findViewById(R.id.web_view);
		setDefaultWebViewSettings(webView);
		// Set after the shared defaults so that caching stays off whatever those defaults choose.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Before API 17 a page's script could reach any public method through the bridge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    webView.addJavascriptInterface(new JavaScriptInterface(getActivity().getApplicationContext()), "Android");
		}
		webView.setWebViewClient(new DetailWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged (WebView view, int progress) {
		    	// The callback can still fire after the fragment is detached, and then there is no
		    	// activity whose progress could be updated.
		    	if (getActivity() != null) {
		    		((ReaderActivity)getActivity()).setSupportProgress(progress * 100);
		    	}
		    }		 
		});
		return view;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause () {
		super.onPause();
		if (webView != null) {
			webView.stopLoading();
			// Passing true also removes cached files on disk, along with the RAM cache.
			webView.clearCache(true);
		}
	}
	
	protected class DetailWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished (WebView view, String url) {
			// Asks the view to measure itself again now that the content is loaded.
			webView.requestLayout();
			super.onPageFinished(view, url);
		}
	}

}
