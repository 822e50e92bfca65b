/*
 * Supplies the production thresholds to the shared check, so a location triggers a weather update
 * only after three minutes since the saved update time and more than 2000 metres from the saved
 * position.
 */
package com.velnenor.weatherservice.service;

import android.content.Context;
import android.location.Location;

import java.util.UUID;

public class LocationHandler extends AbstractLocationHandler {

    public LocationHandler(Context context, UUID uuid, WeatherLocationManager locationManager, LocationChangeListener listener) {
        super(context, uuid, locationManager, listener);
    }

    @Override
    public boolean isWeatherUpdateNeeded(Location newLocation) {
        return isWeatherUpdateNeeded(newLocation, WEATHER_LOCATION_MIN_PERIOD, WEATHER_LOCATION_MIN_DISTANCE);
    }
}
