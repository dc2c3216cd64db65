/*
 * Checks three helpers in this package by their outputs: elapsed time as hours and minutes, which
 * email addresses pass, and rounding to four decimals.
 */
package com.solneto.mobility.client.MobileAgent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class UtilTest {

    @Test
    public void durationShowsWholeHoursAndMinutes() {
        DurationFormatter formatter = new DurationFormatter("hours", "minutes");
        Date since = new Date(0);
        // 59999 ms falls just short of a minute, so the expected result shows partial minutes are
        // dropped, not rounded up.
        assertEquals("0 minutes", formatter.format(since, new Date(59999)));
        assertEquals("59 minutes", formatter.format(since, new Date(3599999)));
        // This span is 125.5 minutes, which gives 2 hours and 5 minutes once the 30 seconds are
        // dropped.
        assertEquals("2 hours 5 minutes", formatter.format(since, new Date((125 * 60 + 30) * 1000L)));
    }

    @Test
    public void emailValidatorNeedsLocalPartAtAndDomain() {
        assertTrue(EmailValidator.isValid("first.last+vpn@mail.example.com"));
        for (String invalid : new String[] {"user", "user@", "@example.com", "user@example", "us er@example.com"}) {
            assertFalse(invalid, EmailValidator.isValid(invalid));
        }
    }

    @Test
    public void numberRounderRoundsHalfUp() {
        // A delta of 0 demands exact float equality.
        assertEquals(2.0001f, NumberRounder.round(2.00005f, 4), 0f);
        assertEquals(2.0f, NumberRounder.round(2.00004f, 4), 0f);
    }
}
