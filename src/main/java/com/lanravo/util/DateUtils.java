package com.lanravo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: the UTC timestamp format the server reads (the one Match.PARSER parses), and dates
 * shown in the device's own format.
 */
public class DateUtils {

    /**
     * The 'Z' is literal text, not a zone, so the formatter must be set to UTC.
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The current time in UTC, e.g. "2019-03-07T14:05:09Z".
     */
    public static String getPreciseUtcDatetimeAsString() {
        // A new formatter each call, since SimpleDateFormat is not thread-safe and heartbeats can
        // come from any game thread.
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        // Locale.US keeps ASCII digits. Without UTC, local time would be printed with a Z after
        // it.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A calendar in the device's time zone set to the given date.
     */
    public static Calendar dateToCalendar(Date date) {
        // Uses the device's default zone and locale. The date must not be null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The date in the short date format the user chose for the device, e.g. "3/7/2019". The models
     * give null for a date they cannot parse; that shows as an empty string.
     */
    public static String toCurrentSystemDateFormat(Context context, Date date) {
        if (date == null) {
            return "";
        }
        // Follows the user's device settings, so the same date can read differently on two
        // devices.
        return DateFormat.getDateFormat(context).format(date);
    }
}
