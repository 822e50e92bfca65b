/*
 * Adds a widget with a new UUID and no stored settings, then checks what it shows and where a tap
 * on it leads. The first test reads the collapsed widget's CurrentWeatherLayout through
 * HomeScreen.field and expects the tap-to-setup text, no cityId and no request at
 * WeatherApiServer. It then expects a LocationActivity intent that carries the widget's UUID. The
 * second test registers the com.velnenor.cta package first, which turns the same tap into a
 * CtaDialogActivity intent that names the screen to open on allow and the one to open on deny.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.sonyericsson.advancedwidget.weather.settings.CtaDialogActivity;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

/**
 * A widget that the user adds has no city yet: it asks to be set up, and a tap opens the
 * location screen, or first the data consent dialog where consent applies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherCollapsedComponentSetupTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aWidgetTheUserAddsAsksToBeSetUpAndATapOpensTheLocationScreen() throws Exception {
        UUID id = UUID.randomUUID();
        WideWeatherWidget widget = mHome.add(id, 1);

        // Two field reads: the widget view's component, then that component's current weather
        // layout.
        CurrentWeatherLayout layout = (CurrentWeatherLayout) HomeScreen.field(
                HomeScreen.field(widget.getContentView(), "mWidgetComponent"),
                "mCurrentWeatherLayout");
        assertEquals(mApp.getString(R.string.tap_to_setup),
                layout.getBottomLeftLabel().getText());
        // Unlike a preinstalled widget it gets no default city, and asks for no weather.
        assertFalse(ServiceUtils.getSettingsSharedPreference(mApp, id).contains("cityId"));
        // Checked before any tap, so adding the widget alone sent no weather request.
        assertEquals(0, mHome.getApi().getRequestCount());

        // 80, 44 is the same point the consent tests tap to start setup.
        mHome.tap(widget.getContentView(), 80, 44);
        Intent intent = mHome.nextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id.toString(), intent.getStringExtra("WidgetId"));
    }

    @Test
    public void whereConsentAppliesATapAsksForItFirst() throws Exception {
        // Only the package name is needed for the shadow package manager to list the package.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(mApp.getPackageManager()).installPackage(cta);
        UUID id = UUID.randomUUID();
        WideWeatherWidget widget = mHome.add(id, 1);

        mHome.tap(widget.getContentView(), 80, 44);
        Intent intent = mHome.nextStartedActivity();
        assertEquals(CtaDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id.toString(), intent.getStringExtra("WidgetId"));
        // Both screens travel as Serializable class extras, so the dialog picks the next screen
        // from the answer given.
        assertEquals(LocationActivity.class, intent.getSerializableExtra(
                CtaDialogActivity.INTENT_EXTRA_CLASS_TO_CALL_WHEN_ALLOW));
        assertEquals(MainConfigurationActivity.class, intent.getSerializableExtra(
                CtaDialogActivity.INTENT_EXTRA_CLASS_TO_CALL_WHEN_DENY));
    }
}
