package org.jalbevo.android.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import net.simonvt.menudrawer.MenuDrawer;

import org.jalbevo.android.R;
import org.jalbevo.android.ui.currency.CurrencyExchangeRatesActivity;
import org.jalbevo.android.ui.currency.SunatActivity;
import org.jalbevo.android.ui.currency.SunatScheduleMonthlyObligationsActivity;
import org.jalbevo.android.ui.reader.ReaderActivity;
import org.jalbevo.android.ui.schedules.ReminderActivity;
import org.jalbevo.android.ui.schedules.ScheduleActivity;
import org.jalbevo.android.ui.sharedfiles.SharedFilesActivity;

/**
 * The base of every screen: an action bar and a menu drawer that lists every screen.
 */
public class WPActionBarActivity extends SherlockFragmentActivity {

	private static final Class<?>[] MENU_ACTIVITIES = {
		CurrencyExchangeRatesActivity.class,
		SunatActivity.class,
		SunatScheduleMonthlyObligationsActivity.class,
		ScheduleActivity.class,
		ReminderActivity.class,
		SharedFilesActivity.class,
		ReaderActivity.class
	};

	private static final int[] MENU_TITLES = {
		R.string.currency_exchange_rates_activity_title,
		R.string.sunat,
		R.string.schedule_monthly_obligations,
		R.string.title_activity_schedules,
		R.string.reminder_activity_title,
		R.string.shared_files,
		R.string.reader_title
	};

	protected MenuDrawer mMenuDrawer;

	/**
	 * Attaches the menu drawer and sets the layout as the screen's content. Choosing an entry
	 * closes the drawer and starts that screen.
	 */
	protected void createMenuDrawer(int contentLayout) {
		mMenuDrawer = MenuDrawer.attach(this);
		mMenuDrawer.setContentView(contentLayout);

		String[] titles = new String[MENU_TITLES.length];
		for (int i = 0; i < MENU_TITLES.length; i++) {
			titles[i] = getString(MENU_TITLES[i]);
		}

		ListView menuList = new ListView(this);
		menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMenuDrawer.closeMenu();
				if (!MENU_ACTIVITIES[position].equals(WPActionBarActivity.this.getClass())) {
					startActivity(new Intent(WPActionBarActivity.this, MENU_ACTIVITIES[position]));
				}
			}
		});
		mMenuDrawer.setMenuView(menuList);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mMenuDrawer.setupUpIndicator(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mMenuDrawer != null) {
			mMenuDrawer.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * support-v4 r7 builds the layouts' support fragments only in the three-argument factory
	 * method, which the platform no longer calls for a fragment tag.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return onCreateView(name, context, attrs);
	}
}
