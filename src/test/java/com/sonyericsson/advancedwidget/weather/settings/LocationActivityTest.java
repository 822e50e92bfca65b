/*
 * Exercises the location screen for one widget, whose UUID open passes as the WidgetId extra.
 * search types a query into the screen's SearchView, submits it, and waits until the latest alert
 * dialog is no longer a ProgressDialog, returning the dialog that lists the cities found. Picking
 * a city writes its id, display name and setupState into that widget's settings and finishes the
 * screen. Reopening shows the list built from earlier picks, and its first row starts the device
 * location flow, which asks for consent before storing the city and coordinates it looks up.
 */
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
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.SearchView;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

/**
 * The location screen of one widget: a city searched for through the weather API stand-in, the
 * recent cities, and the device's own location.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final UUID mWidgetId = UUID.randomUUID();

    @Test
    public void aCityFoundBySearchIsStoredForTheWidgetAndListedAsRecent() throws Exception {
        LocationActivity activity = open();
        // A partial name is enough; the result dialog's title is the matched city's name.
        AlertDialog pick = search(activity, "stockh");
        assertEquals("Stockholm", shadowOf(pick).getTitle());
        shadowOf(pick).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId);
        assertEquals("200103", settings.getString("cityId", null));
        // The stored name has a parenthesised suffix, the same form MainConfigurationActivityTest
        // writes directly.
        assertEquals("Stockholm / Sweden (Stockholm)", settings.getString("city", null));
        assertEquals(1, settings.getInt("setupState", 0));
        assertTrue(activity.isFinishing());

        // Then London; the recent cities follow "use my current location", newest first.
        shadowOf(search(open(), "london")).clickOnItem(0);
        LocationActivity again = open();
        // Three rows: the current location row at 0, then London at 1 and Stockholm at 2, so
        // 200102 below is London's id.
        assertEquals(3, again.getListAdapter().getCount());
        assertEquals("200102", ((Pair<?, ?>) again.getListAdapter().getItem(1)).first);
        // Clicking row 2 picks Stockholm again, which writes 200103 back over London's id and
        // finishes the screen.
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
        // Simulated after the screen opens and before the row is clicked; these coordinates are
        // expected to resolve to Stockholm, id 200103.
        shadowOf(manager).simulateLocation(HomeScreen.fix(59.334591, 18.063240, 500));

        shadowOf(activity.getListView()).performItemClick(0);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.sonyericsson.advancedwidget.weather.R.string
                .usemylocationconsent_title), shadowOf(consent).getTitle());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lookup completes asynchronously, so the test waits for the screen to finish instead
        // of idling once.
        mHome.frames(activity::isFinishing);

        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId);
        assertTrue(settings.getBoolean("useMyLocation", false));
        assertEquals("Stockholm", settings.getString("city", null));
        assertEquals("200103", settings.getString("cityId", null));
        // The latitude is stored as a string with the same six decimals it was simulated with.
        assertEquals("59.334591", settings.getString("latitude", null));
    }

    /** Types the text into the search field and waits for the cities found. */
    private AlertDialog search(LocationActivity activity, String text) throws Exception {
        HomeScreen.find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text,
                true);
        // A ProgressDialog shows while searching; the wait ends once the latest dialog is of
        // another kind, the result list.
        mHome.frames(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private LocationActivity open() {
        // The WidgetId extra is the widget's UUID as a string; settings are read back under the
        // same UUID.
        Intent intent = new Intent(mApp, LocationActivity.class)
                .putExtra("WidgetId", mWidgetId.toString());
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent)
                .setup().get();
        // Lets the action bar make its menu.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
