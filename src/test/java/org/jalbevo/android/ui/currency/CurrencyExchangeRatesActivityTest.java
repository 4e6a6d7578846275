/*
 * Drives the exchange-rates screen through Robolectric: an admin adds, refuses, deletes and
 * uploads rates, and a client downloads rate files and imports one. Helpers sign in, open the add
 * panel, work the date picker and read rows back. storeRate and publish seed wpDB or the
 * TestSupport.DropboxFolder directly, so each test begins from a known state. Every rate is a
 * January day of the current year, so rateFile and json produce the path and JSON the screen
 * writes and reads. Each action is followed by TestSupport.idle before the list or the store is
 * checked.
 */
package org.jalbevo.android.ui.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The exchange-rates screen, from the app's start. Rates are days of January of the list's year. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeRatesActivityTest {

    /**
     * Read once per test; every date, file path and JSON below uses this year with month January.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    @Rule
    public final TestSupport.DropboxFolder dropbox = new TestSupport.DropboxFolder();

    /**
     * true signs in as admin, whose tests add, delete and upload; false signs in the client, whose
     * tests download.
     */
    private CurrencyExchangeRatesActivity start(boolean admin) {
        TestSupport.signIn(admin);
        return Robolectric.buildActivity(CurrencyExchangeRatesActivity.class).setup().get();
    }

    /** Opens the panel if hidden, picks January `day` in the date picker, types the rates and saves. */
    private void save(Activity a, int day, String purchase, String sale) {
        // A successful save hides the panel (see the first test), so a second save must reopen it
        // from the menu.
        if (a.findViewById(R.id.currencyExchangeRatesAdd_layout).getVisibility() != View.VISIBLE) {
            shadowOf(a).clickMenuItem(R.id.action_add_currency_exchange_rate);
        }
        a.findViewById(R.id.currencyExchangeRateAdd_dateInput).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePickerDialog, while wpDB and the file names count January as
        // 1.
        picker.updateDate(year, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ((EditText) a.findViewById(R.id.currencyExchangeRateAdd_purchaseInput)).setText(purchase);
        ((EditText) a.findViewById(R.id.currencyExchangeRateAdd_saleInput)).setText(sale);
        a.findViewById(R.id.currencyExchangeRateAdd_saveButton).performClick();
        TestSupport.idle();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** Row pos's date, purchase and sale as shown. */
    private static TextView[] row(Activity a, int pos) {
        // getChildAt only returns rows already laid out, so pending work is flushed first and pos
        // must be a visible row.
        TestSupport.idle();
        View v = list(a).getChildAt(pos);
        return new TextView[] {v.findViewById(R.id.textFecha), v.findViewById(R.id.textCompra), v.findViewById(R.id.textVenta)};
    }

    private void assertRow(Activity a, int pos, int day, String purchase, String sale) {
        TextView[] r = row(a, pos);
        // The expected date is formatted with the same default-locale pattern, not hard-coded, so
        // it holds for any year.
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy").format(new GregorianCalendar(year, 0, day).getTime()), r[0].getText().toString());
        assertEquals(purchase, r[1].getText().toString());
        assertEquals(sale, r[2].getText().toString());
    }

    private static int color(Activity a, int id) {
        return a.getResources().getColor(id);
    }

    private void storeRate(int day, String purchase, String sale) {
        // Month 1 here is January, unlike the picker's 0.
        NC.wpDB.createCurrencyExchangeRate(year, 1, day, new BigDecimal(purchase), new BigDecimal(sale));
    }

    private File rateFile(int day) {
        // %02d pads the day, so day 7 maps to "<year>-01-07.txt" inside the year's folder under
        // "Tipos de Cambio".
        return new File(dropbox.root, String.format("Tipos de Cambio/%d/%d-01-%02d.txt", year, year, day));
    }

    /** The JSON of a rate file as the upload writes it; null leaves the sale rate out. */
    private String json(int day, String purchase, String sale) {
        // Keys come in the order the upload writes them, so the upload test can compare the file
        // text exactly; a null sale leaves out the sale_rate pair, which the download test uses as
        // an unreadable file.
        return "{\"effective_year\":" + year + ",\"effective_month\":1,\"effective_day\":" + day
                + ",\"currency_code\":\"USD\",\"parity_currency_code\":\"PEN\",\"purchase_rate\":" + purchase
                + (sale == null ? "" : ",\"sale_rate\":" + sale) + "}";
    }

    private void publish(int day, String purchase, String sale) throws Exception {
        rateFile(day).getParentFile().mkdirs();
        Files.write(rateFile(day).toPath(), json(day, purchase, sale).getBytes(StandardCharsets.UTF_8));
    }

    /** The client taps the download button of the panel. */
    private static void download(Activity a) {
        // A first download also needs answerDropboxLink before any result appears.
        a.findViewById(R.id.currencyExchangeRatesAdd_downloadButton).performClick();
        TestSupport.idle();
    }

    @Test
    public void adminAddsTwoDaysListedNewestFirstInRed() {
        CurrencyExchangeRatesActivity a = start(true);
        // With no stored rates the screen opens with this toast.
        assertEquals("Aún no hay tipos de cambio registrados.", ShadowToast.getTextOfLatestToast());
        save(a, 7, "3", "3.81256");
        // After a valid save the add panel hides.
        assertEquals(View.GONE, a.rateAddLayout.getVisibility());
        save(a, 8, " 3.7 ", "1234.5");
        assertEquals(2, list(a).getCount());
        // Day 8 is row 0 because the newest date comes first. Shown values: " 3.7 " is trimmed and
        // shown as 3.7, "1234.5" gains a grouping comma as "1,234.5", "3" shows as "3.0", and
        // "3.81256" shows four decimals as "3.8126".
        assertRow(a, 0, 8, "3.7", "1,234.5");
        assertRow(a, 1, 7, "3.0", "3.8126");
        // Both dates stay alert red because neither rate has been uploaded yet; the upload test
        // shows the colour turning normal.
        assertEquals(color(a, R.color.alert_red), row(a, 0)[0].getCurrentTextColor());
        assertEquals(color(a, R.color.alert_red), row(a, 1)[0].getCurrentTextColor());
        assertEquals(new BigDecimal("3.7"), NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(year, 1, 8).purchaseRate);
    }

    @Test
    public void blankOrInvalidRateAndTakenDayAreRefusedInTheToast() {
        // Day 7 is taken before the screen opens, so the later save of day 7 hits the duplicate
        // check.
        storeRate(7, "3.7", "3.75");
        CurrencyExchangeRatesActivity a = start(true);
        String intro = "No se pudo guardar el tipo de cambio:\n";
        // Each refusal shows the same intro plus one reason line ending in a newline; a purchase
        // rate of spaces only counts as missing.
        save(a, 8, "  ", "3.75");
        assertEquals(intro + "Ingrese el tipo de cambio de compra.\n", ShadowToast.getTextOfLatestToast());
        save(a, 8, "3.7", "abc");
        assertEquals(intro + "El tipo de cambio de venta no es válido.\n", ShadowToast.getTextOfLatestToast());
        save(a, 7, "3.8", "3.85");
        assertEquals(intro + "Ya existe un tipo de cambio para esa fecha.\n", ShadowToast.getTextOfLatestToast());
        // None of the three refused saves stored anything, so only the seeded day 7 remains.
        assertEquals(1, NC.wpDB.countCurrencyExchangeRates());
        assertEquals(1, list(a).getCount());
        assertRow(a, 0, 7, "3.7", "3.75");
    }

    @Test
    public void rateDeletedFromItsContextMenu() {
        storeRate(7, "3.7", "3.75");
        storeRate(8, "3.8", "3.85");
        CurrencyExchangeRatesActivity a = start(true);
        // Row 0 is day 8 (newest first); context item 0 deletes it.
        shadowOf(list(a)).performItemClick(0);
        TestSupport.chooseContextMenuItem(0);
        assertEquals(1, list(a).getCount());
        assertRow(a, 0, 7, "3.7", "3.75");
        assertNull(NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(year, 1, 8));
    }

    @Test
    public void adminUploadsRateAsDatedJsonFileAndRowTurnsNormal() throws Exception {
        storeRate(7, "3.7", "3.75");
        CurrencyExchangeRatesActivity a = start(true);
        shadowOf(list(a)).performItemClick(0);
        // Context item 1 uploads; the first upload asks for the Dropbox link, which is answered as
        // accepted.
        TestSupport.chooseContextMenuItem(1);
        TestSupport.answerDropboxLink(a, Activity.RESULT_OK);

        // The file must match json(7, ...) exactly, key order included.
        assertEquals(json(7, "3.7", "3.75"), new String(Files.readAllBytes(rateFile(7).toPath()), StandardCharsets.UTF_8));
        // A positive uploadTime marks the rate as uploaded, and its date turns from alert red to
        // the normal row colour.
        assertTrue(NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(year, 1, 7).uploadTime > 0);
        assertEquals(color(a, R.color.listrow_color), row(a, 0)[0].getCurrentTextColor());

        // Uploading again (already linked) replaces the file without an error alert.
        shadowOf(list(a)).performItemClick(0);
        TestSupport.chooseContextMenuItem(1);
        assertEquals("Espere, por favor…", TestSupport.latestAlertMessage()); // the progress, no error after it
        // The same file name is reused, so the year folder still holds a single file.
        assertEquals(1, rateFile(7).getParentFile().list().length);
    }

    @Test
    public void clientImportsPickedFileAndPickingItAgainOverwritesTheDay() throws Exception {
        publish(7, "3.7", "3.75");
        publish(8, "3.8", "3.85");
        // A file that is not a rate sits in the same folder and must not show up in the selector.
        new File(rateFile(7).getParentFile(), ".DS_Store").createNewFile(); // not a rate: left out
        CurrencyExchangeRatesActivity a = start(false);
        shadowOf(a).clickMenuItem(R.id.action_add_currency_exchange_rate); // opens the panel
        download(a);
        TestSupport.answerDropboxLink(a, Activity.RESULT_OK);
        Spinner selector = (Spinner) a.findViewById(R.id.currencyExchangeRatesAdd_ratesFilesSelector);
        // Three entries: the prompt at position 0, then one for each rate file, with ".DS_Store"
        // left out.
        assertEquals(3, selector.getCount());
        assertEquals("Seleccione un tipo de cambio", selector.getItemAtPosition(0));
        SimpleDateFormat fileDate = new SimpleDateFormat("EEEE, d MMMM yyyy");
        // Each file entry is a tab followed by its date with full weekday and month names.
        assertEquals("\t" + fileDate.format(new GregorianCalendar(year, 0, 7).getTime()), selector.getItemAtPosition(1));
        assertEquals("\t" + fileDate.format(new GregorianCalendar(year, 0, 8).getTime()), selector.getItemAtPosition(2));
        // Position 2 imports only day 8; day 7 is listed but not imported, so the list has one
        // row.
        selector.setSelection(2);
        TestSupport.idle();
        assertEquals(1, list(a).getCount());
        assertRow(a, 0, 8, "3.8", "3.85");

        publish(8, "3.9", "3.95"); // the practice republishes that day
        download(a);
        selector.setSelection(2);
        TestSupport.idle();
        // Picking the republished day again replaces its row instead of adding a second one.
        assertEquals(1, NC.wpDB.countCurrencyExchangeRates());
        assertEquals(1, list(a).getCount());
        assertRow(a, 0, 8, "3.9", "3.95");
    }

    @Test
    public void downloadWithoutYearFolderEmptyFolderOrBadFileAlerts() throws Exception {
        CurrencyExchangeRatesActivity a = start(false);
        Spinner selector = (Spinner) a.findViewById(R.id.currencyExchangeRatesAdd_ratesFilesSelector);
        shadowOf(a).clickMenuItem(R.id.action_add_currency_exchange_rate);
        download(a); // no year folder
        TestSupport.answerDropboxLink(a, Activity.RESULT_OK);
        // Without a year folder the search dialog stays up and no file list is set, so the adapter
        // is null.
        assertEquals("Buscando tipos de cambio en Dropbox", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(selector.getAdapter());

        rateFile(7).getParentFile().mkdirs();
        download(a);
        // An existing but empty year folder gives this message instead, and still no file list.
        assertEquals("No hay tipos de cambio publicados para este año.", TestSupport.latestAlertMessage());
        assertNull(selector.getAdapter());

        publish(7, "3.7", null); // no sale rate
        download(a);
        selector.setSelection(1);
        TestSupport.idle();
        // The file without sale_rate shows org.json's missing-key message, and nothing is stored
        // or listed.
        assertEquals("No value for sale_rate", TestSupport.latestAlertMessage());
        assertEquals(0, NC.wpDB.countCurrencyExchangeRates());
        assertEquals(0, list(a).getCount());
    }
}
