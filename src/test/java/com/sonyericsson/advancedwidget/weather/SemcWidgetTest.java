package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Fog;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Icy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherGroup;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/**
 * SemcWidget as the launcher adds it: the picked style, its view with the stored city's weather
 * from the weather API stand-in, taps, and the style of a widget placed again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SemcWidgetTest {

    private static final int EXPANDABLE = 0;
    private static final int STANDARD = 1;

    private WeatherApiServer mApi;
    private Application mApp;
    private Activity mHome;
    private FrameLayout mScreen;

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
        mApi.stop();
    }

    @Test
    public void standardShowsTheCityWeatherWithItsAnimation() throws Exception {
        // St. John's has fog by day and by night today.
        UUID id = UUID.randomUUID();
        storeCity(id, "200118", "St. John's / Newfoundland and Labrador");
        TallWeatherWidgetView view = (TallWeatherWidgetView) show(add(id, STANDARD), 240, 400);
        WeatherGroup weather = (WeatherGroup) field(view, "mWeather");
        frames(view, () -> weather.getNbrChildren() > 0);

        assertTrue(weather.getChild(0) instanceof Fog);
        assertEquals("St. John's", ((Label) field(view, "mLocation")).getText());
        // Its time is shown in its own zone, a negative offset with half an hour.
        view.getWeekday();
        WeatherForecast forecast = (WeatherForecast) field(view, "mForecast");
        assertEquals(Math.round(forecast.getCurrentGmtOffset() * 3600000),
                TimeZone.getTimeZone((String) field(view, "mTimeZone")).getRawOffset());
    }

    @Test
    public void everyConditionCodeReachesItsAnimation() throws Exception {
        TallWeatherWidgetView view = (TallWeatherWidgetView) show(add(UUID.randomUUID(), STANDARD),
                240, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888));
        for (int code = 1; code <= 44; code++) {
            view.updateCondition(code);
            // Each animation is updated from the clock on the next draw.
            view.draw(canvas);
            WeatherGroup weather = (WeatherGroup) field(view, "mWeather");
            boolean unused = code == 9 || code == 10 || code == 27 || code == 28;
            assertEquals("code " + code, unused, weather.getNbrChildren() == 0);
            if (code == 11) {
                assertTrue(weather.getChild(0) instanceof Fog);
            } else if (code == 24 || code == 31) {
                assertTrue(weather.getChild(0) instanceof Icy);
            }
        }
    }

    @Test
    public void expandableShowsTheCityWeatherAndATapExpandsIt() throws Exception {
        UUID id = UUID.randomUUID();
        storeCity(id, "200102", "London / England");
        View view = show(add(id, EXPANDABLE), 480, 140);
        frames(view, () -> field(view, "mReady").equals(true));
        Component layout = (Component) field(view, "mCurrentWeatherLayout");
        assertEquals("LONDON", ((Label) layout.findById("City")).getText());

        tap(view, 240, 70);
        Intent expanded = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WideWeatherExpandedActivity.class.getName(),
                expanded.getComponent().getClassName());
    }

    @Test
    public void settingsOpenTheOldSettingsScreen() throws Exception {
        // The tall view's forecast side has a settings button.
        UUID id = UUID.randomUUID();
        storeCity(id, "200102", "London / England");
        View tall = show(add(id, STANDARD), 240, 400);
        WeatherGroup weather = (WeatherGroup) field(tall, "mWeather");
        frames(tall, () -> weather.getNbrChildren() > 0);
        tap(tall, 120, 100);
        Component forecast = (Component) field(tall, "mForecastBackground");
        frames(tall, () -> forecast.isVisible());
        Component content = (Component) field(tall, "mContent");
        Component settings = forecast.findById("Settings");
        tap(tall, content.getX() + settings.getX(0.5f), content.getY() + settings.getY(0.5f));
        assertSettings(id);

        // The wide view without a city opens them on a tap.
        UUID other = UUID.randomUUID();
        View wide = show(add(other, EXPANDABLE), 480, 140);
        frames(wide, () -> field(wide, "mReady").equals(true));
        tap(wide, 240, 70);
        assertSettings(other);
    }

    @Test
    public void aWidgetPlacedAgainComesBackWithItsStyle() throws Exception {
        UUID id = UUID.randomUUID();
        add(id, STANDARD).onDestroy();
        assertTrue(create(id).getContentView() instanceof TallWeatherWidgetView);

        // A widget customized with a style keeps that one.
        SemcWidget customized = create(id);
        Bundle extras = new Bundle();
        extras.putString("style", String.valueOf(EXPANDABLE));
        assertTrue(customized.customize(extras));
        customized.onDestroy();
        assertTrue(create(id).getContentView() instanceof WideWeatherCollapsedView);
    }

    /**
     * Creates the widget as the launcher does and lets the user pick a style from the picker.
     */
    private SemcWidget add(UUID id, int pick) {
        final int[] configured = new int[1];
        SemcWidget widget = new SemcWidget();
        widget.attach(mApp, mHome, id);
        widget.init(new AdvWidgetHostProxy() {
            @Override
            public void showWidgetPicker(String packageName, String title, String[] titles,
                    int[] icons) {
                assertEquals(2, titles.length);
            }

            @Override
            public void onConfigured(int result) {
                configured[0] = result;
            }
        });
        widget.onCreate(mApp);
        assertEquals(0, widget.configure(mHome));
        widget.onWidgetPicked(pick);
        assertEquals(1, configured[0]);
        return widget;
    }

    private SemcWidget create(UUID id) {
        SemcWidget widget = new SemcWidget();
        widget.attach(mApp, mHome, id);
        widget.onCreate(mApp);
        return widget;
    }

    private void storeCity(UUID id, String cityId, String city) {
        mApp.getSharedPreferences(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                Context.MODE_PRIVATE).edit().putString("cityId", cityId).putString("city", city)
                .putBoolean("settingsChanged", true).commit();
    }

    /**
     * Starts the widget and puts its view on the home screen at the given size.
     */
    private View show(SemcWidget widget, int width, int height) {
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        View view = widget.getContentView();
        mScreen.addView(view, new FrameLayout.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Runs the main looper and draws the view frame by frame until the condition holds.
     */
    private void frames(View view, BooleanSupplier until) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 1000 && !until.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(canvas);
            // Gives the forecast's loading threads time to run.
            Thread.sleep(5);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    private void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y,
                0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSettings(UUID id) {
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(MainConfigurationActivity.class.getName(),
                intent.getComponent().getClassName());
        assertEquals(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                intent.getStringExtra("SharedPreferences"));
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
