/*
 * Holds one forecast day: day and night weather types, high and low temperatures rounded to whole
 * degrees, a date string, description text and a detail link. The setters or the copy constructor
 * fill it, and writeToParcel and CREATOR pass its values through a Parcel in one fixed order that
 * both sides must keep.
 */
package com.velnenor.weatherservice.forecast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Forecastsconditions data class.
 */
public class ForecastCondition implements Parcelable {
    /**
     * Weather types and temperatures start at Integer.MIN_VALUE so an unset value stands apart
     * from a real zero.
     */
    private int mDayWeatherType = Integer.MIN_VALUE;
    private int mNightWeatherType = Integer.MIN_VALUE;
    private int mHighTemperature = Integer.MIN_VALUE;
    private int mLowTemperature = Integer.MIN_VALUE;
    /**
     * Starts empty rather than null, so getUrl returns a string until setUrl is given something
     * else.
     */
    private String mUrl = "";
    private String mDate;
    private String mWeatherText;

    /**
     * Constructor.
     */
    public ForecastCondition() {
        // empty
    }

    /**
     * Copies the weather types, temperatures, link and text; a null source leaves all the defaults
     * in place.
     */
    public ForecastCondition(final ForecastCondition forecastCondition) {
        if (forecastCondition != null) {
            this.mDayWeatherType = forecastCondition.getDayWeatherType();
            this.mNightWeatherType = forecastCondition.getNightWeatherType();
            this.mHighTemperature = forecastCondition.getHighTemperature();
            this.mLowTemperature = forecastCondition.getLowTemperature();
            this.mUrl = forecastCondition.mUrl;
            this.mWeatherText = forecastCondition.mWeatherText;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getHighTemperature() {
        return mHighTemperature;
    }

    /**
     * Math.round then an int cast: a high of 29.6 stores 30, and -0.5 stores 0 because halves
     * round up.
     */
    public void setHighTemperature(final double temperature) {
        mHighTemperature = (int)Math.round(temperature);
    }

    public int getLowTemperature() {
        return mLowTemperature;
    }

    public void setLowTemperature(final double temperature) {
        mLowTemperature = (int)Math.round(temperature);
    }

    public int getDayWeatherType() {
        return mDayWeatherType;
    }

    public int getNightWeatherType() {
        return mNightWeatherType;
    }

    public void setDayWeatherType(int weatherType) {
        mDayWeatherType = weatherType;
    }

    public void setNightWeatherType(int weatherType) {
        mNightWeatherType = weatherType;
    }

    public String getDate() {
        return mDate;
    }

    public String getWeatherText() {
        return mWeatherText;
    }

    public void setWeatherText(String weatherText) {
        mWeatherText = weatherText;
    }

    public void setDate(String date) {
        mDate = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six values go out here, and createFromParcel must read them back in this same order to
        // rebuild the object.
        dest.writeInt(mDayWeatherType);
        dest.writeInt(mNightWeatherType);
        dest.writeInt(mHighTemperature);
        dest.writeInt(mLowTemperature);
        dest.writeString(mUrl);
        dest.writeString(mWeatherText);
    }

    public static final Parcelable.Creator<ForecastCondition> CREATOR
            = new Parcelable.Creator<ForecastCondition>() {

        public ForecastCondition createFromParcel(Parcel in) {
            ForecastCondition forecastCondition = new ForecastCondition();
            forecastCondition.mDayWeatherType = in.readInt();
            forecastCondition.mNightWeatherType = in.readInt();
            forecastCondition.mHighTemperature = in.readInt();
            forecastCondition.mLowTemperature = in.readInt();
            forecastCondition.mUrl = in.readString();
            forecastCondition.mWeatherText = in.readString();
            return forecastCondition;
        }

        public ForecastCondition[] newArray(int size) {
            return new ForecastCondition[size];
        }
    };

}
