package org.jalbevo.android.ui.reader;

import android.os.Bundle;
import android.view.Window;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.ui.WPActionBarActivity;

/**
 * Shows the signed-in user's site in ReaderWebPageFragment.
 */
public class ReaderActivity extends WPActionBarActivity {

	private ReaderWebPageFragment readerWebPageFragment = null;
	private boolean pageLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress feature must be requested before createMenuDrawer sets the content.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		createMenuDrawer(R.layout.reader_activity);
		setTitle(R.string.reader_title);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			readerWebPageFragment = ReaderWebPageFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.reader_fragment_container, readerWebPageFragment).commit();
		} else {
			readerWebPageFragment = (ReaderWebPageFragment) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_container);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The fragment's WebView exists once the fragment has started with the activity.
		if (!pageLoaded && readerWebPageFragment.webView != null) {
			readerWebPageFragment.webView.loadUrl(NC.getCurrentScheduleUser().url);
			pageLoaded = true;
		}
	}
}
