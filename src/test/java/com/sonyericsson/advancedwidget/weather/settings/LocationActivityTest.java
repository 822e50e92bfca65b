package com.sonyericsson.advancedwidget.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/**
 * The location screen of one widget: a city searched for through the weather API stand-in, the
 * recent cities, and the device's own location.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final UUID mWidgetId = UUID.randomUUID();
    private WeatherApiServer mApi;

    @Before
    public void setUp() throws Exception {
        mApi = WeatherApiServer.start();
    }

    @After
    public void tearDown() {
        mApi.stop();
    }

    @Test
    public void aCityFoundBySearchIsStoredForTheWidgetAndListedAsRecent() throws Exception {
        LocationActivity activity = open();
        AlertDialog pick = search(activity, "stockh");
        assertEquals("Stockholm", shadowOf(pick).getTitle());
        shadowOf(pick).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId);
        assertEquals("200103", settings.getString("cityId", null));
        assertEquals("Stockholm / Sweden (Stockholm)", settings.getString("city", null));
        assertEquals(1, settings.getInt("setupState", 0));
        assertTrue(activity.isFinishing());

        // Then London; the recent cities follow "use my current location", newest first.
        shadowOf(search(open(), "london")).clickOnItem(0);
        LocationActivity again = open();
        assertEquals(3, again.getListAdapter().getCount());
        assertEquals("200102", ((Pair<?, ?>) again.getListAdapter().getItem(1)).first);
        shadowOf(again.getListView()).performItemClick(2);
        assertEquals("200103", settings.getString("cityId", null));
        assertTrue(again.isFinishing());
    }

    @Test
    public void myLocationAsksForConsentThenLooksUpThePosition() throws Exception {
        LocationManager manager = (LocationManager) mApp.getSystemService(
                Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationActivity activity = open();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.334591);
        here.setLongitude(18.063240);
        here.setAccuracy(500);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);

        shadowOf(activity.getListView()).performItemClick(0);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.sonyericsson.advancedwidget.weather.R.string
                .usemylocationconsent_title), shadowOf(consent).getTitle());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId);
        assertTrue(settings.getBoolean("useMyLocation", false));
        assertEquals("Stockholm", settings.getString("city", null));
        assertEquals("200103", settings.getString("cityId", null));
        assertEquals("59.334591", settings.getString("latitude", null));
    }

    /** Types the text into the search field and waits for the cities found. */
    private static AlertDialog search(LocationActivity activity, String text) throws Exception {
        find(activity.getWindow().getDecorView()).setQuery(text, true);
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private LocationActivity open() {
        Intent intent = new Intent(mApp, LocationActivity.class)
                .putExtra("WidgetId", mWidgetId.toString());
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent)
                .setup().get();
        // Lets the action bar make its menu.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The search field in the action bar. */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until done, while the lookup runs in the background. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
