package com.velnenor.weatherservice.forecast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains location information
 */
public class WeatherLocation implements Parcelable {

    /**
     * Marks coordinates that are not set; -Double.MAX_VALUE is outside any real latitude or
     * longitude.
     */
    public static final double COORDINATE_NOT_SET = -Double.MAX_VALUE;

    public static final Parcelable.Creator<WeatherLocation> CREATOR
            = new Parcelable.Creator<WeatherLocation>() {
        public WeatherLocation createFromParcel(Parcel in) {
            // Reads the four strings in the same order writeToParcel writes them: city, state,
            // country, id. Coordinates and update flags are not in the parcel, so a copy comes
            // back with coordinates not set.
            return new WeatherLocation(in.readString(), in.readString(), in.readString(), in.readString());
        }

        public WeatherLocation[] newArray(int size) {
            return new WeatherLocation[size];
        }
    };

    private String mCity, mState, mCountry, mId;
    private double mLongitude = COORDINATE_NOT_SET, mLatitude = COORDINATE_NOT_SET;
    private boolean mIsUpdateLocationNeeded;
    private long mUpdateLocationTime;

    /**
     * Creates a new location.
     */
    public WeatherLocation() { }
    
    /**
     * Create location
     * @param latitude latitude
     * @param longitude longitude
     * @param updatelocationTime time location was updated
     */
    public WeatherLocation(double latitude, double longitude, long updatelocationTime) {
        setCoordinates(latitude, longitude, updatelocationTime);
    }

    /**
     * Copies every field, including coordinates and the update flag, unlike the parcel round trip.
     */
    public WeatherLocation(WeatherLocation weatherLocation) {
        mCity = weatherLocation.getCity();
        mState = weatherLocation.getState();
        mCountry = weatherLocation.getCountry();
        mId = weatherLocation.getId();
        mIsUpdateLocationNeeded = weatherLocation.isUpdateLocationNeeded();
        mUpdateLocationTime = weatherLocation.getUpdateLocationTime();
        mLatitude = weatherLocation.getLatitude();
        mLongitude = weatherLocation.getLongitude();
    }

    /**
     * Coordinates stay COORDINATE_NOT_SET and no update is flagged.
     */
    public WeatherLocation(String city, String state, String country, String id) {
        mCity = city;
        mState = state;
        mCountry = country;
        mId = id;
    }

    /**
     * Sets city info
     * @param city city name
     * @param state state name
     * @param country country name
     * @param accuweatherId AccuWeather id
     */
    public void setCity(String city, String state, String country, String accuweatherId) {
        mCity = city;
        mState = state;
        mCountry = country;
        mId = accuweatherId;
    }

    /**
     * Sets location coordinates.
     * @param latitude The latitude
     * @param longitude The longitude
     * @param updateLocationTime time location was updated
     */
    public void setCoordinates(double latitude, double longitude, long updateLocationTime) {
        mLatitude = latitude;
        mLongitude = longitude;
        // Any new coordinates mark the location as needing an update, even if they match the old
        // ones.
        mIsUpdateLocationNeeded = true;
        mUpdateLocationTime = updateLocationTime;
    }

    /**
     * @return A city name
     */
    public String getCity() {
        return mCity;
    }
    /**
     * @return A state name
     */
    public String getState() {
        return mState;
    }
    
    /**
     * @return A country
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets latitude
     * @return The latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Gets longitude
     * @return Returns the longitude
     */
    public double getLongitude() {
        return mLongitude;
    }
    
    /**
     * Check if location needs to be updated
     * @return true if we need to update location, false if not
     */
    public boolean isUpdateLocationNeeded()
    {
        return mIsUpdateLocationNeeded;
    }
    
    /**
     * Sets location updated flag
     */
    public void setLocationUpdated()
    {
        mIsUpdateLocationNeeded = false;
    }

    /**
     * Gets timestamp of last location update
     */
    public long getUpdateLocationTime()
    {
        return mUpdateLocationTime;
    }
    
    @Override
    public String toString()
    {
        return "Location[" + mId + " " + mCity + " " + mLatitude + ", " + mLongitude + " updateNeeded " + mIsUpdateLocationNeeded + "]";        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must stay in step with CREATOR.createFromParcel.
        out.writeString(mCity);
        out.writeString(mState);
        out.writeString(mCountry);
        out.writeString(mId);
    }
}
