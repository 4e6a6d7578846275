/*
 * Shows the saved reminders above a note entry panel that can be shown or hidden. The add menu
 * item toggles the panel and swaps its icon. The panel's button saves the trimmed text through
 * NC.wpDB, refreshes ReminderListFragment and closes the panel by sending the stored menu item
 * back through onOptionsItemSelected. onResume opens the panel by itself when there are no
 * reminders, but only after the menu has been created. Back closes an open panel before it leaves
 * the screen.
 */
package org.jalbevo.android.ui.schedules;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.ui.WPActionBarActivity;
import org.jalbevo.android.util.DeviceUtils;
import org.jalbevo.android.util.StringUtils;

public class ReminderActivity extends WPActionBarActivity {

	private ReminderListFragment remindersListFragment = null;

	public LinearLayout reminderNoteAddLayout = null;
	private EditText reminderNoteText = null;
	private ImageButton reminderNoteAddButton = null;

	private MenuItem reminderNoteAddMenuItem = null;
	
	/**
	 * Lets the anonymous listeners pass this Activity where a context is needed.
	 */
	private Activity getActivity () {
		return this;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the content view, so it must run before any findViewById call below.
		createMenuDrawer(R.layout.reminder_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle(R.string.reminder_activity_title);

		reminderNoteAddLayout = (LinearLayout)findViewById(R.id.reminder_note_layout);
		reminderNoteText = (EditText)findViewById(R.id.reminder_note_text);
		reminderNoteAddButton = (ImageButton)findViewById(R.id.reminder_note_button);
		reminderNoteAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				hideKeyboard();
				final String reminderNote = reminderNoteText.getText().toString().trim();
				// Text that is empty or only whitespace is ignored, and the panel stays open.
				if (StringUtils.isNotEmptyOrNull(reminderNote)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run () {
							// createReminder returns -1 when the insert fails; any other value
							// counts as saved.
							if (NC.wpDB.createReminder(reminderNote) > -1) {
								remindersListFragment.bindListAdapterAndRefreshList();
								// The panel is visible while its button is being clicked, so this
								// toggle hides it and sets the icon back to the add icon.
								onOptionsItemSelected(reminderNoteAddMenuItem);
								// Cleared only on success, so the typed note is kept when the save
								// fails.
								reminderNoteText.setText("");
							} else {	
								Toast.makeText(getActivity(), getString(R.string.reminder_unable_to_save), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});

		// The list fragment comes from the inflated layout rather than from a transaction.
		remindersListFragment = (ReminderListFragment)getSupportFragmentManager().findFragmentById(R.id.reminders_list_fragment);
		remindersListFragment.setListShown(true);
		
		if (NC.wpDB.countReminders() == 0)
			Toast.makeText(this, getString(R.string.reminder_activity_empty_note), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.reminder_menu, menu);
		reminderNoteAddMenuItem = menu.findItem(R.id.reminder_note_add_menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		
		// onResume can run before onCreateOptionsMenu, and until then there is no item to toggle.
		if (reminderNoteAddMenuItem != null) {
			if ((reminderNoteAddLayout.getVisibility() == View.GONE) && (NC.wpDB.countReminders() == 0))
				onOptionsItemSelected(reminderNoteAddMenuItem);
		}
	}

	private void hideKeyboard () {
		DeviceUtils.hideKeyboard(getActivity(), reminderNoteText.getApplicationWindowToken());
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.reminder_note_add_menu) {
			// The visibility of the panel is the only state here; the icon always shows the action
			// the next tap will take.
			if (reminderNoteAddLayout.getVisibility() == View.VISIBLE) {
				item.setIcon(R.drawable.clip_add);
				reminderNoteAddLayout.setVisibility(View.GONE);
			} else {
				reminderNoteAddLayout.setVisibility(View.VISIBLE);
				item.setIcon(R.drawable.clip_close);
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		// An open panel takes the back press first, and a second press leaves the screen.
		if (reminderNoteAddLayout.getVisibility() == View.GONE) {
			super.onBackPressed();
		} else {
			reminderNoteAddLayout.setVisibility(View.GONE);
		}
	}

}
