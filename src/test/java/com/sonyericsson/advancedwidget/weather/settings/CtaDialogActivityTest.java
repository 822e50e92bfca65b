/*
 * Drives the data consent dialog for a widget added through HomeScreen, once a package named
 * com.velnenor.cta is registered with the shadow package manager. The answer helper owns the
 * sequence: wait for the widget, tap it, expect a CtaDialogActivity intent, leave the home screen,
 * build the dialog activity from that intent and optionally recreate it. It then presses a dialog
 * button, returns to the widget and hands back the intent the dialog started next, or null when
 * none. Answers are read back from the widget's settings, where deny stores dataAllowed 1 and
 * allow stores 2.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.SwitchPreference;

import com.sonyericsson.advancedwidget.weather.HomeScreen;
import com.sonyericsson.advancedwidget.weather.WideWeatherWidget;
import com.velnenor.weatherservice.utils.ServiceUtils;

import org.junit.Before;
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
 * The data consent dialog on a device with the consent package, as the widget opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CtaDialogActivityTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final UUID mWidgetId = UUID.randomUUID();

    @Before
    public void setUp() {
        // Only the package name is set; registering it is what makes the widget tap open the
        // consent dialog, as answer asserts.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(mApp.getPackageManager()).installPackage(cta);
    }

    @Test
    public void denyOpensTheSettingsAndAllowTheLocationScreen() throws Exception {
        WideWeatherWidget widget = mHome.add(mWidgetId, 1);
        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId);

        // getInt defaults to 0, so 0 here would mean the answer was never stored.
        Intent next = answer(widget, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, settings.getInt("dataAllowed", 0));
        assertEquals(MainConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // Built from the returned intent, so the settings screen opens for the same widget.
        MainConfigurationActivity main = Robolectric.buildActivity(
                MainConfigurationActivity.class, next).setup().get();
        // With data denied, the data switch is off and the location row is disabled.
        assertFalse(((SwitchPreference) main.findPreference("allowDataUi")).isChecked());
        assertFalse(main.findPreference("locationUi").isEnabled());

        // Still not set up, the widget asks again.
        next = answer(widget, AlertDialog.BUTTON_POSITIVE);
        // Allowing overwrites the earlier 1 with 2 and continues to the location screen, passing
        // this widget's UUID as the WidgetId extra.
        assertEquals(2, settings.getInt("dataAllowed", 0));
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mWidgetId.toString(), next.getStringExtra("WidgetId"));
    }

    @Test
    public void whileDataIsDeniedNoRequestLeavesTheDevice() throws Exception {
        // The user had picked Stockholm, then denied data when the widget asked again.
        ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId).edit()
                .putString("cityId", "200103").putString("city", "Stockholm / Sweden")
                .putInt("ctaState", 2).putInt("dataAllowed", 1).putInt("setupState", 1)
                .commit();
        // The settings already hold a city and setupState 1, so the widget tries to show weather
        // at once instead of asking to be set up.
        WideWeatherWidget widget = mHome.add(mWidgetId, 1);
        Object component = HomeScreen.field(widget.getContentView(), "mWidgetComponent");
        // The widget asked the weather service, which tried to update, and shows the error.
        mHome.frames(() -> HomeScreen.field(component, "mViewState").equals(103));
        // No request reached WeatherApiServer although the widget reached that state, which shows
        // the update stopped before the network.
        assertEquals(0, mHome.getApi().getRequestCount());

        // A tap asks again; once allowed, the weather comes.
        assertNull(answer(widget, AlertDialog.BUTTON_POSITIVE));
        // The answer above returned no next screen because a city is already set; the request
        // count then shows the update reached the server after allowing.
        mHome.frames(() -> HomeScreen.field(component, "mViewState").equals(105));
        assertTrue(mHome.getApi().getRequestCount() > 0);
    }

    @Test
    public void aDialogThatARotationRestoresShowsOnceAndAnswers() throws Exception {
        WideWeatherWidget widget = mHome.add(mWidgetId, 1);
        // With the rotation, answer still expects a single fragment, so a restored dialog must not
        // be added a second time.
        Intent next = answer(widget, AlertDialog.BUTTON_POSITIVE, true);
        assertEquals(2, ServiceUtils.getSettingsSharedPreference(mApp, mWidgetId)
                .getInt("dataAllowed", 0));
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
    }

    private Intent answer(WideWeatherWidget widget, int button) throws Exception {
        return answer(widget, button, false);
    }

    /**
     * Taps the widget, and answers the consent dialog that opens with the button, after a
     * rotation if asked.
     *
     * @return The screen that the dialog opens next.
     */
    private Intent answer(WideWeatherWidget widget, int button, boolean rotate)
            throws Exception {
        mHome.frames(() -> HomeScreen.ready(widget));
        // 80, 44 is the same point the setup tests tap on a widget added with 1.
        mHome.tap(widget.getContentView(), 80, 44);
        Intent intent = mHome.nextStartedActivity();
        assertEquals(CtaDialogActivity.class.getName(), intent.getComponent().getClassName());
        // Paired with mHome.back after the dialog closes, so the widget is away from the home
        // screen while the dialog activity runs.
        mHome.leave(widget);
        ActivityController<CtaDialogActivity> controller =
                Robolectric.buildActivity(CtaDialogActivity.class, intent).setup();
        if (rotate) {
            // recreate destroys and rebuilds the activity as a configuration change does,
            // restoring its saved state, fragments included.
            controller.recreate();
        }
        CtaDialogActivity dialog = controller.get();
        // Idling lets pending fragment transactions run before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment: a dialog shown again after recreate would make this count 2.
        assertEquals(1, dialog.getFragmentManager().getFragments().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles again so work posted by the click, such as finishing and starting the next screen,
        // completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        mHome.back(widget);
        // Robolectric returns null when nothing was started, which
        // whileDataIsDeniedNoRequestLeavesTheDevice relies on.
        return shadowOf(dialog).getNextStartedActivity();
    }
}
