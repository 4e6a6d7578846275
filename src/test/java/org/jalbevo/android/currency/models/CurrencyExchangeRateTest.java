/*
 * Checks that a rate written by toJSON and read back through the JSONObject constructor keeps its
 * date, currency pair and both rates, while id and upload time stay at 0. It also checks that the
 * reader refuses a file missing any key the writer emits, with the JSONException org.json raises
 * for an absent value.
 */
package org.jalbevo.android.currency.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON a rate file holds: what toJSON writes, the JSONObject constructor reads back. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeRateTest {

    @Test
    public void jsonRoundTripKeepsTheRateAndEveryKeyIsRequired() throws Exception {
        CurrencyExchangeRate rate = new CurrencyExchangeRate(2026, 3, 7, "EUR", "PEN", new BigDecimal("3.7123"), new BigDecimal("4.05"));
        rate.id = 5;
        rate.uploadTime = 99;
        String json = rate.toJSON().toString();

        CurrencyExchangeRate read = new CurrencyExchangeRate(new JSONObject(json));
        assertEquals(2026, read.effectiveYear);
        assertEquals(3, read.effectiveMonth);
        assertEquals(7, read.effectiveDay);
        assertEquals("EUR", read.currencyCode);
        assertEquals("PEN", read.parityCurrencyCode);
        // BigDecimal equals also compares scale, so "4.05" must come back with exactly two
        // decimals, not as 4.050.
        assertEquals(new BigDecimal("3.7123"), read.purchaseRate);
        assertEquals(new BigDecimal("4.05"), read.saleRate);
        // id and upload time are the device's own, never in the file.
        assertEquals(0, read.id);
        assertEquals(0, read.uploadTime);

        // fields() also lists keys that toJSON never writes; removing one of those returns null,
        // which is how the loop tells them apart from required keys.
        for (String key : CurrencyExchangeRate.fields()) {
            JSONObject partial = new JSONObject(json);
            if (partial.remove(key) == null) {
                continue; // rate_id, upload_time
            }
            try {
                new CurrencyExchangeRate(partial);
                fail("read without " + key);
            } catch (JSONException expected) {
                // The message is org.json's own wording for a missing key, so the reader must use
                // the throwing getters and not optional ones with defaults.
                assertEquals("No value for " + key, expected.getMessage());
            }
        }
    }
}
