package com.velnenor.weatherservice.forecast;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velnenor.weatherservice.settings.CtaUtils;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for getting weather information.
 */
public abstract class AbstractWeatherBroker implements Parcelable {

    private static final String TAG = AbstractWeatherBroker.class.getSimpleName();

    /**
     * Caps how much of a response is read; once the text passes this many characters, reading
     * stops and the truncated text goes to the JSON parser, which then fails and is logged.
     */
    private static final int MAX_BUFFER = 150000;
    private static final boolean DEBUG = false;
    private static final String MOBILE_LINK = "MobileLink";

    /**
     * The stream currently being read; guarded by mConnectionSync so another thread can close it
     * to abort a request in progress.
     */
    protected InputStream mConnection;
    protected final Object mConnectionSync = new Object();
    /**
     * Once true, openInputStream closes every new stream at once and returns null, so a pending
     * request cannot start reading after the broker was closed.
     */
    protected boolean mIsConnectionClosed;
    protected int mUnitFormat;
    /**
     * Computed once at construction; nothing in this class reads it.
     */
    protected boolean mDataAllowed = true;

    public static class DataNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public DataNotFoundException(String message) {
            super(message);
        }
    }

    public AbstractWeatherBroker(Context context, UUID pluginId) {
        mDataAllowed = CtaUtils.isDataAllowed(context, pluginId);
    }

    public AbstractWeatherBroker(boolean dataAllowed) {
        mDataAllowed = dataAllowed;
    }

    public static final int UNIT_FORMAT_IMPERIAL = 0;
    public static final int UNIT_FORMAT_METRIC = 1;

    public void setUnitFormat(int format) {
        mUnitFormat = format;
    }

    /**
     * Closes any open connections.
     */
    public abstract void closeConnection();

    /**
     * Closing under the lock means a stream cannot be closed while openInputStream is publishing
     * it. Close errors are ignored because the stream is being given up anyway.
     */
    protected void closeInputStream() {
        synchronized (mConnectionSync) {
            if (mConnection != null) {
                try {
                    mConnection.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Updates a WeatherLocation based on its location id.
     *
     * @param res See {@link Resources}.
     * @param location The location to update.
     * @throws DataNotFoundException If no data is found.
     */
    public abstract void updateLocationFromId(
            Resources res, WeatherLocation location) throws DataNotFoundException;

    /**
     * Updates a WeatherLocation based on GPS coordinates.
     *
     * @param res See {@link Resources}.
     * @param location The location with valid correct latitude and longitude coordinates.
     * @throws DataNotFoundException If no data is found.
     */
    public abstract void updateLocationFromCoordinates(
            Resources res, WeatherLocation location) throws DataNotFoundException;

    /**
     * Get the weather data for a city.
     *
     * @param res See {@link Resources}.
     * @param cityCode City code to query.
     * @return The current WeatherSet
     * @throws DataNotFoundException If no data is found.
     */
    public abstract WeatherSet getWeatherData(
            Resources res, String cityCode) throws DataNotFoundException;

    /**
     * Get a list of matching WeatherLocations for query string.
     *
     * @param res See {@link Resources}.
     * @param text the text query string.
     * @return An ArrayList of matching locations for query string
     */
    public abstract ArrayList<WeatherLocation> getLocations(
            Resources res, String text) throws DataNotFoundException;

    /**
     * Fills a WeatherSet with forecast data and the hourly forecast URLs.
     *
     * @param res See {@link Resources}.
     * @param locationId The id of the location from which the weather should be fetched.
     * @param weatherSet The WeatherSet that should be populated with forecast data.
     * @param setLanguage Whether the request should include the language.
     * @throws DataNotFoundException If no data is found.
     */
    protected void requestForecast(Resources res, String locationId, WeatherSet weatherSet,
            boolean setLanguage) throws DataNotFoundException {
        // The forecast is parsed before the hourly request because parseHourlyUrl walks the
        // forecast days already added to weatherSet; in the other order no day would get an hourly
        // URL.
        String url = RequestBuilder.buildForecastRequestUrl(
                res, locationId, mUnitFormat, setLanguage);
        InputStream inputStream;
        try {
            inputStream = openInputStream(url);
            // A null stream means the broker was closed in the meantime; parsing is skipped and
            // weatherSet is left unchanged.
            if (inputStream != null) {
                parseForecast(res, inputStream, weatherSet);
            }
        } finally {
            // Runs even when openInputStream throws, so a stream opened by an earlier request is
            // still closed.
            closeInputStream();
        }
        url = RequestBuilder.buildHourlyRequestUrl(res, locationId, mUnitFormat, setLanguage);
        try {
            inputStream = openInputStream(url);
            if (inputStream != null) {
                parseHourlyUrl(res, inputStream, weatherSet);
            }
        } finally {
            closeInputStream();
        }
    }

    /*
     * Verifies that the WeatherLocation is valid.
     */
    protected boolean isLocationValid(WeatherLocation location) {
        // An empty or null city means updateLocationFromJSONObject skipped the entry because its
        // Type was not "City".
        return location.getCity() != null && !location.getCity().equals("");
    }

    /**
     * Read and parse the inputStream.
     *
     * @param inputStream InputStream of data to read.
     * @param location The WeatherLocation to update.
     */
    protected void parseLocation(InputStream inputStream, WeatherLocation location) {
        try {
            JSONObject json = new JSONObject(getStringFromConnection(inputStream));
            updateLocationFromJSONObject(json, location);
        } catch (JSONException e) {
            Log.e(TAG, "parseLocation : Error reading data: " + e.toString());
        }
    }

    /**
     * Populates a array of WeatherLocations based on JSON data from inputStream.
     *
     * @param inputStream JSON formatted data describing WeatherLocations.
     * @param locationsList An array of WeatherLocations to populate.
     */
    protected void parseLocationSearch(InputStream inputStream,
            ArrayList<WeatherLocation> locationsList) {
        try {
            JSONArray jsonArray = getJSONArrayFromConnection(inputStream);
            int nrOfLocations = jsonArray.length();
            for (int i = 0; nrOfLocations > i; i++) {
                WeatherLocation location = new WeatherLocation();
                updateLocationFromJSONObject(jsonArray.getJSONObject(i), location);
                if (isLocationValid(location)) {
                    locationsList.add(location);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseLocationSearch : Error reading data: " + e.toString());
        }
    }

    /**
     * Only entries of Type "City" are applied; other entries leave location unchanged. For city,
     * state and country an empty localized name falls back to the English name. A missing Country
     * or Key throws JSONException, and the caller then drops the remaining entries.
     */
    private void updateLocationFromJSONObject(JSONObject json,
            WeatherLocation location) throws JSONException {
        if (json != null && json.getString("Type").equals("City")) {
            String city = json.getString("LocalizedName");
            if (city.equals("")) {
                city = json.getString("EnglishName");
            }
            String state = "";
            try {
                state = json.getJSONObject("AdministrativeArea").getString("LocalizedName");
                if (state.equals("")) {
                    state = json.getJSONObject("AdministrativeArea").getString("EnglishName");
                }
            } catch (JSONException e) {
                // the administrative area is optional
            }
            String country = json.getJSONObject("Country").getString("LocalizedName");
            if (country.equals("")) {
                country = json.getJSONObject("Country").getString("EnglishName");
            }
            String locationId = json.getString("Key");
            location.setCity(city, state, country, locationId);
        }
    }

    /**
     * Read and parse the inputStream.
     *
     * @param res See {@link Resources}.
     * @param inputStream InputStream of data to read.
     * @param weatherSet The WeatherSet to populate with current weather.
     */
    protected void parseCurrentWeather(Resources res, InputStream inputStream,
            WeatherSet weatherSet) {
        try {
            JSONArray jsonArray = getJSONArrayFromConnection(inputStream);
            // Only the first observation is used; an empty array throws JSONException, which is
            // logged, and the current condition stays unset.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            CurrentCondition currentCondition = new CurrentCondition();
            currentCondition.setWeatherType(jsonObject.getInt("WeatherIcon"));
            JSONObject temperatureJson = jsonObject.getJSONObject("Temperature");
            JSONObject realFeelJson = jsonObject.getJSONObject("RealFeelTemperature");
            JSONObject windSpeedJson = jsonObject.getJSONObject("Wind").getJSONObject("Speed");
            int windSpeed;
            if (mUnitFormat == UNIT_FORMAT_METRIC) {
                currentCondition.setTemperature(
                        temperatureJson.getJSONObject("Metric").getDouble("Value"));
                currentCondition.setRealFeel(
                        realFeelJson.getJSONObject("Metric").getDouble("Value"));
                // convert from kilometers/hours to meters/sec.
                windSpeed = (int)Math.round(Float.valueOf(
                        windSpeedJson.getJSONObject("Metric").getString("Value")) / 3.6);
            } else {
                currentCondition.setTemperature(
                        temperatureJson.getJSONObject("Imperial").getDouble("Value"));
                currentCondition.setRealFeel(
                        realFeelJson.getJSONObject("Imperial").getDouble("Value"));
                // Imperial speed is stored as delivered, only rounded.
                windSpeed = Math.round(
                        Float.valueOf(
                                windSpeedJson.getJSONObject("Imperial").getString("Value")));
            }
            currentCondition.setWeatherText(jsonObject.getString("WeatherText"));
            currentCondition.setIsDaytime(jsonObject.getBoolean("IsDayTime"));
            currentCondition.setWindSpeed(windSpeed);
            currentCondition.setHumidity(jsonObject.getInt("RelativeHumidity"));
            weatherSet.setCurrentCondition(currentCondition);

            // set gmt offset
            String localDateTime = jsonObject.getString("LocalObservationDateTime");
            // Keeps the part after the 'T', for example "10:15:00+05:30" from
            // "2020-01-01T10:15:00+05:30". A time without '+' or '-' keeps an offset of 0.
            localDateTime = localDateTime.substring(localDateTime.indexOf('T') + 1);
            Float gmtOffsetInHours = 0.0f;
            if (localDateTime.indexOf('+') > 0) {
                localDateTime = localDateTime.substring(localDateTime.indexOf('+') + 1);
                // The offset is expected as "HH:MM"; "05:30" gives 5 hours, and the minutes are
                // added below.
                gmtOffsetInHours = Float.valueOf(localDateTime.substring(0, 2));
            } else if (localDateTime.indexOf('-') > 0) {
                localDateTime = localDateTime.substring(localDateTime.indexOf('-') + 1);
                gmtOffsetInHours = -Float.valueOf(localDateTime.substring(0, 2));
            } else {
                // no numeric offset, so no minutes to add
                localDateTime = "0";
            }
            localDateTime = localDateTime.substring(localDateTime.indexOf(':') + 1);
            // Example: "30" / 60 = 0.5, so "+05:30" gives 5.5 and "-03:30" gives -3.5.
            float minutePart = Float.valueOf(localDateTime) / 60f;
            // the minutes share the sign of the hour part
            if (gmtOffsetInHours < 0) {
                minutePart = -minutePart;
            }
            float gmtOffset = gmtOffsetInHours + minutePart;
            weatherSet.setGmtOffset(gmtOffset);

            String urlString = jsonObject.getString(MOBILE_LINK);
            // detail URL
            urlString = ServiceUtils.appendPartnerCode(res, urlString);
            urlString = ServiceUtils.appendUnit(mUnitFormat, urlString);
            weatherSet.setCurrentURL(urlString);
        } catch (JSONException e) {
            Log.e(TAG, "parseCurrentWeather : Error reading data: " + e.toString());
        }
    }

    /**
     * Read and parse the inputStream.
     *
     * @param res See {@link Resources}.
     * @param inputStream InputStream of data to read.
     * @param weatherSet The WeatherSet to populate with forecast data.
     */
    protected void parseForecast(Resources res, InputStream inputStream, WeatherSet weatherSet) {
        try {
            // Get string data.
            JSONObject jsonObject = new JSONObject(getStringFromConnection(inputStream));

            // getJSONArray throws instead of returning null when the key is missing, so the whole
            // parse, including the headline, is skipped.
            JSONArray dailyForecastsJsonArray = jsonObject.getJSONArray("DailyForecasts");
            if (dailyForecastsJsonArray != null) {
                JSONObject forecastDayJsonObject;
                for (int i = 0; i < dailyForecastsJsonArray.length(); i++) {
                    forecastDayJsonObject = dailyForecastsJsonArray.getJSONObject(i);
                    if (forecastDayJsonObject != null) {
                        weatherSet.addForecast(getForecastDay(res, forecastDayJsonObject));
                    }
                }
            }
            // weather detail URL
            String urlString =
                    jsonObject.getJSONObject("Headline").getString(MOBILE_LINK);
            urlString = ServiceUtils.appendPartnerCode(res, urlString);
            urlString = ServiceUtils.appendUnit(mUnitFormat, urlString);
            weatherSet.setExtendedForecastUrl(urlString);

            // forecast summary
            String summaryText = jsonObject.getJSONObject("Headline").getString("Text");
            String effectiveDate =
                    jsonObject.getJSONObject("Headline").getString("EffectiveDate");
            weatherSet.setForecastSummary(summaryText);

            // set forecast summary url from forecast url
            setForecastSummaryUrl(weatherSet, effectiveDate);
        } catch (JSONException e) {
            Log.e(TAG, "parseForecast : Error reading data: " + e.toString());
        }
    }

    /**
     * Compares only the "yyyy-MM-dd" prefix of the headline date. When several days match, the
     * last one wins. The headline date must contain 'T', otherwise substring throws.
     */
    private void setForecastSummaryUrl(WeatherSet weatherSet, String forecastSummaryDate) {
        String dateString =
                forecastSummaryDate.substring(0, forecastSummaryDate.indexOf('T'));
        for (int i = 0; i < weatherSet.getNrOfForecasts(); i++) {
            String d = weatherSet.getForecastCondition(i).getDate();
            if (d != null && d.startsWith(dateString)) {
                weatherSet.setForecastSummaryUrl(weatherSet.getForecastUrl(i));
            }
        }
    }

    /**
     * Temperatures are read as delivered, with no unit selection; the unit is assumed to be set by
     * the request URL.
     */
    private ForecastCondition getForecastDay(Resources res, JSONObject jsonObject)
            throws JSONException {
        ForecastCondition forecastCondition = new ForecastCondition();
        forecastCondition.setDayWeatherType(
                jsonObject.getJSONObject("Day").getInt("Icon"));
        forecastCondition.setNightWeatherType(
                jsonObject.getJSONObject("Night").getInt("Icon"));
        forecastCondition.setLowTemperature(
                jsonObject.getJSONObject("Temperature").getJSONObject("Minimum").getDouble("Value"));
        forecastCondition.setHighTemperature(
                jsonObject.getJSONObject("Temperature").getJSONObject("Maximum").getDouble("Value"));
        forecastCondition.setDate(jsonObject.getString("Date"));
        forecastCondition.setWeatherText(jsonObject.getJSONObject("Day").getString("IconPhrase"));

        // detail URL
        String urlString = jsonObject.getString(MOBILE_LINK);
        urlString = ServiceUtils.appendPartnerCode(res, urlString);
        urlString = ServiceUtils.appendUnit(mUnitFormat, urlString);
        forecastCondition.setUrl(urlString);

        return forecastCondition;
    }

    /**
     * Adds links to hourly webpages.
     * <p>
     * The 'MobileLink' of each hourly forecast carries a 'day=N' parameter. For every forecast
     * day, the hourly forecast with the same day of month and the matching 'day=N' link is
     * looked up, and its link is set as the detailed forecast URL of that day.
     *
     * @param res See {@link Resources}.
     * @param inputStream InputStream of data to read.
     * @param weatherSet The WeatherSet to populate with forecast data.
     */
    protected void parseHourlyUrl(Resources res, InputStream inputStream, WeatherSet weatherSet) {
        try {
            JSONArray jsonHourlyArray = new JSONArray(getStringFromConnection(inputStream));

            // This pattern uses "mm" (minutes) where the month is, and 12-hour "hh", so the parsed
            // month and hour are wrong. Day of month still parses correctly, and day of month is
            // the only field compared below.
            SimpleDateFormat df1 =
                    new SimpleDateFormat("yyyy-mm-dd'T'hh:mm:ss", Locale.getDefault());
            int nextIntDateToLookFor;
            Calendar cal = Calendar.getInstance();
            Date dateToLookFor;
            String dateString;
            // An empty hourly array throws JSONException here; any URLs already set remain in
            // place.
            JSONObject jsonHourly = jsonHourlyArray.getJSONObject(0);
            String hourlyUrl = jsonHourly.getString(MOBILE_LINK);

            // use day=1 to get current weather page
            if (hourlyUrl.contains("day=1")) {
                // detail URL
                hourlyUrl = ServiceUtils.appendPartnerCode(res, hourlyUrl);
                hourlyUrl = ServiceUtils.appendUnit(mUnitFormat, hourlyUrl);
                weatherSet.setCurrentURL(hourlyUrl);
            }

            for (int i = 0, l = weatherSet.getNrOfForecasts(); i < l; ++i) {
                // forecast for this day
                dateToLookFor = df1.parse(weatherSet.getForecastCondition(i).getDate());
                cal.setTime(dateToLookFor);
                nextIntDateToLookFor = cal.get(Calendar.DATE); // what matters here is the "day"
                for (int x = 0; x < jsonHourlyArray.length(); x++) {
                    jsonHourly = jsonHourlyArray.getJSONObject(x);
                    if (jsonHourly != null) {
                        dateString = jsonHourly.getString("DateTime");
                        dateToLookFor = df1.parse(dateString);
                        cal.setTime(dateToLookFor);
                        if (nextIntDateToLookFor == cal.get(Calendar.DATE)) {
                            // This is to verify we're getting the final days url e.g. day=4 not
                            // day=1 for every loop.
                            hourlyUrl = jsonHourly.getString(MOBILE_LINK);
                            // Forecast day i is expected to link with "day=i+1". Checking the link
                            // as well as the date keeps the first matching hourly entry from
                            // handing the same "day=1" link to every day.
                            if (hourlyUrl.contains("day=" + Integer.toString(i + 1))) {
                                // detail URL
                                hourlyUrl = ServiceUtils.appendPartnerCode(res, hourlyUrl);
                                hourlyUrl = ServiceUtils.appendUnit(mUnitFormat, hourlyUrl);
                                weatherSet.getForecastCondition(i).setUrl(hourlyUrl);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseHourlyUrl : Error reading data: " + e.toString());
        } catch (ParseException e) {
            Log.e(TAG, "parseHourlyUrl : Error parsing date: " + e.toString());
        }
    }

    protected InputStream openInputStream(String urlString) throws DataNotFoundException {
        InputStream inputStream;
        URL url;
        try {
            url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setReadTimeout(30 * 1000 /* milliseconds */);
            connection.setConnectTimeout(30 * 1000/* milliseconds */);

            // HTTP error statuses become DataNotFoundException, so callers handle them the same
            // way as missing data.
            if (connection.getResponseCode() >= 400) {
                Log.w(TAG, "openInputStream : Error reading data: " + url + " Response code: "
                        + connection.getResponseCode());
                throw new DataNotFoundException("response code: " + connection.getResponseCode());
            }

            inputStream = connection.getInputStream();

        } catch (MalformedURLException e) {
            Log.e(TAG, "openInputStream : MalformedURLException: " + e.toString());
            // A malformed URL is a programming error rather than missing data, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new DataNotFoundException("openInputStream failed");
        }
        // The check and the publish happen under the same lock as closeInputStream, so closing
        // cannot slip in between them.
        if (inputStream != null) {
            synchronized (mConnectionSync) {
                if (mIsConnectionClosed) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "openInputStream : close failed: " + e.toString());
                        throw new RuntimeException(e);
                    }
                    inputStream = null;
                } else {
                    mConnection = inputStream;
                }
            }
        }
        return inputStream;
    }

    private JSONArray getJSONArrayFromConnection(InputStream inputStream) throws JSONException {
        String jsonString = getStringFromConnection(inputStream);
        JSONArray jsonArray = new JSONArray(jsonString);
        return jsonArray;
    }

    /**
     * Returns "" on any read failure; the JSON constructors then throw JSONException, which
     * callers log.
     */
    private String getStringFromConnection(InputStream inputStream) {
        BufferedReader reader;
        String jsonString = "";
        try {
            // The 8-character buffer makes reads very small; reading is line by line, and line
            // breaks are restored as "\n".
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                if (sb.length() > MAX_BUFFER) {
                    break;
                }
            }

            jsonString = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Buffer Error : Error converting result " + e.toString());
        }
        return jsonString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Should Intentionally be empty
    }

}
