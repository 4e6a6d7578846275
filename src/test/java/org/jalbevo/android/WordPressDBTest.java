/*
 * Runs the store's rules through NC.wpDB, the database the test application opens at start. The
 * counts assume an empty store when each test begins. Each test covers one area: schedules by
 * year, digit and month; exchange rates by day, together with updates and deletes of missing rows;
 * and storing the current user from the settings.
 */
package org.jalbevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.jalbevo.android.currency.models.CurrencyExchangeRate;
import org.jalbevo.android.schedules.models.Schedule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the store the screens rest on, through the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class WordPressDBTest {

    @Test
    public void yearSchedulesAreCountedAndFilteredByYearDigitAndMonth() {
        // 2025 gets 120 rows, 10 digits times 12 months. The single 2026 row shows that counts and
        // deletes stay within one year.
        assertTrue(NC.wpDB.createYearSchedules(2025));
        NC.wpDB.createSchedule(3, 15, 4, 2026);
        assertEquals(120, NC.wpDB.countYearSchedules(2025));
        assertEquals(1, NC.wpDB.countYearSchedules(2026));

        // The admin's month: its ten digits, by digit.
        List<Schedule> april = NC.wpDB.fetchSchedules(-1, 4, 2025, true);
        // Digit -1 takes all ten digits of April, and admin order sorts them by digit inside the
        // month. The day is still 0 because createYearSchedules sets none.
        assertEquals(10, april.size());
        assertEquals(0, april.get(0).rucLastDigit);
        assertEquals(9, april.get(9).rucLastDigit);
        assertEquals(0, april.get(0).day);

        // A client's digit: its twelve months, by month.
        List<Schedule> digit7 = NC.wpDB.fetchSchedules(7, 0, 2025, false);
        // Month 0 takes all twelve months of digit 7, in month order.
        assertEquals(12, digit7.size());
        assertEquals(1, digit7.get(0).month);
        assertEquals(12, digit7.get(11).month);

        // The whole year: by month then digit for the admin, by digit then month otherwise.
        List<Schedule> byMonth = NC.wpDB.fetchSchedules(-1, 0, 2025, true);
        assertEquals(120, byMonth.size());
        // Admin order puts month 1, digit 0 at index 0, so index 1 is month 1, digit 1.
        assertEquals(1, byMonth.get(1).rucLastDigit);
        assertEquals(1, byMonth.get(1).month);
        List<Schedule> byDigit = NC.wpDB.fetchSchedules(-1, 0, 2025, false);
        // Client order puts digit 0, month 1 at index 0, so index 1 is digit 0, month 2.
        assertEquals(0, byDigit.get(1).rucLastDigit);
        assertEquals(2, byDigit.get(1).month);

        Schedule schedule = byDigit.get(1);
        schedule.day = 18;
        assertTrue(NC.wpDB.updateSchedule(schedule));
        // updateSchedule matches by id, so fetching digit 0, month 2 again finds that same single
        // row with day 18.
        assertEquals(18, NC.wpDB.fetchSchedules(0, 2, 2025, false).get(0).day);

        NC.wpDB.deleteYearSchedules(2025);
        assertEquals(0, NC.wpDB.countYearSchedules(2025));
        assertEquals(1, NC.wpDB.countYearSchedules(2026));
    }

    @Test
    public void ratesAreFoundByDayAndMissingRowsChangeNothing() {
        // Three rates in two years; only the first id is kept for later lookups.
        long id = NC.wpDB.createCurrencyExchangeRate(2026, 3, 7, new BigDecimal("3.745"), new BigDecimal("3.751"));
        NC.wpDB.createCurrencyExchangeRate(2026, 3, 9, new BigDecimal("3.7"), new BigDecimal("3.8"));
        NC.wpDB.createCurrencyExchangeRate(2025, 12, 30, new BigDecimal("3.6"), new BigDecimal("3.7"));

        CurrencyExchangeRate rate = NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(2026, 3, 7);
        assertEquals(id, rate.id);
        assertEquals(new BigDecimal("3.745"), rate.purchaseRate);
        // 8 March has no row, so the day lookup gives null.
        assertNull(NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(2026, 3, 8));

        List<CurrencyExchangeRate> year = NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(2026);
        assertEquals(2, year.size());
        // The year lookup excludes the 2025 rate and puts 9 March before 7 March.
        assertEquals(9, year.get(0).effectiveDay);

        assertTrue(NC.wpDB.updateCurrencyExchangeRateUploadTime(id, 1234L));
        assertEquals(1234L, NC.wpDB.fetchCurrencyExchangeRatesByEffectiveDate(2026, 3, 7).uploadTime);

        CurrencyExchangeRate missing = new CurrencyExchangeRate(2026, 3, 8, BigDecimal.ONE, BigDecimal.ONE);
        // Id 999 was never inserted, so the update, the upload time update and both deletes each
        // report false, and the count stays at 3.
        missing.id = 999;
        assertFalse(NC.wpDB.updateCurrencyExchangeRate(missing));
        assertFalse(NC.wpDB.updateCurrencyExchangeRateUploadTime(999, 1L));
        assertFalse(NC.wpDB.deleteCurrencyExchangeRate(999));
        assertFalse(NC.wpDB.deleteReminder(999));
        assertEquals(3, NC.wpDB.countCurrencyExchangeRates());

        assertTrue(NC.wpDB.deleteCurrencyExchangeRate(id));
        assertEquals(2, NC.wpDB.countCurrencyExchangeRates());
    }

    @Test
    public void theCurrentUserIsStoredOnceFromTheSettings() {
        // Two RUCs separated by a comma and a space, plus the days before expiry.
        TestSupport.settings().edit().putString("schedule_user_ruc", "20123456781, 10456789012")
                .putInt("schedule_user_days_before_expiry", 5).commit();
        // The first call stores the user built from the settings. The second call reads that
        // stored row, so 5 comes back from the database.
        long id = NC.getCurrentScheduleUser().id;
        assertEquals(5, NC.getCurrentScheduleUser().daysBeforeExpiry);
        NC.wpDB.createReminder("nota");
        // The test expects a new reminder to carry the stored user's id.
        assertEquals(id, NC.wpDB.fetchReminders().get(0).userId);

        String[] rucList = NC.getCurrentScheduleUserRucList();
        // Splitting on the comma, then trimming, removes the space before the second RUC.
        assertEquals("10456789012", rucList[1]);
        // Each call gives a new array, which the schedules screen may overwrite.
        rucList[0] = "1";
        // Each call splits the stored value again, so changing an earlier array does not affect
        // the next result.
        assertEquals("20123456781", NC.getCurrentScheduleUserRucList()[0]);
    }
}
