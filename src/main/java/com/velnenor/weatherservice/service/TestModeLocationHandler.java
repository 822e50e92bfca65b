/*
 * Test variant of the location check that uses a 20-second, 1-metre threshold. When an update
 * passes, it overwrites the incoming location with a made-up position that steps north each time.
 */
package com.velnenor.weatherservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

public class TestModeLocationHandler extends AbstractLocationHandler {

    public TestModeLocationHandler(Context context, UUID uuid, WeatherLocationManager locationManager, LocationChangeListener listener) {
        super(context, uuid, locationManager, listener);
    }

    @Override
    public boolean isWeatherUpdateNeeded(Location newLocation) {
        if (isWeatherUpdateNeeded(newLocation, WEATHER_LOCATION_MIN_UPDATE_PERIOD_TEST, WEATHER_LOCATION_MIN_DISTANCE_TEST)) {
            // Start from latitude 0, longitude 13.2, which is used as is when no latitude has been
            // saved yet.
            newLocation.setLatitude(0);
            newLocation.setLongitude(13.2);
            SharedPreferences data = ServiceUtils.getForecastSharedPreference(mContext, mClientId);
            String latitudeValue = data.getString("latitude", null);

            if (latitudeValue != null) {
                try {
                    // Step 0.1 degrees north of the saved latitude; for example, a saved "55.5"
                    // gives about 55.6. A value that cannot be parsed falls back to 55.5.
                    newLocation.setLatitude(Float.valueOf(latitudeValue) + 0.1);
                } catch (Exception e) {
                    newLocation.setLatitude(55.5);
                }
                // Wrap back to latitude 0 once 67 degrees is reached, so repeated steps stay in a
                // bounded range.
                if (newLocation.getLatitude() >= 67) {
                    newLocation.setLatitude(0);
                }
            }
            return true;
        }
        return false;
    }
}
