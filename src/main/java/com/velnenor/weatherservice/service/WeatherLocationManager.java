package com.velnenor.weatherservice.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

/**
 * Interface which keeps track of the location manager.
 */
public interface WeatherLocationManager {

    /**
     * See android LocationManager implementation.
     *
     * @see android.location.LocationManager
     */
    Location getLastKnownLocation(long locationMaxAge);

    /**
     * See android LocationManager implementation.
     *
     * @see android.location.LocationManager
     */
    void requestSingleUpdate(String provider,
                             LocationListener listener,
                             Looper looper);

    /**
     * See android LocationManager implementation.
     *
     * @see android.location.LocationManager
     */
    void removeUpdates(LocationListener networkListener);
}
