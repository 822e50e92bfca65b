package com.sonyericsson.advancedwidget.weather.forecast;

/**
 * Storage class for location
 */
public class WeatherLocation {
    private String mId;
    private String mCity;
    private String mState;
    private String mCountry;
    private String mLatitude;
    private String mLongitude;

    /**
     * WeatherLocation constructor
     * @param city Name of the city
     * @param state Name of the state
     * @param country Name of the country
     * @param id Id of the city location
     */
    public WeatherLocation(String city, String state, String country, String id) {
        mCity = city;
        mState = state;
        mCountry = country;
        mId = id;

        // Coordinates stay null until setLongAndLat is called.
        mLatitude = null;
        mLongitude = null;
    }

    /**
     * A null source leaves all fields null, so getCity() is null and callers that check for a city
     * reject the copy.
     */
    public WeatherLocation(final WeatherLocation copyWeatherLocation) {
        if (copyWeatherLocation != null) {
            mCity = copyWeatherLocation.getCity();
            mState = copyWeatherLocation.getState();
            mCountry = copyWeatherLocation.getCountry();

            mLatitude = copyWeatherLocation.getLatitude();
            mLongitude = copyWeatherLocation.getLongitude();

            mId = copyWeatherLocation.getId();
        }
    }

    /**
     * Get the city name
     * @return String with city name
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Get the state name
     * @return String with state name
     */
    public String getState() {
        return mState;
    }

    /**
     * Get the country name
     * @return String with country name
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Get the location id
     * @return String with location id
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the latitude
     * @return String with latitude
     */
    public String getLatitude() {
        return mLatitude;
    }

    /**
     * Get the longitude
     * @return String with longitude
     */
    public String getLongitude() {
        return mLongitude;
    }

    /**
     * Takes longitude first, the reverse of the getter and field order here.
     */
    public void setLongAndLat(double longitude, double latitude) {
        mLongitude = Double.toString(longitude);
        mLatitude = Double.toString(latitude);
    }
}
