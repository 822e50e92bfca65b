/*
 * Adds a configured widget, opens its settings screen by tapping the widget, changes the unit and
 * real feel options, and checks that the widget redraws with them. A second test checks that the
 * screen switches to the widget named by a new intent. Both tests address a widget's settings
 * through ServiceUtils.getSettingsSharedPreference by UUID and open MainConfigurationActivity with
 * that UUID in the WidgetId extra. Widget state is read from the component's private fields
 * through HomeScreen.field.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.advancedwidget.weather.wide.CurrentWeatherLayout;
import com.sonyericsson.uicomponents.Label;
import com.velnenor.weatherservice.forecast.WeatherSet;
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

import java.util.UUID;

/**
 * The settings of the expandable widget, opened from its settings button, with the weather from
 * the weather API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainConfigurationActivityTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theWidgetShowsTheUnitAndRealFeelChosen() throws Exception {
        UUID id = UUID.randomUUID();
        // Stockholm, as the location screen stores it.
        ServiceUtils.getSettingsSharedPreference(mApp, id).edit().putString("cityId", "200103")
                .putString("city", "Stockholm / Sweden (Stockholm)").putInt("setupState", 1)
                .commit();
        WideWeatherWidget widget = mHome.add(id, 3);
        Object component = HomeScreen.field(widget.getContentView(), "mWidgetComponent");
        mHome.frames(() -> HomeScreen.field(component, "mViewState").equals(105));
        // The first day's maximum, still in Celsius, is kept to compare against after the unit
        // changes.
        int celsius = ((WeatherSet) HomeScreen.field(component, "mWeatherSet"))
                .getMaxTemperature(0);

        // The settings button is at the right end of the bottom row.
        mHome.tap(widget.getContentView(), 300, 230);
        Intent intent = mHome.nextStartedActivity();
        // The widget leaves the home screen while settings are open and comes back through
        // mHome.back below.
        mHome.leave(widget);
        MainConfigurationActivity settings = Robolectric.buildActivity(
                MainConfigurationActivity.class, intent).setup().get();
        assertEquals("Stockholm / Sweden (Stockholm)",
                settings.findPreference("locationUi").getSummary());
        // The location row only starts the location screen; its intent is checked and the screen
        // is not run.
        HomeScreen.tapRow(settings, "locationUi");
        Intent location = shadowOf(settings).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(id.toString(), location.getStringExtra("WidgetId"));
        HomeScreen.tapRow(settings, "unitFormatUi");
        // Item 1 is expected to be Fahrenheit, as the conversion check after returning shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        HomeScreen.tapRow(settings, "showRealFeelUi");
        // Back closes settings; the new values reach the widget only through its stored
        // preferences.
        settings.onBackPressed();

        mHome.back(widget);
        // Waits for a forecast whose maximum is the earlier value converted, within 1 degree for
        // rounding: 10 °C gives 10 × 1.8 + 32 = 50, so anything above 49 and below 51 passes.
        mHome.frames(() -> HomeScreen.field(component, "mViewState").equals(105)
                && Math.abs(((WeatherSet) HomeScreen.field(component, "mWeatherSet"))
                        .getMaxTemperature(0) - (celsius * 1.8 + 32)) < 1);
        WeatherSet set = (WeatherSet) HomeScreen.field(component, "mWeatherSet");
        CurrentWeatherLayout layout = (CurrentWeatherLayout) HomeScreen.field(component,
                "mCurrentWeatherLayout");
        // The degree label shows the current temperature followed only by a degree sign, with no
        // unit letter.
        assertEquals(set.getCurrentCondition().getTemperature() + "°",
                ((Label) layout.findById("Degree")).getText());
        assertTrue(layout.getBottomRightLabel().getText().startsWith("RealFeel"));
    }

    @Test
    public void theScreenOpenedForAnotherWidgetShowsItsDataSwitch() {
        UUID first = UUID.randomUUID();
        UUID asked = UUID.randomUUID();
        // The second widget was asked for data consent and denied it.
        ServiceUtils.getSettingsSharedPreference(mApp, asked).edit().putInt("ctaState", 2)
                .putInt("dataAllowed", 1).commit();
        ActivityController<MainConfigurationActivity> controller = Robolectric.buildActivity(
                MainConfigurationActivity.class, settingsOf(first)).setup();
        // The first widget has no stored consent answer, and its screen shows no data switch.
        assertNull(controller.get().findPreference("allowDataUi"));

        // newIntent delivers the second widget's intent to the running activity, which must
        // rebuild for that widget instead of keeping the first one's preferences.
        controller.newIntent(settingsOf(asked));
        SwitchPreference allowData =
                (SwitchPreference) controller.get().findPreference("allowDataUi");
        // Off, matching the dataAllowed 1 stored for the widget that denied.
        assertFalse(allowData.isChecked());
    }

    private Intent settingsOf(UUID widgetId) {
        return new Intent(mApp, MainConfigurationActivity.class)
                .putExtra("WidgetId", widgetId.toString());
    }
}
