/*
 * Models a user with a ruc, identity and contact fields and daysBeforeExpiry, and maps it to and
 * from the schedules_users table. A new user gets created and lastAccess set to the same current
 * time. Rows are read by position in fields() order. Insert values omit schedule_user_id so SQLite
 * assigns it, while update values carry it.
 */
package org.jalbevo.android.schedules.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.jalbevo.android.util.DateTimeUtils;

public class ScheduleUser {
    public long id = 0;
    public long created = 0;
    public long lastAccess = 0;
    public String ruc = "";
    public String username = "";
    public String name = "";
    public String email = "";
    public String url = "";
    public int daysBeforeExpiry = 0;

    public ScheduleUser(String ruc, String username, String name,
                        String email, String url, int daysBeforeExpiry) {
        // Both timestamps come from one DateTimeUtils.currentTime() call, so they start equal.
        this.created = this.lastAccess = DateTimeUtils.currentTime();
        this.ruc = ruc;
        this.username = username;
        this.name = name;
        this.email = email;
        this.url = url;
        this.daysBeforeExpiry = daysBeforeExpiry;
    }

    /**
     * Reads columns 0 to 8 by index; a projection in any order other than fields() puts values in
     * the wrong fields.
     */
    public ScheduleUser(Cursor c) {
        int idx = 0;

        id = c.getLong(idx++);
        created = c.getLong(idx++);
        lastAccess = c.getLong(idx++);
        ruc = c.getString(idx++);
        username = c.getString(idx++);
        name = c.getString(idx++);
        email = c.getString(idx++);
        url = c.getString(idx++);
        daysBeforeExpiry = c.getInt(idx++);
    }

    public ContentValues toContentValuesForInsert() {
        return toContentValues(true);
    }

    /**
     * Update values carry schedule_user_id from id, which in this class only the Cursor
     * constructor sets, so a user built from fields keeps 0 there.
     */
    public ContentValues toContentValuesForUpdate() {
        return toContentValues(false);
    }

    private ContentValues toContentValues(boolean insert) {
        ContentValues values = new ContentValues();

        if (!insert) {
            values.put("schedule_user_id", id);
        }

        values.put("schedule_user_created", created);
        values.put("schedule_user_last_access", lastAccess);
        values.put("schedule_user_ruc", ruc);
        values.put("schedule_user_username", username);
        values.put("schedule_user_name", name);
        values.put("schedule_user_email", email);
        values.put("schedule_user_url", url);
        // The field daysBeforeExpiry is stored under schedule_user_days_to_expiry; queries and
        // fields() use the column name.
        values.put("schedule_user_days_to_expiry", daysBeforeExpiry);

        return values;
    }

    public static String createSQLStatement() {
        StringBuilder createSQL = new StringBuilder();
        createSQL.append("CREATE TABLE IF NOT EXISTS ").append("schedules_users").append(" (")
                .append("schedule_user_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("schedule_user_created").append(" LONG,")
                .append("schedule_user_last_access").append(" LONG,")
                .append("schedule_user_ruc").append(" TEXT,")
                .append("schedule_user_username").append(" TEXT,")
                .append("schedule_user_name").append(" TEXT,")
                .append("schedule_user_email").append(" TEXT,")
                .append("schedule_user_url").append(" TEXT,")
                .append("schedule_user_days_to_expiry").append(" INTEGER")
                .append(");");
        return createSQL.toString();
    }

    public static String[] fields() {
        return new String[]{
                "schedule_user_id",
                "schedule_user_created",
                "schedule_user_last_access",
                "schedule_user_ruc",
                "schedule_user_username",
                "schedule_user_name",
                "schedule_user_email",
                "schedule_user_url",
                "schedule_user_days_to_expiry"
        };
    }
}
