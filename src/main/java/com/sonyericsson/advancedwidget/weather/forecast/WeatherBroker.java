/*
 * Fetches weather and location JSON over HTTP from URLs built by RequestBuilder and parses it into
 * WeatherLocation, WeatherSet, CurrentCondition and ForecastCondition objects. Location lookups
 * first send a localized request and, if it fails or yields no city, repeat it non-localized. Each
 * opened stream is stored in mConnection under mConnectionSync so that closeConnection, called
 * from another thread, can close the one in use; once that has happened every later
 * openInputStream returns null. The unit format set through setUnitFormat decides both the
 * forecast request parameter and which values parseCurrentWeather reads.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

import android.content.res.Resources;
import android.util.Log;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains command methods for connecting to the webservice, retrieving the information and
 * parsing it
 */
public class WeatherBroker {
    private static final String TAG = WeatherBroker.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Reading stops once the collected text passes this many characters; the line that crosses the
     * limit is kept, and truncated JSON then fails to parse and is only logged.
     */
    private static final int MAX_BUFFER = 150000;

    /**
     * Same values as the RequestBuilder constants, so a format passed through setUnitFormat means
     * the same thing when compared here and when handed to buildForecastRequestUrl.
     */
    public static final int UNIT_FORMAT_IMPERIAL = 0;
    public static final int UNIT_FORMAT_METRIC = 1;

    /**
     * Stream of the request currently being read, replaced by each openInputStream call; read and
     * closed only while holding mConnectionSync.
     */
    private InputStream mConnection;

    private Object mConnectionSync = new Object();
    /**
     * Set only by closeConnection and never cleared, so it permanently stops this broker from
     * handing out new streams.
     */
    private boolean mIsConnectionClosed;

    /**
     * Defaults to 0, which is UNIT_FORMAT_IMPERIAL until setUnitFormat is called.
     */
    private int mUnitFormat;

    /**
     * Close the connection.
     */
    public void closeConnection() {
        // Setting the flag under the same lock used by openInputStream means a request that has
        // not yet stored its stream sees the flag and returns null instead of continuing; close
        // errors are ignored.
        synchronized (mConnectionSync) {
            mIsConnectionClosed = true;
            if (mConnection != null) {
                try {
                    mConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Closes the stream stored by the last openInputStream, which in the sequential calls below is
     * the one just parsed; unlike closeConnection it leaves the flag untouched, so the next
     * request can still open.
     */
    private void closeInputStream() {
        synchronized (mConnectionSync) {
            if (mConnection != null) {
                try {
                    mConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A DataNotFoundException from the localized attempt is swallowed, and a null stream, an
     * unparsable body or a non-city result also fall through; only the non-localized attempt's
     * failure reaches the caller, as a thrown exception or a final DataNotFoundException.
     */
    public WeatherLocation getLocation(Resources res, String latitude, String longitude)
            throws DataNotFoundException {
        try {
            String locationQueryUrl = RequestBuilder.buildLocationRequestUrl(
                    res, latitude, longitude, false);
            InputStream is = openInputStream(locationQueryUrl);
            if (is != null) {
                WeatherLocation weatherLocation = parseLocation(is);
                closeInputStream();
                if (weatherLocation != null && weatherLocation.getCity() != null) {
                    return weatherLocation;
                }
            }
        } catch (DataNotFoundException e) {
        }

        String locationQueryUrl = RequestBuilder.buildLocationRequestUrl(
                res, latitude, longitude, true);
        InputStream is = openInputStream(locationQueryUrl);
        if (is != null) {
            WeatherLocation weatherLocation = parseLocation(is);
            closeInputStream();
            if (weatherLocation != null && weatherLocation.getCity() != null) {
                return weatherLocation;
            }
        }
        throw new DataNotFoundException();
    }

    /**
     * Same two-step localized then non-localized lookup as getLocation, but addressed by location
     * key instead of coordinates.
     */
    public WeatherLocation getLocationFromId(Resources res, String locationId)
            throws DataNotFoundException {
        try {
            String locationQueryUrl = RequestBuilder.buildLocationRequestUrlFromId(
                    res, locationId, false);
            InputStream is = openInputStream(locationQueryUrl);
            if (is != null) {
                WeatherLocation weatherLocation = parseLocation(is);
                closeInputStream();
                if (weatherLocation != null && weatherLocation.getCity() != null) {
                    return weatherLocation;
                }
            }
        } catch (DataNotFoundException e) {
        }

        String locationQueryUrl = RequestBuilder.buildLocationRequestUrlFromId(
                res, locationId, true);
        InputStream is = openInputStream(locationQueryUrl);
        if (is != null) {
            WeatherLocation weatherLocation = parseLocation(is);
            closeInputStream();
            if (weatherLocation != null && weatherLocation.getCity() != null) {
                return weatherLocation;
            }
        }
        throw new DataNotFoundException();
    }

    /**
     * Falls back to the non-localized search only when the localized one added nothing; when both
     * succeed but match no city the caller gets an empty vector rather than an exception.
     */
    public Vector<WeatherLocation> getLocations(Resources res, String searchTerm)
            throws DataNotFoundException {
        Vector<WeatherLocation> weatherLocationVector = new Vector<WeatherLocation>();
        try {
            String queryurl = RequestBuilder.buildFindLocationRequestUrl(
                    res, searchTerm, false);
            InputStream is = openInputStream(queryurl);
            if (is != null) {
                parseLocationSearch(is, weatherLocationVector);
                closeInputStream();
            }
        } catch (DataNotFoundException e) {
        }
        if (weatherLocationVector.size() == 0) {
            String queryurl = RequestBuilder.buildFindLocationRequestUrl(
                    res, searchTerm, true);
            InputStream is = openInputStream(queryurl);
            if (is != null) {
                parseLocationSearch(is, weatherLocationVector);
                closeInputStream();
            }
        }
        return weatherLocationVector;
    }

    /**
     * Current conditions are fetched first, then the forecast, both written into one new
     * WeatherSet; a DataNotFoundException from either request propagates, while JSON errors are
     * only logged, so the set may be partly filled. The location is not set here.
     */
    public WeatherSet getWeatherdata(Resources res, String locationID)
            throws DataNotFoundException {
        WeatherSet weatherSet = new WeatherSet();

        String queryurl = RequestBuilder.buildWeatherRequestUrl(locationID);
        InputStream is = openInputStream(queryurl);
        if (is != null) {
            parseCurrentWeather(res, is, weatherSet);
            closeInputStream();
        }

        queryurl = RequestBuilder.buildForecastRequestUrl(locationID, mUnitFormat);
        is = openInputStream(queryurl);
        if (is != null) {
            parseForecast(res, is, weatherSet);
            closeInputStream();
        }

        return weatherSet;
    }

    /**
     * Returns null when the body is not a JSON object or lacks a required field, which the callers
     * treat like a missing city.
     */
    private WeatherLocation parseLocation(InputStream is) {
        WeatherLocation weatherLocation = null;
        try {
            JSONObject locationData = new JSONObject(getStringFromConnection(is));
            weatherLocation = getLocationFromJSONObject(locationData);
        } catch (JSONException e) {
            Log.e(TAG, "parseLocation : Error reading data: " + e.toString());
        }

        return weatherLocation;
    }

    private void parseLocationSearch(InputStream is, Vector<WeatherLocation> weatherLocationVector) {
        try {
            // A JSONException on any element stops the loop, but locations already added stay in
            // the vector.
            JSONArray jArray = getJSONArrrayFromConnection(is);
            int nbrOfLocations = jArray.length();
            WeatherLocation weatherLocation;

            for (int i = 0; nbrOfLocations > i; i++) {
                weatherLocation = getLocationFromJSONObject(jArray.getJSONObject(i));
                if (weatherLocation != null) {
                    weatherLocationVector.add(weatherLocation);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseLocationSearch : Error reading data: " + e.toString());
        }
    }

    /**
     * Only entries whose Type is "City" yield a location; others give null. An empty localized
     * name falls back to the English one. A missing administrative area leaves state as "",
     * whereas a missing Country or Key throws JSONException to the caller.
     */
    private WeatherLocation getLocationFromJSONObject(JSONObject locationObject) throws JSONException {
        String state = "";
        WeatherLocation weatherLocation = null;
        if ((locationObject != null) && locationObject.getString("Type").equals("City")) {
            String cityName = locationObject.getString("LocalizedName");
            if (cityName.equals("")) {
                cityName = locationObject.getString("EnglishName");
            }

            try {
                state = locationObject.getJSONObject("AdministrativeArea").getString("LocalizedName");
                if (state.equals("")) {
                    state = locationObject
                            .getJSONObject("AdministrativeArea").getString("EnglishName");
                }
            } catch (JSONException e) {
            }

            String countryName = locationObject.getJSONObject("Country").getString("LocalizedName");
            if (countryName.equals("")) {
                countryName = locationObject.getJSONObject("Country").getString("EnglishName");
            }

            String id = locationObject.getString("Key");

            weatherLocation = new WeatherLocation(cityName, state, countryName, id);
        }
        return weatherLocation;
    }

    public void parseCurrentWeather(Resources res, InputStream is, WeatherSet weatherSet) {
        try {
            // The current-conditions response is a JSON array; only its first element is used.
            JSONObject currentWeatherData = getJSONArrrayFromConnection(is).getJSONObject(0);

            CurrentCondition currentCondition = new CurrentCondition();

            currentCondition.setWeatherType(
                    currentWeatherData.getInt("WeatherIcon"));

            JSONObject temperatureData = currentWeatherData
                    .getJSONObject("Temperature");
            JSONObject realFeelTemperatureData = currentWeatherData
                    .getJSONObject("RealFeelTemperature");

            // Any format other than UNIT_FORMAT_METRIC reads the Imperial values; setTemperature
            // and setRealFeel round to whole degrees.
            if (mUnitFormat == UNIT_FORMAT_METRIC) {
                currentCondition.setTemperature(temperatureData.getJSONObject("Metric")
                        .getDouble("Value"));
                currentCondition.setRealFeel(realFeelTemperatureData.getJSONObject("Metric")
                        .getDouble("Value"));
            } else {
                currentCondition.setTemperature(temperatureData.getJSONObject("Imperial")
                        .getDouble("Value"));
                currentCondition.setRealFeel(realFeelTemperatureData.getJSONObject("Imperial")
                        .getDouble("Value"));
            }

            weatherSet.setCurrentCondition(currentCondition);

            // Keeping only the text after 'T' drops the date, so its hyphens cannot be mistaken
            // for a negative offset. For a time part of "10:00:00+05:30": after '+' it is "05:30",
            // hours 5, after ':' it is "30", minutes 0.5, giving 5.5.
            String observationDateTime = currentWeatherData
                    .getString("LocalObservationDateTime");
            observationDateTime = observationDateTime
                    .substring(observationDateTime.indexOf('T') + 1);
            Float gmtOffset = 0f;
            if (observationDateTime.indexOf('+') > 0) {
                observationDateTime = observationDateTime.substring(observationDateTime
                        .indexOf('+') + 1);
                gmtOffset = Float.valueOf(observationDateTime.substring(0, 2));
            } else if (observationDateTime.indexOf('-') > 0) {
                observationDateTime = observationDateTime.substring(observationDateTime
                        .indexOf('-') + 1);
                gmtOffset = -Float.valueOf(observationDateTime.substring(0, 2));
            } else {
                // No numeric offset, so no minutes to add.
                observationDateTime = "0";
            }
            // In the no-offset branch the string is "0", which has no ':', so substring(0) keeps
            // "0" and the offset stays 0.
            observationDateTime = observationDateTime
                    .substring(observationDateTime.indexOf(':') + 1);
            // The minutes share the sign of the hours, so "-03:30" gives -3.5.
            float minutes = Float.valueOf(observationDateTime) / 60;
            gmtOffset = gmtOffset < 0 ? gmtOffset - minutes : gmtOffset + minutes;
            weatherSet.setGmtOffset(gmtOffset);

            // The partner code is appended after turning the current-weather link into the hourly
            // one; the extended URL is then derived from that result, so both stored URLs carry
            // it.
            String siteLink = currentWeatherData.getString("MobileLink");
            siteLink = ServiceUtils.appendPartnerCode(res, siteLink.replace("current-weather",
                    "hourly-weather-forecast"));
            weatherSet.setCurrentURL(siteLink);
            siteLink = siteLink.replace("hourly-weather-forecast", "extended-weather-forecast");
            weatherSet.setExtendedForecastURL(siteLink);
        } catch (JSONException e) {
            Log.e(TAG, "parseCurrentWeather : Error reading data: " + e.toString());
        }
    }

    /**
     * Days are added in array order, and the forecast URL for day i goes into the same index;
     * setForecastURL ignores indexes beyond its stored slots while the condition is still added. A
     * JSONException mid-array stops the loop, keeping the days parsed so far. Temperature units
     * come from the metric parameter in the request.
     */
    public void parseForecast(Resources res, InputStream is, WeatherSet weatherSet) {
        try {
            JSONObject forecastWeatherData = new JSONObject(getStringFromConnection(is));
            JSONArray dailyForecastArray = forecastWeatherData.getJSONArray("DailyForecasts");

            JSONObject dailyForecast;
            int i = 0;

            while ((dailyForecastArray != null) && (dailyForecastArray.length() > i)
                    && (dailyForecastArray.getJSONObject(i) != null)) {
                ForecastCondition forecastCondition = new ForecastCondition();
                dailyForecast = dailyForecastArray.getJSONObject(i);

                forecastCondition.setDayWeatherType(dailyForecast.getJSONObject("Day").getInt("Icon"));
                forecastCondition.setNightWeatherType(dailyForecast.getJSONObject("Night").getInt("Icon"));

                forecastCondition.setLowTemperature(dailyForecast.getJSONObject("Temperature")
                        .getJSONObject("Minimum").getDouble("Value"));
                forecastCondition.setHighTemperature(dailyForecast.getJSONObject("Temperature")
                        .getJSONObject("Maximum").getDouble("Value"));

                String siteLink = dailyForecast.getString("MobileLink");
                siteLink = ServiceUtils.appendPartnerCode(res, siteLink);
                weatherSet.setForecastURL(i, siteLink);

                weatherSet.addForecast(forecastCondition);
                i++;
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseForecast : Error reading data: " + e.toString());
        }
    }

    /**
     * getResponseCode sends the request; a code of 400 or above and any IOException become
     * DataNotFoundException, while a malformed URL is rethrown unchecked. Connect and read
     * timeouts are 30 seconds each.
     */
    private InputStream openInputStream(String queryUrl) throws DataNotFoundException {
        HttpURLConnection connection;
        try {
            URL url = new URL(
                    queryUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            if (connection.getResponseCode() >= 400) {
                Log.w(TAG, "openInputStream : Error reading data. Response code: "
                        + connection.getResponseCode());
                throw new DataNotFoundException();
            }

            InputStream is = connection.getInputStream();
            // When closeConnection has already run, null is returned and the new stream is not
            // stored in mConnection.
            synchronized (mConnectionSync) {
                if (mIsConnectionClosed) {
                    return null;
                }
                mConnection = is;
            }
            return is;
        } catch (MalformedURLException e) {
            Log.e(TAG, "openInputStream : MalformedURLException: " + e.toString());
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new DataNotFoundException();
        }
    }

    /**
     * An empty string, returned when reading fails, makes the JSONArray constructor throw
     * JSONException, which the calling parser logs.
     */
    private JSONArray getJSONArrrayFromConnection(InputStream is) throws JSONException {
        String result = getStringFromConnection(is);
        JSONArray jArray;
        jArray = new JSONArray(result);

        return jArray;
    }

    /**
     * Reads the body as UTF-8 line by line, re-adding a newline after each; on any exception the
     * result stays "" because it is assigned only after the loop ends.
     */
    private String getStringFromConnection(InputStream is) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
                if (sb.length() > MAX_BUFFER) {
                    break;
                }
            }

            result = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Buffer Error : Error converting result "
                    + e.toString());
        }
        return result;
    }

    /**
     * Signals that a request produced no usable data: an HTTP error, an I/O failure, or no city in
     * either location attempt.
     */
    public static class DataNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public DataNotFoundException() {
        }

        public DataNotFoundException(Exception e) {
            super(e);
        }
    }

    /**
     * Takes effect on the next getWeatherdata call, affecting both the forecast request URL and
     * the current-condition values read.
     */
    public void setUnitFormat(int unitFormat) {
        mUnitFormat = unitFormat;
    }
}
