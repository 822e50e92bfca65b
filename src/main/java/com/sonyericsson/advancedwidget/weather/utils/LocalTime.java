package com.sonyericsson.advancedwidget.weather.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LocalTime {

    /**
     * Get a GregorianCalendar for the given GMT offset.
     */
    public static GregorianCalendar getCalendar(final float currentGmtOffset) {
        // The offset in hours, possibly fractional, is turned into a custom "GMT+h:mm" zone ID.
        return new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(currentGmtOffset)));
    }

    /**
     * Returns the absolute hour difference between 2 timestamps.
     *
     * @param ts1 Time offset 1 in ms (Absolute)
     * @param ts2 Time offset 2 in ms (Absolute)
     * @returns The hour difference between ts1 and ts2 or -1 if one of the given
     *          timestamps is invalid.
     */
    public static int getHourDiff(final long ts1, final long ts2) {
        // A negative timestamp makes the result -1.
        if (ts1 >= 0 && ts2 >= 0) {
            long abs = Math.abs(ts1 - ts2);
            abs = abs / 1000;
            // Truncates toward zero, so 5,400,000 ms (1.5 h) gives 1.
            int tmp = (int)(abs / 3600);
            return tmp;
        }
        return -1;
    }

    /**
     * Returns the local hour of day for a date in UTC.
     * <p>
     * An example of usage:
     * <pre>
     * int h = getHourOfDay(System.currentTimeMillis(),2.1f);
     * Toast.makeText(context, Integer.toString(h), Toast.LENGTH_SHORT).show();
     * </pre>
     *
     * @param timeMs Absolute time in ms
     * @param currentGmtOffset Offset from GMT time
     * @returns The local hour of the day for the given UTC time.
     */
    public static int getHourOfDay(final long timeMs, final float currentGmtOffset) {
        // A negative time returns -1 instead of an hour in 0..23.
        if (timeMs < 0) {
            return -1;
        }
        GregorianCalendar cal =
            new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(currentGmtOffset)));
        cal.setTimeInMillis(timeMs);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Figure out if two timestamps is in the same day.
     * @returns returns true if same day, false else.
     */
    public static boolean isSameDate(final long ts1, final long ts2, final float currentGmtOffset) {
        // A -1 from getDayDiff for negative timestamps never equals 0, so those give false.
        return getDayDiff(ts1, ts2, currentGmtOffset) == 0;
    }

    /**
     * Returns the day difference between 2 timestamps.
     *
     * @param ts1 Time offset 1 in ms (Absolute)
     * @param ts2 Time offset 2 in ms (Absolute)
     * @returns The day difference between ts1 and ts2 or -1 if one of the given
     *          timestamps is invalid.
     */
    public static int getDayDiff(final long ts1, final long ts2, final float currentGmtOffset) {
        if (ts1 < 0 || ts2 < 0) {
            return -1;
        }
        GregorianCalendar cal1 =
                new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(currentGmtOffset)));
        GregorianCalendar cal2 =
                new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(currentGmtOffset)));
        cal1.setTimeInMillis(ts1);
        cal2.setTimeInMillis(ts2);
        // Different years: compare the local midnights of both dates
        if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            // Counts calendar days in the given zone, so two instants a few hours apart across
            // New Year give 1.
            cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH),
                    cal1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            cal1.set(Calendar.MILLISECOND, 0);
            cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH),
                    cal2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            return (int)(Math.abs(cal1.getTimeInMillis() - cal2.getTimeInMillis())
                    / (24L * 60 * 60 * 1000));
        } else {
            // Within one year this counts calendar days in the given zone, so 23:00 and 01:00 the
            // next day give 1.
            return (int)Math.abs(cal1.get(Calendar.DAY_OF_YEAR)
                    - cal2.get(Calendar.DAY_OF_YEAR));
        }
    }

    private static String getTimeZone(final float currentGmtOffset) {
        // An offset of Integer.MIN_VALUE marks an invalid offset
        float gmtOffset = (currentGmtOffset == -2.1474836E09F) ? 0 : currentGmtOffset;
        // The value is converted to minutes. Example: 5.5 gives 330, so hours 5 and mins 30 make
        // "GMT+5:30"; -3.5 gives -210, making "GMT-3:30".
        double d = 60 * gmtOffset;
        int hours = (int)d / 60;
        // Has the same sign as d, so it is made positive before being appended for negative
        // offsets.
        int mins = (int)d % 60;
        String timeZone;
        if (hours < 0) {
            if (mins == 0) {
                timeZone = "GMT" + hours + ":" + "00";
            } else {
                timeZone = "GMT" + hours + ":" + Math.abs(mins);
            }
        } else {
            if (mins == 0) {
                timeZone = "GMT+" + hours + ":" + "00";
            } else {
                timeZone = "GMT+" + hours + ":" + mins;
            }
        }
        return timeZone;
    }
}
