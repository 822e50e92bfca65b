package com.sonyericsson.advancedwidget.weather.wide;

import static com.sonyericsson.advancedwidget.weather.HomeScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.TextUtils;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideClearNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSunny;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.velnenor.weatherservice.forecast.WeatherSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import weatherapi.WeatherApiServer;

/**
 * The expandable widget as the launcher shows it, with the weather of a preset city from the
 * weather API stand-in, and its expanded view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherCollapsedComponentTest {

    /**
     * Compared with equals() against the boxed mViewState read by reflection, so these values must
     * match the widget component's own state constants exactly.
     */
    private static final int VIEW_STATE_ERROR = 103;
    private static final int VIEW_STATE_OK = 105;

    @Rule
    public final HomeScreen mHome = new HomeScreen();

    @Test
    public void widgetShowsTheCityWeatherWithItsAnimation() throws Exception {
        // Cairo is hot (sunny) by day and clear by night.
        WideWeatherWidget widget = add("200104", "Cairo");
        // Returns only once the component reports the OK state and the view has finished loading,
        // so every lookup below sees the fetched weather.
        CurrentWeatherLayout layout = loaded(widget);

        // The expected values come from the WeatherSet the widget itself holds, so the test does
        // not depend on what the local server happens to return.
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
        // Which animation appears depends on the condition the server reports for this moment, so
        // both outcomes are accepted.
        assertEquals(condition == 30 ? WideSunny.class : WideClearNight.class,
                layout.findById("ConditionAnimation").getClass());
    }

    @Test
    public void aWidgetThatNeverGotWeatherShowsNoTimeOfAnotherZone() throws Exception {
        // Nothing answers at the weather API's address before the first fetch.
        System.setProperty(WeatherApiServer.URL_SETTING, "http://127.0.0.1:1/");
        WideWeatherWidget widget = add("200112", "Auckland");
        View view = widget.getContentView();
        Object component = field(view, "mWidgetComponent");
        // All three must hold at once: the error state alone does not mean the view has finished
        // loading.
        mHome.frames(() -> field(component, "mViewState").equals(VIEW_STATE_ERROR)
                && field(view, "mIsLoaded").equals(true)
                && field(view, "mIsLoading").equals(false));
        BaseLayout error = (BaseLayout) field(component, "mNetworkErrorLayout");
        // The error layout must not show a clock for a zone it never learned.
        assertTrue(TextUtils.isEmpty(error.getBottomLeftLabel().getText()));
    }

    @Test
    public void everyConditionCodeReachesItsAnimation() throws Exception {
        CurrentWeatherLayout layout = loaded(add("200102", "London"));
        // Covers every code from 1 to 44 inclusive, and recreates the animation on the same layout
        // each time.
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
        mHome.frames(() -> HomeScreen.ready(widget));
        // The point lies inside the 480 x 140 widget placed by add(), halfway down it.
        mHome.tap(view, 120, 70);
        Intent intent = mHome.nextStartedActivity();
        assertEquals(WideWeatherExpandedActivity.class.getName(),
                intent.getComponent().getClassName());

        WideWeatherExpandedActivity activity = mHome.showExpanded(intent);
        WideWeatherExpandedView expanded = (WideWeatherExpandedView) field(activity, "mView");
        // Opened, once the plates have folded out.
        mHome.frames(() -> expanded.mState == 1);
        // The widget hides under the expanded view, which shows all three plates.
        assertEquals(View.INVISIBLE, view.getVisibility());
        Component content = (Component) field(expanded, "mContent");
        // Each plate is looked up by id in the expanded view's content tree.
        for (String plate : new String[] { "DayNightLayout", "ThreeDayLayout",
                "FifteenDayLayout" }) {
            assertTrue(plate, content.findById(plate).isVisible());
        }
        // Its clock goes on while it is open, and follows a change to the 24-hour clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String time = expanded.mTimeLabel.getText();
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24,
                DateFormat.is24HourFormat(activity) ? "12" : "24");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(time, expanded.mTimeLabel.getText());

        // Back folds the plates in, moves the view back and shows the widget again.
        activity.onBackPressed();
        mHome.frames(() -> activity.isFinishing());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    /**
     * Creates the widget as the launcher places a preinstalled one with a preset city, and puts
     * it on the home screen one row high.
     */
    private WideWeatherWidget add(String cityId, String cityName) {
        // A fresh id per call, so each widget created in the same test is distinct.
        WideWeatherWidget widget = mHome.create(new WideWeatherWidget(), UUID.randomUUID(), null);
        Bundle preset = new Bundle();
        preset.putString("cityid", cityId);
        preset.putString("cityname", cityName);
        widget.customize(preset);
        mHome.show(widget, 480, 140);
        return widget;
    }

    /**
     * Waits until the widget shows the weather and returns its current weather layout.
     */
    private CurrentWeatherLayout loaded(WideWeatherWidget widget) throws Exception {
        View view = widget.getContentView();
        Object component = field(view, "mWidgetComponent");
        // The same three conditions as the error wait, with the OK state instead.
        mHome.frames(() -> field(component, "mViewState").equals(VIEW_STATE_OK)
                && field(view, "mIsLoaded").equals(true)
                && field(view, "mIsLoading").equals(false));
        return (CurrentWeatherLayout) field(component, "mCurrentWeatherLayout");
    }
}
