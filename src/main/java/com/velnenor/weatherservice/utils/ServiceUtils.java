package com.velnenor.weatherservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.sonyericsson.advancedwidget.weather.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * Static methods used in the Weather widget.
 */
public class ServiceUtils {

    public static final String TAG = ServiceUtils.class.getSimpleName();

    /**
     * The base string used to create the name of a shared preference. The actual preference name is
     * formed by concatenating the base name with the app widget id (a UUID).
     */
    private static final String SETTINGS_SHARED_PREFERENCES_BASE_NAME =
            "com.sonyericsson.advancedwidget.weather.MainConfigurationActivity:";

    public static final String FORECAST_SHARED_PREFERENCES_BASE_NAME =
            "com.sonyericsson.advancedwidget.weather.forecast:";

    /**
     * Returns the settings shared preference.
     *
     * @param context The context.
     * @param appWidgetId The app widget id.
     * @return The settings shared preference.
     */
    public static SharedPreferences getSettingsSharedPreference(Context context, UUID appWidgetId) {
        // the preference name is extended with the UUID of the widget, to differentiate one from
        // the other
        return context.getSharedPreferences(
                SETTINGS_SHARED_PREFERENCES_BASE_NAME + appWidgetId,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns the forecast shared preference.
     *
     * @param context The context.
     * @param locationId The location id.
     * @return The forecast shared preference.
     */
    public static SharedPreferences getForecastSharedPreference(Context context, UUID locationId) {
        // the preference name is extended with the given UUID to differentiate one from the other
        return context.getSharedPreferences(FORECAST_SHARED_PREFERENCES_BASE_NAME + locationId,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Check if this thread has been interrupted and throws an interruption if that is the case.
     * @throws InterruptedException Throws this exception if here has been an interruption.
     */
    public static void checkInterrupt() throws InterruptedException {
        // Thread.interrupted() also clears the interrupt flag, so each interruption is reported
        // only once.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Removes the cityid: prefix from the location id.
     * @param locationId The original location id.
     * @return The new location id without prefix.
     */
    public static String removeOldPrefix(String locationId) {
        //remove prefixes from location ids
        String cityIdPrefix = "cityid:";
        // The match ignores case, but the removal always drops the first seven characters, so the
        // prefix is expected at the start of the id.
        if (locationId.toLowerCase(Locale.US).contains(cityIdPrefix)) {
            locationId = locationId.substring(cityIdPrefix.length());
        }
        return locationId;
    }

    /**
     * Prints a message to LogCat and appends it to file FollowMeLogfile_v3.txt
     *
     * @param title Function name where print to log is called
     * @param msg Message to log
     * @param context Context is needed to open file
     */
    public static void printToLog(String title, String msg, Context context) {
        Log.d(title, msg);
        // Without a context the message goes only to LogCat and nothing is written to the file.
        if (null == context) {
            return;
        }

      FileOutputStream fos;
        try {
            fos = context.openFileOutput("FollowMeLogfile_v3.txt", Context.MODE_APPEND);
            // The nested finally blocks close the file stream even if creating or using the writer
            // fails. Any I/O error is logged, not thrown.
            try {
                OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
                try {
                    DateFormat dateFormat =
                            android.text.format.DateFormat.getDateFormat(context); // Local date format
                    DateFormat timeFormat =
                            android.text.format.DateFormat.getTimeFormat(context); // Local time format
                    // The date and the time are formatted from two separate clock reads.
                    writer.write(dateFormat.format(System.currentTimeMillis()) + " " +
                            timeFormat.format(System.currentTimeMillis()) + " ");
                    writer.write(title + ":" + msg + '\n');
                    writer.flush();
                } finally {
                    writer.close();
                }
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(title, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.d(title, e.getMessage());
        } catch (IOException e) {
            Log.d(title, e.getMessage());
        }
    }

    /** Appends partner code to the provided URL string. */
    public static String appendPartnerCode(Resources res, String url) {
        String partnerCode = res.getString(R.string.partner_code);
        // The parameter is joined with "&" when the URL already has a query string, and with "?"
        // otherwise.
        if (url.contains("?")) {
            url = url.concat("&partner=" + partnerCode);
        } else {
            url = url.concat("?partner=" + partnerCode);
        }
        return url;
    }

    /** Appends unit value to the provided location URL according to the current temperature
     * unit */
    public static String appendUnit(int unitFormat, String url) {
        // An existing unit parameter is left untouched, so calling this twice does not add a
        // second one.
        if(!url.contains("unit=")) {
            if(url.contains("?")) {
                url = url.concat("&");
            } else {
                url = url.concat("?");
            }
            // Only 1 selects Celsius. Every other value selects Fahrenheit.
            if(unitFormat == 1) {
                url = url.concat("unit=c");
            } else {
                url = url.concat("unit=f");
            }
        }
        return url;
    }

}
