package com.sonyericsson.advancedwidget.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.settings.CtaDialogActivity;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * The start (see README): does the launcher's part for the widget on a home screen, and the
 * device's part of starting what the widget asks for, prints what happened and saves what the
 * screen shows as target/start-*.png. Run alone with {@code mvn -q -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Rule
    public final HomeScreen mHome = new HomeScreen(System.out);
    private WideWeatherWidget mWidget;

    @Test
    public void start() throws Exception {
        // The order matters. secondCityAndRemoval removes the widget that run keeps in mWidget.
        // consent installs a package and deletes it at its end, so the later steps run without it.
        run();
        secondCityAndRemoval();
        userAddedWidget();
        consent();
        semcWidgets();
        testActivity();
    }

    private void run() throws Exception {
        // The launcher creates the widget as a preinstalled one: customized, with no preset city.
        WideWeatherWidget widget = mHome.create(new WideWeatherWidget(), UUID.randomUUID(), null);
        // This is kept so that secondCityAndRemoval can remove it along with the second widget.
        mWidget = widget;
        widget.customize(new Bundle());
        // One home-screen row, four columns wide, one row below the top.
        View view = mHome.show(widget, mHome.rows(widget, 1, 1));
        System.out.println("Widget " + widget.getId() + ": created, customized, started, resumed"
                + " and focused");
        // The screen runs for a while, so the saved picture shows the settled screen rather than
        // the first frame.
        mHome.frames(5000);
        System.out.println("Widget on the home screen at " + widget.getWidgetScreenBounds());
        save("start-widget.png");

        // A tap on the current weather, at the middle of the widget's left half.
        mHome.tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        Intent intent = mHome.nextStartedActivity();
        System.out.println("Tap on the widget starts: " + intent);
        // With no intent there is nothing to expand; only the rest of run is skipped, and the
        // later steps still run.
        if (intent == null) {
            return;
        }
        Activity expanded = mHome.showExpanded(intent);
        mHome.frames(5000);
        System.out.println("Expanded activity shown; the widget is "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        save("start-expanded.png");

        expanded.onBackPressed();
        mHome.frames(3000);
        System.out.println("Back: the expanded activity is "
                + (expanded.isFinishing() ? "finished" : "still open") + "; the widget is "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        save("start-back.png");
    }

    /**
     * A second widget, preset by the launcher to another city with other weather, under the
     * first; then the user removes both, and the weather service stops updating them.
     */
    private void secondCityAndRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WideWeatherWidget widget = mHome.create(new WideWeatherWidget(), UUID.randomUUID(), null);
        Bundle preset = new Bundle();
        // The launcher's preset uses the keys cityid and cityname.
        preset.putString("cityid", app.getString(R.string.cityid_cairo_egypt));
        preset.putString("cityname", app.getString(R.string.cityname_cairo_egypt));
        widget.customize(preset);
        mHome.show(widget, mHome.rows(widget, 3, 1));
        mHome.frames(5000);
        save("start-second-city.png");

        // After each removal, the printed clients and alarm count show what the weather service
        // still updates.
        SharedPreferences clients = app.getSharedPreferences("WeatherService:ActiveClients", 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The second widget is removed first, then the first. The last print shows the service
        // with neither.
        for (WideWeatherWidget removed : new WideWeatherWidget[] { widget, mWidget }) {
            mHome.remove(removed);
            mHome.frames(500);
            System.out.println("Widget " + removed.getId() + " removed; the weather service's"
                    + " clients: " + clients.getAll().keySet() + "; hourly alarms: "
                    + shadowOf(alarms).getScheduledAlarms().size());
        }
    }

    /**
     * A widget that the user adds: it asks to be set up; a tap opens the location screen, where a
     * city is searched for and picked, and back on the home screen the widget shows the city's
     * weather. Three rows high, it has a settings button: there the location becomes the device's
     * own and the unit Fahrenheit.
     */
    private void userAddedWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mHome.newPage();
        // The second argument is the widget's height in rows; three rows gives it the settings
        // button.
        WideWeatherWidget widget = mHome.add(UUID.randomUUID(), 3);
        mHome.frames(3000);
        save("start-setup.png");

        int row = mHome.getRowHeight();
        View view = widget.getContentView();
        // This taps the left quarter of the top row, since the widget is three rows high.
        mHome.tap(view, view.getWidth() / 4f, row / 2f);
        Intent intent = mHome.nextStartedActivity();
        System.out.println("Tap on the widget that is not set up starts: " + intent);
        // The widget is left as the launcher leaves it when another screen opens. back(widget)
        // returns it later.
        mHome.leave(widget);
        LocationActivity location =
                Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        mHome.frames(500);
        SearchView search = HomeScreen.find(location.getWindow().getDecorView(), SearchView.class);
        search.setQuery("Stockholm", true);
        // The search runs in the background behind a progress dialog.
        for (int i = 0; i < 50
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            mHome.frames(100);
        }
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Search for Stockholm: " + shadowOf(pick).getTitle() + " / "
                + Arrays.toString(shadowOf(pick).getItems()));
        save("start-location.png", location, pick);
        // The first search result is picked.
        shadowOf(pick).clickOnItem(0);
        mHome.frames(100);
        System.out.println("Picked; the location screen is "
                + (location.isFinishing() ? "closed" : "still open") + "; stored: "
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId()).getString("city",
                        null));

        mHome.back(widget);
        mHome.frames(5000);
        save("start-setup-done.png");

        // The settings button, at the right end of the bottom row.
        mHome.tap(view, view.getWidth() - view.getPaddingRight() - row / 4f,
                view.getHeight() - view.getPaddingBottom() - row / 6f);
        intent = mHome.nextStartedActivity();
        System.out.println("Tap on the settings button starts: " + intent);
        mHome.leave(widget);
        PreferenceActivity settings = Robolectric.buildActivity(
                com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity.class,
                intent).setup().get();
        mHome.frames(500);
        save("start-settings.png", settings, null);

        // The location row, then "use my current location", with the device in Tokyo.
        LocationManager locationManager =
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the location is simulated, so the location screen
        // has a fix to use.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(HomeScreen.fix(35.6895, 139.6917, 200));
        tapRow(settings, "locationUi");
        intent = mHome.nextStartedActivity();
        System.out.println("Tap on the location row starts: " + intent);
        location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        mHome.frames(500);
        shadowOf(location.getListView()).performItemClick(0);
        mHome.frames(100);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        save("start-my-location.png", location, consent);
        // The positive button allows use of the location. The location screen should then finish,
        // with up to 50 rounds allowed for it.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !location.isFinishing(); i++) {
            mHome.frames(100);
        }
        System.out.println("My location allowed; the location screen is "
                + (location.isFinishing() ? "closed" : "still open") + "; the location row says: "
                + settings.findPreference("locationUi").getSummary());

        tapRow(settings, "unitFormatUi");
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        save("start-settings-unit.png", settings, units);
        // Index 1 is the second entry in the unit list.
        shadowOf(units).clickOnItem(1);
        mHome.frames(100);
        System.out.println("Unit picked: " + ((ListPreference) settings.findPreference(
                "unitFormatUi")).getValue() + "; back to the home screen");
        // The settings close before the widget comes back, as when the user presses back.
        settings.onBackPressed();
        mHome.back(widget);
        mHome.frames(5000);
        save("start-fahrenheit.png");
    }

    /**
     * On a device with the data consent package, a widget that the user adds asks for consent
     * first: the user denies, the settings open with data off, and the user allows it there.
     */
    private void consent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo cta = new PackageInfo();
        // Only this package's presence is installed. The widget's consent path depends on it, and
        // it is deleted at the end of this step.
        cta.packageName = "com.velnenor.cta";
        shadowOf(app.getPackageManager()).installPackage(cta);
        mHome.newPage();
        // One row high, so the tap below lands in the middle of the widget.
        WideWeatherWidget widget = mHome.add(UUID.randomUUID(), 1);
        mHome.frames(3000);

        View view = widget.getContentView();
        mHome.tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        Intent intent = mHome.nextStartedActivity();
        System.out.println("Tap with the consent package installed starts: " + intent);
        mHome.leave(widget);
        Activity dialog = Robolectric.buildActivity(CtaDialogActivity.class, intent).setup().get();
        mHome.frames(100);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        save("start-consent.png", dialog, question);
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mHome.frames(100);
        intent = mHome.nextStartedActivity();
        // A missing value reads as 0, the same default the later print uses.
        System.out.println("Deny stores dataAllowed="
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId())
                        .getInt("dataAllowed", 0) + " and starts: " + intent);
        PreferenceActivity settings = Robolectric.buildActivity(
                com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity.class,
                intent).setup().get();
        mHome.frames(500);
        save("start-consent-denied.png", settings, null);
        // A tap on the row changes the stored dataAllowed value.
        tapRow(settings, "allowDataUi");
        System.out.println("Data allowed in the settings: dataAllowed="
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId())
                        .getInt("dataAllowed", 0) + "; the location row is "
                + (settings.findPreference("locationUi").isEnabled() ? "enabled" : "disabled"));
        settings.onBackPressed();
        mHome.back(widget);
        mHome.frames(1000);
        mHome.tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        System.out.println("With data allowed, a tap starts: " + mHome.nextStartedActivity());
        shadowOf(app.getPackageManager()).deletePackage(cta.packageName);
    }

    /**
     * Taps the row of the preference on a settings screen, and lets the screens run.
     */
    private void tapRow(PreferenceActivity settings, String key) throws Exception {
        HomeScreen.tapRow(settings, key);
        mHome.frames(500);
    }

    /**
     * The second widget, SemcWidget, beside the first: the launcher shows its picker, and the
     * user picks standard (the tall view) for one and expandable (the older wide view) for
     * another, which a tap expands. Each has a city stored as the old settings screen stores it.
     */
    private void semcWidgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mHome.newPage();
        int row = mHome.getRowHeight();
        String[] names = { "expandable", "standard" };
        // Standard is placed first and expandable second, so the expandable one is the last child
        // of the screen read below.
        for (final int pick : new int[] { 1, 0 }) {
            UUID id = UUID.randomUUID();
            app.getSharedPreferences(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                    Context.MODE_PRIVATE).edit().putString("cityId", "200118")
                    .putString("city", "St. John's / Newfoundland and Labrador")
                    .putBoolean("settingsChanged", true).commit();
            final SemcWidget widget = new SemcWidget();
            mHome.create(widget, id, new AdvWidgetHostProxy() {
                @Override
                public void showWidgetPicker(String packageName, String title, String[] titles,
                        int[] icons) {
                    System.out.println("SemcWidget picker \"" + title + "\": "
                            + Arrays.toString(titles) + "; the user picks " + titles[pick]);
                    // The pick is posted, so showWidgetPicker returns before the widget handles
                    // it.
                    mHome.getScreen().post(() -> widget.onWidgetPicked(pick));
                }

                @Override
                public void onConfigured(int result) {
                    System.out.println("SemcWidget configured: " + result);
                }
            });
            widget.configure(mHome.getActivity());
            mHome.frames(100);

            // Standard spans two columns and three rows, expandable four columns and one row.
            FrameLayout.LayoutParams params = pick == 1
                    ? new FrameLayout.LayoutParams(mHome.getScreen().getWidth() / 2, row * 3)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, row);
            // Standard takes rows 1 to 3, and expandable goes below it at row 4.
            params.topMargin = pick == 1 ? row : row * 4;
            View view = mHome.show(widget, params);
            mHome.frames(5000);
            System.out.println("SemcWidget " + names[pick] + ": " + view.getClass().getSimpleName());
            save("start-semc-" + names[pick] + ".png");
        }

        // A tap on the expandable one expands it, and back closes it.
        View view = mHome.getScreen().getChildAt(mHome.getScreen().getChildCount() - 1);
        mHome.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Intent intent = mHome.nextStartedActivity();
        System.out.println("Tap on the expandable SemcWidget starts: " + intent);
        Activity expanded = mHome.showExpanded(intent);
        mHome.frames(5000);
        save("start-semc-expanded.png");
        expanded.onBackPressed();
        mHome.frames(3000);
        System.out.println("Back: the expanded activity is "
                + (expanded.isFinishing() ? "finished" : "still open"));
    }

    /**
     * The widget's test activity, WeatherWidget, shows the expandable widget outside the
     * launcher; not set up yet, a tap on it asks for the location screen.
     */
    private void testActivity() throws Exception {
        ActivityController<WeatherWidget> controller =
                Robolectric.buildActivity(WeatherWidget.class).setup();
        mHome.showOver(controller.get());
        View view = ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
        // Pictures and taps wait until the view reports that its component has started.
        mHome.frames(() -> HomeScreen.field(view, "mOnComponentStartCalled").equals(true));
        mHome.frames(1000);
        save("start-test-activity.png");
        mHome.tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        System.out.println("WeatherWidget shows "
                + view.getClass().getSuperclass().getSimpleName()
                + "; a tap starts: " + mHome.nextStartedActivity());
        // This ends the activity's lifecycle, so it does not stay running.
        controller.pause().stop().destroy();
    }

    /**
     * Saves the screen with an activity on top, and a dialog over it, dimmed, if not null.
     */
    private void save(String name, Activity activity, Dialog dialog) throws IOException {
        // The home screen is drawn first, then the activity over it, then the dimmed dialog on
        // top.
        Bitmap screen = mHome.draw();
        Canvas canvas = new Canvas(screen);
        activity.getWindow().getDecorView().draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // An alpha of 0x99 is 153 of 255, a black layer at 60%.
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            // This centres the dialog. For example, a 480-wide screen and a 400-wide window move
            // it 40 to the right.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        save(name, screen);
    }

    private void save(String name) throws IOException {
        save(name, mHome.draw());
    }

    private void save(String name, Bitmap screen) throws IOException {
        File file = new File("target", name);
        // This creates target if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
