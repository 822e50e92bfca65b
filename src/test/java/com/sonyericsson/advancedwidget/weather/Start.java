package com.sonyericsson.advancedwidget.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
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
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();

    @Test
    public void start() throws Exception {
        // The weather API stand-in (stubs/weatherapi) on loopback, in place of the real service.
        WeatherApiServer api = WeatherApiServer.start();
        try {
            run();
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

    private void save(String name) throws IOException {
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
