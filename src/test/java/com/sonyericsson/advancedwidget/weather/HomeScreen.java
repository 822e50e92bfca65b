package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/**
 * For the tests and the start: a home screen on which the user adds widgets, as the launcher
 * does, with the device's part of starting the services that the widgets ask for and of drawing
 * the screen, and the weather API stand-in. Used as a JUnit rule: it is set up before each test,
 * and afterwards stops what still works.
 */
public class HomeScreen extends ExternalResource {

    private static final long FRAME_MS = 16;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PrintStream mLog;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<AdvWidget> mWidgets = new ArrayList<AdvWidget>();
    private WeatherApiServer mApi;
    private Activity mHome;
    private FrameLayout mScreen;
    private Activity mExpanded;
    private long mLastTap;

    public HomeScreen() {
        this(null);
    }

    /**
     * @param log Where each start of a service is told, or null.
     */
    public HomeScreen(PrintStream log) {
        mLog = log;
    }

    @Override
    protected void before() throws IOException {
        // The weather API stand-in (stubs/weatherapi) on loopback, in place of the real service.
        mApi = WeatherApiServer.start();
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class);
        mHome = launcher.get();
        // The theme has to be set before create builds the window and its content.
        mHome.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        launcher.create();
        // The page is the content view before the activity starts and becomes visible.
        newPage();
        launcher.start().postCreate(null).resume().visible();
    }

    @Override
    protected void after() {
        // Nothing may go on working into the next test.
        for (AdvWidget widget : mWidgets) {
            widget.onDefocus();
        }
        // Services that stopped themselves were already destroyed and dropped from the map by
        // startServices.
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        // Stopped last, after the widgets and services that could still call it.
        mApi.stop();
    }

    /**
     * @return The weather API stand-in that the weather comes from.
     */
    public WeatherApiServer getApi() {
        return mApi;
    }

    /**
     * @return The launcher activity.
     */
    public Activity getActivity() {
        return mHome;
    }

    /**
     * @return The page of the home screen that is shown.
     */
    public FrameLayout getScreen() {
        return mScreen;
    }

    /**
     * @return The height of one row of the home screen.
     */
    public int getRowHeight() {
        return mApp.getResources().getDimensionPixelSize(R.dimen.home_default_cell_height);
    }

    /**
     * The user turns to an empty page of the home screen; the widgets on the other pages stay.
     */
    public void newPage() {
        mScreen = new FrameLayout(mHome);
        mScreen.setBackgroundColor(Color.rgb(0x30, 0x50, 0x70));
        mHome.setContentView(mScreen);
    }

    /**
     * Creates the widget as the launcher does: attaches it to the home screen, gives it the
     * launcher's side if not null, and creates it.
     */
    public <W extends AdvWidget> W create(W widget, UUID id, AdvWidgetHostProxy host) {
        // Same order as the launcher uses: attach, then init, then onCreate.
        widget.attach(mApp, mHome, id);
        // A null host leaves the widget without a launcher side. add passes null.
        if (host != null) {
            widget.init(host);
        }
        widget.onCreate(mApp);
        return widget;
    }

    /**
     * Adds a widget as the user does (the launcher configures it), one row below the top and the
     * given rows high, and waits until it takes taps.
     */
    public WideWeatherWidget add(UUID id, int rows) throws Exception {
        WideWeatherWidget widget = create(new WideWeatherWidget(), id, null);
        widget.configure(mHome);
        show(widget, rows(widget, 1, rows));
        // ready is polled frame by frame, for at most the 2500 frames of frames(BooleanSupplier).
        frames(() -> ready(widget));
        return widget;
    }

    /**
     * @return The place of a widget as wide as the screen (four columns), the given rows below
     *         the top and the given rows high.
     */
    public FrameLayout.LayoutParams rows(AdvWidget widget, int row, int rows) {
        View view = widget.getContentView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getRowHeight() * rows + view.getPaddingTop() + view.getPaddingBottom());
        // Row 0 is the top of the page; row 1 starts one row height down.
        params.topMargin = getRowHeight() * row;
        return params;
    }

    /**
     * Starts the widget as the launcher does and puts its view on the home screen at the size.
     */
    public View show(AdvWidget widget, int width, int height) {
        return show(widget, new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Starts the widget as the launcher does and puts its view on the home screen in the place.
     *
     * @return The widget's view.
     */
    public View show(AdvWidget widget, FrameLayout.LayoutParams params) {
        // Start, resume, focus. leave, back and remove undo these steps in reverse order.
        widget.onStart();
        widget.onResume();
        widget.onFocus();
        // Recorded so that after can defocus it.
        mWidgets.add(widget);
        View view = widget.getContentView();
        mScreen.addView(view, params);
        // Runs the work the new view posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * The home screen goes behind another screen.
     */
    public void leave(AdvWidget widget) {
        widget.onDefocus();
        widget.onPause();
    }

    /**
     * The home screen shows again.
     */
    public void back(AdvWidget widget) {
        widget.onResume();
        widget.onFocus();
    }

    /**
     * The user takes the widget off the home screen.
     */
    public void remove(AdvWidget widget) {
        // The reverse of show, then the view comes off the page.
        widget.onDefocus();
        widget.onPause();
        widget.onStop();
        widget.onDestroy();
        mWidgets.remove(widget);
        mScreen.removeView(widget.getContentView());
    }

    /**
     * @return True once the widget has drawn its content and takes taps.
     */
    public static boolean ready(WideWeatherWidget widget) {
        // Compares with a boxed Boolean.TRUE, so a field that is false gives false.
        return field(widget.getContentView(), "mOnComponentStartCalled").equals(true);
    }

    /**
     * Starts the expanded activity that a tap on the widget asked for; its window is drawn over
     * the home screen until it finishes.
     */
    public WideWeatherExpandedActivity showExpanded(Intent intent) {
        WideWeatherExpandedActivity expanded =
                Robolectric.buildActivity(WideWeatherExpandedActivity.class, intent).setup().get();
        showOver(expanded);
        return expanded;
    }

    /**
     * The activity's window is drawn over the home screen until it finishes.
     */
    public void showOver(Activity activity) {
        mExpanded = activity;
    }

    /**
     * Runs frames, as {@link #frames(long)} does, until the condition holds.
     */
    public void frames(BooleanSupplier until) throws Exception {
        // At most 40 s, past the 30 s that the weather service stays after its last command.
        for (int frame = 0; frame < 2500 && !until.getAsBoolean(); frame++) {
            frame();
        }
        // The condition is checked once more, so a condition met in the last frame still passes.
        assertTrue("timed out", until.getAsBoolean());
    }

    /**
     * Lets the main looper run for the given time, frame by frame: starts the services that were
     * asked for and draws the screen each frame, as the device would.
     */
    public void frames(long millis) throws Exception {
        // Rounds up to whole frames: 100 ms runs 7 frames, which is 112 ms.
        for (long time = 0; time < millis; time += FRAME_MS) {
            frame();
        }
    }

    private void frame() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        // Services start after the looper ran, so a start asked for during this frame is served in
        // the same frame.
        startServices();
        draw();
        // Gives the widgets' and the services' worker threads time to run.
        Thread.sleep(5);
    }

    private void startServices() throws Exception {
        // A service that stopped itself is gone; the next start creates it again.
        Iterator<ServiceController<? extends Service>> running = mServices.values().iterator();
        while (running.hasNext()) {
            ServiceController<? extends Service> service = running.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                running.remove();
            }
        }
        Intent intent;
        // Every queued start is drained. Each class name maps to one service instance, which gets
        // every start.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, service);
            }
            if (mLog != null) {
                mLog.println("Service started: " + intent.getAction());
            }
            // Flags and start id are 0 for every start.
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /**
     * @return True while the service runs.
     */
    public boolean isRunning(Class<? extends Service> service) {
        // A service that stopped itself still counts as running until the next frame removes it.
        return mServices.containsKey(service.getName());
    }

    /**
     * Draws the home screen and, over it, the window of the activity shown over it.
     */
    public Bitmap draw() {
        View home = mHome.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, so the decor view must have been
        // laid out.
        Bitmap screen = Bitmap.createBitmap(home.getWidth(), home.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        home.draw(canvas);
        // A finishing activity is no longer drawn over the screen.
        if (mExpanded != null && !mExpanded.isFinishing()) {
            WindowManager.LayoutParams attrs = mExpanded.getWindow().getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs from 0 to 1; 0.6 gives alpha 153.
                canvas.drawColor(Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0));
            }
            mExpanded.getWindow().getDecorView().draw(canvas);
        }
        return screen;
    }

    /**
     * A tap on the view at the given point. The widget takes one tap a second, so the tap
     * comes a second after the one before at the earliest.
     */
    public void tap(View view, float x, float y) throws Exception {
        // Before the first tap mLastTap is 0, so there is only a wait while uptime is below 1000
        // ms.
        frames(() -> SystemClock.uptimeMillis() >= mLastTap + 1000);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(100);
        mLastTap = SystemClock.uptimeMillis();
        // The up event shares the down event's downTime and comes at least 100 ms of frames later.
        view.dispatchTouchEvent(MotionEvent.obtain(down, mLastTap, MotionEvent.ACTION_UP, x, y,
                0));
        frames(100);
    }

    /**
     * Taps the row of the preference on a settings screen.
     */
    public static void tapRow(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the Preference object by identity. Every matching row is clicked.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return The activity that was started last, or null.
     */
    public Intent nextStartedActivity() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * @return A position of the device from the network, taken now.
     */
    public static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped with the current wall-clock time, so the fix counts as fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * @return The first view of the type in the tree, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked before its children, in child order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
                    // Allows reading private fields.
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // A name found in no class ends in a NullPointerException once the search runs
                    // past Object.
                    type = type.getSuperclass();
                }
            }
        } catch (IllegalAccessException e) {
            // Turned into an AssertionError so the test fails.
            throw new AssertionError(e);
        }
    }
}
