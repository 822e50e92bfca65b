package com.velnenor.weatherservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

/**
 * Class which handles location changes and send updates to forecast handlers.
 */
public abstract class AbstractLocationHandler {

    /**
     * Minimum distance in meters used by the test-mode handler, so almost any move passes the
     * distance check.
     */
    public static final float WEATHER_LOCATION_MIN_DISTANCE_TEST = 1.0f;

    protected static final String TAG = AbstractLocationHandler.class.getSimpleName();

    /**
     * Three minutes in milliseconds: both the maximum age of a usable last known location and the
     * minimum time between location-based updates.
     */
    public static final int WEATHER_LOCATION_MIN_PERIOD = 3 * 60 * 1000;

    public static final int WEATHER_LOCATION_MIN_BACKGROUND_PERIOD = 30 * 60 * 1000;

    /**
     * Distance in meters a new location must exceed from the saved one before an update is made.
     */
    public static final int WEATHER_LOCATION_MIN_DISTANCE = 2000;

    /**
     * Twenty seconds in milliseconds, the minimum update period used in test mode.
     */
    public static final int WEATHER_LOCATION_MIN_UPDATE_PERIOD_TEST = 20 * 1000;

    private boolean mIsWaitingForLocation;

    private LocationChangeListener mListener;

    private LocationListener mNetworkListener;

    private WeatherLocationManager mWeatherLocationManager;

    protected Context mContext;

    protected UUID mClientId;

    /**
     * Interface which a class implements to be notified of location changes.
     */
    public interface LocationChangeListener {

        /**
         * Update the forecasts position and update cached weather data and ui if needed.
         *
         * @param location New location
         */
        void onLocationChanged(Location location);
    }

    /**
     * Class constructor.
     *
     * @param context Application context
     * @param uuid UUID for the client
     * @param locationManager Interface for location manager
     * @param listener Listener for location changes
     */
    public AbstractLocationHandler(Context context, UUID uuid, WeatherLocationManager locationManager,
            LocationChangeListener listener) {
        mWeatherLocationManager = locationManager;
        mContext = context;
        mClientId = uuid;
        mListener = listener;
        mNetworkListener = new ProviderListener();
    }

    /**
     * Get the last known location if it is recent enough, otherwise
     * request a single update from the network provider.
     *
     * @return Found location or null
     */
    public Location getNewLocation() {
        // The manager may still return a location older than the limit when it falls back to GPS,
        // so the age is checked again below.
        Location location = mWeatherLocationManager.getLastKnownLocation(WEATHER_LOCATION_MIN_PERIOD);
        if (location == null || System.currentTimeMillis() - location.getTime() > WEATHER_LOCATION_MIN_PERIOD) {
            mIsWaitingForLocation = true;
            // The result arrives later through ProviderListener, so this call returns null and the
            // waiting flag stays set until then.
            mWeatherLocationManager.requestSingleUpdate("network", mNetworkListener, null);
            location = null;
        } else {
            mIsWaitingForLocation = false;
        }
        return location;
    }

    /**
     * Stop requesting location updates.
     */
    public void stop() {
        // Cancels a pending single update, so no callback reaches the listener after stop.
        mWeatherLocationManager.removeUpdates(mNetworkListener);
    }

    /**
     * Check if still waiting for a requested location update.
     *
     * @return True if waiting for a location update, otherwise false
     */
    public boolean isWaitingForLocation() {
        return mIsWaitingForLocation;
    }

    /**
     * Keeps track of if waiting for update.
     */
    public void setNotWaitingForLocation() {
        mIsWaitingForLocation = false;
    }

    /**
     * Check if weather update need to be done based on change in distance and time.
     *
     * @param newLocation New location to check against saved one
     * @param locationUpdateMinPeriod Minimum period between location updates
     * @param locationUpdateMinDistance Minimum distance between location updates
     * @return True if update is OK otherwise false
     */
    protected boolean isWeatherUpdateNeeded(Location newLocation, int locationUpdateMinPeriod, float locationUpdateMinDistance) {
        // Time passes by default, so a first run with no saved timestamp is never blocked.
        boolean isTimeOK = true;
        boolean isDistanceOK = false;
        SharedPreferences data = ServiceUtils.getForecastSharedPreference(mContext, mClientId);
        long lastTime = data.getLong("updateLocationTime", 0);

        // A saved time in the future, for example after a clock change, is ignored so updates are
        // not blocked indefinitely.
        if (lastTime > 0 && lastTime <= System.currentTimeMillis()) {
            // The 500 ms slack lets an update scheduled exactly one period later pass; with a
            // period of 180000 and lastTime 1000000, times from 1179500 on are accepted.
            if (System.currentTimeMillis() + 500 < locationUpdateMinPeriod + lastTime) {
                isTimeOK = false;
            }
        }

        if (isTimeOK) {
            float[] result = new float[1];
            String latitudeValue = data.getString("latitude", "");
            String longitudeValue = data.getString("longitude", "");
            // No saved position yet means the first location always counts as far enough away.
            if (latitudeValue.equals("") || longitudeValue.equals("")) {
                isDistanceOK = true;
            } else {
                // Stored coordinates are strings; an unparsable value throws NumberFormatException
                // here.
                Location.distanceBetween(newLocation.getLatitude(), newLocation.getLongitude(),
                        Double.valueOf(latitudeValue), Double.valueOf(longitudeValue), result);
                isDistanceOK = result[0] > locationUpdateMinDistance;
            }
        }
        return isTimeOK && isDistanceOK;
    }

    /**
     * Check if weather update need to be done based on ForecastHandler type.
     *
     * @param newLocation New location to check against saved one
     *
     * @return True if update is OK otherwise false
     */
    public abstract boolean isWeatherUpdateNeeded(Location newLocation);

    /**
     * Location listener class handle location changes from the location manager.
     */
    public class ProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Cleared before the check so a location that is judged too close still ends the wait.
            mIsWaitingForLocation = false;
            if (isWeatherUpdateNeeded(location)) {
                mListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }
}
