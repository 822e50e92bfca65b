package com.sonyericsson.advancedwidget.weather.forecast;

import java.util.ArrayList;

/**
 * Storage class for weather data: current weather and forecast
 */
public class WeatherSet {
    /**
     * Exactly five day slots, matching the 5day forecast request; unset days read as "".
     */
    private final String[] mForecastUrls = new String[]{"", "", "", "", ""};
    /**
     * Not limited to five entries, unlike the URL slots.
     */
    private ArrayList<ForecastCondition> mForecastConditions = new ArrayList<ForecastCondition>(7);
    private String mCurrentUrl = "";
    private String mExtendedForecastUrl = "";
    private CurrentCondition mCurrentCondition = null;
    private WeatherLocation mWeatherLocation;
    private float mGmtOffset;

    /**
     * Copy the given object into this one.
     * @param weatherSet the object that should be copied
     */
    public void copyFrom(final WeatherSet weatherSet) {
        // The condition and location are copied deeply (null sources give empty objects), but the
        // forecast list is shared, so adding forecasts to either set changes both.
        mCurrentCondition = new CurrentCondition(weatherSet.getCurrentCondition());
        // Assumes both sets have five URL slots, which the final array size ensures.
        final int nbrOfForecastUrls = weatherSet.mForecastUrls.length;
        for (int i = 0; i < nbrOfForecastUrls; i++) {
            mForecastUrls[i] = weatherSet.mForecastUrls[i];
        }
        mForecastConditions = weatherSet.mForecastConditions;
        mCurrentUrl = weatherSet.mCurrentUrl;
        mExtendedForecastUrl = weatherSet.mExtendedForecastUrl;
        mWeatherLocation = new WeatherLocation(weatherSet.getLocation());
        mGmtOffset = weatherSet.getGmtOffset();
    }

    /**
     * Get the location data
     * @return WeatherLocation object with location data
     */
    public WeatherLocation getLocation() {
        return mWeatherLocation;
    }

    /**
     * Set the location
     * @param weatherLocation The location to be set
     */
    public void setLocation(WeatherLocation weatherLocation) {
        mWeatherLocation = weatherLocation;
    }

    /**
     * Get the url for more details about forecast of the next days
     * @return String with URL for more details about forecast of the next days
     */
    public String getExtendedForecastURL() {
        return mExtendedForecastUrl;
    }

    /**
     * Set the url for more details about forecast of the next days
     * @param url String with URL for more details about forecast of the next days
     */
    public void setExtendedForecastURL(String url) {
        mExtendedForecastUrl = url;
    }

    /**
     * Get the url for more details about a certain days forecast
     * @param dayNbr The day from today for which details are wanted
     * @return String with URL for more details about the days forecast.
     * Null is returned if dayNbr is not a valid day number
     */
    public String getForecastURL(int dayNbr) {
        // A negative dayNbr throws ArrayIndexOutOfBoundsException instead of returning null.
        return (dayNbr < mForecastUrls.length) ? mForecastUrls[dayNbr] : null;
    }

    /**
     * Set the url for more details about a certain days forecast.
     * If dayNbr is beyond the stored days nothing is changed
     * @param dayNbr The day from today for which details should be added
     * @param url URL for more details about the days forecast
     */
    public void setForecastURL(int dayNbr, String url) {
        if (dayNbr < mForecastUrls.length) {
            mForecastUrls[dayNbr] = url;
        }
    }

    /**
     * Get the url for more details about the current weather
     * @return String with URL  for more details about the current weather.
     */
    public String getCurrentURL() {
        return mCurrentUrl;
    }

    /**
     * Set the url for more details about the current weather
     * @param url String with URL for more details about
     * the current weather will be added
     */
    public void setCurrentURL(String url) {
        mCurrentUrl = url;
    }

    /**
     * Get the current weather condition
     * @return CurrentCondition object with current weather condition
     */
    public CurrentCondition getCurrentCondition() {
        return mCurrentCondition;
    }

    /**
     * Set the current weather condition
     * @param currentWeather CurrentCondition object with current weather condition
     * that will be set
     */
    public void setCurrentCondition(CurrentCondition currentWeather) {
        mCurrentCondition = currentWeather;
    }

    /**
     * Add one days forecast. The order of the days must be from today
     * @param forecastCondition ForecastCondition object to be added
     */
    public void addForecast(ForecastCondition forecastCondition) {
        mForecastConditions.add(forecastCondition);
    }

    /**
     * Get all the forecast conditions. The order of the days must be from today
     * @return ArrayList with the forecast conditions
     */
    public ArrayList<ForecastCondition> getWeatherForecastConditions() {
        return mForecastConditions;
    }

    /**
     * Get forecast condition for a certain day.
     * The order of the days is with today as no. 0, tomorrow as no 1 and so on
     * @param day int with the number of the day for which to get the forecast
     * @return ForecastCondition object with the forecast condition.
     * Null is returned if day is not a valid day number
     */
    public ForecastCondition getWeatherForecastCondition(int day) {
        return (mForecastConditions.size() > day) ? mForecastConditions.get(day) : null;
    }

    /**
     * Get the forecast conditions for the last day of the forecast period.
     * @return ForecastCondition object with the forecast condition
     */
    public ForecastCondition getLastWeatherForecastCondition() {
        // An empty list throws IndexOutOfBoundsException, for example when the forecast request
        // failed.
        return mForecastConditions.get(mForecastConditions.size() - 1);
    }

    /**
     * Get the GMT offset for the locations time
     * @return Float with GMT offset in hours
     */
    public float getGmtOffset() {
        return mGmtOffset;
    }

    /**
     * Set the GMT offset for the locations time
     * @param offset Float with GMT offset
     */
    public void setGmtOffset(float offset) {
        mGmtOffset = offset;
    }

}
