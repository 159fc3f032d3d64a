/*
 * Unit tests for Copier, DateTimeUtil, the two Pair kinds and Direction, each checking results
 * against fixed inputs.
 */
package com.quadatro.quickee.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadatro.quickee.annotation.IgnoreCopy;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CoreTest {

    static class Bean {
        String name;
        @IgnoreCopy
        String secret;
        final String fixed;

        Bean(String name, String secret, String fixed) {
            this.name = name;
            this.secret = secret;
            this.fixed = fixed;
        }
    }

    @Test
    public void copierCopiesAllButIgnoredAndFinalFields() {
        Bean source = new Bean("a", "s", "f1");
        Bean destination = new Bean(null, null, "f2");
        Copier.copy(source, destination);
        assertEquals("a", destination.name);
        // The @IgnoreCopy field is not copied, so it stays null, and the final field keeps "f2".
        assertNull(destination.secret);
        assertEquals("f2", destination.fixed);
    }

    @Test
    public void dateTimeUtilDaysDistancesAndFormats() throws Exception {
        // The +0100 offset makes 14:30 in the text 13:30 UTC.
        Date date = DateTimeUtil.parse("2024-03-05 14:30:00 +0100", "yyyy-MM-dd HH:mm:ss Z");
        // Reads the results in the same +01:00 offset as the parsed text, so day 5 and hour 0 are
        // counted there.
        Calendar gmtPlusOne = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));
        gmtPlusOne.setTime(DateTimeUtil.dayStartFor(date));
        assertEquals(5, gmtPlusOne.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, gmtPlusOne.get(Calendar.HOUR_OF_DAY));
        gmtPlusOne.setTime(DateTimeUtil.dayEndFor(date));
        assertEquals(23, gmtPlusOne.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, gmtPlusOne.get(Calendar.SECOND));
        Date later = DateTimeUtil.addHoursToDate(date, 2);
        // Two hours is 7,200,000 ms, and that result is expected whichever date is passed first.
        assertEquals(DateTimeUtil.hoursToMillis(2), DateTimeUtil.absoluteDistance(later, date));
        assertEquals(DateTimeUtil.absoluteDistance(date, later), DateTimeUtil.absoluteDistance(later, date));
        assertEquals(true, DateTimeUtil.isPast(date));
        assertEquals("", DateTimeUtil.format(null, "yyyy"));
        String text = DateTimeUtil.format(date, "yyyy-MM-dd HH:mm:ss Z");
        // The pattern keeps whole seconds and the parsed date has no milliseconds, so formatting
        // and then parsing gives back the same instant.
        assertEquals(date, DateTimeUtil.parse(text, "yyyy-MM-dd HH:mm:ss Z"));
    }

    /**
     * Passes only if immutable.setValue throws. A failed assertion before that call throws
     * AssertionError and fails the test instead.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void pairsKeepOrRefuseChanges() {
        MutablePair<String, Integer> mutable = Pair.newMutablePairOf("k", 1);
        mutable.setValue(2);
        assertEquals(Integer.valueOf(2), mutable.getValue());
        ImmutablePair<String, Integer> immutable = Pair.newImmutablePairOf("k", 1);
        assertEquals("k", immutable.getKey());
        immutable.setValue(2);
    }

    @Test
    public void directionPredicates() {
        assertEquals(">=", Direction.ASC.predicateWithEquals());
        assertEquals("<", Direction.DESC.predicate());
    }
}
