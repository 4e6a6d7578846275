/*
 * Shows SunatScheduleMonthlyObligationsWebViewFragment inside the menu-drawer layout with its own
 * title. It registers itself as the fragment's parent, so the progress of loading pages drives
 * this window's progress bar. The Back key first moves back through the WebView's history and
 * falls through to normal activity back handling only when there is no earlier page.
 */
package org.jalbevo.android.ui.currency;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import org.jalbevo.android.R;
import org.jalbevo.android.ui.WPActionBarActivity;

public class SunatScheduleMonthlyObligationsActivity extends WPActionBarActivity {

	private SunatScheduleMonthlyObligationsWebViewFragment sunatWebViewFragment = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		createMenuDrawer(R.layout.sunat_schedule_monthly_obligations);
		setTitle( getResources().getText(R.string.schedule_monthly_obligations) );
		
		setProgressBarIndeterminateVisibility(true);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looked up from the inflated layout; getWebView is valid here because the fragment's view
		// is created with the layout.
		sunatWebViewFragment = (SunatScheduleMonthlyObligationsWebViewFragment) fragmentManager.findFragmentById(R.id.sunatScheduleMonthlyObligationsWebViewFragment);
		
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
