/*
 * Converts between Date values and timestamp strings labelled "UTC", and formats dates for display
 * as "Today", "Yesterday" or a full date. Every formatter works in the default time zone and 'UTC'
 * is only literal text. UTC output therefore comes from shifting the Date back by the local offset
 * before formatting, and getFormattedDate shifts a parsed value forward by the same offset to show
 * local time.
 */
package com.valdedex.pingme.utils;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_FOR_YEAR = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The quoted 'UTC' is printed and parsed as fixed text; it does not set the formatter's zone.
     */
    public static final SimpleDateFormat UTC_SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
    public static final Format UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
    public static final Format UTC_MONTH_FORMAT = new SimpleDateFormat("MMM d");
    public static final Format UTC_MORE_MONTH_FORMAT = new SimpleDateFormat("MMM d yyyy");

    public synchronized static String getCurrentTimeStamp() {
        Date date = new Date();
        // The zone plus DST offset in minutes, e.g. 330 for UTC+5:30. The full offset, minutes
        // included, is applied.
        int diff = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 1000);
        // setMinutes rolls over into hours and days, so 12:00 local at offset 330 becomes 06:30.
        date.setMinutes(date.getMinutes() - diff);
        return UTC_FORMATTER.format(date);
    }

    /**
     * A null date means now. The passed Date is modified in place, and the offset is taken for
     * that instant, so the daylight saving rule in force on that date applies.
     */
    public synchronized static String getTimeStampForDate(Date date) {
        if (date == null)
            date = new Date();
        int diff = TimeZone.getDefault().getOffset(date.getTime()) / (60 * 1000);
        date.setMinutes(date.getMinutes() - diff);
        return UTC_FORMATTER.format(date);
    }

    public synchronized static String getTimeStampForCacheClear() {
        Date date = new Date();
        int diff = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 1000);
        // Also subtracts 2 * 24 * 60 = 2880 minutes, giving the UTC time two days before now.
        date.setMinutes(date.getMinutes() - diff - 2 * 24 * 60);
        return UTC_FORMATTER.format(date);
    }

    /**
     * Adds the local offset, turning a UTC value read in the default zone into local time: 06:30
     * at offset 330 becomes 12:00. The passed Date is modified in place, and now is not shifted.
     */
    public static String getFormattedDate(Date date, DateFormat timeFormat, boolean day) {
        Date now = new Date();
        if (date == null)
            date = new Date();
        int diff = TimeZone.getDefault().getOffset(date.getTime()) / (60 * 1000);
        date.setMinutes(date.getMinutes() + diff);

        return fillString(day, now, date, timeFormat).toString();
    }

    protected static StringBuilder fillString(boolean day, Date now, Date date, DateFormat timeFormat) {
        StringBuilder result = new StringBuilder();
        if (date != null && now != null) {
            // "Yesterday" is chosen only within the same month and year, so on the 1st a date from
            // the last day of the previous month falls through to the full-date form.
            if ((now.getDate() == date.getDate() || now.getDate() - 1 == date.getDate()) && now.getMonth() == date.getMonth() && now.getYear() == date.getYear()) {
                if (now.getDate() == date.getDate()) {
                    result.append("Today");
                } else {
                    result.append("Yesterday");
                }

                String timeText = timeFormat.format(date);
                result.append(" at ");
                result.append(timeText);

            } else {
                // Outside today and yesterday, the output is the yyyy-MM-dd date, a space, then
                // the caller's time format.
                String results = SIMPLE_DATE_FORMAT_FOR_YEAR.format(date);
                String timeText = timeFormat.format(date);
                result.append(results).append(" ").append(timeText);
            }
        }
        return result;
    }

    /**
     * Tries the "yyyy-MM-dd HH:mm:ss 'UTC'" form first, then the form with 'T' and 'Z'. Returns
     * null for null, empty or unparseable input. Both forms read the time in the default zone.
     */
    public synchronized static Date getDate(String stringDate) {
        Date result = null;
        if (stringDate != null && !stringDate.equals("")) {
            try {
                result = UTC_SIMPLE_DATE_FORMAT.parse(stringDate);
            } catch (ParseException e) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                try {
                    result = sdf.parse(stringDate);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
}
