/*
 * Lists reminders from NC.wpDB and offers one delete action. Tapping a row checks it, stores its
 * Reminder in selectedReminder and opens the context menu. The menu adds its Delete entry only
 * while a reminder is selected, and onContextItemSelected deletes that reminder, rebuilds the list
 * and clears the selection. bindListAdapterAndRefreshList builds a new adapter from a fresh fetch,
 * and ReminderActivity also calls it after a save. parentActivity is set in onResume and is used
 * to reopen the note panel once the last reminder is gone.
 */
package org.jalbevo.android.ui.schedules;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.schedules.models.Reminder;

public class ReminderListFragment extends ListFragment {
	
	private RemindersAdapter remindersAdapter = null;
	private List<Reminder> remindersList = null;
	
	private Reminder selectedReminder = null;
	private static final int CONTEXT_MENU_DELETE = 0;
	
	private ReminderActivity parentActivity = null;
	
	@Override
	public void onCreate (Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	public void onActivityCreated (Bundle bundle) {
		super.onActivityCreated(bundle);
		// getListView needs the fragment's view, which exists by this point.
		bindListAdapterAndRefreshList();
	}
	
	@Override
	public void onResume () {
		super.onResume();
		parentActivity = (ReminderActivity)getActivity();
	}
	
	public void bindListAdapterAndRefreshList () {
		ListView listView = getListView();
		// The old adapter is invalidated and detached before a new one is built over the fresh
		// fetch.
		if (remindersAdapter != null) {
			remindersAdapter.notifyDataSetInvalidated();
			setListAdapter(null);
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setDividerHeight(1);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (selectedReminder != null) {
					menu.setHeaderTitle(getResources().getText(R.string.reminder_list_menu_title));
					menu.add(0, CONTEXT_MENU_DELETE, 0, getResources().getText(R.string.reminder_list_menu_delete));
				}
			}
		});
		remindersList = NC.wpDB.fetchReminders();
		// A null fetch becomes an empty list, so the adapter always gets a list to wrap.
		if (remindersList == null) {
			remindersList = new ArrayList<Reminder>();
		}
		remindersAdapter = new RemindersAdapter(getActivity(), remindersList);
		setListAdapter(remindersAdapter);
		remindersAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean handled = false;
		// With no selection the item goes unhandled, and false lets other handlers see it.
		if (selectedReminder != null) {
			if (item.getItemId() == CONTEXT_MENU_DELETE) {
				if (NC.wpDB.deleteReminder(selectedReminder.id)) {
					bindListAdapterAndRefreshList();
					if (NC.wpDB.countReminders() == 0) {
						parentActivity.reminderNoteAddLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			// The selection is cleared whether or not the delete worked, so every tap needs a new
			// selection.
			selectedReminder = null;
			handled = true;
		}
		return handled;
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		l.setItemChecked(position, true);
		// Must be set before the menu opens, because the menu listener checks it to decide whether
		// to add Delete.
		selectedReminder = remindersAdapter.getItem(position);
		getActivity().openContextMenu(v);
	}
	
	@Override
	public void setListAdapter (ListAdapter adapter) {
		super.setListAdapter(adapter);
	}
	
	private class ReminderViewHolder {
		public TextView note = null;
		public TextView created = null;
		
		public ReminderViewHolder (View row) {
			note = (TextView)row.findViewById(R.id.reminder_note);
			created = (TextView)row.findViewById(R.id.reminder_created);
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		if (outState.isEmpty()) {
			// Keep the saved state bundle non-empty to work around a platform bug
			outState.putBoolean("bug_19917_fix", true);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * date is in epoch milliseconds; the flags give the date with an abbreviated month and the
	 * year, followed by the time.
	 */
	private String formatDate (long date) {
		int flags = 0;
		flags |= DateUtils.FORMAT_ABBREV_MONTH;
		flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateTime(getActivity().getApplicationContext(), date, flags);
	}

	public class RemindersAdapter extends ArrayAdapter<Reminder> {
		
		public RemindersAdapter (Context context, List<Reminder> reminders) {
            // Passing the text view id makes super.getView inflate reminder_item and put the
            // item's toString into reminder_note; getView then replaces that text.
            super(context, R.layout.reminder_item, R.id.reminder_note, reminders);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			Reminder reminder = getItem(position);
			
			// The holder is stored in the row's tag, so recycled rows skip findViewById.
			ReminderViewHolder holder = (ReminderViewHolder)row.getTag();
			
			if (holder == null) {
				holder = new ReminderViewHolder(row);
				row.setTag(holder);
			}

			// The note is HTML-escaped before the italic tags are added, so "a<b" shows literally
			// as a<b rather than as markup.
			holder.note.setText(Html.fromHtml("<i>" + TextUtils.htmlEncode(reminder.note) + " </i>"));
			holder.created.setText(formatDate(reminder.created));

			return row;
		}
		
		@Override
		public void notifyDataSetChanged () {
			super.notifyDataSetChanged();
		}
	}
	
}
