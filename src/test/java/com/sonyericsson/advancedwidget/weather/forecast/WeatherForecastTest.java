/*
 * Loads a WeatherForecast for one city from WeatherApiServer and then from what that load left
 * behind, and checks both the values and the listener callbacks. setUp starts the server and
 * writes the city settings into a preferences file named per test. Each test builds forecasts
 * against that file and blocks in waitForCall until the listener records the expected callback.
 * stopApi shuts the server down but keeps its address in the system property, so later loads meet
 * a refused connection.
 */
package com.sonyericsson.advancedwidget.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import weatherapi.WeatherApiServer;

/**
 * The standard widget's forecast, for a city set as its settings screen stores it, loading from the
 * weather API stand-in and from its cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {

    /**
     * The random suffix gives each test its own preferences file, so settings written by one test
     * do not leak into another.
     */
    private final String mPreferencesId =
            "com.sonyericsson.advancedwidget.weather.MainConfigurationActivity:" + UUID.randomUUID();
    /**
     * Filled by the listener and polled by waitForCall; entries read like "finished true", where
     * the word after the space is the cached argument.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private WeatherApiServer mApi;

    /**
     * Only the three outcome callbacks are recorded; the two updating notifications are ignored.
     */
    private final WeatherForecast.WeatherListener mListener = new WeatherForecast.WeatherListener() {
        @Override
        public void onWeatherUpdating(WeatherForecast forecast, boolean cached) {
        }

        @Override
        public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean cached) {
        }

        @Override
        public void onWeatherNetworkError(WeatherForecast forecast, boolean cached) {
            mCalls.add("networkError " + cached);
        }

        @Override
        public void onWeatherUpdateFailed(WeatherForecast forecast, boolean cached) {
            mCalls.add("failed " + cached);
        }

        @Override
        public void onWeatherUpdateFinished(WeatherForecast forecast, boolean cached) {
            mCalls.add("finished " + cached);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Starting the server sets URL_SETTING, which stopApi reads and tearDown clears.
        mApi = WeatherApiServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(mPreferencesId,
                Context.MODE_PRIVATE).edit().putString("cityId", "200117")
                .putString("city", "New York / New York").putString("unitFormat", "celsius")
                .putString("updateInterval", "3600000").putBoolean("settingsChanged", true)
                .commit();
    }

    @After
    public void tearDown() {
        if (mApi != null) {
            mApi.stop();
        }
        // Cleared here because stopApi writes the property back after the server is gone.
        System.clearProperty(WeatherApiServer.URL_SETTING);
    }

    @Test
    public void loadsTheCityFromTheServiceAndThenFromTheCache() throws Exception {
        // With true as the last argument this load reports finished false; the forecast below,
        // built with false, reports finished true, and the waits tell the two apart by that flag.
        WeatherForecast fetched = new WeatherForecast(RuntimeEnvironment.getApplication(),
                mPreferencesId, mListener, true);
        waitForCall("finished false");
        // Stopped before the second forecast, so its data can come only from what the first load
        // stored.
        stopApi();

        WeatherForecast cached = new WeatherForecast(RuntimeEnvironment.getApplication(),
                mPreferencesId, mListener, false);
        waitForCall("finished true");

        // New York, in stubs/weatherapi/cities.csv: rain all today, 8 to 14 degrees tomorrow.
        for (WeatherForecast forecast : new WeatherForecast[] { fetched, cached }) {
            assertEquals("New York", forecast.getCity());
            assertEquals(WeatherForecast.RAIN, forecast.getCurrentCondition());
            assertEquals(WeatherForecast.SHOWERS, forecast.getDaytimeCondition(1));
            assertEquals(14, forecast.getMaxTemperature(1));
            assertEquals(8, forecast.getMinTemperature(1));
            assertEquals(WeatherForecast.STATE_SUCCESS, forecast.getState());
            // The URL carries the cityId written in setUp, which shows the forecast used the
            // stored city.
            assertTrue(forecast.getCurrentUrl().contains("/200117/"));
        }
        fetched.close(true);
        cached.close(true);
    }

    @Test
    public void halfHourOffsetWestOfGreenwichKeepsItsSign() throws Exception {
        // Overrides only the city; the unit, interval and settingsChanged values from setUp stay.
        RuntimeEnvironment.getApplication().getSharedPreferences(mPreferencesId,
                Context.MODE_PRIVATE).edit().putString("cityId", "200118")
                .putString("city", "St. John's / Newfoundland and Labrador").commit();
        WeatherForecast forecast = new WeatherForecast(RuntimeEnvironment.getApplication(),
                mPreferencesId, mListener, true);
        waitForCall("finished false");

        // The expected value comes from the JVM's zone data at the current instant, so daylight
        // saving is included; dividing milliseconds by 3600000f gives hours, e.g. -12600000 ms
        // becomes -3.5.
        float expected = TimeZone.getTimeZone("America/St_Johns")
                .getOffset(System.currentTimeMillis()) / 3600000f;
        assertEquals(expected, forecast.getGmtOffset(), 0.001f);
        forecast.close(true);
    }

    @Test
    public void unreachableServiceIsANetworkError() throws Exception {
        // Stopped before any load, so the first request meets a refused connection.
        stopApi();

        WeatherForecast forecast = new WeatherForecast(RuntimeEnvironment.getApplication(),
                mPreferencesId, mListener, true);
        waitForCall("networkError false");

        assertEquals(WeatherForecast.STATE_ERROR, forecast.getState());
        // Built with false as the last argument, this forecast is expected to report failed with
        // cached true rather than a network error.
        new WeatherForecast(RuntimeEnvironment.getApplication(), mPreferencesId, mListener, false);
        waitForCall("failed true");
    }

    /** Stops the stand-in but keeps its address, which now refuses connections. */
    private void stopApi() {
        String url = System.getProperty(WeatherApiServer.URL_SETTING);
        mApi.stop();
        mApi = null;
        // Writing the address back after stop keeps later forecasts pointed at the now closed port
        // instead of at no address.
        System.setProperty(WeatherApiServer.URL_SETTING, url);
    }

    /** Runs the main looper until the listener was called so, while the forecast loads. */
    private void waitForCall(String call) throws InterruptedException {
        // Gives up after twenty seconds; each pass sleeps 10 ms, then idles the main looper so
        // callbacks posted to it run.
        long end = System.currentTimeMillis() + 20000;
        while (!mCalls.contains(call)) {
            // On timeout the failure message lists every call recorded so far.
            assertTrue(mCalls + " without " + call, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
