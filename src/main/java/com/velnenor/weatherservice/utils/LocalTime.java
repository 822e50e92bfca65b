package com.velnenor.weatherservice.utils;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utility to calculate calendar from gmt offset and to calculate the various time
 * diffrences from gmt offset.
 */
public class LocalTime {

    /**
     * Try to calculate the Calendar associated with the supplied location preferred time zone
     * @param gmtOffset the location preferred time zone
     * @return calendar for the location
     */
    public static GregorianCalendar getCalendar(float gmtOffset) {
        return  new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(gmtOffset)));
    }

    /**
     * Return the amount of hours between two times
     * @param t1 time
     * @param t2 time
     * @return number of hours between two times
     */
    public static int getHourDiff(long t1, long t2) {
        // A negative time on either side returns -1 instead of an hour count. The count is whole
        // hours, rounded down.
        if (t1 < 0 || t2 < 0) return -1;
        return (int) (Math.abs(t1 - t2) / DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * Return the hour for a specific time if applied to a specific gmt offset
     * @return hour of the day
     */
    public static int getHourOfDay(long time, float gmtOffset) {
        if (time < 0) return -1;
        GregorianCalendar calendarG = new GregorianCalendar(
                TimeZone.getTimeZone(getTimeZone(gmtOffset)));
        calendarG.setTimeInMillis(time);
        return calendarG.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Check if two different server times belong to the same calendar date with applied gmt offset.
     *
     * @param serverTime1 server time.
     * @param serverTime2 server time.
     * @return True if both servertime belongs to same calendar date else false.
     */
    public static boolean isSameDate(long serverTime1, long serverTime2, float gmtOffset) {
        return getDayDiff(serverTime1, serverTime2, gmtOffset) == 0;
    }

    /**
     * This would return the no of calendar days between the two server time and gmt offset
     * @param serverTime1 server time.
     * @param serverTime2 server time.
     * @param gmtOffset timezone information to compare servertime
     * @return no of days between two server times with applied gmt offset
     */
    public static int getDayDiff(long serverTime1, long serverTime2, float gmtOffset) {
        // Negative input returns -1, so isSameDate is false for it.
        if (serverTime1 < 0L || serverTime2 < 0L) {
            return -1;
        }
        Calendar calendar1 = new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(gmtOffset)));
        Calendar calendar2 = new GregorianCalendar(TimeZone.getTimeZone(getTimeZone(gmtOffset)));
        calendar1.setTimeInMillis(serverTime1);
        calendar2.setTimeInMillis(serverTime2);

        // The two calendars belong to different years
        if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
            // Count calendar days by comparing the start of each date.
            for (Calendar calendar : new Calendar[] {calendar1, calendar2}) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            return (int) (Math.abs(calendar1.getTimeInMillis() - calendar2.getTimeInMillis())
                    / DateUtils.DAY_IN_MILLIS);
        }

        // Within one year this counts calendar days, not elapsed time. For example, 23:00 and
        // 01:00 on the next day give 1.
        return Math.abs(calendar1.get(Calendar.DAY_OF_YEAR) -
                calendar2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Returns the timezone information for the local time , as the supplied gmtOffset.
     * @param currentGmtOffset
     * @return the timezone information as string
     */
    private static String getTimeZone(float currentGmtOffset) {
        // API calculates according to minutes...
        double gmt = 60.0F * (Constants.NOT_SET == currentGmtOffset ? 0 : currentGmtOffset);
        // The cast applies to gmt before the division. For example, 5.5 gives 330 minutes, so hour
        // 5 and minute 30, producing "GMT+5:30". An offset equal to NOT_SET is treated as 0,
        // giving "GMT+0:00".
        int hour = (int) gmt / 60;
        int minute = (int) gmt % 60;
        String timeZone = "GMT+";
        // A negative offset already carries its minus sign in hour, so no "+" is added. For
        // example, -3.5 gives hour -3 and minute -30, producing "GMT-3:30".
        if (hour < 0) {
            if (minute == 0) {
                timeZone = "GMT" + hour + ":00";
            } else {
                timeZone = "GMT" + hour + ":" + Math.abs(minute);
            }
        } else {
            if (minute == 0) {
                timeZone += hour + ":00";
            } else {
                timeZone += hour + ":" + minute;
            }
        }
        return timeZone;
    }
}
