package com.velnenor.weatherservice.service;

import static com.sonyericsson.advancedwidget.weather.HomeScreen.field;
import static com.sonyericsson.advancedwidget.weather.HomeScreen.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;
import java.util.UUID;

/**
 * What reaches WeatherService besides the widget's own requests: the hourly timer and location
 * changes through UpdateReceiver, and the stop when the launcher removes the widget. The widgets
 * are WideWeatherWidget as the launcher runs them, with the weather API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {

    /**
     * 3 600 000; the stored forecast times that later rewinds are in milliseconds too.
     */
    private static final long HOURS = 60 * 60 * 1000;

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager mAlarms;
    private LocationManager mLocationManager;
    private ShadowLocationManager mLocations;

    @Before
    public void setUp() {
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        mLocations = shadowOf(mLocationManager);
        // The phone starts at the coordinates that add stores for the widget that follows it, so
        // that widget's first fetch shows Stockholm.
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(59.33, 18.07, 1000));
    }

    @Test
    public void locationChangesAndTheHourlyTimerReachTheServiceThroughUpdateReceiver()
            throws Exception {
        UUID id = UUID.randomUUID();
        View view = add(id, true).getContentView();
        shows(view, "STOCKHOLM");

        // Later the phone is in Cairo; the location update goes to the service.
        later(id, 2 * HOURS);
        // Every provider gets the new fix, so the test holds whichever provider the service
        // listens on.
        for (String provider : mLocationManager.getAllProviders()) {
            mLocations.simulateLocation(provider, fix(30.04, 31.24, 1000));
        }
        shows(view, "CAIRO");

        // An hour on, the service has stopped and the hourly alarm starts it for a fresh update.
        alarmFetchesAgain(id);
    }

    @Test
    public void theFirstAlarmKeepsANewlySetUpWidgetInTheHourlyUpdates() throws Exception {
        UUID id = UUID.randomUUID();
        shows(add(id, false).getContentView(), "CAIRO");
        // The service's first alarm is due as soon as it starts; two hours on, the next fetches.
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        alarmFetchesAgain(id);
    }

    @Test
    public void removingTheWidgetsStopsTheirUpdates() throws Exception {
        UUID here = UUID.randomUUID();
        WideWeatherWidget first = add(here, true);
        shows(first.getContentView(), "STOCKHOLM");
        UUID other = UUID.randomUUID();
        WideWeatherWidget second = add(other, false);
        shows(second.getContentView(), "CAIRO");
        SharedPreferences clients = mApp.getSharedPreferences("WeatherService:ActiveClients", 0);
        // One entry per added widget, keyed by its id and ":isActive".
        assertEquals(2, clients.getAll().size());

        // The one that follows the phone goes: its location updates end, the timer stays.
        remove(first);
        assertFalse(clients.contains(here + ":isActive"));
        // Only the first widget followed the phone, so no location requests remain.
        assertTrue(mLocations.getLocationUpdatePendingIntents().isEmpty());
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        // The last one goes: the hourly timer ends too.
        remove(second);
        assertTrue(clients.getAll().isEmpty());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Puts a widget on the home screen as the launcher does when the user adds one, with the
     * location stored as the location screen stores it: the phone's own, or Cairo.
     */
    private WideWeatherWidget add(UUID id, boolean myLocation) throws Exception {
        SharedPreferences.Editor settings = ServiceUtils.getSettingsSharedPreference(mApp, id)
                .edit().putString("unitFormat", "celsius").putInt("setupState", 1);
        // These are the coordinates of the last known location set in setUp.
        if (myLocation) {
            settings.putString("cityId", "200103").putString("city", "Stockholm")
                    .putString("latitude", "59.33").putString("longitude", "18.07")
                    .putBoolean("useMyLocation", true);
        } else {
            settings.putString("cityId", "200104").putString("city", "Cairo / Cairo");
        }
        settings.commit();
        return mHome.add(id, 1);
    }

    /**
     * Takes the widget off the home screen as the launcher does.
     */
    private void remove(WideWeatherWidget widget) throws Exception {
        mHome.remove(widget);
        // The service takes the stop and then stops itself.
        mHome.frames(() -> shadowOf(mApp).peekNextStartedService() == null
                && !mHome.isRunning(WeatherService.class));
    }

    /**
     * Once the service has stopped and two hours have passed, the alarm starts it and it fetches
     * the widget's weather again.
     */
    private void alarmFetchesAgain(UUID id) throws Exception {
        mHome.frames(() -> !mHome.isRunning(WeatherService.class));
        later(id, 2 * HOURS);
        SharedPreferences forecast = ServiceUtils.getForecastSharedPreference(mApp, id);
        long before = Long.parseLong(forecast.getString("lastUpdate", "0"));
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        // later moved the stamp two hours back, so a fresh fetch stamps about before + 2 h and
        // passes; an unchanged stamp equals before and keeps the wait going.
        mHome.frames(() -> Long.parseLong(forecast.getString("lastUpdate", "0"))
                > before + HOURS);
    }

    /**
     * Moves the times that the widget's forecast has stored back, as if that time had passed.
     */
    private void later(UUID id, long millis) {
        SharedPreferences forecast = ServiceUtils.getForecastSharedPreference(mApp, id);
        SharedPreferences.Editor editor = forecast.edit();
        for (Map.Entry<String, ?> entry : forecast.getAll().entrySet()) {
            String key = entry.getKey();
            // lastUpdateLocationSuccess also starts with "lastUpdate" but holds a long; the
            // instanceof check sends it to the branch below instead of into the string cast, which
            // would throw.
            if (key.startsWith("lastUpdate") && entry.getValue() instanceof String) {
                editor.putString(key, String.valueOf(Long.parseLong((String) entry.getValue())
                        - millis));
            } else if (key.equals("updateLocationTime")
                    || key.equals("lastUpdateLocationSuccess")) {
                // Both are stored as longs; a value of another type would throw here.
                editor.putLong(key, (Long) entry.getValue() - millis);
            }
        }
        editor.commit();
    }

    /**
     * Waits until the widget shows the weather of the city.
     */
    private void shows(View view, String city) throws Exception {
        Component component = (Component) field(view, "mWidgetComponent");
        Label label = (Label) ((Component) field(component, "mCurrentWeatherLayout"))
                .findById("City");
        // The label can still show the previous city while a fetch runs, so loading must be over
        // as well.
        mHome.frames(() -> field(component, "mViewState").equals(105)
                && city.equals(label.getText()) && field(view, "mIsLoading").equals(false));
    }
}
