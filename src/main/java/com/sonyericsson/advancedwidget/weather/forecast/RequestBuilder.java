package com.sonyericsson.advancedwidget.weather.forecast;

import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Contains command methods for creating the request URL
 */
public class RequestBuilder {
    /**
     * Same numeric values as the unit constants in WeatherBroker, which passes its unit straight
     * to buildForecastRequestUrl.
     */
    public static final int UNIT_FORMAT_IMPERIAL = 0;
    public static final int UNIT_FORMAT_METRIC = 1;

    private static final String URL_HOST = "https://api.accuweather.com/";
    /** System property that points the requests at another host; URL_HOST when unset. */
    private static final String URL_SETTING = "weather.api.url";
    private static final String LOCATON_FIND = "locations/v1/search?q=";
    private static final String LOCATONS_FIND = "locations/v1/";
    private static final String LOCATION_GEO_FIND = "locations/v1/cities/geoposition/search.json?q=";

    private static final String WEATHER_FIND = "currentconditions/v1/";
    private static final String FORECAST_FIND = "forecasts/v1/daily/5day/";

    private static final String DETAILS = "&details=true";
    private static final String LANGUAGE = "&language=";

    /**
     * Every request joins this key after '?' or '&', so it must stay a bare "name=value" pair.
     */
    private static final String API_KEY = "apikey=YOUR_API_KEY";

    /**
     * Build request URL for getting weather
     * @param locationId the location id of the weather location
     * @return the request URL
     */
    public static String buildWeatherRequestUrl(String locationId) {
        StringBuilder sqlQuery = new StringBuilder();

        // The id goes into the path unencoded, so it must already be URL-safe once the prefix is
        // removed.
        locationId = ServiceUtils.removeOldPrefix(locationId);

        sqlQuery.append(System.getProperty(URL_SETTING, URL_HOST))
                .append(WEATHER_FIND)
                .append(locationId)
                .append('?')
                .append(API_KEY)
                .append(DETAILS);
        return sqlQuery.toString();
    }

    /**
     * Build request URL for finding weather location
     * @param searchTerm the search term
     * @param nonLocalized if query should be non localized or not
     * @return the request URL
     */
    public static String buildFindLocationRequestUrl(
            Resources res, String searchTerm, boolean nonLocalized) {
        if (searchTerm == null) {
            throw new NullPointerException("searchTerm must not be null");
        }

        // Cut the search term at a '/', dropping a space directly before it
        int searchDelimiter = searchTerm.indexOf('/');
        if (searchDelimiter != -1) {
            searchTerm = searchTerm.substring(0, searchDelimiter > 0
                    && searchTerm.charAt(searchDelimiter - 1) == ' '
                    ? searchDelimiter - 1 : searchDelimiter);
        }

        String searchTermStripped;
        try {
            // Full encoding of the query; the catch only replaces spaces, which leaves other
            // reserved characters raw.
            searchTermStripped = URLEncoder.encode(searchTerm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            searchTermStripped = searchTerm.replace(" ", "%20");
        }

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append(System.getProperty(URL_SETTING, URL_HOST))
                .append(LOCATON_FIND)
                .append(searchTermStripped)
                .append('&')
                .append(API_KEY);
        // With no supported language the parameter is left out entirely rather than sent empty.
        if (!nonLocalized) {
            String supportedAccuweatherLang = getDefaultSupportedLanguageCode(res);
            if (supportedAccuweatherLang != null) {
                sqlQuery.append(LANGUAGE)
                        .append(supportedAccuweatherLang);
            }
        }

        return sqlQuery.toString();
    }

    /**
     * Build request URL for getting weather forecast
     * @param locationId the location id of the weather location
     * @param unit the unit format for temperature
     * @return the request URL
     */
    public static String buildForecastRequestUrl(String locationId, int unit) {
        StringBuilder sqlQuery = new StringBuilder();

        locationId = ServiceUtils.removeOldPrefix(locationId);

        sqlQuery.append(System.getProperty(URL_SETTING, URL_HOST))
                .append(FORECAST_FIND)
                .append(locationId)
                .append('?')
                .append(API_KEY);
        // Any value other than UNIT_FORMAT_METRIC, including unknown ones, is treated as imperial.
        if (unit == UNIT_FORMAT_METRIC) {
            sqlQuery.append("&metric=true");
        } else {
            sqlQuery.append("&metric=false");
        }
        return sqlQuery.toString();
    }

    /**
     * Generate the request URL for getting locations based on latitude
     * and longitude of the current user position
     * @param latitude the latitude of the current user position
     * @param longitude the longitude of the current user position
     * @param nonLocalized if query should be non localized or not
     * @return the request URL
     */
    public static String buildLocationRequestUrl(
            Resources res, String latitude, String longitude, boolean nonLocalized) {

        StringBuilder sqlQuery = new StringBuilder();
        // Latitude and longitude are added as given, with no encoding, joined by a comma.
        sqlQuery.append(System.getProperty(URL_SETTING, URL_HOST))
                .append(LOCATION_GEO_FIND)
                .append(latitude)
                .append(',')
                .append(longitude)
                .append('&')
                .append(API_KEY);
        if (!nonLocalized) {
            String supportedAccuweatherLang = getDefaultSupportedLanguageCode(res);
            if (supportedAccuweatherLang != null) {
                sqlQuery.append(LANGUAGE)
                        .append(supportedAccuweatherLang);
            }
        }

        return sqlQuery.toString();
    }
    /**
     * Build request URL for finding new weather location from ID
     * @param locationId the location id of the weather location
     * @param nonLocalized if query should be non localized or not
     * @return the request URL
     */
    public static String buildLocationRequestUrlFromId(Resources res, String locationId, boolean nonLocalized) {
        locationId = ServiceUtils.removeOldPrefix(locationId);

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append(System.getProperty(URL_SETTING, URL_HOST))
                .append(LOCATONS_FIND)
                .append(locationId)
                .append(".json?")
                .append(API_KEY);
        if (!nonLocalized) {
            String supportedAccuweatherLang = getDefaultSupportedLanguageCode(res);
            if (supportedAccuweatherLang != null) {
                sqlQuery.append(LANGUAGE)
                        .append(supportedAccuweatherLang);
            }
        }

        return sqlQuery.toString();
    }

    /**
     * Returns "language-country" if listed in the country resource array, else the bare language
     * if listed, else null. Example: Locale nb_NO gives "no-no" first, then "no".
     */
    private static String getDefaultSupportedLanguageCode(Resources res) {
        String supportedAccuweatherLang = null;
        Locale defaultLocale = Locale.getDefault();

        if (defaultLocale != null) {
            String accuweatherLang;
            String androidLang = defaultLocale.getLanguage();
            if (!androidLang.isEmpty()) {
                if ("iw".equals(androidLang)) {
                    // conversion to new ISO 639 code for Hebrew
                    accuweatherLang = "he";
                } else if ("in".equals(androidLang)) {
                    // conversion to new ISO 639 code for Indonesian
                    accuweatherLang = "id";
                } else if ("ji".equals(androidLang)) {
                    // conversion to new ISO 639 code for Yiddish
                    accuweatherLang = "yi";
                } else if ("nb".equals(androidLang)) {
                    // conversion to new ISO 639 code for norsk
                    accuweatherLang = "no";
                } else {
                    // other codes does not need to be converted
                    accuweatherLang = androidLang;
                }

                // Country codes are lowercased with Locale.US, so a Turkish default locale cannot
                // change 'I' into a dotless i.
                String androidCountry = defaultLocale.getCountry();
                if (!androidCountry.isEmpty()) {
                    supportedAccuweatherLang = accuweatherLang + "-"
                            + androidCountry.toLowerCase(Locale.US);

                    // check if language with country is supported
                    String[] aLang = res
                            .getStringArray(R.array.accuweather_supported_lang_w_countries);
                    for (String checkSupportedLanguage : aLang) {
                        if (checkSupportedLanguage.equals(supportedAccuweatherLang)) {
                            return supportedAccuweatherLang;
                        }
                    }
                }

                // Clears the unmatched "language-country" value so it is never returned when only
                // the language check fails.
                supportedAccuweatherLang = null;

                // only check for language
                String[] aLang = res.getStringArray(R.array.accuweather_supported_lang);
                for (String checkSupportedLang : aLang) {
                    if (checkSupportedLang.equals(accuweatherLang)) {
                        supportedAccuweatherLang = accuweatherLang;
                        return supportedAccuweatherLang;
                    }
                }
            }
        }
        return supportedAccuweatherLang;
    }
}
