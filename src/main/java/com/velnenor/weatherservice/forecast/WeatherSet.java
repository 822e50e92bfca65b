package com.velnenor.weatherservice.forecast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.velnenor.weatherservice.utils.Constants;
import com.velnenor.weatherservice.utils.LocalTime;

import java.util.ArrayList;

/**
 * Collection of weather information.
 */
public class WeatherSet implements Parcelable {

    public static final Parcelable.Creator<WeatherSet> CREATOR
            = new Parcelable.Creator<WeatherSet>() {
        public WeatherSet createFromParcel(Parcel in) {
            WeatherSet weatherSet = new WeatherSet();
            // Reads the fields in exactly the order writeToParcel writes them; any change has to
            // be made on both sides.
            weatherSet.mCurrentCondition = in.readParcelable(CurrentCondition.class.getClassLoader());
            in.readList(weatherSet.mForecastConditions, ForecastCondition.class.getClassLoader());
            weatherSet.mCurrentUrl = in.readString();
            weatherSet.mExtendedForecastUrl = in.readString();
            weatherSet.mWeatherLocation = in.readParcelable(WeatherLocation.class.getClassLoader());
            weatherSet.mGmtOffset = in.readFloat();
            weatherSet.mLastUpdateSuccess = in.readLong();
            weatherSet.mLastState = in.readInt();
            weatherSet.mIsOld = (in.readByte() != 0);
            weatherSet.mForecastSummary = in.readString();
            weatherSet.mForecastSummaryUrl = in.readString();

            return weatherSet;
        }
        public WeatherSet[] newArray(int size) {
            return new WeatherSet[size];
        }
    };


    /**
     * Contains the current conditions
     */
    private CurrentCondition mCurrentCondition;
    /**
     * Contains the forecasts
     */
    private ArrayList<ForecastCondition> mForecastConditions;
    private String mCurrentUrl;
    private String mExtendedForecastUrl;
    private WeatherLocation mWeatherLocation;
    private float mGmtOffset = Constants.NOT_SET;
    private long mLastUpdateSuccess;
    private int mLastState;
    private boolean mIsOld;
    private String mForecastSummary;
    private String mForecastSummaryUrl;

    public WeatherSet() {
        // Forecasts start empty. The URLs start as "" so the getters return their default address.
        mForecastConditions = new ArrayList<ForecastCondition>(7);
        mCurrentUrl = "";
        mExtendedForecastUrl = "";
    }

    /**
     * Copies the data of input {@link com.velnenor.weatherservice.forecast.WeatherSet} object into this one.
     * The forecasts are copied into a list of this set's own.
     * @param weatherSet the set we're copying
     */
    public void copyFrom(WeatherSet weatherSet) {
        mCurrentCondition = new CurrentCondition(weatherSet.getCurrentCondition());

        int numForecasts = weatherSet.getNrOfForecasts();
        ArrayList<ForecastCondition> forecasts = new ArrayList<ForecastCondition>(numForecasts);
        for (int i = 0; i < numForecasts; i++) {
            forecasts.add(new ForecastCondition(weatherSet.getForecastCondition(i)));
        }
        mForecastConditions = forecasts;

        mCurrentUrl = weatherSet.mCurrentUrl;
        mExtendedForecastUrl = weatherSet.mExtendedForecastUrl;

        if (weatherSet.getLocation() != null) {
            mWeatherLocation = new WeatherLocation(weatherSet.getLocation());
        }

        mGmtOffset = weatherSet.getGmtOffset();
        mLastUpdateSuccess = weatherSet.getLastUpdateSuccess();
        mLastState = weatherSet.getLastState();
        mIsOld = weatherSet.isOld();
        mForecastSummary = weatherSet.getForecastSummary();
        mForecastSummaryUrl = weatherSet.getForecastSummaryUrl();
    }

    /**
     * @return A {@link com.velnenor.weatherservice.forecast.WeatherLocation} location
     */
    public WeatherLocation getLocation() {
        return mWeatherLocation;
    }

    /**
     * Sets the location
     * @param loc {@link com.velnenor.weatherservice.forecast.WeatherLocation}
     */
    public void setLocation(WeatherLocation loc) {
        mWeatherLocation = loc;
    }

    /**
     * @param extendedForecastUrl Sets url to extended forecast
     */
    public void setExtendedForecastUrl(String extendedForecastUrl) {
        mExtendedForecastUrl = extendedForecastUrl;
    }
    
    /**
     * Get the URL for the main forecast for this day.
     * @param dayNbr is the day we're looking for
     * @return the URL as a string, or null if the day does not exist.
     */
    public String getForecastUrl(int dayNbr) {
        // A negative dayNbr passes this check, and get throws IndexOutOfBoundsException.
        return dayNbr < mForecastConditions.size() ? mForecastConditions.get(dayNbr).getUrl() : null;
    }   
    
    /**
     * Sets an URL to the main forecast for this day.
     * @param dayNbr day to set URL for
     * @param forecastUrl URL to set
     */
    public void setForecastURL(int dayNbr, String forecastUrl) {
        if (dayNbr < mForecastConditions.size()) {
            mForecastConditions.get(dayNbr).setUrl(forecastUrl);
        }
    }

    /**
     * Sets an URL to the current forecast
     * @param url URL to current forecast
     */
    public void setCurrentURL(String url) {
        mCurrentUrl = url;
    }

    /**
     * Gets a {@link com.velnenor.weatherservice.forecast.CurrentCondition} object with the current weather information.
     * @return current conditions
     */
    public CurrentCondition getCurrentCondition() {
        return mCurrentCondition;
    }

    /**
     * @param mCurrentWeather {@link com.velnenor.weatherservice.forecast.CurrentCondition}
     */
    public void setCurrentCondition(CurrentCondition mCurrentWeather) {
        this.mCurrentCondition = mCurrentWeather;
    }

    /**
     * Adds a {@link com.velnenor.weatherservice.forecast.ForecastCondition} to the forecast list.
     * @param forecastCondition {@link com.velnenor.weatherservice.forecast.ForecastCondition} to add
     */
    public void addForecast(ForecastCondition forecastCondition) {
        mForecastConditions.add(forecastCondition);
    }

    /**
     * @return number of forecasts
     */
    public int getNrOfForecasts() {
        return mForecastConditions.size();
    }

    /**
     * 
     * @return arraylist with weather forecasts
     */
    public ArrayList<ForecastCondition> getForecastConditions() {
        return mForecastConditions;
    }

    /**
     * @param index index of forecast we want to get
     * @return forecast from list or null if not found
     */
    public ForecastCondition getForecastCondition(int index) {
        // A negative index passes this check too, and get throws; the temperature and condition
        // getters catch that.
        return mForecastConditions.size() > index ? mForecastConditions.get(index) : null;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no forecasts.
     */
    public ForecastCondition getLastForecastCondition() {
        return mForecastConditions.get( mForecastConditions.size() - 1 );
    }

    /**
     * @return gmt offset
     */
    public float getGmtOffset() {
        return mGmtOffset;
    }

    /**
     * Sets GMT offset
     * @param gmtOffset offset to set
     */
    public void setGmtOffset(float gmtOffset) {
        mGmtOffset = gmtOffset;
    }


    /**
     * Get the URL for the current weather.
     * @return the URL as a String.
     */
    public String getCurrentUrl() {
        // Both null and "" fall back to the mobile site.
        return (mCurrentUrl == null || mCurrentUrl.equals("")) ? "http://m.accuweather.com" : mCurrentUrl;
    }

    /**
     * Get the URL for the extended forecast.
     * @return the URL as a String.
     */
    public String getExtendedForecastUrl() {
        return (mExtendedForecastUrl == null || mExtendedForecastUrl.equals("")) ? "http://m.accuweather.com" : mExtendedForecastUrl;
    }

    /**
     * 
     * @param offset day we're getting max temp for
     * @return the max temperature for the specified forecast offset.
     */
    public int getMaxTemperature(int offset) {
        // Integer.MIN_VALUE means no value: a missing day gives a null forecast, and the
        // NullPointerException is caught here.
        int temperature = Integer.MIN_VALUE;
        try {
            temperature = getForecastCondition(offset).getHighTemperature();
        } catch (Exception e) {}
        return temperature;
    }

    /**
     * 
     * @param offset day we're getting min temp for
     * @return the min temperature for the specified forecast offset.
     */
    public int getMinTemperature(int offset) {
        int temperature = Integer.MIN_VALUE;
        try {
            temperature = getForecastCondition(offset).getLowTemperature();
        } catch (Exception e) {}
        return temperature;
    }

    /**
     * @param offset day we're getting weather for
     * @return the day weather type for the specified offset, or -1 if not available
     */
    public int getCondition(int offset) {
        int condition = -1;
        try {
            condition = getForecastCondition(offset).getDayWeatherType();
        } catch (Exception e) {}
        return condition;
    }

    /**
     * @param offset day we're getting weather for
     * @return text description of forecast for specified day
     */
    public String getConditionText(int offset) {
        String weatherText = "";
        try {
            weatherText = getForecastCondition(offset).getWeatherText();
        } catch(Exception e) {}
        return weatherText;
    }

    /**
     * @return true if we have a location with a city name
     */
    public boolean hasData() {
        return getLocation() != null && getLocation().getCity() != null;
    }

    /**
     * Checks if this WeatherSet holds data that is old but still valid (i.e. not expired)
     * @return true if this WeatherSet is and old but still valid cache object
     */
    public boolean hasValidData() {
        if (!hasData()) {
            return false;
        }

        long currentSystemTime = System.currentTimeMillis();
        // Data is valid for three days after the last successful update
        long maxValidity = mLastUpdateSuccess + 259200000L;

        if (currentSystemTime > maxValidity) {
            // One day is 86400000 ms; at or after maxValidity plus that much, the data is always
            // expired.
            if (currentSystemTime >= maxValidity + 1000 * 60 * 60 * 24) {
                return false; // more than a day past the validity, not allowed
            } else {
                // Within the following day, still valid only if it is the same local date
                float gmtOffset = getGmtOffset();
                // An unknown offset skips the same-date check, and the data expires.
                if (gmtOffset == Constants.NOT_SET || !LocalTime.isSameDate(maxValidity, currentSystemTime, gmtOffset) ) {
                    return false;
                }
            }
        } else if (currentSystemTime < mLastUpdateSuccess) {
            return false; // last update lies in the future
        }

        return true;
    }

    public void setLastUpdateSuccess(long lastUpdate) {
        mLastUpdateSuccess = lastUpdate;
    }

    public long getLastUpdateSuccess() {
        return mLastUpdateSuccess;
    }

    public boolean isWeatherDataUpToDate()
    {
        long timeSinceLastUpdate = System.currentTimeMillis() - mLastUpdateSuccess;

        // Up to date for at most one hour; a last update in the future counts as not up to date.
        return timeSinceLastUpdate >= 0 && timeSinceLastUpdate <= DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * 
     * @param isUpdating true if a request is in progress
     * @return true if a weather update is needed, i.e. the update interval has passed (or the last update lies in
     * the future) and no request is in progress.
     */
    public boolean isUpdateNeeded(boolean isUpdating) {
        long updateIntervalMs;
        // State 1 gets a one-minute interval and any other state one hour.
        if (mLastState != 1) {
            updateIntervalMs = DateUtils.HOUR_IN_MILLIS;
        } else {
            updateIntervalMs = DateUtils.MINUTE_IN_MILLIS;
        }
        long timeSinceLastUpdate = System.currentTimeMillis() - mLastUpdateSuccess;

        // An update is needed when the last success lies in the future, or when the interval has
        // passed and no request is running. A running request never blocks the future-time case.
        return !(timeSinceLastUpdate >= 0 && ((timeSinceLastUpdate <= updateIntervalMs) || isUpdating));
    }

    public void setLastState(int lastState) {
        mLastState = lastState;
    }

    public int getLastState() {
        return mLastState;
    }

    public void setIsOld(boolean isOld) {
        mIsOld = isOld;
    }

    public boolean isOld() {
        return mIsOld;
    }

    public void setForecastSummary(String summary) {
        mForecastSummary = summary;
    }

    public String getForecastSummary() {
        return mForecastSummary;
    }

    public void setForecastSummaryUrl(String summaryUrl) {
        mForecastSummaryUrl = summaryUrl;
    }

    public String getForecastSummaryUrl() {
        return mForecastSummaryUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mCurrentCondition, flags);
        // writeList writes the ForecastCondition elements, so they must be parcelable for the
        // CREATOR to read them back.
        out.writeList(mForecastConditions);
        out.writeString(mCurrentUrl);
        out.writeString(mExtendedForecastUrl);
        out.writeParcelable(mWeatherLocation, flags);
        out.writeFloat(mGmtOffset);
        out.writeLong(mLastUpdateSuccess);
        out.writeInt(mLastState);
        out.writeByte((byte) (mIsOld ? 1 : 0));
        out.writeString(mForecastSummary);
        out.writeString(mForecastSummaryUrl);
    }

    @Override
    public String toString() {
        if (mWeatherLocation == null) {
            return "WeatherSet - no location";
        } else {
            return "WeatherSet[" + mWeatherLocation.getCity() + " " + mCurrentCondition + "]";
        }
    }
}
