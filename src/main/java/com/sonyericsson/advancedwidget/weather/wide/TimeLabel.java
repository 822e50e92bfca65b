/*
 * Label that shows a clock time, either the device's local time or the time at a given GMT offset.
 * It re-sets its text only when the shown hour, the minute or the 24-hour setting changes.
 * setGmtOffset or setUseCurrentTime picks the source, and refresh is meant to be called
 * repeatedly, returning whether the text changed.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.text.format.DateFormat;

import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.velnenor.weatherservice.utils.Constants;
import com.velnenor.weatherservice.utils.LocalTime;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeLabel extends WeatherLabel {
    private final Context mContext;
    /**
     * Cached calendar for offset mode; each refresh moves it to the current time instead of
     * creating a new one.
     */
    private GregorianCalendar mCalendar;
    private float mGmtOffset;
    private boolean mUseCurrentTime;
    /**
     * Last shown hour, minute and 24-hour flag; refresh compares the current values against them.
     */
    private int mHour;
    private int mMinute;
    private boolean mIs24HourFormat;

    public TimeLabel(String id, Context context, int textSizeID) {
        super(id, null, context.getResources(), textSizeID);
        mContext = context;
    }

    public TimeLabel(Context context, int textSizeID) {
        super(null, null, context.getResources(), textSizeID);
        mContext = context;
    }

    /**
     * Setting hour and minute to -1, which no calendar field returns, makes the next refresh
     * always rewrite the text. The method also drops the cached calendar and leaves current-time
     * mode.
     */
    public void setGmtOffset(float gmtOffset) {
        mGmtOffset = gmtOffset;
        mHour = -1;
        mMinute = -1;
        mCalendar = null;
        mUseCurrentTime = false;
    }

    /**
     * Takes priority over the GMT offset until setGmtOffset is called again.
     */
    public void setUseCurrentTime() {
        mUseCurrentTime = true;
    }

    public float getGmtOffset() {
        return mGmtOffset;
    }

    /**
     * Returns false without touching the text when no time source is set or nothing shown has
     * changed.
     */
    public boolean refresh() {
        final GregorianCalendar cal = getCalendar();
        if (cal != null) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            final boolean is24HourFormat = DateFormat.is24HourFormat(mContext);
            if (hour != mHour
                    || minute != mMinute
                    || is24HourFormat != mIs24HourFormat) {
                mHour = hour;
                mMinute = minute;
                mIs24HourFormat = is24HourFormat;
                setText(Utils.getTimeText(mContext, cal).toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when current-time mode is off and no offset is set.
     */
    private GregorianCalendar getCalendar() {
        GregorianCalendar calendar = null;
        if (mUseCurrentTime) {
            calendar = new GregorianCalendar();
        } else if (mGmtOffset != Constants.NOT_SET) {
            if (mCalendar == null) {
                mCalendar = LocalTime.getCalendar(mGmtOffset);
            } else {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
            }
            calendar = mCalendar;
        }
        return calendar;
    }
}
