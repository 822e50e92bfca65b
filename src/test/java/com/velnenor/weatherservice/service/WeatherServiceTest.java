package com.velnenor.weatherservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/**
 * What reaches WeatherService besides the widget's own requests: the hourly timer and location
 * changes through UpdateReceiver, and the stop when the launcher removes the widget. The widgets
 * are WideWeatherWidget as the launcher runs them, with the weather API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {

    private static final long HOURS = 60 * 60 * 1000;

    private WeatherApiServer mApi;
    private Application mApp;
    private Activity mHome;
    private FrameLayout mScreen;
    private ShadowAlarmManager mAlarms;
    private LocationManager mLocationManager;
    private ShadowLocationManager mLocations;
    private ServiceController<WeatherService> mService;
    private final List<WideWeatherWidget> mWidgets = new ArrayList<WideWeatherWidget>();

    @Before
    public void setUp() throws Exception {
        mApi = WeatherApiServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
        mScreen = new FrameLayout(mHome);
        mHome.setContentView(mScreen);
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        mLocations = shadowOf(mLocationManager);
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(59.33, 18.07));
    }

    @After
    public void tearDown() {
        // Nothing may go on working into the next test.
        for (WideWeatherWidget widget : mWidgets) {
            widget.onDefocus();
        }
        if (mService != null) {
            mService.destroy();
        }
        mApi.stop();
    }

    @Test
    public void locationChangesAndTheHourlyTimerReachTheServiceThroughUpdateReceiver()
            throws Exception {
        UUID id = UUID.randomUUID();
        View view = add(id, true).getContentView();
        shows(view, "STOCKHOLM");

        // Later the phone is in Cairo; the location update goes to the service.
        later(id, 2 * HOURS);
        for (String provider : mLocationManager.getAllProviders()) {
            mLocations.simulateLocation(provider, fix(30.04, 31.24));
        }
        shows(view, "CAIRO");

        // An hour on, the service has stopped and the hourly alarm starts it for a fresh update.
        frames(view, () -> mService == null);
        later(id, 2 * HOURS);
        SharedPreferences forecast = ServiceUtils.getForecastSharedPreference(mApp, id);
        long before = Long.parseLong(forecast.getString("lastUpdate", "0"));
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        frames(view, () -> Long.parseLong(forecast.getString("lastUpdate", "0"))
                > before + HOURS);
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
        assertEquals(2, clients.getAll().size());

        // The one that follows the phone goes: its location updates end, the timer stays.
        remove(first);
        assertFalse(clients.contains(here + ":isActive"));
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
    private WideWeatherWidget add(UUID id, boolean myLocation) {
        SharedPreferences.Editor settings = ServiceUtils.getSettingsSharedPreference(mApp, id)
                .edit().putString("unitFormat", "celsius").putInt("setupState", 1);
        if (myLocation) {
            settings.putString("cityId", "200103").putString("city", "Stockholm")
                    .putString("latitude", "59.33").putString("longitude", "18.07")
                    .putBoolean("useMyLocation", true);
        } else {
            settings.putString("cityId", "200104").putString("city", "Cairo / Cairo");
        }
        settings.commit();
        WideWeatherWidget widget = new WideWeatherWidget();
        mWidgets.add(widget);
        widget.attach(mApp, mHome, id);
        widget.onCreate(mApp);
        widget.configure(mHome);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        mScreen.addView(widget.getContentView(), new FrameLayout.LayoutParams(480, 140));
        return widget;
    }

    /**
     * Takes the widget off the home screen as the launcher does.
     */
    private void remove(WideWeatherWidget widget) throws Exception {
        widget.onDefocus();
        widget.onPause();
        widget.onStop();
        widget.onDestroy();
        mScreen.removeView(widget.getContentView());
        // The service takes the stop and then stops itself.
        frames(mScreen, () -> shadowOf(mApp).peekNextStartedService() == null
                && mService == null);
    }

    /**
     * Moves the times that the widget's forecast has stored back, as if that time had passed.
     */
    private void later(UUID id, long millis) {
        SharedPreferences forecast = ServiceUtils.getForecastSharedPreference(mApp, id);
        SharedPreferences.Editor editor = forecast.edit();
        for (Map.Entry<String, ?> entry : forecast.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("lastUpdate") && entry.getValue() instanceof String) {
                editor.putString(key, String.valueOf(Long.parseLong((String) entry.getValue())
                        - millis));
            } else if (key.equals("updateLocationTime")
                    || key.equals("lastUpdateLocationSuccess")) {
                editor.putLong(key, (Long) entry.getValue() - millis);
            }
        }
        editor.commit();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(1000);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Waits until the widget shows the weather of the city.
     */
    private void shows(View view, String city) throws Exception {
        Component component = (Component) field(view, "mWidgetComponent");
        Label label = (Label) ((Component) field(component, "mCurrentWeatherLayout"))
                .findById("City");
        frames(view, () -> field(component, "mViewState").equals(105)
                && city.equals(label.getText()) && field(view, "mIsLoading").equals(false));
    }

    /**
     * Runs the main looper, the service as the device starts and stops it, and the drawing of
     * the view, frame by frame, until the condition holds.
     */
    private void frames(View view, BooleanSupplier until) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 140, Bitmap.Config.ARGB_8888));
        // At most 40 s, past the 30 s that the service stays after its last command.
        for (int frame = 0; frame < 2500 && !until.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                if (mService == null) {
                    mService = Robolectric.buildService(WeatherService.class, intent).create();
                }
                mService.withIntent(intent).startCommand(0, 0);
            }
            if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
                mService.destroy();
                mService = null;
            }
            view.draw(canvas);
            // Gives the widget's and the service's threads time to run.
            Thread.sleep(2);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    private static Object field(Object object, String name) {
        try {
            Class<?> type = object.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
