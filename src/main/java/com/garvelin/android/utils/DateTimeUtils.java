/*
 * Formats and parses times and dates as millisecond values, using shared static SimpleDateFormat
 * instances. The time and date formatters are fixed to UTC, so a parsed time of day is an offset
 * from midnight UTC and a parsed date is midnight UTC of that day. On a parse failure these
 * methods return -1 after logging, and some also report to AppLogger.
 */
package com.garvelin.android.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public final static SimpleDateFormat TIME_FORMAT_MILLIS = new SimpleDateFormat("HH:mm:ss.S");
    public final static SimpleDateFormat FILE_TIME_FORMAT = new SimpleDateFormat("HH-mm-ss");
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private final static SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("MMM/dd");

    private final static String TAG = DateTimeUtils.class.getName();

    static {
        // HTTP_DATE_FORMAT is not set here because its pattern reads the zone from the parsed
        // string itself.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        TIME_FORMAT_MILLIS.setTimeZone(TimeZone.getTimeZone("UTC"));
        FILE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateTimeUtils() {
    }

	/**
	 * Splits milliseconds into h:mm:ss and leaves out hours when there are none. For 3723000 it
	 * gets 1 hour, 2 minutes and 3 seconds, giving "1:02:03", while 65000 gives "01:05".
	 */
	public static String formatDuration(long duration) {
		int hr = (int) duration / 3600000;
		int rem = (int)(duration % 3600000);
		int mn = rem / 60000;
		rem = rem % 60000;
		int sec = rem / 1000;
        String hoursStr = "";
        if (hr > 0)
            hoursStr = hr + ":";

        String minutesStr = "";
        if(mn >= 0) {
            if (mn > 9) {
                minutesStr = mn + ":";
            } else {
                minutesStr = "0" + mn + ":";
            }
        }
        String secondsStr = "";
        if (sec > 9)
            secondsStr = ""+sec;
        else
            secondsStr = "0"+sec;
        return hoursStr + minutesStr + secondsStr;
	}

    public static long parseTime(String strTime) {
        long time = -1;
        try {
            ParsePosition pos = new ParsePosition(0);
            // The ParsePosition form returns null instead of throwing. A failure, or trailing text
            // left unread, is therefore turned into a ParseException so the fallbacks get a turn.
            // "01:02:03" gives 3723000.
            Date date = TIME_FORMAT.parse(strTime, pos);
            if (date == null || pos.getIndex() < strTime.length())
                throw new ParseException(strTime, pos.getErrorIndex());
            time = date.getTime();
        } catch (ParseException e) {
            // Fall back to the file time format, then to the format with milliseconds
            try {
                // This fallback accepts the dashed form such as "01-02-03", and each time it is
                // used it reports to AppLogger.
                Date date = FILE_TIME_FORMAT.parse(strTime);
                time = date.getTime();
                AppLogger.reportException(new Exception("This must be a date "+ strTime));
            } catch (ParseException e2path) {
                try {
                // Last fallback, for times with a fraction. S counts milliseconds, so "00:00:01.5"
                // gives 1005.
                Date date = TIME_FORMAT_MILLIS.parse(strTime);
                time = date.getTime();
                } catch (ParseException e2) {
                    Log.w(TAG, "Invalid Time Format: "+strTime, e2);
                }
            }
        }
        return time;
    }

    /**
     * Shows the UTC time of day of the value, so spans of a day or more wrap around. 3723000 gives
     * "01:02:03", 65000 gives "01:05", and 90000000 (25 hours) gives "01:00:00".
     */
    public static String formatTimestamp(long time) {
        Date d = new Date(time);
        GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        int second = c.get(Calendar.SECOND);
        String ts = toTwoDigits(second);
        int minute = c.get(Calendar.MINUTE);
        ts = toTwoDigits(minute)+":"+ts;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour > 0)
            ts = toTwoDigits(hour)+":"+ts;
        return ts;
    }

    private static String toTwoDigits(int digit) {
        return padWithZero(String.valueOf(digit));
    }

    private static String padWithZero(String digit) {
        if (digit.length() == 1) {
            return "0"+digit;
        } else {
            return digit;
        }
    }

    public static long parseDate(String dateModified) {
        long time = -1;
        try {
            // Reads yyyy-MM-dd as midnight UTC, so "1970-01-02" gives 86400000.
            Date date = DATE_FORMAT.parse(dateModified);
            time = date.getTime();
        } catch (ParseException e) {
            Log.w(TAG, "Unable to parse "+dateModified, e);
            AppLogger.reportException(new Exception("Unable to parse date "+dateModified, e));
        }
        return time;
    }

    public static long parseHttpDate(String date) {
        long time = -1;
        try {
            // Locale.US makes day and month names parse in English whatever the device locale is.
            Date httpModified = HTTP_DATE_FORMAT.parse(date);
            time = httpModified.getTime();
        } catch (ParseException e) {
            Log.w(TAG, "Unable to parse "+date, e);
            AppLogger.reportException(new Exception("Unable to parse date "+date, e));
        }
        return time;
    }
}
