package com.ixrero.vkchat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them.
 */
public class DateUtils {
    /**
     * One shared instance. SimpleDateFormat is not thread-safe, so use this from one thread only.
     */
    public static SimpleDateFormat separatorFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());

    private static String format(String pattern, long millis) {
        // A new formatter on each call, so these helpers need no locking.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Days between that day and today: 0 today, 1 yesterday.
     */
    private static int daysAgo(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        // Same year: the difference of day-of-year, e.g. 5 Mar seen on 7 Mar gives 2. A later day
        // this year gives a negative number.
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return today.get(Calendar.DAY_OF_YEAR) - day.get(Calendar.DAY_OF_YEAR);
        }
        // Different year: only the last day of last year seen on 1 Jan counts as 1. Every other
        // day of another year gives -1.
        today.add(Calendar.DAY_OF_YEAR, -1);
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ? 1 : -1;
    }

    /**
     * The time for today, else the day and month, for the conversation list.
     */
    public static String getDateString(long millis) {
        // Every day but today, yesterday included, shows as day and short month, e.g. "3 Dec".
        return daysAgo(millis) == 0 ? format("HH:mm", millis) : format("d MMM", millis);
    }

    /**
     * "today at 12:30", "yesterday at 12:30" or "3 Dec at 12:30"; without the time when withTime
     * is false.
     */
    public static String getDateStringEx(long millis, boolean withTime) {
        int days = daysAgo(millis);
        // Any other result, 2 or -1 for example, falls back to the date.
        String day = days == 0 ? "today" : days == 1 ? "yesterday" : format("d MMM", millis);
        return withTime ? day + " at " + format("HH:mm", millis) : day;
    }

    public static String getMediaDateString(long millis) {
        return format("d MMM yyyy, HH:mm", millis);
    }
}
