package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * For the tests: a home screen on which the user adds the expandable widget, as the launcher
 * does, with the device's part of starting the services that the widget asks for.
 */
public class HomeScreen {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Activity mHome = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout mScreen = new FrameLayout(mHome);
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();

    public HomeScreen() {
        mHome.setContentView(mScreen);
    }

    /**
     * Adds a widget as the user does (the launcher configures it), the given rows high, and
     * waits until it takes taps.
     */
    public WideWeatherWidget add(UUID id, int rows) throws Exception {
        WideWeatherWidget widget = new WideWeatherWidget();
        widget.attach(mApp, mHome, id);
        widget.onCreate(mApp);
        widget.configure(mHome);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        View view = widget.getContentView();
        int row = mApp.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
        mScreen.addView(view, new FrameLayout.LayoutParams(320,
                row * rows + view.getPaddingTop() + view.getPaddingBottom()));
        frames(() -> ready(widget));
        return widget;
    }

    /**
     * The home screen goes behind another screen.
     */
    public void leave(WideWeatherWidget widget) {
        widget.onDefocus();
        widget.onPause();
    }

    /**
     * The home screen shows again.
     */
    public void back(WideWeatherWidget widget) {
        widget.onResume();
        widget.onFocus();
    }

    /**
     * @return True once the widget has drawn its content and takes taps.
     */
    public static boolean ready(WideWeatherWidget widget) {
        return field(widget.getContentView(), "mOnComponentStartCalled").equals(true);
    }

    /**
     * Runs the main looper frame by frame, starting the services that were asked for and drawing
     * the screen, until the condition holds.
     */
    public void frames(BooleanSupplier until) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 1000 && !until.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = mServices.get(name);
                if (service == null) {
                    service = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create();
                    mServices.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 0);
            }
            mScreen.draw(canvas);
            // Gives the widget's and the service's threads time to run.
            Thread.sleep(5);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    /**
     * A tap on the widget at the given point of its view.
     */
    public void tap(WideWeatherWidget widget, float x, float y) {
        // The widget takes one tap a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View view = widget.getContentView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * @return The activity that was started last, or null.
     */
    public Intent nextStartedActivity() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * @return The value of a field of the object or of its super classes.
     */
    public static Object field(Object object, String name) {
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
