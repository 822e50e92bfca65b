/*
 * Holds one reading of current weather: weather type, temperature and real-feel rounded to whole
 * degrees, description text, a day flag, wind speed and humidity. Values come in through the
 * setters or the copy constructor, and writeToParcel and CREATOR move them across a Parcel field
 * by field in one fixed order that both sides must share.
 */
package com.velnenor.weatherservice.forecast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Currentconditions data class.
 */
public class CurrentCondition implements Parcelable {
    /**
     * Integer.MIN_VALUE marks a weather type that was never set; both the no-argument constructor
     * and a null copy source keep it.
     */
    private int mWeatherType = Integer.MIN_VALUE;
    /**
     * Also starts at Integer.MIN_VALUE, so an unset temperature can be told apart from a real
     * reading of 0 degrees.
     */
    private int mTemperature = Integer.MIN_VALUE;
    private int mRealFeel;
    private String mWeatherText = "";
    private boolean mIsDaytime;
    private int mWindSpeed;
    private int mHumidity;

    /**
     * Constructor.
     */
    public CurrentCondition() {
        // empty
    }

    /**
     * Copies every field from the given condition; with null, the new object keeps the defaults
     * declared above.
     */
    public CurrentCondition(CurrentCondition currentCondition) {
        if (currentCondition != null) {
            this.mWeatherType = currentCondition.getWeatherType();
            this.mTemperature = currentCondition.getTemperature();
            this.mRealFeel = currentCondition.getRealFeel();
            this.mWeatherText = currentCondition.getWeatherText();
            this.mIsDaytime = currentCondition.getIsDaytime();
            this.mWindSpeed = currentCondition.getWindSpeed();
            this.mHumidity = currentCondition.getHumidity();
        }
    }

    public int getWeatherType() {
        return mWeatherType;
    }

    public void setWeatherType(int weatherType) {
        mWeatherType = weatherType;
    }

    public int getTemperature() {
        return mTemperature;
    }

    /**
     * Math.round rounds half up before the int cast: 21.5 stores 22 and -2.5 stores -2.
     */
    public void setTemperature(final double temperature) {
        mTemperature = (int)Math.round(temperature);
    }

    public int getRealFeel() {
        return mRealFeel;
    }

    /**
     * Same rounding as the temperature, so 17.4 stores 17.
     */
    public void setRealFeel(final double realFeel) {
        mRealFeel = (int)Math.round(realFeel);
    }

    public String getWeatherText() {
        return mWeatherText;
    }

    public void setWeatherText(String weatherText) {
        mWeatherText = weatherText;
    }

    public boolean getIsDaytime() {
        return mIsDaytime;
    }

    public void setIsDaytime(boolean isDaytime) {
        mIsDaytime = isDaytime;
    }

    public int getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        mWindSpeed = windSpeed;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int humidity) {
        mHumidity = humidity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel exactly, or values land
        // in the wrong fields.
        dest.writeInt(mWeatherType);
        dest.writeInt(mTemperature);
        dest.writeInt(mRealFeel);
        dest.writeString(mWeatherText);
        // The boolean goes out as one byte, 1 or 0; createFromParcel reads any nonzero byte as
        // true.
        dest.writeByte((byte)(mIsDaytime ? 1 : 0));
        dest.writeInt(mWindSpeed);
        dest.writeInt(mHumidity);
    }

    public static final Parcelable.Creator<CurrentCondition> CREATOR
            = new Parcelable.Creator<CurrentCondition>() {

        public CurrentCondition createFromParcel(Parcel in) {
            CurrentCondition currentCondition = new CurrentCondition();
            currentCondition.mWeatherType = in.readInt();
            currentCondition.mTemperature = in.readInt();
            currentCondition.mRealFeel = in.readInt();
            currentCondition.mWeatherText = in.readString();
            currentCondition.mIsDaytime = in.readByte() != 0;
            currentCondition.mWindSpeed = in.readInt();
            currentCondition.mHumidity = in.readInt();
            return currentCondition;
        }

        public CurrentCondition[] newArray(int size) {
            return new CurrentCondition[size];
        }
    };

    @Override
    public String toString() {
        return "Current type: " + mWeatherType;
    }
}
