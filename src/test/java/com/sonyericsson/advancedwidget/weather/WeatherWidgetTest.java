/*
 * Starts the widget's test activity under Robolectric, checks that its content is a
 * WeatherCollapsedView, and then moves it from unconfigured to showing weather. The test reads
 * private fields of the view's component by name through field and waits on their values with
 * mHome.frames. It writes the widget's settings straight into the preferences keyed by the
 * widget's UUID, then pauses and resumes the activity. Order matters: the UUID is read only after
 * the component exists, and the settings are committed before the resume.
 */
package com.sonyericsson.advancedwidget.weather;

import static com.sonyericsson.advancedwidget.weather.HomeScreen.field;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.weather.wide.WeatherCollapsedView;
import com.velnenor.weatherservice.service.WeatherService;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

/**
 * The widget's test activity, which shows the widget outside the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherWidgetTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();

    @Test
    public void theTestActivityShowsTheExpandableWidget() throws Exception {
        ActivityController<WeatherWidget> controller =
                Robolectric.buildActivity(WeatherWidget.class).setup();
        // The widget is expected as the first child of the standard android.R.id.content frame.
        View content = ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
        assertTrue(content instanceof WeatherCollapsedView);
        // Fields are looked up by name at run time, so renaming mWidgetComponent, mViewState or
        // mWidgetUUID breaks this test without a compile error.
        Object component = field(content, "mWidgetComponent");
        // Not set up yet; the user picks a city, and the activity shows again.
        mHome.frames(() -> field(component, "mViewState").equals(101));
        UUID id = (UUID) field(component, "mWidgetUUID");
        // commit rather than apply writes synchronously, so the settings are on disk before the
        // pause and resume below.
        ServiceUtils.getSettingsSharedPreference(RuntimeEnvironment.getApplication(), id).edit()
                .putString("unitFormat", "celsius").putInt("setupState", 1)
                .putString("cityId", "200104").putString("city", "Cairo / Cairo").commit();
        controller.pause().resume();
        // Each frames call waits for its own condition in turn, so the final state is awaited only
        // after the weather service is running.
        mHome.frames(() -> mHome.isRunning(WeatherService.class));
        mHome.frames(() -> field(component, "mViewState").equals(105));
    }
}
