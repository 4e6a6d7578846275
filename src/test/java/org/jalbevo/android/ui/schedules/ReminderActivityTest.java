/*
 * Walks the reminders screen through one lifecycle: empty start, adding two notes, then listing
 * and deleting them. The add panel follows the reminder count. It opens once the menu exists and
 * nothing is stored, closes after each save and after a deletion that leaves rows, and reopens
 * when the last reminder goes. Stored reminders are counted through wpDB, and rows are read from
 * the list's children after TestSupport.idle.
 */
package org.jalbevo.android.ui.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Reminders are added, listed newest first with their time, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

    @Test
    public void addListAndDeleteReminders() {
        ActivityController<ReminderActivity> controller = Robolectric.buildActivity(ReminderActivity.class).setup();
        ReminderActivity activity = controller.get();
        assertEquals("No hay recordatorios. Agregue uno.", ShadowToast.getTextOfLatestToast());
        // With no reminders the add panel opens once the screen comes back with its menu.
        assertEquals(View.GONE, activity.reminderNoteAddLayout.getVisibility());
        // Pausing and resuming lets the screen reach its menu; only then does the empty state open
        // the add panel.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.reminderNoteAddLayout.getVisibility());

        EditText note = (EditText) activity.findViewById(R.id.reminder_note_text);
        View save = activity.findViewById(R.id.reminder_note_button);
        note.setText("   ");
        // A note of spaces only is refused, and nothing is stored.
        save.performClick();
        assertEquals(0, NC.wpDB.countReminders());

        note.setText("Declarar IGV");
        save.performClick();
        // Saving closes the panel and clears the note.
        assertEquals(View.GONE, activity.reminderNoteAddLayout.getVisibility());
        assertEquals("", note.getText().toString());
        // The panel closed on save, so the menu item reopens it for the second note.
        shadowOf(activity).clickMenuItem(R.id.reminder_note_add_menu);
        note.setText("Pagar AFP");
        save.performClick();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.idle();
        assertEquals(2, list.getCount());
        View first = list.getChildAt(0);
        // The later note is row 0 because the newest comes first, and its creation time is filled
        // in.
        assertEquals("Pagar AFP", ((TextView) first.findViewById(R.id.reminder_note)).getText().toString().trim());
        assertTrue(((TextView) first.findViewById(R.id.reminder_created)).getText().length() > 0);
        assertEquals("Declarar IGV", ((TextView) list.getChildAt(1).findViewById(R.id.reminder_note)).getText().toString().trim());

        shadowOf(list).performItemClick(0);
        // Context item 0 deletes; one row is left, so the panel stays closed.
        TestSupport.chooseContextMenuItem(0);
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, activity.reminderNoteAddLayout.getVisibility());

        // Deleting the last reminder opens the add panel.
        shadowOf(list).performItemClick(0);
        TestSupport.chooseContextMenuItem(0);
        assertEquals(0, NC.wpDB.countReminders());
        assertEquals(View.VISIBLE, activity.reminderNoteAddLayout.getVisibility());
    }
}
