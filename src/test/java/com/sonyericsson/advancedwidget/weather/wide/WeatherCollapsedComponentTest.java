package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideClearNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSunny;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.velnenor.weatherservice.forecast.WeatherSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/**
 * The expandable widget as the launcher shows it, with the weather of a preset city from the
 * weather API stand-in, and its expanded view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherCollapsedComponentTest {

    private static final int VIEW_STATE_OK = 105;

    private WeatherApiServer mApi;
    private Application mApp;
    private Activity mHome;
    private FrameLayout mScreen;
    private ServiceController<? extends Service> mService;
    private Activity mExpanded;
    private WideWeatherWidget mWidget;

    @Before
    public void setUp() throws Exception {
        mApi = WeatherApiServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
        mScreen = new FrameLayout(mHome);
        mHome.setContentView(mScreen);
    }

    @After
    public void tearDown() {
        // Nothing may go on working into the next test.
        mWidget.onDefocus();
        if (mService != null) {
            mService.destroy();
        }
        mApi.stop();
    }

    @Test
    public void widgetShowsTheCityWeatherWithItsAnimation() throws Exception {
        // Cairo is hot (sunny) by day and clear by night.
        WideWeatherWidget widget = add("200104", "Cairo");
        CurrentWeatherLayout layout = loaded(widget);

        WeatherSet set = (WeatherSet) field(field(widget.getContentView(), "mWidgetComponent"),
                "mWeatherSet");
        assertEquals("CAIRO", ((Label) layout.findById("City")).getText());
        assertEquals(set.getCurrentCondition().getTemperature() + "°",
                ((Label) layout.findById("Degree")).getText());
        // The time is Cairo's.
        assertEquals(ZoneId.of("Africa/Cairo").getRules().getOffset(Instant.now())
                .getTotalSeconds() / 3600f, layout.getBottomLeftLabel().getGmtOffset(), 0);
        assertFalse(layout.getBottomLeftLabel().getText().isEmpty());
        int condition = set.getCurrentCondition().getWeatherType();
        assertEquals(condition == 30 ? WideSunny.class : WideClearNight.class,
                layout.findById("ConditionAnimation").getClass());
    }

    @Test
    public void everyConditionCodeReachesItsAnimation() throws Exception {
        CurrentWeatherLayout layout = loaded(add("200102", "London"));
        for (int code = 1; code <= 44; code++) {
            layout.createAnimatedWeather(code, false);
            // Ice and the unused codes have none.
            boolean none = code == 9 || code == 10 || code == 27 || code == 28 || code == 24
                    || code == 31;
            assertEquals("code " + code, none, layout.findById("ConditionAnimation") == null);
        }
    }

    @Test
    public void aTapExpandsTheWidgetAndBackShowsItAgain() throws Exception {
        WideWeatherWidget widget = add("200102", "London");
        View view = widget.getContentView();
        loaded(widget);
        // The widget takes taps once it has been drawn with its weather.
        frames(view, () -> field(view, "mOnComponentStartCalled").equals(true));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 120, 70,
                0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 120, 70, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WideWeatherExpandedActivity.class.getName(),
                intent.getComponent().getClassName());

        mExpanded = Robolectric.buildActivity(WideWeatherExpandedActivity.class, intent).setup()
                .get();
        WideWeatherExpandedView expanded = (WideWeatherExpandedView) field(mExpanded, "mView");
        // Opened, once the plates have folded out.
        frames(view, () -> expanded.mState == 1);
        // The widget hides under the expanded view, which shows all three plates.
        assertEquals(View.INVISIBLE, view.getVisibility());
        Component content = (Component) field(expanded, "mContent");
        for (String plate : new String[] { "DayNightLayout", "ThreeDayLayout",
                "FifteenDayLayout" }) {
            assertTrue(plate, content.findById(plate).isVisible());
        }

        // Back folds the plates in, moves the view back and shows the widget again.
        mExpanded.onBackPressed();
        frames(view, () -> mExpanded.isFinishing());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    /**
     * Creates the widget as the launcher places a preinstalled one with a preset city, and puts
     * it on the home screen one row high.
     */
    private WideWeatherWidget add(String cityId, String cityName) {
        WideWeatherWidget widget = new WideWeatherWidget();
        mWidget = widget;
        widget.attach(mApp, mHome, UUID.randomUUID());
        widget.onCreate(mApp);
        Bundle preset = new Bundle();
        preset.putString("cityid", cityId);
        preset.putString("cityname", cityName);
        widget.customize(preset);
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        mScreen.addView(widget.getContentView(), new FrameLayout.LayoutParams(480, 140));
        return widget;
    }

    /**
     * Waits until the widget shows the weather and returns its current weather layout.
     */
    private CurrentWeatherLayout loaded(WideWeatherWidget widget) throws Exception {
        View view = widget.getContentView();
        Object component = field(view, "mWidgetComponent");
        frames(view, () -> field(component, "mViewState").equals(VIEW_STATE_OK)
                && field(view, "mIsLoaded").equals(true)
                && field(view, "mIsLoading").equals(false));
        return (CurrentWeatherLayout) field(component, "mCurrentWeatherLayout");
    }

    /**
     * Runs the main looper, the services that were started and the drawing of the widget and
     * the expanded view, frame by frame, until the condition holds.
     */
    private void frames(View view, BooleanSupplier until) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 1000 && !until.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                if (mService == null) {
                    mService = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName())
                                    .asSubclass(Service.class), intent).create();
                }
                mService.withIntent(intent).startCommand(0, 0);
            }
            view.draw(canvas);
            if (mExpanded != null) {
                mExpanded.getWindow().getDecorView().draw(canvas);
            }
            // Gives the widget's and the service's threads time to run.
            Thread.sleep(5);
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
