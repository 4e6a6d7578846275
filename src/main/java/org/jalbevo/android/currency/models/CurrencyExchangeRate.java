/*
 * Maps one exchange rate between two currency codes on an effective date across a SQLite row in
 * currency_exchange_rates, a JSON object and plain fields. Rows are read by position, so cursors
 * must use the fields() projection, whose order matches createSQLStatement() and the Cursor
 * constructor. Inserts leave rate_id to AUTOINCREMENT, while updates carry it. Rates are
 * BigDecimal in memory but pass through double when read from the database or JSON and when
 * written to the database.
 */
package org.jalbevo.android.currency.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyExchangeRate {
    /**
     * 0 means not yet stored; set() treats 0 as unset and adopts the other object's id.
     */
    public long id = 0;
    public int effectiveYear = 0;
    public int effectiveMonth = 0;
    public int effectiveDay = 0;
    public String currencyCode = "USD";
    public String parityCurrencyCode = "PEN";
    public BigDecimal purchaseRate = BigDecimal.valueOf(0.0);
    public BigDecimal saleRate = BigDecimal.valueOf(0.0);
    public long uploadTime = 0;

    public CurrencyExchangeRate() {

    }

    public CurrencyExchangeRate(int effectiveYear, int effectiveMonth, int effectiveDay, String currencyCode,
            String parityCurrencyCode, BigDecimal purchaseRate, BigDecimal saleRate) {
        this.effectiveYear = effectiveYear;
        this.effectiveMonth = effectiveMonth;
        this.effectiveDay = effectiveDay;
        this.currencyCode = currencyCode;
        this.parityCurrencyCode = parityCurrencyCode;
        this.purchaseRate = purchaseRate;
        this.saleRate = saleRate;
    }

    /**
     * Reads columns 0 to 8 by index, so the query projection must list columns in fields() order,
     * or values land in the wrong fields.
     */
    public CurrencyExchangeRate(Cursor c) {
        int idx = 0;

        id = c.getLong(idx++);
        effectiveYear = c.getInt(idx++);
        effectiveMonth = c.getInt(idx++);
        effectiveDay = c.getInt(idx++);
        currencyCode = c.getString(idx++);
        parityCurrencyCode = c.getString(idx++);
        // The REAL column comes back as a double, and valueOf keeps that double's shortest decimal
        // form, e.g. 3.7 stays 3.7 rather than its binary expansion.
        purchaseRate = BigDecimal.valueOf(c.getDouble(idx++));
        saleRate = BigDecimal.valueOf(c.getDouble(idx++));
        uploadTime = c.getLong(idx++);
    }

    /**
     * Every key is required. A missing or non-numeric value throws JSONException. id and
     * uploadTime stay 0.
     */
    public CurrencyExchangeRate(JSONObject json) throws Exception {
        effectiveYear = json.getInt("effective_year");
        effectiveMonth = json.getInt("effective_month");
        effectiveDay = json.getInt("effective_day");
        currencyCode = json.getString("currency_code");
        parityCurrencyCode = json.getString("parity_currency_code");
        purchaseRate = BigDecimal.valueOf(json.getDouble("purchase_rate"));
        saleRate = BigDecimal.valueOf(json.getDouble("sale_rate"));
    }

    /**
     * Fixes the pair to USD against PEN, the same pair the field defaults use.
     */
    public CurrencyExchangeRate(int effectiveYear, int effectiveMonth, int effectiveDay, BigDecimal purchaseRate,
            BigDecimal saleRate) {
        this(effectiveYear, effectiveMonth, effectiveDay, "USD", "PEN", purchaseRate, saleRate);
    }

    /**
     * Copies another rate into this one in place; id and uploadTime are taken only while this
     * object's own value is 0, so with id 5 here and 9 there, id stays 5.
     */
    public void set(CurrencyExchangeRate currencyExchangeRate) {
        if (id == 0) {
            id = currencyExchangeRate.id;
        }
        effectiveYear = currencyExchangeRate.effectiveYear;
        effectiveMonth = currencyExchangeRate.effectiveMonth;
        effectiveDay = currencyExchangeRate.effectiveDay;
        currencyCode = currencyExchangeRate.currencyCode;
        parityCurrencyCode = currencyExchangeRate.parityCurrencyCode;
        purchaseRate = currencyExchangeRate.purchaseRate;
        saleRate = currencyExchangeRate.saleRate;
        if (uploadTime == 0) {
            uploadTime = currencyExchangeRate.uploadTime;
        }
    }

    public ContentValues toContentValuesForInsert() {
        return toContentValues(true);
    }

    public ContentValues toContentValuesForUpdate() {
        return toContentValues(false);
    }

    /**
     * The insert form omits rate_id so SQLite assigns it; the update form puts the current id in
     * it.
     */
    private ContentValues toContentValues(boolean insert) {
        ContentValues values = new ContentValues();

        if (!insert) {
            values.put("rate_id", id);
        }

        values.put("effective_year", effectiveYear);
        values.put("effective_month", effectiveMonth);
        values.put("effective_day", effectiveDay);
        values.put("currency_code", currencyCode);
        values.put("parity_currency_code", parityCurrencyCode);
        // doubleValue() can drop digits beyond double precision, so a value read back may differ
        // slightly from the one set.
        values.put("purchase_rate", purchaseRate.doubleValue());
        values.put("sale_rate", saleRate.doubleValue());
        values.put("upload_time", uploadTime);

        return values;
    }

    public static String createSQLStatement() {
        StringBuilder createSQL = new StringBuilder();
        // upload_time is declared LONG, which under SQLite's affinity rules gets NUMERIC rather
        // than INTEGER affinity; whole numbers are still stored as integers.
        createSQL.append("CREATE TABLE IF NOT EXISTS ").append("currency_exchange_rates").append(" (")
                .append("rate_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("effective_year").append(" INTEGER,")
                .append("effective_month").append(" INTEGER,")
                .append("effective_day").append(" INTEGER,")
                .append("currency_code").append(" TEXT,")
                .append("parity_currency_code").append(" TEXT,")
                .append("purchase_rate").append(" REAL,")
                .append("sale_rate").append(" REAL,")
                .append("upload_time").append(" LONG")
                .append(");");
        return createSQL.toString();
    }

    public static String[] fields() {
        return new String[]{
                "rate_id",
                "effective_year",
                "effective_month",
                "effective_day",
                "currency_code",
                "parity_currency_code",
                "purchase_rate",
                "sale_rate",
                "upload_time"
        };
    }

    /**
     * Emits the keys the JSON constructor reads, without id and uploadTime, and returns null
     * instead of throwing if a put fails, so callers must check for null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("effective_year", effectiveYear);
            json.put("effective_month", effectiveMonth);
            json.put("effective_day", effectiveDay);
            json.put("currency_code", currencyCode);
            json.put("parity_currency_code", parityCurrencyCode);
            json.put("purchase_rate", purchaseRate);
            json.put("sale_rate", saleRate);
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }
}
