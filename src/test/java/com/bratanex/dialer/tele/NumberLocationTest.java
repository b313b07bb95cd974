package com.bratanex.dialer.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratanex.util.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Numbers formatted for display and their location shown, from the locale.db asset (copied
 * on first use), the China area codes and the US formatter; same-number comparison.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberLocationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String location(String number) {
        final String[] out = new String[1];
        // as the dial pad and TeleReceiver ask for a label
        PhoneNumberLocator.lookupLocationAsync(ctx, number, new Callback() {
            @Override
            public void onMessage(String response) {
                out[0] = response;
            }

            @Override
            public void onFailure(String error) {
            }
        });
        return out[0];
    }

    @Test
    public void numbersFormattedAndLocated() {
        // a foreign number: area part and country/city from the locale table
        assertEquals("+44 20-7123-4567", PhoneNumberLocator.formatNumber(ctx, "+442071234567", '-'));
        assertEquals("+44 20-7123-4567,英国,伦敦", PhoneNumberLocator.formatNumber(ctx, "+442071234567", '-', true));
        assertEquals("英国,伦敦", location("+442071234567"));
        // China: area codes and mobile segments
        assertEquals("+86 10-1234 5678", PhoneNumberLocator.formatNumber(ctx, "+861012345678", '-'));
        assertEquals("广州", location("02012345678"));
        assertEquals("北京", location("13812345678"));
        // US: its formatter, the locale table, else the area-code table
        assertEquals("+1 (212) 555-1234", PhoneNumberLocator.formatNumber(ctx, "+12125551234", ' '));
        assertEquals("美国,纽约", location("+12125551234"));
        assertEquals("Denver, CO", location("+13035551234"));
        // resolved locations are kept in dialer.db (type 1) under the number's prefix key
        DialerDatabase db = new DialerDatabase(ctx).open();
        android.database.Cursor stored = db.queryCacheById(1, "001303");
        assertEquals("Denver, CO", stored.getString(4));
        stored.close();
        db.close();
    }

    @Test
    public void sameNumberInItsForms() {
        assertTrue(PhoneNumberLocator.isSameNumber("01012345678", "+861012345678"));
        assertTrue(PhoneNumberLocator.isSameNumber("+861012345678", "00861012345678"));
        assertFalse(PhoneNumberLocator.isSameNumber("02012345678", "+861012345678"));
        assertFalse(PhoneNumberLocator.isSameNumber("12345", "0012345"));
        assertEquals("01012345678", PhoneNumberLocator.toLocalNumber("+861012345678", "+86"));
        assertEquals("+442071234567", PhoneNumberLocator.toLocalNumber("+442071234567", "+86"));
    }
}
