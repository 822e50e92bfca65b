/*
 * Drives SemcWidget through the HomeScreen rule the same way a launcher does. add() creates the
 * widget with a host proxy that checks the style picker, records the configure result and picks a
 * style by index. storeCity writes the city preferences under the widget's id before the widget is
 * created. mHome.show lays out the content view, and mHome.frames runs the screen until a
 * condition holds. The tests then read the view's private fields by name through HomeScreen.field
 * to check the animation, labels, time zone and started activities.
 */
package com.sonyericsson.advancedwidget.weather;

import static com.sonyericsson.advancedwidget.weather.HomeScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Fog;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Icy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherGroup;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedView;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.UUID;

/**
 * SemcWidget as the launcher adds it: the picked style, its view with the stored city's weather
 * from the weather API stand-in, taps, and the style of a widget placed again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SemcWidgetTest {

    /**
     * Indexes into the picker's two titles. The same values are stored as the "style" extra in
     * customize.
     */
    private static final int EXPANDABLE = 0;
    private static final int STANDARD = 1;

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void standardShowsTheCityWeatherWithItsAnimation() throws Exception {
        // St. John's has fog by day and by night today.
        UUID id = UUID.randomUUID();
        storeCity(id, "200118", "St. John's / Newfoundland and Labrador");
        // The requested size of 240 by 400 is reused for the drawing canvas in the condition-code
        // test.
        TallWeatherWidgetView view = (TallWeatherWidgetView) mHome.show(add(id, STANDARD), 240,
                400);
        WeatherGroup weather = (WeatherGroup) field(view, "mWeather");
        mHome.frames(() -> weather.getNbrChildren() > 0);

        assertTrue(weather.getChild(0) instanceof Fog);
        assertEquals("St. John's", ((Label) field(view, "mLocation")).getText());
        // Its time is shown in its own zone, a negative offset with half an hour.
        view.getWeekday();
        WeatherForecast forecast = (WeatherForecast) field(view, "mForecast");
        // The forecast offset is in hours, so it is multiplied by 3,600,000 ms. For example, -3.5
        // hours becomes -12,600,000 ms, which must equal the zone's raw offset.
        assertEquals(Math.round(forecast.getCurrentGmtOffset() * 3600000),
                TimeZone.getTimeZone((String) field(view, "mTimeZone")).getRawOffset());
    }

    @Test
    public void everyConditionCodeReachesItsAnimation() throws Exception {
        // No city is stored here, so the conditions come only from updateCondition.
        TallWeatherWidgetView view = (TallWeatherWidgetView) mHome.show(
                add(UUID.randomUUID(), STANDARD), 240, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888));
        for (int code = 1; code <= 44; code++) {
            view.updateCondition(code);
            // Each animation is updated from the clock on the next draw.
            view.draw(canvas);
            WeatherGroup weather = (WeatherGroup) field(view, "mWeather");
            // Codes 9, 10, 27 and 28 must leave the group empty, and every other code from 1 to 44
            // must add at least one child.
            boolean unused = code == 9 || code == 10 || code == 27 || code == 28;
            assertEquals("code " + code, unused, weather.getNbrChildren() == 0);
            // Only codes 11, 24 and 31 are checked for their kind of animation; the rest are
            // checked only for being non-empty.
            if (code == 11) {
                assertTrue(weather.getChild(0) instanceof Fog);
            } else if (code == 24 || code == 31) {
                assertTrue(weather.getChild(0) instanceof Icy);
            }
        }
    }

    @Test
    public void theCentreKeyOnAStandardWidgetNotSetUpOpensNothing() throws Exception {
        View view = mHome.show(add(UUID.randomUUID(), STANDARD), 240, 400);
        // Only the key-down event is sent, with no matching key-up.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(mHome.nextStartedActivity());
    }

    @Test
    public void expandableShowsTheCityWeatherAndATapExpandsIt() throws Exception {
        // No other widget has set up the bitmap scaling in this process before.
        for (String name : new String[] { "sDpiMultiplier", "sActualDensity",
                "sDefaultBitmapDensity" }) {
            Field scaling = BitmapUtils.class.getDeclaredField(name);
            scaling.setAccessible(true);
            // The (Object) casts keep the ternary from promoting 0 to a float. Without them the
            // int density fields would be handed a Float, which Field.set rejects.
            scaling.set(null, name.equals("sDpiMultiplier") ? (Object) 0f : (Object) 0);
        }
        UUID id = UUID.randomUUID();
        storeCity(id, "200102", "London / England");
        View view = mHome.show(add(id, EXPANDABLE), 480, 140);
        // field returns an Object, so the Boolean is compared with equals.
        mHome.frames(() -> field(view, "mReady").equals(true));
        Component layout = (Component) field(view, "mCurrentWeatherLayout");
        // The stored city "London / England" shows as "LONDON": the part before the slash, in
        // capitals.
        assertEquals("LONDON", ((Label) layout.findById("City")).getText());
        // A NaN y means the label has not been laid out yet.
        assertFalse(Float.isNaN(layout.findById("City").getY()));

        // This taps the centre of the 480 by 140 widget.
        mHome.tap(view, 240, 70);
        Intent expanded = mHome.nextStartedActivity();
        assertEquals(WideWeatherExpandedActivity.class.getName(),
                expanded.getComponent().getClassName());
        WideWeatherExpandedActivity activity = mHome.showExpanded(expanded);
        WideWeatherExpandedView expandedView =
                (WideWeatherExpandedView) field(activity, "mView");
        // Waits until the expanded view's mState equals 1 before its content is read.
        mHome.frames(() -> field(expandedView, "mState").equals(1));
        assertEquals("LONDON", ((Label) ((Component) field(expandedView, "mContent"))
                .findById("City")).getText());
    }

    @Test
    public void settingsOpenTheOldSettingsScreen() throws Exception {
        // The tall view's forecast side has a settings button.
        UUID id = UUID.randomUUID();
        storeCity(id, "200102", "London / England");
        View tall = mHome.show(add(id, STANDARD), 240, 400);
        WeatherGroup weather = (WeatherGroup) field(tall, "mWeather");
        mHome.frames(() -> weather.getNbrChildren() > 0);
        // A tap on the tall view reveals the forecast side; the next line waits until it is
        // visible.
        mHome.tap(tall, 120, 100);
        Component forecast = (Component) field(tall, "mForecastBackground");
        mHome.frames(() -> forecast.isVisible());
        Component content = (Component) field(tall, "mContent");
        Component settings = forecast.findById("Settings");
        // The settings point, taken at 0.5, is offset by the content component's position to get
        // view coordinates.
        mHome.tap(tall, content.getX() + settings.getX(0.5f),
                content.getY() + settings.getY(0.5f));
        assertSettings(id);

        // The wide view without a city opens them on a tap.
        UUID other = UUID.randomUUID();
        // No city is stored for this id, so the tap below opens the settings.
        View wide = mHome.show(add(other, EXPANDABLE), 480, 140);
        mHome.frames(() -> field(wide, "mReady").equals(true));
        mHome.tap(wide, 240, 70);
        assertSettings(other);
    }

    @Test
    public void aWidgetPlacedAgainComesBackWithItsStyle() throws Exception {
        UUID id = UUID.randomUUID();
        // The widget is destroyed, and a new instance created under the same id must restore the
        // standard style without being configured again.
        add(id, STANDARD).onDestroy();
        assertTrue(create(id).getContentView() instanceof TallWeatherWidgetView);

        // A widget customized with a style keeps that one.
        SemcWidget customized = create(id);
        Bundle extras = new Bundle();
        // The style travels as a string, here "0" for expandable.
        extras.putString("style", String.valueOf(EXPANDABLE));
        assertTrue(customized.customize(extras));
        customized.onDestroy();
        assertTrue(create(id).getContentView() instanceof WideWeatherCollapsedView);
    }

    /**
     * Creates the widget as the launcher does and lets the user pick a style from the picker.
     */
    private SemcWidget add(UUID id, int pick) {
        // A one-element array lets the anonymous proxy write the result, because captured locals
        // must be effectively final.
        final int[] configured = new int[1];
        SemcWidget widget = mHome.create(new SemcWidget(), id, new AdvWidgetHostProxy() {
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
        // configure must return 0, and after the pick the proxy must have received 1 through
        // onConfigured.
        assertEquals(0, widget.configure(mHome.getActivity()));
        widget.onWidgetPicked(pick);
        assertEquals(1, configured[0]);
        return widget;
    }

    private SemcWidget create(UUID id) {
        // With no host proxy, the widget is created without going through the picker.
        return mHome.create(new SemcWidget(), id, null);
    }

    private void storeCity(UUID id, String cityId, String city) {
        // The preferences file name is the class's canonical name, then ":" and the id.
        // assertSettings expects this same name in the "SharedPreferences" extra.
        mApp.getSharedPreferences(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                Context.MODE_PRIVATE).edit().putString("cityId", cityId).putString("city", city)
                .putBoolean("settingsChanged", true).commit();
    }

    private void assertSettings(UUID id) {
        // Reads the activity that was started last, which shows whether the tap opened the
        // settings screen.
        Intent intent = shadowOf(mHome.getActivity()).getNextStartedActivity();
        assertEquals(MainConfigurationActivity.class.getName(),
                intent.getComponent().getClassName());
        assertEquals(MainConfigurationActivity.class.getCanonicalName() + ":" + id,
                intent.getStringExtra("SharedPreferences"));
    }
}
