/*
 * Formats and parses dates with Locale.US patterns, and counts calendar days by shifting UTC
 * milliseconds by the default zone's offset before dividing into whole days.
 */
package com.talrobex.framework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day-based date helpers in the device's time zone.
 */
public class DateUtils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * The date as yyyy-MM-dd.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Calendar days from the day of time to today: 0 on the same day, 1 the day after.
     */
    public static int daysSince(long time) {
        // Example: a time at 23:00 and now at 01:00 on the next local day are two hours apart, yet
        // both map to local day numbers first, so the result is 1.
        return (int) (dayIndex(System.currentTimeMillis()) - dayIndex(time));
    }

    private static long dayIndex(long time) {
        // getOffset(time) includes daylight saving at that instant, so each end uses its own
        // offset.
        return (time + TimeZone.getDefault().getOffset(time)) / DAY_MS;
    }

    /**
     * Parses text with the pattern; null when it doesn't match.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
