/*
 * Exercises the schedules screen in the es-PE locale. An admin creates a year of 120 rows, one per
 * RUC last digit and month. The admin sets due days with a date picker held to the row's month and
 * uploads the year as a CSV file, and a client imports that CSV and sees only the digits of the
 * RUCs in settings. Rows are built through the adapter's getView, so rows off screen can be
 * checked too. The filter spinners are looked up in the action bar's custom view.
 */
package org.jalbevo.android.ui.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jalbevo.android.NC;
import org.jalbevo.android.R;
import org.jalbevo.android.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The schedules screen, on a Spanish (Peru) device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rPE")
public class ScheduleActivityTest {

    /**
     * Weekday names in Calendar.DAY_OF_WEEK order, Sunday first, so DAY_OF_WEEK - 1 indexes the
     * array.
     */
    private static final String[] DAYS = {"Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};

    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    @Rule
    public final TestSupport.DropboxFolder dropbox = new TestSupport.DropboxFolder();

    @Test
    public void adminCreatesTheYearByMonth() {
        TestSupport.signIn(true);
        ScheduleActivity a = start();
        // Before a year exists the admin sees the creation container instead of the list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.schedulesYearCreationContainer).getVisibility());
        createYear(a);
        assertEquals(View.GONE, a.findViewById(R.id.schedulesYearCreationContainer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.schedulesFragmentContainer).getVisibility());
        // 10 digits times 12 months gives 120 rows, ordered by month and then digit, so index =
        // (month - 1) * 10 + digit: row 10 is February digit 0 and row 119 is December digit 9.
        assertEquals(120, list(a).getAdapter().getCount());
        // By month: January's ten digits first.
        assertRow(a, 0, "0", "Enero " + year);
        assertRow(a, 9, "9", "Enero " + year);
        assertRow(a, 10, "0", "Febrero " + year);
        assertRow(a, 119, "9", "Diciembre " + year);
    }

    @Test
    public void adminSetsADueDayOfTheMonthOnly() {
        TestSupport.signIn(true);
        ScheduleActivity a = start();
        createYear(a);
        // September, spelt as in Peru, where the date format writes "setiembre".
        spinner(a, R.id.menuScheduleMonth).setSelection(9);
        TestSupport.idle();
        assertEquals(10, list(a).getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertRow(a, i, String.valueOf(i), "Setiembre " + year);
        }
        pickDate(a, 2, 8, 15);
        // Row 2 is digit 2; the picker's month 8 is September, stored as month 9 with day 15.
        String due = DAYS[new GregorianCalendar(year, 8, 15).get(Calendar.DAY_OF_WEEK) - 1] + " 15 de Setiembre de " + year;
        assertRow(a, 2, "2", due);
        assertEquals(15, NC.wpDB.fetchSchedules(2, 9, year, true).get(0).day);

        // The picker keeps to September; an October date reaching the listener (pre-API 11, no bounds) is refused.
        DatePickerDialog d = openPicker(a, 2);
        d.updateDate(year, 9, 5);
        assertEquals(8, d.getDatePicker().getMonth());
        DatePickerDialog.OnDateSetListener set = ReflectionHelpers.getField(d, "mDateSetListener");
        set.onDateSet(d.getDatePicker(), year, 9, 5);
        TestSupport.idle();
        // The refused date leaves both the shown row and the stored day at 15.
        assertEquals("La fecha elegida no pertenece al mes del cronograma.", TestSupport.latestAlertMessage());
        assertRow(a, 2, "2", due);
        assertEquals(15, NC.wpDB.fetchSchedules(2, 9, year, true).get(0).day);
    }

    @Test
    public void adminUploadsTheYearAsCsv() throws Exception {
        TestSupport.signIn(true);
        ScheduleActivity a = start();
        // A year with no schedules yet is refused, and no file is written.
        shadowOf(a).clickMenuItem(R.id.schedules_refresh);
        TestSupport.answerDropboxLink(a, Activity.RESULT_OK);
        assertEquals("No se encontraron registros.", TestSupport.latestAlertMessage());
        assertFalse(csvFile().exists());

        createYear(a);
        pickDate(a, 14, 1, 20); // row 14: February, digit 4
        shadowOf(a).clickMenuItem(R.id.schedules_refresh);
        TestSupport.idle();
        // The -1 arguments never match a digit, so only digit 4's February line carries day 20 and
        // every other line has day 0.
        assertEquals(csv(4, 2, 20, -1, -1, 0), read());

        // A second upload replaces the file.
        pickDate(a, 119, 11, 9); // December, digit 9
        shadowOf(a).clickMenuItem(R.id.schedules_refresh);
        TestSupport.idle();
        // The file holds both days, so the second upload writes out the whole year again over the
        // old file.
        assertEquals(csv(4, 2, 20, 9, 12, 9), read());
    }

    @Test
    public void clientImportsTheYearAndABadLineChangesNothing() throws Exception {
        // This RUC ends in 1, so the client sees only digit 1.
        TestSupport.settings().edit().putString("schedule_user_ruc", "20123456781").commit();
        TestSupport.signIn(false);
        // Blank and "--" lines are skipped.
        write("1,15,1," + year + "\r\n\r\n-- digito 1\r\n1,0,2," + year + "\r\n7,9,1," + year + "\r\n");
        ScheduleActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.schedulesYearNotFoundContainer).getVisibility());
        a.findViewById(R.id.schedulesImportButton).performClick();
        TestSupport.answerDropboxLink(a, Activity.RESULT_OK);
        assertEquals(View.GONE, a.findViewById(R.id.schedulesYearNotFoundContainer).getVisibility());
        assertEquals(3, NC.wpDB.countYearSchedules(year));
        // The client's digit 1 only.
        assertEquals(2, list(a).getAdapter().getCount());
        String due = DAYS[new GregorianCalendar(year, 0, 15).get(Calendar.DAY_OF_WEEK) - 1] + " 15 de Enero de " + year;
        assertRow(a, 0, "1", due);
        assertRow(a, 1, "1", "Febrero " + year);

        // Line 4 (after a blank and a comment line) has three fields: nothing is stored.
        write("1,20,1," + year + "\r\n\r\n-- x\r\n1,20,2\r\n1,20,3," + year + "\r\n");
        ScheduleActivity b = start();
        shadowOf(b).clickMenuItem(R.id.schedules_upload);
        TestSupport.idle();
        // Line numbers count blank and comment lines too; no line of the file is stored, so
        // January keeps day 15 and does not take the file's 20.
        assertEquals("Datos de cronograma no válidos en la línea 4", TestSupport.latestAlertMessage());
        assertEquals(3, NC.wpDB.countYearSchedules(year));
        assertEquals(2, list(b).getAdapter().getCount());
        assertRow(b, 0, "1", due);
    }

    @Test
    public void clientSeesEachRucDigitsMonthsAndDaysLeft() {
        // The two RUCs end in 1 and 2, so the digit spinner lists both; the setting allows one day
        // before expiry.
        TestSupport.settings().edit().putString("schedule_user_ruc", "20123456781,10456789012")
                .putInt("schedule_user_days_before_expiry", 1).commit();
        TestSupport.signIn(false);
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int today = now.get(Calendar.DAY_OF_MONTH);
        int last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        // This month digit 1 is due on its last day and digit 2 today; other months have no day yet.
        for (int m = 1; m <= 12; m++) {
            // Day 0 marks a month with no due day set.
            NC.wpDB.createSchedule(1, m == month ? last : 0, m, year);
            NC.wpDB.createSchedule(2, m == month ? today : 0, m, year);
        }
        // A last-year row for digit 2 in May, shown only when that year is picked.
        NC.wpDB.createSchedule(2, 0, 5, year - 1);
        ScheduleActivity a = start();
        Spinner digits = spinner(a, R.id.menuScheduleUserRucLastDigit);
        assertEquals(2, digits.getCount());
        assertEquals("1", digits.getItemAtPosition(0));
        assertEquals("2", digits.getItemAtPosition(1));

        int left = last - today;
        // For example, on the 28th of a 30-day month left is 2 and reads "2 días para el
        // vencimiento" in dark green; on the 29th it reads "Vence mañana" and on the 30th "Vence
        // hoy", both in dark red.
        assertMonths(a, "1", month, left > 1 ? left + " días para el vencimiento" : left == 1 ? "Vence mañana" : "Vence hoy",
                left > 1 ? R.color.dark_green : R.color.dark_red);
        digits.setSelection(1);
        TestSupport.idle();
        assertMonths(a, "2", month, "Vence hoy", R.color.dark_red);

        // Years run newest first, next year included from June; last year shows its own rows.
        Spinner years = spinner(a, R.id.menuScheduleYear);
        // From June the year list starts with next year, so last year is at position 2; before
        // June it is at 1.
        int p = month >= 6 ? 2 : 1;
        assertEquals(String.valueOf(year - 1), years.getItemAtPosition(p));
        years.setSelection(p);
        TestSupport.idle();
        // Digit 2 is still selected, so last year has a single row, May.
        assertEquals(1, list(a).getAdapter().getCount());
        assertRow(a, 0, "2", "Mayo " + (year - 1));
    }

    /** The digit's twelve months; only this month's row shows the days left. */
    private void assertMonths(Activity a, String digit, int month, String left, int color) {
        assertEquals(12, list(a).getAdapter().getCount());
        for (int i = 0; i < 12; i++) {
            View row = row(a, i);
            TextView days = (TextView) row.findViewById(R.id.rucScheduleRemainingDays);
            assertEquals(digit, text(row, R.id.rucScheduleRucLastDigit));
            // The message names the month so that a failure shows which row broke.
            assertEquals("month " + (i + 1), i == month - 1 ? View.VISIBLE : View.GONE, days.getVisibility());
            if (i == month - 1) {
                assertEquals(left, days.getText().toString().trim());
                assertEquals(a.getColor(color), days.getCurrentTextColor());
            }
        }
    }

    /** The upload of a fresh year with up to two days set, one line per digit and month. */
    private String csv(int d1, int m1, int day1, int d2, int m2, int day2) {
        // Lines go digit by digit (digit 0's twelve months first), unlike the screen's month-first
        // list, each "digit,day,month,year" ending in CRLF.
        StringBuilder s = new StringBuilder();
        for (int d = 0; d <= 9; d++) {
            for (int m = 1; m <= 12; m++) {
                // A digit and month matching neither slot get day 0.
                int day = d == d1 && m == m1 ? day1 : d == d2 && m == m2 ? day2 : 0;
                s.append(d).append(',').append(day).append(',').append(m).append(',').append(year).append("\r\n");
            }
        }
        return s.toString();
    }

    private File csvFile() {
        return new File(dropbox.root, "Cronogramas/" + year + ".csv");
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(csvFile().toPath()), StandardCharsets.UTF_8);
    }

    private void write(String content) throws Exception {
        csvFile().getParentFile().mkdirs();
        Files.write(csvFile().toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static ScheduleActivity start() {
        return Robolectric.buildActivity(ScheduleActivity.class).setup().get();
    }

    private static Spinner spinner(ScheduleActivity a, int id) {
        // The filters live in the action bar's custom view, so they are looked up there and not in
        // the activity layout.
        return (Spinner) a.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static View row(Activity a, int i) {
        ListView list = list(a);
        // Building the row from the adapter reaches rows past the visible ones, such as row 119.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private static void assertRow(Activity a, int i, String digit, String month) {
        View row = row(a, i);
        assertEquals(digit, text(row, R.id.rucScheduleRucLastDigit));
        assertEquals(month, text(row, R.id.rucScheduleMonth));
    }

    /** Taps the creation button and confirms. */
    private static void createYear(Activity a) {
        a.findViewById(R.id.schedulesCreationButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static DatePickerDialog openPicker(Activity a, int row) {
        shadowOf(list(a)).performItemClick(row);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row and sets its day in the date picker. */
    private void pickDate(Activity a, int row, int month0, int day) {
        DatePickerDialog d = openPicker(a, row);
        // month0 counts from 0 as the picker expects and must fall in the row's month.
        d.updateDate(year, month0, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
