/*
 * Checks DateFormatter against Calendar's display names for today. With the default locale forced
 * to US, each settings combination must give exactly the expected weekday, month and day strings
 * in order, and an unknown format must give two nulls.
 */
package com.peltera.watchface.diamondbling.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

// Today's date as the face's two date strings.
public class DateFormatterTest {

    /**
     * Read when the test instance is built, before the test changes the default, so restoreLocale
     * puts back the machine's own locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void formatsTodayByLinesFormatAndAbbreviation() {
        Locale.setDefault(Locale.US);
        Calendar today = Calendar.getInstance();
        String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        String shortWeekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        String shortMonth = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
        String longMonth = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);

        assertArrayEquals(new String[]{shortWeekday, day + " " + shortMonth},
                new DateFormatter(2, 0, true).getDateStringArray());
        // Format 1 on one line puts everything in the first string, as Mon Dec 15, and leaves the
        // second null.
        assertArrayEquals(new String[]{shortWeekday + " " + shortMonth + " " + day, null},
                new DateFormatter(1, 1, true).getDateStringArray());
        assertEquals(today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US),
                new DateFormatter(2, 1, false).getDateStringArray()[0]);
        assertEquals(longMonth + " " + day, new DateFormatter(2, 1, false).getDateStringArray()[1]);
        // Any other format leaves the face's earlier strings.
        assertArrayEquals(new String[]{null, null}, new DateFormatter(2, 5, true).getDateStringArray());
    }
}
