/*
 * Converts durations to whole days and formats or parses dates with SimpleDateFormat, using the
 * default locale and time zone.
 */
package com.torvibex.container.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static int toDays(long millis) {
        // Rounds up: 1 ms gives 1, 86,400,000 ms gives 1, and 86,400,001 ms gives 2.
        return (int) Math.ceil(millis / (1000.0 * 60 * 60 * 24));
    }

    public static String getTodayString() {
        return formatDate(new Date());
    }

    public static String formatDate(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        return sdf.format(d);
    }

    public static Calendar parseDate(String formatString, String dateString) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatString);
            calendar.setTime(sdf.parse(dateString));

            return calendar;
        } catch (ParseException e) {
            // Text that cannot be parsed surfaces as an unchecked IllegalArgumentException that
            // wraps the ParseException.
            throw new IllegalArgumentException(e);
        }
    }
}
