/*
 * Models a note owned by a user and stored in the reminders table; rows are read by position in
 * fields() order and inserted without reminder_id so SQLite assigns it.
 */
package org.jalbevo.android.schedules.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.jalbevo.android.NC;

public class Reminder {
    public long id = 0;
    public long created = 0;
    public long userId = 0;
    public String note = "";

    /**
     * Reads columns 0 to 3 by index, so the query projection must follow fields() order.
     */
    public Reminder(Cursor c) {
        int idx = 0;

        id = c.getLong(idx++);
        created = c.getLong(idx++);
        userId = c.getLong(idx++);
        note = c.getString(idx++);
    }

    /**
     * Stamps creation time in milliseconds since the epoch and takes userId from
     * NC.getCurrentScheduleUser(); if that returns null, reading .id throws, so a current user
     * must exist before a reminder is built.
     */
    public Reminder(String note) {
        this.created = System.currentTimeMillis();
        this.userId = NC.getCurrentScheduleUser().id;
        this.note = note;
    }

    public ContentValues toContentValuesForInsert() {
        return toContentValues(true);
    }

    private ContentValues toContentValues(boolean insert) {
        ContentValues values = new ContentValues();

        if (!insert) {
            values.put("reminder_id", id);
        }

        values.put("reminder_created", created);
        values.put("reminder_user_id", userId);
        values.put("reminder_note", note);

        return values;
    }

    public static String createSQLStatement() {
        StringBuilder createSQL = new StringBuilder();
        createSQL.append("CREATE TABLE IF NOT EXISTS ").append("reminders").append(" (")
                .append("reminder_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("reminder_created").append(" LONG,")
                .append("reminder_user_id").append(" INTEGER,")
                .append("reminder_note").append(" TEXT")
                .append(");");
        return createSQL.toString();
    }

    public static String[] fields() {
        return new String[]{
                "reminder_id",
                "reminder_created",
                "reminder_user_id",
                "reminder_note"
        };
    }
}
