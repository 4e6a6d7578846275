/*
 * Shows SunatWebViewFragment inside the menu-drawer layout and registers itself as the fragment's
 * parent, so page-load progress reaches this window's progress bar. The Back key first steps back
 * through the web page history and leaves the activity only when there is no history left.
 */
package org.jalbevo.android.ui.currency;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import org.jalbevo.android.R;
import org.jalbevo.android.ui.WPActionBarActivity;

public class SunatActivity extends WPActionBarActivity {

	private SunatWebViewFragment sunatWebViewFragment = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		createMenuDrawer(R.layout.sunat);
		setTitle( getResources().getText(R.string.sunat) );
		
		setProgressBarIndeterminateVisibility(true);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is declared in the layout, so it exists once the drawer content has been
		// created. setParent then connects its progress callbacks to this activity.
		sunatWebViewFragment = (SunatWebViewFragment) fragmentManager.findFragmentById(R.id.sunatWebViewFragment);
		
		sunatWebViewFragment.setParent(this);
	}
	
	@Override
	public void onBackPressed() {
		if ( sunatWebViewFragment.getWebView().canGoBack() ) {
			sunatWebViewFragment.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	
}
