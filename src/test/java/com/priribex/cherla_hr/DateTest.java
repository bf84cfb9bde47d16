/*
 * Tests DateTimeFormat and AppDate on readable and unreadable date text. The default locale is set
 * to US before each test and restored after it, because month names, weekday names and AM/PM
 * follow that locale. The first test parses unpadded picker text and server text and checks each
 * display form, then checks that bad text parses to null and that a null date formats as "". The
 * second checks AppDate's forms from server text and its time span at each step, measured back
 * from the current clock.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.Locale;

/** The date forms the screens send and show, on good and bad text. */
public class DateTest {

    /**
     * Millisecond units used to build the offsets passed to ago.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private Locale locale;

    @Before
    public void english() {
        // Saved so restore can put it back and later tests do not run under US.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    @Test
    public void dateTimeFormatReadsPickerAndServerTextAndRefusesTheRest() {
        // The pickers send unpadded dates; the screens show them in these forms.
        Date picked = DateTimeFormat.getDateType("2026-3-5");
        assertEquals("2026-03-05", DateTimeFormat.getRequestDate(picked));
        assertEquals("05 Mar 2026", DateTimeFormat.getDate(picked));
        assertEquals("March 2026", DateTimeFormat.getMonthAndYear(picked));
        // 2026-01-01 is a Thursday, and 5 March is 63 days, or nine weeks, later.
        assertEquals("Thursday", DateTimeFormat.getWeek(picked));
        assertEquals("05", DateTimeFormat.getDay(picked));
        assertEquals("Mar", DateTimeFormat.getMonth(picked));
        assertEquals(picked, DateTimeFormat.getCustomDateType("05-03-2026", "dd-MM-yyyy"));
        // 21:30 under "hh:mm a" is the 12-hour "09:30" with PM.
        assertEquals("09:30 PM", DateTimeFormat.getTime(DateTimeFormat.parseRequestDateTime("2026-03-05T21:30:00")));

        // "2026-02-30" fails because parsing is not lenient, and "05-03" has no year.
        for (String bad : new String[]{null, "", "  ", "soon", "2026-02-30", "2026-13-01", "05-03"})
            assertNull(bad, DateTimeFormat.getDateType(bad));
        // Date-only text lacks the 'T' time part the pattern needs.
        assertNull(DateTimeFormat.parseRequestDateTime("2026-03-05"));
        assertNull(DateTimeFormat.getCustomDateType("2026-03-05", "dd-MM-yyyy"));
        assertEquals("", DateTimeFormat.getDate(null));
        // The failed parse gives null, which formats as "".
        assertEquals("", DateTimeFormat.getRequestDate(DateTimeFormat.getDateType("bad")));
    }

    @Test
    public void appDateFormsAndTimeSpanFromJustNowToTheCalendarDate() {
        AppDate server = new AppDate("yyyy-MM-dd'T'HH:mm:ss", "2026-01-05T09:30:00");
        assertEquals("05 Jan 2026", server.getCalenderDate());
        assertEquals("09:30 AM", server.getTime());
        assertEquals("2026-01-05", server.getRequestDate());
        assertEquals("2026-01-05T09:30:00", server.getRequestDateTime());
        assertEquals("20260105_093000", server.getFileNameDateFormat());
        for (String bad : new String[]{null, "", "2026-01-05", "2026-01-32T09:30:00"}) {
            AppDate none = new AppDate("yyyy-MM-dd'T'HH:mm:ss", bad);
            assertEquals(bad, "", none.getCalenderDate());
            assertEquals(bad, "", none.getTimeSpan());
        }

        // Each offset is 5 s past a whole unit, so 59 minutes plus 5 s still counts as minutes.
        assertEquals("Just now", ago(10_000));
        assertEquals("1 minute ago", ago(MINUTE + 5_000));
        assertEquals("59 minutes ago", ago(59 * MINUTE + 5_000));
        assertEquals("1 hour ago", ago(HOUR + 5_000));
        assertEquals("23 hours ago", ago(23 * HOUR + 5_000));
        assertEquals("1 day ago", ago(DAY + 5_000));
        assertEquals("6 days ago", ago(6 * DAY + 5_000));
        Date weekAgo = new Date(System.currentTimeMillis() - 7 * DAY - 5_000);
        // From seven days the span gives the calendar date instead of a count.
        assertEquals(new AppDate(weekAgo).getCalenderDate(), new AppDate(weekAgo).getTimeSpan());
        Date later = new Date(System.currentTimeMillis() + HOUR);
        // A future date also gets the calendar date.
        assertEquals(new AppDate(later).getCalenderDate(), new AppDate(later).getTimeSpan());
    }

    /**
     * AppDate for the moment millis before now.
     */
    private static String ago(long millis) {
        return new AppDate(new Date(System.currentTimeMillis() - millis)).getTimeSpan();
    }
}
