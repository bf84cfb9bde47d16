package com.priribex.cherla_hr.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts dates between the text forms the server and the screens use.
 *
 * Request form is "yyyy-MM-dd"; unpadded text such as "2026-1-5" is read as well. Parsing
 * returns null for text it cannot read, and formatting a null date gives "".
 */
public class DateTimeFormat {

    private static final String REQUEST_DATE = "yyyy-MM-dd";
    private static final String REQUEST_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Parses request-form text, for example "2026-01-05" or "2026-1-5".
     */
    public static Date getDateType(String text) {
        return parse(text, REQUEST_DATE);
    }

    /**
     * Parses text in the given pattern, for example "05-01-2026" with "dd-MM-yyyy".
     */
    public static Date getCustomDateType(String text, String pattern) {
        return parse(text, pattern);
    }

    /**
     * Parses the server's date-time text, for example "2026-01-05T09:30:00".
     */
    public static Date parseRequestDateTime(String text) {
        return parse(text, REQUEST_DATE_TIME);
    }

    /**
     * Request form, for example "2026-01-05". getDateType reads it back.
     */
    public static String getRequestDate(Date date) {
        return format(date, REQUEST_DATE, Locale.US);
    }

    /**
     * Display date, for example "05 Jan 2026".
     */
    public static String getDate(Date date) {
        return format(date, "dd MMM yyyy", Locale.getDefault());
    }

    /**
     * Day of the month, for example "05".
     */
    public static String getDay(Date date) {
        return format(date, "dd", Locale.getDefault());
    }

    /**
     * Short month name, for example "Jan".
     */
    public static String getMonth(Date date) {
        return format(date, "MMM", Locale.getDefault());
    }

    /**
     * Weekday name, for example "Monday".
     */
    public static String getWeek(Date date) {
        return format(date, "EEEE", Locale.getDefault());
    }

    /**
     * Month and year, for example "January 2026".
     */
    public static String getMonthAndYear(Date date) {
        return format(date, "MMMM yyyy", Locale.getDefault());
    }

    /**
     * Time of day, for example "09:30 AM".
     */
    public static String getTime(Date date) {
        return format(date, "hh:mm a", Locale.getDefault());
    }

    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        // Not lenient, so a day such as "2026-02-30" is refused instead of rolled over.
        dateFormat.setLenient(false);
        try {
            return dateFormat.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern, Locale locale) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
