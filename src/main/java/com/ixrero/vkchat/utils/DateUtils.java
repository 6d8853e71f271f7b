package com.ixrero.vkchat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them.
 */
public class DateUtils {
    public static SimpleDateFormat separatorFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The time for today, else the day and month, for the conversation list.
     */
    public static String getDateString(long millis) {
        return android.text.format.DateUtils.isToday(millis) ? format("HH:mm", millis) : format("d MMM", millis);
    }

    /**
     * "today at 12:30", "yesterday at 12:30" or "3 Dec at 12:30"; without the time part when
     * withTime is false.
     */
    public static String getDateStringEx(long millis, boolean withTime) {
        String day;
        if (android.text.format.DateUtils.isToday(millis)) {
            day = "today";
        } else if (android.text.format.DateUtils.isToday(millis + android.text.format.DateUtils.DAY_IN_MILLIS)) {
            day = "yesterday";
        } else {
            day = format("d MMM", millis);
        }
        return withTime ? day + " at " + format("HH:mm", millis) : day;
    }

    public static String getMediaDateString(long millis) {
        return format("d MMM yyyy, HH:mm", millis);
    }
}
