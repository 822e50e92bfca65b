/*
 * Adapts the platform LocationManager to the WeatherLocationManager interface that the location
 * handlers use. Last-known lookups prefer the network provider and fall back to GPS. Single-update
 * requests and removals pass straight through to the platform.
 */
package com.velnenor.weatherservice.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Implementation which wraps the android LocationManager.
 */
public class WeatherLocationManagerImpl implements WeatherLocationManager {

    private static final String TAG = WeatherLocationManagerImpl.class.getSimpleName();
    private final LocationManager mLocationManager;
    private final Context mContext;

    /**
     * Constructor of WeatherLocationManagerImpl.
     *
     * @param context Context
     */
    public WeatherLocationManagerImpl(Context context) {
        mContext = context;
        // The platform location service is looked up once here and reused by every later call.
        mLocationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Constructor of WeatherLocationManagerImpl.
     *
     * @param context Context
     * @param locationManager Location manager
     */
    public WeatherLocationManagerImpl(Context context, LocationManager locationManager) {
        // Takes a ready LocationManager instead of looking one up, so a caller can supply its own
        // instance.
        mContext = context;
        mLocationManager = locationManager;
    }

    /**
     * {@inheritDoc}
     *
     * @return Last location
     */
    @Override
    public Location getLastKnownLocation(long locationMaxAge) {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        long curTime = System.currentTimeMillis();
        Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The network fix is kept only if it is at most locationMaxAge old. For example, with
        // 180000 ms, a fix taken 200000 ms ago is too old, so GPS is tried.
        if (lastLocation == null || curTime - lastLocation.getTime() > locationMaxAge) {
            lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // The GPS result is returned without an age check, so it may be older than locationMaxAge
        // or null. AbstractLocationHandler.getNewLocation checks the age again.
        return lastLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestSingleUpdate(String provider,
                                    LocationListener listener,
                                    Looper looper) {
        // A pending request is cancelled by passing the same listener to removeUpdates, as
        // AbstractLocationHandler.stop does.
        mLocationManager.requestSingleUpdate(provider, listener, looper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUpdates(LocationListener locationListener) {
        mLocationManager.removeUpdates(locationListener);
    }
}
