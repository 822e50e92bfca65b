package com.sonyericsson.advancedwidget.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.settings.CtaDialogActivity;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import weatherapi.WeatherApiServer;

/**
 * The start (see README): does the launcher's part for the widget on a home screen, and the
 * device's part of starting what the widget asks for, prints what happened and saves what the
 * screen shows as target/start-*.png. Run alone with {@code mvn -q -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final long FRAME_MS = 16;

    private Activity mHome;
    private Activity mExpanded;
    private WideWeatherWidget mWidget;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();

    @Test
    public void start() throws Exception {
        // The weather API stand-in (stubs/weatherapi) on loopback, in place of the real service.
        WeatherApiServer api = WeatherApiServer.start();
        try {
            run();
            secondCityAndRemoval();
            userAddedWidget();
            consent();
            semcWidgets();
        } finally {
            api.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class);
        mHome = launcher.get();
        mHome.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        launcher.create();
        FrameLayout homeScreen = new FrameLayout(mHome);
        homeScreen.setBackgroundColor(Color.rgb(0x30, 0x50, 0x70));
        mHome.setContentView(homeScreen);
        launcher.start().postCreate(null).resume().visible();

        // The launcher creates the widget as a preinstalled one: customized, with no preset city.
        WideWeatherWidget widget = new WideWeatherWidget();
        mWidget = widget;
        widget.attach(app, mHome, UUID.randomUUID());
        widget.onCreate(app);
        widget.customize(new Bundle());
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        System.out.println("Widget " + widget.getId() + ": created, customized, started, resumed"
                + " and focused");

        // One home-screen row, four columns wide, one row below the top.
        int row = app.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        View view = widget.getContentView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                row + view.getPaddingTop() + view.getPaddingBottom());
        params.topMargin = row;
        homeScreen.addView(view, params);
        frames(5000);
        System.out.println("Widget on the home screen at " + widget.getWidgetScreenBounds());
        save("start-widget.png");

        // A tap on the current weather, at the middle of the widget's left half.
        float x = view.getWidth() / 4f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(100);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        frames(100);
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap on the widget starts: " + intent);
        if (intent == null) {
            return;
        }
        mExpanded = Robolectric.buildActivity(WideWeatherExpandedActivity.class, intent).setup()
                .get();
        frames(5000);
        System.out.println("Expanded activity shown; the widget is "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        save("start-expanded.png");

        mExpanded.onBackPressed();
        frames(3000);
        System.out.println("Back: the expanded activity is "
                + (mExpanded.isFinishing() ? "finished" : "still open") + "; the widget is "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        save("start-back.png");
    }

    /**
     * A second widget, preset by the launcher to another city with other weather, under the
     * first; then the user removes both, and the weather service stops updating them.
     */
    private void secondCityAndRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mExpanded = null;
        WideWeatherWidget widget = new WideWeatherWidget();
        widget.attach(app, mHome, UUID.randomUUID());
        widget.onCreate(app);
        Bundle preset = new Bundle();
        preset.putString("cityid", app.getString(R.string.cityid_cairo_egypt));
        preset.putString("cityname", app.getString(R.string.cityname_cairo_egypt));
        widget.customize(preset);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        int row = app.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        View view = widget.getContentView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                row + view.getPaddingTop() + view.getPaddingBottom());
        params.topMargin = row * 3;
        ((ViewGroup) mWidget.getContentView().getParent()).addView(view, params);
        frames(5000);
        save("start-second-city.png");

        SharedPreferences clients = app.getSharedPreferences("WeatherService:ActiveClients", 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (WideWeatherWidget removed : new WideWeatherWidget[] { widget, mWidget }) {
            removed.onDefocus();
            removed.onPause();
            removed.onStop();
            removed.onDestroy();
            ((ViewGroup) removed.getContentView().getParent()).removeView(
                    removed.getContentView());
            frames(500);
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
        FrameLayout homeScreen = new FrameLayout(mHome);
        homeScreen.setBackgroundColor(Color.rgb(0x30, 0x50, 0x70));
        mHome.setContentView(homeScreen);
        mExpanded = null;
        WideWeatherWidget widget = new WideWeatherWidget();
        widget.attach(app, mHome, UUID.randomUUID());
        widget.onCreate(app);
        widget.configure(mHome);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        int row = app.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        View view = widget.getContentView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                row * 3 + view.getPaddingTop() + view.getPaddingBottom());
        params.topMargin = row;
        homeScreen.addView(view, params);
        frames(3000);
        save("start-setup.png");

        tap(view, view.getWidth() / 4f, row / 2f);
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap on the widget that is not set up starts: " + intent);
        widget.onDefocus();
        widget.onPause();
        LocationActivity location =
                Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        frames(500);
        SearchView search = find(location.getWindow().getDecorView(), SearchView.class);
        search.setQuery("Stockholm", true);
        // The search runs in the background behind a progress dialog.
        for (int i = 0; i < 50
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            frames(100);
        }
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Search for Stockholm: " + shadowOf(pick).getTitle() + " / "
                + Arrays.toString(shadowOf(pick).getItems()));
        save("start-location.png", location, pick);
        shadowOf(pick).clickOnItem(0);
        frames(100);
        System.out.println("Picked; the location screen is "
                + (location.isFinishing() ? "closed" : "still open") + "; stored: "
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId()).getString("city",
                        null));

        widget.onResume();
        widget.onFocus();
        frames(5000);
        save("start-setup-done.png");

        // The settings button, at the right end of the bottom row.
        tap(view, view.getWidth() - view.getPaddingRight() - row / 4f,
                view.getHeight() - view.getPaddingBottom() - row / 6f);
        intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap on the settings button starts: " + intent);
        widget.onDefocus();
        widget.onPause();
        PreferenceActivity settings = Robolectric.buildActivity(
                com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity.class,
                intent).setup().get();
        frames(500);
        save("start-settings.png", settings, null);

        // The location row, then "use my current location", with the device in Tokyo.
        LocationManager locationManager =
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location tokyo = new Location(LocationManager.NETWORK_PROVIDER);
        tokyo.setLatitude(35.6895);
        tokyo.setLongitude(139.6917);
        tokyo.setAccuracy(200);
        tokyo.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(tokyo);
        tapRow(settings, "locationUi");
        intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap on the location row starts: " + intent);
        location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        frames(500);
        shadowOf(location.getListView()).performItemClick(0);
        frames(100);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        save("start-my-location.png", location, consent);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !location.isFinishing(); i++) {
            frames(100);
        }
        System.out.println("My location allowed; the location screen is "
                + (location.isFinishing() ? "closed" : "still open") + "; the location row says: "
                + settings.findPreference("locationUi").getSummary());

        tapRow(settings, "unitFormatUi");
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        save("start-settings-unit.png", settings, units);
        shadowOf(units).clickOnItem(1);
        frames(100);
        System.out.println("Unit picked: " + ((ListPreference) settings.findPreference(
                "unitFormatUi")).getValue() + "; back to the home screen");
        settings.onBackPressed();
        widget.onResume();
        widget.onFocus();
        frames(5000);
        save("start-fahrenheit.png");
    }

    /**
     * On a device with the data consent package, a widget that the user adds asks for consent
     * first: the user denies, the settings open with data off, and the user allows it there.
     */
    private void consent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(app.getPackageManager()).installPackage(cta);
        FrameLayout homeScreen = new FrameLayout(mHome);
        homeScreen.setBackgroundColor(Color.rgb(0x30, 0x50, 0x70));
        mHome.setContentView(homeScreen);
        WideWeatherWidget widget = new WideWeatherWidget();
        widget.attach(app, mHome, UUID.randomUUID());
        widget.onCreate(app);
        widget.configure(mHome);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        int row = app.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        View view = widget.getContentView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                row + view.getPaddingTop() + view.getPaddingBottom());
        params.topMargin = row;
        homeScreen.addView(view, params);
        frames(3000);

        tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap with the consent package installed starts: " + intent);
        widget.onDefocus();
        widget.onPause();
        Activity dialog = Robolectric.buildActivity(CtaDialogActivity.class, intent).setup().get();
        frames(100);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        save("start-consent.png", dialog, question);
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames(100);
        intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Deny stores dataAllowed="
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId())
                        .getInt("dataAllowed", 0) + " and starts: " + intent);
        PreferenceActivity settings = Robolectric.buildActivity(
                com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity.class,
                intent).setup().get();
        frames(500);
        save("start-consent-denied.png", settings, null);
        tapRow(settings, "allowDataUi");
        System.out.println("Data allowed in the settings: dataAllowed="
                + ServiceUtils.getSettingsSharedPreference(app, widget.getId())
                        .getInt("dataAllowed", 0) + "; the location row is "
                + (settings.findPreference("locationUi").isEnabled() ? "enabled" : "disabled"));
        settings.onBackPressed();
        widget.onResume();
        widget.onFocus();
        frames(1000);
        tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        System.out.println("With data allowed, a tap starts: "
                + shadowOf(app).getNextStartedActivity());
        shadowOf(app.getPackageManager()).deletePackage(cta.packageName);
    }

    /**
     * Taps the row of the preference on a settings screen.
     */
    private void tapRow(PreferenceActivity settings, String key) throws Exception {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
        frames(500);
    }

    /**
     * The second widget, SemcWidget, beside the first: the launcher shows its picker, and the
     * user picks standard (the tall view) for one and expandable (the older wide view) for
     * another. Each has a city stored as the old settings screen stores it.
     */
    private void semcWidgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout homeScreen = new FrameLayout(mHome);
        homeScreen.setBackgroundColor(Color.rgb(0x30, 0x50, 0x70));
        mHome.setContentView(homeScreen);
        mExpanded = null;
        int row = app.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        String[] names = { "expandable", "standard" };
        for (final int pick : new int[] { 1, 0 }) {
            final SemcWidget widget = new SemcWidget();
            UUID id = UUID.randomUUID();
            widget.attach(app, mHome, id);
            app.getSharedPreferences(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                    Context.MODE_PRIVATE).edit().putString("cityId", "200118")
                    .putString("city", "St. John's / Newfoundland and Labrador")
                    .putBoolean("settingsChanged", true).commit();
            widget.init(new AdvWidgetHostProxy() {
                @Override
                public void showWidgetPicker(String packageName, String title, String[] titles,
                        int[] icons) {
                    System.out.println("SemcWidget picker \"" + title + "\": "
                            + Arrays.toString(titles) + "; the user picks " + titles[pick]);
                    homeScreen.post(() -> widget.onWidgetPicked(pick));
                }

                @Override
                public void onConfigured(int result) {
                    System.out.println("SemcWidget configured: " + result);
                }
            });
            widget.onCreate(app);
            widget.configure(mHome);
            frames(100);
            widget.onStart();
            widget.onResume();
            widget.onFocus();

            // Standard spans two columns and three rows, expandable four columns and one row.
            View view = widget.getContentView();
            FrameLayout.LayoutParams params = pick == 1
                    ? new FrameLayout.LayoutParams(homeScreen.getWidth() / 2, row * 3)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, row);
            params.topMargin = pick == 1 ? row : row * 4;
            homeScreen.addView(view, params);
            frames(5000);
            System.out.println("SemcWidget " + names[pick] + ": " + view.getClass().getSimpleName());
            save("start-semc-" + names[pick] + ".png");
        }
    }

    /**
     * Lets the main looper run for the given time, frame by frame: starts the services that were
     * asked for and draws the screen each frame, as the device would.
     */
    private void frames(long millis) throws Exception {
        for (long time = 0; time < millis; time += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            startServices();
            draw();
            // Gives the widget's and the service's worker threads time to run.
            Thread.sleep(2);
        }
    }

    private void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            // A service that stopped itself is gone; this start creates it again.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, service);
            }
            System.out.println("Service started: " + intent.getAction());
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /**
     * Draws the home screen and, over it, the expanded activity's window.
     */
    private Bitmap draw() {
        View home = mHome.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(home.getWidth(), home.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        home.draw(canvas);
        if (mExpanded != null && !mExpanded.isFinishing()) {
            WindowManager.LayoutParams attrs = mExpanded.getWindow().getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0));
            }
            mExpanded.getWindow().getDecorView().draw(canvas);
        }
        return screen;
    }

    /**
     * A tap on the view at the given point.
     */
    private void tap(View view, float x, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(100);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        frames(100);
    }

    /**
     * The first view of the type in the tree, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Saves the screen with an activity on top, and a dialog over it, dimmed, if not null.
     */
    private void save(String name, Activity activity, Dialog dialog) throws IOException {
        Bitmap screen = draw();
        Canvas canvas = new Canvas(screen);
        activity.getWindow().getDecorView().draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private void save(String name) throws IOException {
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
