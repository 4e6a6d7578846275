/*
 * Models a schedule entry owned by a user, holding rucLastDigit, a day, month and year and the
 * time of the last alarm, and maps it to and from the schedules table. Columns are read by
 * position, so cursors must use the fields() projection. Inserts omit schedule_id for
 * AUTOINCREMENT, while updates include it.
 */
package org.jalbevo.android.schedules.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.jalbevo.android.NC;
import org.jalbevo.android.util.DateTimeUtils;

public class Schedule {
    public long id = 0;
    public long created = 0;
    public long userId = 0;
    public int rucLastDigit = -2;
    public int day = 0;
    public int month = 0;
    public int year = 0;
    public long lastAlarmTime = 0;

    /**
     * Stamps created with DateTimeUtils.currentTime() and the owner from
     * NC.getCurrentScheduleUser(), which throws on reading .id if it returns null; lastAlarmTime
     * starts at 0.
     */
    public Schedule(int rucLastDigit, int day, int month, int year) {
        this.created = DateTimeUtils.currentTime();
        this.userId = NC.getCurrentScheduleUser().id;
        this.rucLastDigit = rucLastDigit;
        this.day = day;
        this.month = month;
        this.year = year;
        lastAlarmTime = 0;
    }

    /**
     * Reads columns 0 to 7 by index, so a projection in any order other than fields() puts values
     * in the wrong fields.
     */
    public Schedule(Cursor c) {
        int idx = 0;

        id = c.getLong(idx++);
        created = c.getLong(idx++);
        userId = c.getLong(idx++);
        rucLastDigit = c.getInt(idx++);
        day = c.getInt(idx++);
        month = c.getInt(idx++);
        year = c.getInt(idx++);
        lastAlarmTime = c.getLong(idx++);
    }

    public ContentValues toContentValuesForInsert() {
        return toContentValues(true);
    }

    public ContentValues toContentValuesForUpdate() {
        return toContentValues(false);
    }

    private ContentValues toContentValues(boolean insert) {
        ContentValues values = new ContentValues();

        if (!insert) {
            values.put("schedule_id", id);
        }

        values.put("schedule_created", created);
        // The owner column is named schedule_user_id, the same name as the primary key of
        // schedules_users, so a query joining the two tables must qualify it by table.
        values.put("schedule_user_id", userId);
        values.put("schedule_ruc_last_digit", rucLastDigit);
        values.put("schedule_day", day);
        values.put("schedule_month", month);
        values.put("schedule_year", year);
        values.put("schedule_last_alarm_time", lastAlarmTime);

        return values;
    }

    public static String createSQLStatement() {
        StringBuilder createSQL = new StringBuilder();
        createSQL.append("CREATE TABLE IF NOT EXISTS ").append("schedules").append(" (")
                .append("schedule_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("schedule_created").append(" LONG,")
                .append("schedule_user_id").append(" INTEGER,")
                .append("schedule_ruc_last_digit").append(" INTEGER,")
                .append("schedule_day").append(" INTEGER,")
                .append("schedule_month").append(" INTEGER,")
                .append("schedule_year").append(" INTEGER,")
                .append("schedule_last_alarm_time").append(" LONG")
                .append(");");
        return createSQL.toString();
    }

    public static String[] fields() {
        return new String[]{
                "schedule_id",
                "schedule_created",
                "schedule_user_id",
                "schedule_ruc_last_digit",
                "schedule_day",
                "schedule_month",
                "schedule_year",
                "schedule_last_alarm_time"
        };
    }
}
