package com.priribex.cherla_hr.custom.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time with the text forms the screens show and the server reads.
 *
 * Built from text that does not match its pattern (including null or ""), it holds no date and
 * every form is "".
 */
public class AppDate {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private final Date date;

    /**
     * @param pattern SimpleDateFormat pattern of the text, for example "yyyy-MM-dd'T'HH:mm:ss"
     * @param text    the date text, for example "2026-01-05T09:30:00"
     */
    public AppDate(String pattern, String text) {
        Date parsed = null;
        if (text != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            dateFormat.setLenient(false);
            try {
                parsed = dateFormat.parse(text.trim());
            } catch (ParseException e) {
                // Unreadable text leaves the date unset.
            }
        }
        this.date = parsed;
    }

    public AppDate(Date date) {
        this.date = date;
    }

    /**
     * Time of day, for example "09:30 AM".
     */
    public String getTime() {
        return format("hh:mm a", Locale.getDefault());
    }

    /**
     * Calendar date, for example "05 Jan 2026".
     */
    public String getCalenderDate() {
        return format("dd MMM yyyy", Locale.getDefault());
    }

    /**
     * Date in request form, for example "2026-01-05".
     */
    public String getRequestDate() {
        return format("yyyy-MM-dd", Locale.US);
    }

    /**
     * Date and time in request form, for example "2026-01-05T09:30:00".
     */
    public String getRequestDateTime() {
        return format("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    /**
     * Safe in a file name, for example "20260105_093000".
     */
    public String getFileNameDateFormat() {
        return format("yyyyMMdd_HHmmss", Locale.US);
    }

    /**
     * How long ago the date was: "Just now" under a minute, then minutes, hours and days up to
     * a week, and the calendar date after that (or for a date in the future).
     */
    public String getTimeSpan() {
        if (date == null) {
            return "";
        }
        long span = System.currentTimeMillis() - date.getTime();
        if (span < 0 || span >= WEEK) {
            return getCalenderDate();
        } else if (span < MINUTE) {
            return "Just now";
        } else if (span < HOUR) {
            return plural(span / MINUTE, "minute");
        } else if (span < DAY) {
            return plural(span / HOUR, "hour");
        } else {
            return plural(span / DAY, "day");
        }
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

    private String format(String pattern, Locale locale) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
