package com.velnenor.weatherservice.forecast;

import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Helper class used to build requests to AccuWeather
 */
public class RequestBuilder {

    private static final String URL_HOST = "https://api.accuweather.com/";
    /** System property that points the requests at another host; URL_HOST when unset. */
    private static final String URL_SETTING = "weather.api.url";

    private static final String LOCATION_FIND = "locations/v1/search?q=";
    private static final String LOCATION_GEO_FIND = "locations/v1/cities/geoposition/search.json?q=";
    private static final String WEATHER_FIND = "currentconditions/v1/";
    private static final String FORECAST_FIND = "forecasts/v1/daily/5day/";
    private static final String LOCATIONS_FIND = "locations/v1/";
    private static final String HOURLY_FIND = "forecasts/v1/hourly/72hour/";

    private static final String API_KEY = "apikey=YOUR_API_KEY";

    private static final String LANGUAGE = "&language=";

    private static final String DETAILS = "&details=true";

    /**
     * Builds a URL to request a list of locations match a searchTerm
     * @param res the resources to be used for language lookup
     * @param searchTerm What we want to search for
     * @param noLanguage true to leave out the language parameter, false if the default language is allowed.
     * @return A URL to be used with {@link java.net.HttpURLConnection}
     */
    public static String buildFindLocationRequestUrl(Resources res, String searchTerm, boolean noLanguage) {
        if (searchTerm == null) {
            // Fails fast with a message rather than letting substring or URL encoding fail later
            // with a bare NullPointerException.
            throw new NullPointerException("searchTerm must not be null");
        }

        int ind = searchTerm.indexOf('/');
        if (ind != -1) {
            // Keeps only the text before the first '/', with surrounding whitespace trimmed, so
            // "Paris /France" becomes "Paris". A '/' at index 0 gives an empty term.
            searchTerm = searchTerm.substring(0, ind).trim();
        }

        try {
            // Encoding happens after the cut so the '/' check runs on raw text; URLEncoder turns
            // spaces into '+' and escapes '&', which would otherwise split the query.
            searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Try a very simple replace instead if the encoding fails
            searchTerm = searchTerm.replace(" ", "%20");
        }

        StringBuilder builder = new StringBuilder();
        // The search term comes right after "q=", so the API key has to follow '&' here, not '?'.
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(LOCATION_FIND).append(searchTerm).append('&').append(API_KEY);
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * Builds a URL to request current weather conditions
     * @param res the resources to be used for language lookup
     * @param locationId the location we want the weather for
     * @param noLanguage true to leave out the language parameter, false if the default language is allowed.
     * @return a URL to be used with {@link java.net.HttpURLConnection}
     */
    public static String buildCurrentRequestUrl(Resources res, String locationId, boolean noLanguage) {
        StringBuilder builder = new StringBuilder();
        locationId = ServiceUtils.removeOldPrefix(locationId);
        // The location ID is part of the path, so the query string starts with '?' before the key.
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(WEATHER_FIND).append(locationId).append('?').append(API_KEY).append(DETAILS);
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * Builds a URL to request forecast conditions
     * @param res the resources
     * @param locationId the location we want the forecast for
     * @param unitFormat the unit format, 1 for metric
     * @param noLanguage true to leave out the language parameter, false if the default language is allowed.
     * @return a URL to be used with {@link java.net.HttpURLConnection}
     */
    public static String buildForecastRequestUrl(Resources res, String locationId, int unitFormat, boolean noLanguage) {
        StringBuilder builder = new StringBuilder();
        locationId = ServiceUtils.removeOldPrefix(locationId);
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(FORECAST_FIND).append(locationId).append('?').append(API_KEY);
        // Only 1 asks for metric; every other value, including 0 and negatives, asks for imperial.
        if (unitFormat == 1)
            builder.append("&metric=true");
        else
            builder.append("&metric=false");
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * Same shape as the daily forecast URL but for the hourly path; only unitFormat 1 asks for
     * metric.
     */
    public static String buildHourlyRequestUrl(Resources res, String locationId, int unitFormat, boolean noLanguage) {
        StringBuilder builder = new StringBuilder();
        locationId = ServiceUtils.removeOldPrefix(locationId);
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(HOURLY_FIND).append(locationId).append('?').append(API_KEY);
        if (unitFormat == 1)
            builder.append("&metric=true");
        else
            builder.append("&metric=false");
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * Builds a URL to request a location based on GPS coordinates
     * @param res the resources to be used for language lookup
     * @param latitude latitude
     * @param longitude longitude
     * @param noLanguage true to leave out the language parameter, false if the default language is allowed.
     * @return a URL to be used with {@link java.net.HttpURLConnection}
     */
    public static String buildLocationRequestUrl(Resources res, double latitude, double longitude, boolean noLanguage) {
        StringBuilder builder = new StringBuilder();
        // Doubles are appended with Double.toString, so the caller should round them first; very
        // small values would print in exponent form such as "1.0E-4".
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(LOCATION_GEO_FIND).append(latitude).append(',').append(longitude).append('&').append(API_KEY);
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * Builds a URL to request a location based on ID
     * @param res the resources to be used for language lookup
     * @param locationId ID
     * @param noLanguage true to leave out the language parameter, false if the default language is allowed.
     * @return a URL to be used with {@link java.net.HttpURLConnection}
     */
    public static String buildLocationRequestUrlFromId(Resources res, String locationId, boolean noLanguage) {
        locationId = ServiceUtils.removeOldPrefix(locationId);
        StringBuilder builder = new StringBuilder();
        // The ".json?" suffix is added after the ID, so the ID must not already carry an
        // extension.
        builder.append(System.getProperty(URL_SETTING, URL_HOST)).append(LOCATIONS_FIND).append(locationId).append(".json?").append(API_KEY);
        return appendLanguageCode(builder, res, noLanguage);
    }

    /**
     * @param res the resources to be used for language lookup
     * @return AccuWeather language code that matches the default Java language+locale or null <br>
     * (looks at accuweather_supported_lang[_w_countries])
     */
    private static String getDefaultSupportedLanguageCode(Resources res) {
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) return null;

        String language = defaultLocale.getLanguage();
        if (language.isEmpty()) return null;

        // Map the language codes Java reports to the codes used in the supported language lists
        language = "iw".equals(language) ? "he" : language;
        language = "in".equals(language) ? "id" : language;
        language = "ji".equals(language) ? "yi" : language;
        language = "tl".equals(language) ? "ph" : language;
        language = "nb".equals(language) ? "no" : language;

        String country = defaultLocale.getCountry();
        if (!country.isEmpty()) {
            // The country is lowercased with Locale.US so the result does not depend on the device
            // locale, for example the Turkish dotless i.
            String langTag = language + "-" + country.toLowerCase(Locale.US);
            String[] countryCodes = res.getStringArray(R.array.accuweather_supported_lang_w_countries);
            for (String code : countryCodes) {
                if (code.equals(langTag)) {
                    return langTag;
                }
            }
        }

        String[] langCodes = res.getStringArray(R.array.accuweather_supported_lang);
        for (String code : langCodes) {
            if (code.equals(language)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Always returns the finished URL; the language parameter is added only when allowed and a
     * supported code exists.
     */
    private static String appendLanguageCode(StringBuilder builder, Resources res, boolean noLanguage) {
        if (!noLanguage) {
            String language = getDefaultSupportedLanguageCode(res);
            if (language != null) {
                builder.append(LANGUAGE).append(language);
            }
        }

        return builder.toString();
    }

}
