/*
 * Looks up locations and weather over the network, using URLs from RequestBuilder and parsing the
 * responses into a WeatherLocation, a location list or a WeatherSet. Each lookup first sends a URL
 * that carries the device language; if that gives no usable result, it retries once without the
 * language parameter. A DataNotFoundException from the first try is swallowed, but one from the
 * retry reaches the caller. Each request opens its stream with openInputStream and releases it in
 * a finally block through closeInputStream.
 */
package com.velnenor.weatherservice.forecast;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Class used to control the fetching of weather data from the accuweather.
 */
public class WeatherBroker extends AbstractWeatherBroker {
    private static final String TAG = WeatherBroker.class.getSimpleName();
    private static final boolean DEBUG = false;
    private Context mContext;

    public WeatherBroker(Context ctx, boolean isDataAllowed) {
        super(isDataAllowed);
        mContext = ctx;
    }

    public WeatherBroker(Context ctx, UUID uuid) {
        super(ctx, uuid);
        mContext = ctx;
    }

    @Override
    public void closeConnection() {
        // The closed flag is set even when no connection is open, and it is set under the same
        // mConnectionSync lock that guards mConnection.
        synchronized (mConnectionSync) {
            mIsConnectionClosed = true;
            if (mConnection != null) {
                try {
                    mConnection.close();
                } catch (IOException e) {
                    // No reason to report this
                }
            }
        }
    }

    @Override
    public void updateLocationFromCoordinates(Resources res, WeatherLocation location) throws AbstractWeatherBroker.DataNotFoundException {
        // Throws when data is disallowed, while getLocations and getWeatherData return empty
        // results instead.
        if (!mDataAllowed) throw new AbstractWeatherBroker.DataNotFoundException("Data not allowed");

        // Rounds the coordinates to at most two decimals, e.g. 59.329323 becomes 59.33 and 18.0686
        // becomes 18.07. Locale.US keeps the separator a '.', because a locale that writes a comma
        // would make parseDouble fail.
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        double lat = Double.parseDouble(df.format(location.getLatitude()));
        double lon = Double.parseDouble(df.format(location.getLongitude()));

        String locationQueryUrl = RequestBuilder.buildLocationRequestUrl(res, lat, lon, false);

        try {
            // A DataNotFoundException from this language-tagged attempt is swallowed, so control
            // still reaches the validity check and the retry below.
            InputStream is = openInputStream(locationQueryUrl);
            if (is != null) {
                parseLocation(is, location);
            }
        } catch (AbstractWeatherBroker.DataNotFoundException e) {
        } finally {
            closeInputStream();
        }
        
        if (!isLocationValid(location)) {
            // The retry has no catch, so its DataNotFoundException propagates to the caller.
            locationQueryUrl = RequestBuilder.buildLocationRequestUrl(res, lat, lon, true);

            try {
                InputStream is = openInputStream(locationQueryUrl);
                if (is != null) {
                    parseLocation(is, location);
                }
            } finally {
                closeInputStream();
            }
        }
        
        // Reached when the retry also produced no valid location, or when its stream came back
        // null.
        if (!isLocationValid(location)) {
            throw new AbstractWeatherBroker.DataNotFoundException("Data not found");
        }
    }

    @Override
    public void updateLocationFromId(Resources res, WeatherLocation location) throws AbstractWeatherBroker.DataNotFoundException {
        if (!mDataAllowed) throw new AbstractWeatherBroker.DataNotFoundException("Data not allowed");

        // Follows the same two-step pattern as updateLocationFromCoordinates, but looks the
        // location up by its id.
        String locationQueryUrl = RequestBuilder.buildLocationRequestUrlFromId(res, location.getId(), false);

        try {
            InputStream is = openInputStream(locationQueryUrl);
            if (is != null) {
                parseLocation(is, location);
            }
        } catch (AbstractWeatherBroker.DataNotFoundException e) {
        } finally {
            closeInputStream();
        }

        if (!isLocationValid(location)) {
            locationQueryUrl = RequestBuilder.buildLocationRequestUrlFromId(res, location.getId(), true);
            
            try {
                InputStream is = openInputStream(locationQueryUrl);
                if (is != null) {
                    parseLocation(is, location);
                }
            } finally {
                closeInputStream();
            }
        }
        
        if (!isLocationValid(location)) {
            throw new AbstractWeatherBroker.DataNotFoundException("Data not found");
        }
    }

    @Override
    public ArrayList<WeatherLocation> getLocations(Resources res, String searchTerm) throws AbstractWeatherBroker.DataNotFoundException {
        ArrayList<WeatherLocation> locationArray = new ArrayList<WeatherLocation>();
       
        // When data is disallowed, no request is made and the empty list is returned.
        if (mDataAllowed) {
            String queryUrl = RequestBuilder.buildFindLocationRequestUrl(res, searchTerm, false);

            try {
                InputStream is = openInputStream(queryUrl);
                if (is != null) { 
                    parseLocationSearch(is, locationArray);
                }
            } catch (AbstractWeatherBroker.DataNotFoundException e) {
            } finally {
                closeInputStream();
            }

            // The retry runs only when the first search added nothing. Its exceptions propagate
            // and leave the list empty.
            if(locationArray.size() == 0)
            {
                queryUrl = RequestBuilder.buildFindLocationRequestUrl(res, searchTerm, true);
    
                try {
                    InputStream is = openInputStream(queryUrl);
                    if (is != null) {
                        parseLocationSearch(is, locationArray);
                    }
                } finally {
                    closeInputStream();
                }
            }
        }
        return locationArray;
    }

    @Override
    public WeatherSet getWeatherData(Resources res, String id) throws AbstractWeatherBroker.DataNotFoundException {
        WeatherSet weatherSet = new WeatherSet();

        if (mDataAllowed) {
            String queryUrl = RequestBuilder.buildCurrentRequestUrl(res, id, false);

            try {
                InputStream is = openInputStream(queryUrl);
                if (is != null) {
                    parseCurrentWeather(res, is, weatherSet);
                }

                // Because the forecast is requested inside the same try, a DataNotFoundException
                // while parsing the current weather also skips this first forecast request.
                requestForecast(res, id, weatherSet, false);
            } catch (DataNotFoundException e) {
            } finally {
                closeInputStream();
            }

            // Only the current conditions are retried here. If this retry throws, the forecast
            // retry below is skipped as well.
            if (weatherSet.getCurrentCondition() == null) {
                queryUrl = RequestBuilder.buildCurrentRequestUrl(res, id, true);

                try {
                    InputStream is = openInputStream(queryUrl);
                    if (is != null) {
                        parseCurrentWeather(res, is, weatherSet);
                    }
                } finally {
                    closeInputStream();
                }
            }

            // The forecast is retried without language whenever no forecast was added. This covers
            // a failed first request and one that was skipped because the current-weather parse
            // threw.
            if (weatherSet.getNrOfForecasts() == 0) {
                requestForecast(res, id, weatherSet, true);
            }
        }

        // The set may hold current conditions, forecasts, both or neither, depending on which
        // requests succeeded.
        return weatherSet;
    }

}
