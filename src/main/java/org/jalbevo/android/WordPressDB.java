/*
 * Wraps one writable SQLite database opened in the constructor and shared by every method. The
 * model classes supply their own CREATE statements, column lists, cursor constructors and
 * ContentValues, while this class picks the table, the filter and the order. The private helpers
 * args, update and delete turn values into selection arguments. They report success as at least
 * one affected row. Each read closes its cursor in a finally block, so an exception while building
 * models still releases it.
 */
package org.jalbevo.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jalbevo.android.currency.models.CurrencyExchangeRate;
import org.jalbevo.android.schedules.models.Reminder;
import org.jalbevo.android.schedules.models.Schedule;
import org.jalbevo.android.schedules.models.ScheduleUser;

/**
 * The app's SQLite store: exchange rates, schedules, reminders and schedule users.
 */
public class WordPressDB {
    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file named
     * DATABASE_NAME, and runs onCreate only for a file that does not exist yet.
     */
    private static final String DATABASE_NAME = "nc";
    private static final int DATABASE_VERSION = 1;

    private static final String CURRENCY_EXCHANGE_RATES_TABLE = "currency_exchange_rates";
    private static final String SCHEDULES_TABLE = "schedules";
    private static final String REMINDERS_TABLE = "reminders";
    private static final String SCHEDULES_USERS_TABLE = "schedules_users";

    private final SQLiteDatabase db;

    public WordPressDB(Context context) {
        // The first getWritableDatabase call creates the file and all four tables through
        // OpenHelper.onCreate, on the calling thread; NC builds this object when the application
        // starts.
        db = new OpenHelper(context).getWritableDatabase();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The CREATE statements come from the models, so the column names this class uses in
            // its selections and orders must match what those statements define.
            db.execSQL(CurrencyExchangeRate.createSQLStatement());
            db.execSQL(Schedule.createSQLStatement());
            db.execSQL(Reminder.createSQLStatement());
            db.execSQL(ScheduleUser.createSQLStatement());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * SQLite selection arguments are strings, so each value goes through String.valueOf; for
     * example, args(2025, 4) gives {"2025", "4"}, one per "?" in order.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Matching on the id column touches at most the one row with that id, so an id that is not
     * stored gives 0 rows and false, which the tests check with 999.
     */
    private boolean update(String table, ContentValues values, String idColumn, long id) {
        return db.update(table, values, idColumn + "=?", args(id)) > 0;
    }

    private boolean delete(String table, String idColumn, long id) {
        return db.delete(table, idColumn + "=?", args(id)) > 0;
    }

    // Exchange rates

    public CurrencyExchangeRate fetchCurrencyExchangeRatesByEffectiveDate(int year, int month, int day) {
        // The limit "1" returns at most one row for the day, and a day with no row gives null
        // rather than an exception.
        Cursor c = db.query(CURRENCY_EXCHANGE_RATES_TABLE, CurrencyExchangeRate.fields(),
                "effective_year=? AND effective_month=? AND effective_day=?", args(year, month, day),
                null, null, null, "1");
        try {
            return c.moveToFirst() ? new CurrencyExchangeRate(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The year's rates, newest day first.
     */
    public List<CurrencyExchangeRate> fetchCurrencyExchangeRatesByEffectiveDate(int year) {
        List<CurrencyExchangeRate> rates = new ArrayList<CurrencyExchangeRate>();
        // Newest first means month, then day, descending; for example, 9 March comes before 7
        // March, and other years are excluded by the selection.
        Cursor c = db.query(CURRENCY_EXCHANGE_RATES_TABLE, CurrencyExchangeRate.fields(), "effective_year=?",
                args(year), null, null, "effective_month DESC, effective_day DESC");
        try {
            while (c.moveToNext()) {
                rates.add(new CurrencyExchangeRate(c));
            }
        } finally {
            c.close();
        }
        return rates;
    }

    public long createCurrencyExchangeRate(int year, int month, int day, BigDecimal purchaseRate, BigDecimal saleRate) {
        return createCurrencyExchangeRate(new CurrencyExchangeRate(year, month, day, purchaseRate, saleRate));
    }

    /**
     * The new row's id, or -1 when the insert fails.
     */
    public long createCurrencyExchangeRate(CurrencyExchangeRate currencyExchangeRate) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so callers must check
        // the id.
        return db.insert(CURRENCY_EXCHANGE_RATES_TABLE, null, currencyExchangeRate.toContentValuesForInsert());
    }

    public boolean updateCurrencyExchangeRate(CurrencyExchangeRate currencyExchangeRate) {
        // The row is found by the model's id field, and its other columns come from
        // toContentValuesForUpdate.
        return update(CURRENCY_EXCHANGE_RATES_TABLE, currencyExchangeRate.toContentValuesForUpdate(), "rate_id",
                currencyExchangeRate.id);
    }

    public boolean updateCurrencyExchangeRateUploadTime(long id, long uploadTime) {
        ContentValues values = new ContentValues();
        // Only upload_time changes; the rate columns of the row stay as they were.
        values.put("upload_time", uploadTime);
        return update(CURRENCY_EXCHANGE_RATES_TABLE, values, "rate_id", id);
    }

    public boolean deleteCurrencyExchangeRate(long id) {
        return delete(CURRENCY_EXCHANGE_RATES_TABLE, "rate_id", id);
    }

    public int countCurrencyExchangeRates() {
        // queryNumEntries returns a long, which is narrowed to int for callers.
        return (int) DatabaseUtils.queryNumEntries(db, CURRENCY_EXCHANGE_RATES_TABLE);
    }

    // Reminders

    public long createReminder(String note) {
        return db.insert(REMINDERS_TABLE, null, new Reminder(note).toContentValuesForInsert());
    }

    /**
     * Newest first.
     */
    public List<Reminder> fetchReminders() {
        List<Reminder> reminders = new ArrayList<Reminder>();
        // reminder_id DESC breaks ties between reminders with the same created value, newest
        // insert first.
        Cursor c = db.query(REMINDERS_TABLE, Reminder.fields(), null, null, null, null,
                "reminder_created DESC, reminder_id DESC");
        try {
            while (c.moveToNext()) {
                reminders.add(new Reminder(c));
            }
        } finally {
            c.close();
        }
        return reminders;
    }

    public boolean deleteReminder(long id) {
        return delete(REMINDERS_TABLE, "reminder_id", id);
    }

    public int countReminders() {
        return (int) DatabaseUtils.queryNumEntries(db, REMINDERS_TABLE);
    }

    // Schedules

    public int countYearSchedules(int year) {
        return (int) DatabaseUtils.queryNumEntries(db, SCHEDULES_TABLE, "schedule_year=?", args(year));
    }

    /**
     * One schedule for each RUC last digit and month of the year, with no day set yet (0), all in
     * one transaction.
     */
    public boolean createYearSchedules(int year) {
        // The 120 inserts (10 digits times 12 months) commit together. A failed insert returns
        // false before setTransactionSuccessful, so endTransaction rolls back every row already
        // inserted for that year.
        db.beginTransaction();
        try {
            for (int rucLastDigit = 0; rucLastDigit <= 9; rucLastDigit++) {
                for (int month = 1; month <= 12; month++) {
                    // Day 0 marks a schedule whose date has not been set yet.
                    if (createSchedule(rucLastDigit, 0, month, year) == -1) {
                        return false;
                    }
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public long createSchedule(int rucLastDigit, int day, int month, int year) {
        return db.insert(SCHEDULES_TABLE, null, new Schedule(rucLastDigit, day, month, year).toContentValuesForInsert());
    }

    public boolean updateSchedule(Schedule schedule) {
        return update(SCHEDULES_TABLE, schedule.toContentValuesForUpdate(), "schedule_id", schedule.id);
    }

    public void deleteYearSchedules(int year) {
        // Every schedule of that year is removed, whatever its digit or month, while other years
        // stay.
        db.delete(SCHEDULES_TABLE, "schedule_year=?", args(year));
    }

    /**
     * The year's schedules; rucLastDigit -1 takes every digit and month 0 every month. The admin
     * gets them by month, everyone else by RUC last digit. Null when no row matches.
     */
    public List<Schedule> fetchSchedules(int rucLastDigit, int month, int year, boolean isAdmin) {
        // Filters are appended only when given, and values collects the arguments in the same
        // order as the "?" marks. For example, (7, 0, 2025) gives "schedule_year=? AND
        // schedule_ruc_last_digit=?" with {"2025", "7"}.
        StringBuilder selection = new StringBuilder("schedule_year=?");
        List<Object> values = new ArrayList<Object>();
        values.add(year);
        if (rucLastDigit > -1) {
            selection.append(" AND schedule_ruc_last_digit=?");
            values.add(rucLastDigit);
        }
        if (month > 0) {
            selection.append(" AND schedule_month=?");
            values.add(month);
        }
        // The admin reads month by month across digits, and a client reads one digit across
        // months.
        String orderBy = isAdmin ? "schedule_month, schedule_ruc_last_digit" : "schedule_ruc_last_digit, schedule_month";

        List<Schedule> schedules = new ArrayList<Schedule>();
        Cursor c = db.query(SCHEDULES_TABLE, Schedule.fields(), selection.toString(), args(values.toArray()),
                null, null, orderBy);
        try {
            while (c.moveToNext()) {
                schedules.add(new Schedule(c));
            }
        } finally {
            c.close();
        }
        // An empty result becomes null rather than an empty list, so callers must check for null
        // before using size or get.
        return schedules.isEmpty() ? null : schedules;
    }

    // Schedule users

    /**
     * The stored user with the latest last access, or null when none is stored.
     */
    public ScheduleUser fetchLastAccessedScheduleUser() {
        // With equal last access times, the highest id, which is the latest inserted, wins; the
        // limit "1" keeps only that row.
        Cursor c = db.query(SCHEDULES_USERS_TABLE, ScheduleUser.fields(), null, null, null, null,
                "schedule_user_last_access DESC, schedule_user_id DESC", "1");
        try {
            return c.moveToFirst() ? new ScheduleUser(c) : null;
        } finally {
            c.close();
        }
    }

    public long createScheduleUser(ScheduleUser scheduleUser) {
        // Returns the new id or -1. NC.getCurrentScheduleUser stores this return value as the
        // user's id.
        return db.insert(SCHEDULES_USERS_TABLE, null, scheduleUser.toContentValuesForInsert());
    }
}
