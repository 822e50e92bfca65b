/*
 * Runs a resizable weather widget that stacks a current-weather panel over day/night, three-day
 * and fifteen-day panels, choosing how many of them to show from the number of cell rows the
 * component is tall, and swapping in a network-error panel when a download fails. On a background
 * thread, recreateAsync loads Settings and sends WeatherService a request carrying a
 * ResultReceiver, then blocks on mSyncObject until the receiver stores the result and notifies it;
 * when nobody is waiting, the receiver calls postRecreate instead. The result selects a handle*
 * method, which sets mViewState and rebuilds every visible panel; that state then decides what is
 * drawn, which clock ticks and what a click does. The lifecycle callbacks queue configuration
 * work, register the broadcast receiver and stop the service client, while subclasses supply
 * postRecreate, postWork, focusability and the expanded activity.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.settings.CtaDialogActivity;
import com.sonyericsson.advancedwidget.weather.settings.LocationActivity;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.velnenor.advancedwidget.view.WidgetComponent;
import com.velnenor.weatherservice.forecast.WeatherSet;
import com.velnenor.weatherservice.service.WeatherService;
import com.velnenor.weatherservice.settings.CtaUtils;
import com.velnenor.weatherservice.settings.Settings;
import com.velnenor.weatherservice.utils.Constants;

import java.util.UUID;

/**
 * Weather widget collapsed component
 */
public abstract class WeatherCollapsedComponent extends WidgetComponent {

    /**
     * Work name that workAsync answers by filling in default settings and, on the first setup
     * only, a city. It is posted from onConfigure, from onCustomize and from the first onStart
     * that follows neither of them.
     */
    public static final String WORK_CONFIGURE = "ConfigureWeather";

    /**
     * Bundle keys that onCustomize reads to preselect a city. workAsync uses the pair only when
     * both values are non-null, and otherwise falls back to the default city from resources.
     */
    private static final String CUSTOMIZE_KEY_CITY_ID = "cityid";
    private static final String CUSTOMIZE_KEY_CITY_NAME = "cityname";

    /**
     * Work name that makes workAsync ask WeatherService for a fresh update. evaluateClick posts it
     * when the current-weather button is tapped on a widget too tall to expand.
     */
    private static final String WORK_UPDATE_WEATHER = "UpdateWeather";
    private static final String TAG = WeatherCollapsedComponent.class.getSimpleName();

    /**
     * Equals the fractional part of the 3.37 divisor in layoutComponent. That divisor leaves the
     * fifteen-day band 0.37 times the height of each of the three bands above it.
     */
    public static final float FIFTEENDAY_HEIGHT = 0.37f;

    /**
     * Used twice: as the minimum gap in uptime milliseconds between two acted-on clicks in
     * evaluateClick, and as the delay before the first run of the clock task in onComponentStart.
     */
    private static final long CLICK_INTERVAL = 1000;

    /**
     * View states are written by the handle* methods on the background thread. drawChildren, the
     * clock task, the result receiver and evaluateClick all branch on them. The state stays
     * UNKNOWN until the first handler runs, and in that state no click is registered.
     */
    private static final int VIEW_STATE_UNKNOWN = 100;
    private static final int VIEW_STATE_NOT_SET_UP = 101;
    private static final int VIEW_STATE_RECONFIGURED = 102;
    private static final int VIEW_STATE_ERROR = 103;
    private static final int VIEW_STATE_ERROR_LOADING = 104;
    private static final int VIEW_STATE_OK = 105;

    /**
     * Record which of onConfigure, onCustomize and onStart ran first, so that onStart posts
     * WORK_CONFIGURE only when neither of the other two has already done so.
     */
    private static final int CALL_STATE_NONE = 1000;
    private static final int CALL_STATE_CONFIGURE_CALLED = 1001;
    private static final int CALL_STATE_CUSTOMIZE_CALLED = 1002;
    private static final int CALL_STATE_STARTED_CALLED = 1003;

    /**
     * Top and bottom gradient colours given to the lower panels in the ERROR state, in place of
     * the colours the current-weather panel supplies in every other state.
     */
    private static final int DAYNIGHT_NETWORKERROR_TOPCOLOR = 0xFFA8D0E6;
    private static final int DAYNIGHT_NETWORKERROR_BOTTOMCOLOR = 0xFF4F9ABB;

    /**
     * Condition value passed to every createSetupAnimation call, which covers the not-set-up,
     * reconfigured and not-yet-downloaded states.
     */
    private static final int SETUP_CONDITION = 14;

    /**
     * Volatile because the background thread writes it in the handlers while the UI thread reads
     * it for drawing, for clock ticks and for clicks.
     */
    private volatile int mViewState = VIEW_STATE_UNKNOWN;
    private volatile int mCallState = CALL_STATE_NONE;

    /**
     * Monitor for the handshake between recreateAsync and the result receiver. It guards
     * mResultCode, mWeatherSet, mResultNoConnection and mIsWaiting.
     */
    private final Object mSyncObject = new Object();
    private final Context mContext;
    private final CurrentWeatherLayout mCurrentWeatherLayout;
    private final DayNightLayout mDayNightLayout;
    private final ThreeDayLayout mThreeDayLayout;
    private final FifteenDayLayout mFifteenDayLayout;
    private final NetworkErrorLayout mNetworkErrorLayout;
    private final LoadingIndicator mLoadingIndicator;
    private final LoadingIndicator mPreLoadingIndicator;
    private final Selection mSelection;
    private final UUID mWidgetUUID;
    /**
     * Clock task run by mScheduler; the loading indicators also take mScheduler in their show and
     * hide calls, and release unschedules every task on it.
     */
    protected final Scheduler.Task mBackgroundTask;
    protected final Scheduler mScheduler;
    /**
     * Set by onComponentStart. Until it is set, evaluateClick rejects every click, both queries
     * and actions.
     */
    private volatile boolean mIsComponentStartedOnce;
    /**
     * Set true by each handler once its panels are rebuilt, and returned by recreateAsync. It
     * never goes back to false, so a later run that builds nothing still reports true.
     */
    private boolean mLoaded;
    /**
     * True only while recreateAsync is blocked in wait. It tells the result receiver to notify
     * that waiter rather than post another recreate.
     */
    boolean mIsWaiting = false;
    private ResultReceiver mReceiver;
    private BroadcastReceiver mWeatherServiceBroadcastReceiver;
    private Settings mSettings;
    /**
     * Computed in layoutComponent from the component height. It decides which panels exist, and
     * isExpandable allows expansion only below three rows.
     */
    private int mNumberOfCellRows;
    /**
     * Zero means no unconsumed result. The receiver stores a code, and recreateAsync reads it and
     * resets it to zero after acting on it.
     */
    protected int mResultCode;
    protected boolean mResultNoConnection;
    /**
     * Refreshed only while use-my-location is on; otherwise it keeps its last value, which the
     * handlers ignore in that case.
     */
    protected boolean mLocationProviderEnabled;
    /**
     * Set by onConfigure. While it is true, the configure work leaves the city unset instead of
     * applying a customised or default city.
     */
    private boolean mAddedToHome;
    private String mCustomizedCityId;
    private String mCustomizedCityName;
    /**
     * Uptime of the last acted-on click. Its initial value of 0 lets the first click through once
     * uptime exceeds CLICK_INTERVAL.
     */
    private long mLastClick;
    /**
     * Latest set stored by the receiver. recreateAsync renders from a copy taken under the lock,
     * but the link clicks in evaluateClick read this field directly.
     */
    private WeatherSet mWeatherSet;

    /**
     * Default constructor.
     *
     * @param context The context.
     * @param widgetUUID The unique id generated and used for setting widget ids.
     * @param selection the selection
     */
    public WeatherCollapsedComponent(final Context context, UUID widgetUUID, final Selection selection) {
        mContext = context;
        mScheduler = new Scheduler();
        mSelection = selection;

        // Each of the four panels routes its button callbacks to evaluateClick, with doAction
        // false for the "is this enabled" query and true for an activation.
        mCurrentWeatherLayout = new CurrentWeatherLayout(context, mSelection) {
            @Override
            public boolean isButtonEnabled(String id) {
                return evaluateClick(id, false);
            }

            @Override
            public void onButtonActivate(String id) {
                evaluateClick(id, true);
            }
        };
        // Only the current-weather and network-error panels are added here; layoutComponent
        // attaches or removes the other three according to the row count.
        addChild(mCurrentWeatherLayout);
        mWidgetUUID = widgetUUID;
        mNetworkErrorLayout = new NetworkErrorLayout(context);
        addChild(mNetworkErrorLayout);

        mDayNightLayout = new DayNightLayout("DayNightLayout", mContext, mSelection) {
            @Override
            public boolean isButtonEnabled(String id) {
                return evaluateClick(id, false);
            }

            @Override
            public void onButtonActivate(String id) {
                evaluateClick(id, true);
            }
        };
        mDayNightLayout.setRotationEnabled(false);

        mThreeDayLayout = new ThreeDayLayout("ThreeDayLayout", context, selection) {
            @Override
            public boolean isButtonEnabled(String id) {
                return evaluateClick(id, false);
            }

            @Override
            public void onButtonActivate(String id) {
                evaluateClick(id, true);
            }
        };
        mThreeDayLayout.setRotationEnabled(false);

        mFifteenDayLayout = new FifteenDayLayout("FifteenDayLayout", context, selection) {
            @Override
            public boolean isButtonEnabled(String id) {
                return evaluateClick(id, false);
            }

            @Override
            public void onButtonActivate(String id) {
                evaluateClick(id, true);
            }
        };
        mFifteenDayLayout.setRotationEnabled(false);

        // Ticks the clock of whichever panel drawChildren shows: the network-error panel in ERROR
        // state, the current-weather panel otherwise. It invalidates only when updateTime reports
        // a change, and it returns true on every tick.
        mBackgroundTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long passedTime) {
                if (mViewState == VIEW_STATE_ERROR) {
                    if (mNetworkErrorLayout.updateTime()) {
                        invalidate();
                    }
                } else {
                    if (mCurrentWeatherLayout.updateTime()) {
                        invalidate();
                    }
                }
                return true;
            }
        };

        // A Handler built with no arguments binds to the constructing thread's looper.
        // onReceiveResult therefore runs on that thread, not on the background thread that may be
        // blocked in recreateAsync.
        Handler handler = new Handler();
        mReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    // A weather or error panel already on screen gets the small corner spinner;
                    // otherwise the large spinner is shown over the temperature.
                    case WeatherService.RESULTCODE_START_UPDATE:
                        showLoadingIndicator(mViewState == VIEW_STATE_OK
                                || mViewState == VIEW_STATE_ERROR);
                        break;
                    case WeatherService.RESULTCODE_RECONFIGURED:
                        // The result is stored under the lock. If recreateAsync is waiting, notify
                        // wakes it to consume the result. Otherwise postRecreate schedules a new
                        // recreateAsync, which finds mResultCode non-zero and reads the stored
                        // result without sending a new request.
                        synchronized (mSyncObject) {
                            // recreateAsync compares this stored value against the service's
                            // result constants; a value that matches neither is ignored there.
                            mResultCode = 89;
                            mResultNoConnection = resultData.getBoolean(
                                    "com.velnenor.weatherservice.extra.RESULT_ERROR");
                            if (mIsWaiting) {
                                mSyncObject.notify();
                            } else {
                                postRecreate();
                            }
                        }
                        break;
                    case WeatherService.RESULTCODE_DATA_RECEIVED:
                        // Bundle needs the class loader of the custom Parcelable before
                        // getParcelable can rebuild the WeatherSet.
                        resultData.setClassLoader(WeatherSet.class.getClassLoader());
                        synchronized (mSyncObject) {
                            mResultCode = 90;
                            mWeatherSet = resultData.getParcelable(
                                    "com.velnenor.weatherservice.extra.RESULT_WEATHER_SET");
                            mResultNoConnection = resultData.getBoolean(
                                    "com.velnenor.weatherservice.extra.RESULT_ERROR");
                            int setupState = resultData.getInt(
                                    "com.velnenor.weatherservice.extra.RESULT_SETUP_STATE");
                            // A non-zero setup state reported by the service is persisted to this
                            // widget's settings; zero leaves the stored state as it was.
                            if (setupState != 0) {
                                mSettings.setSetupState(setupState);
                                mSettings.save(context);
                            }
                            if (mIsWaiting) {
                                mSyncObject.notify();
                            } else {
                                postRecreate();
                            }
                        }
                        break;
                    case WeatherService.RESULTCODE_ABORTED:
                        // No code is stored here, so mResultCode keeps its value. When that value
                        // is 0, the woken recreateAsync runs neither handler and returns the
                        // previous mLoaded.
                        hideLoadingIndicator();
                        synchronized (mSyncObject) {
                            if (mIsWaiting) {
                                mSyncObject.notify();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Registered in onFocus and unregistered in onDefocus and onDestroy; each broadcast it
        // receives only triggers postRecreate.
        mWeatherServiceBroadcastReceiver = new WeatherServiceBroadcastReceiver();

        // The small spinner overrides update to invalidate on every animation step, so the
        // component keeps redrawing while it spins. SCREEN mode lightens the panel beneath it
        // instead of covering it.
        mLoadingIndicator = new LoadingIndicator(context.getResources(), R.drawable.spinner_black_16) {
            @Override
            public void update(long passedTime) {
                super.update(passedTime);
                invalidate();
            }
        };
        mLoadingIndicator.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mLoadingIndicator.setId("LoadingIndicator");
        addChild(mLoadingIndicator);

        // The large spinner is laid out over the "Degree" element and shown while neither a
        // weather panel nor an error panel has been built yet.
        mPreLoadingIndicator =
                new LoadingIndicator(context.getResources(), R.drawable.spinner_48_inner_holo) {
                    @Override
                    public void update(long passedTime) {
                        super.update(passedTime);
                        invalidate();
                    }
                };
        mPreLoadingIndicator.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mPreLoadingIndicator.setId("PreloadingIndicator");
        addChild(mPreLoadingIndicator);
    }

    /**
     * A provider counts as enabled when either GPS or network location is on. The flag decides
     * whether the handlers show the "location disabled" status.
     */
    private void requestLocationProviderIfNeeded() {
        if (mSettings.isUseMyLocation()) {
            LocationManager locationManager =
                    (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            mLocationProviderEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Executed when the widget hasn't been set up (current location or city selected)
     *
     * @param layoutChanged if we need to recreate the layout
     */
    protected void handleNotSetUp(boolean layoutChanged) {
        // A CTA state of 0 is resolved as setupCta does: 2 when the CTA package is installed,
        // otherwise 1 with data-allowed set to 2. The result is saved so later runs skip this
        // step.
        if (mSettings.getCtaState() == 0) {
            if (CtaUtils.isCtaPackageInstalled(mContext)) {
                mSettings.setCtaState(2);
            } else {
                mSettings.setCtaState(1);
                mSettings.setDataAllowed(2);
            }
            mSettings.save(mContext);
        }
        // An interrupt from a recreate call is printed, not rethrown, so recreateAsync returns
        // normally. In that case mLoaded and focusability stay as they were.
        try {
            // In NOT_SET_UP state, evaluateClick treats a tap on any element as a request to open
            // configuration.
            mViewState = VIEW_STATE_NOT_SET_UP;
            mCurrentWeatherLayout.showTime(false, 0);
            mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                    mContext.getString(R.string.picker_title),
                    mContext.getString(R.string.tap_to_setup), layoutChanged);
            mCurrentWeatherLayout.recreate(mScheduler);
            // Each lower panel takes the top and bottom colours computed by the current-weather
            // panel, so the current-weather recreate must run first. Hidden panels are skipped
            // because layoutComponent removed them.
            if (mDayNightLayout.isVisible()) {
                mDayNightLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mDayNightLayout.recreate();
            }
            if (mThreeDayLayout.isVisible()) {
                mThreeDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mThreeDayLayout.recreate();
            }
            if (mFifteenDayLayout.isVisible()) {
                mFifteenDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mFifteenDayLayout.recreate();
            }

            mLoaded = true;
            setFocusable(true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Executed when the widget has been set up using the app, but not downloaded data from the
     * service yet
     *
     * @param layoutChanged if we need to recreate the layout
     * @throws InterruptedException Thrown if the work is interrupted.
     */
    protected void handleReconfigured(boolean layoutChanged) throws InterruptedException {
        mViewState = VIEW_STATE_RECONFIGURED;
        // The city label comes from the last received weather set when it names a city, and in
        // that case layoutChanged is forced true; otherwise it comes from the settings.
        if (mWeatherSet == null || mWeatherSet.getLocation() == null
                || mWeatherSet.getLocation().getCity() == null) {
            mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION, mSettings.getCityName(),
                    null, layoutChanged);
        } else {
            mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                    mWeatherSet.getLocation().getCity(), null, true);
        }
        mCurrentWeatherLayout.recreate(mScheduler);

        if (mDayNightLayout.isVisible()) {
            mDayNightLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                    mCurrentWeatherLayout.getBottomColor());
            mDayNightLayout.recreate();
        }
        if (mThreeDayLayout.isVisible()) {
            mThreeDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                    mCurrentWeatherLayout.getBottomColor());
            mThreeDayLayout.recreate();
        }
        if (mFifteenDayLayout.isVisible()) {
            mFifteenDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                    mCurrentWeatherLayout.getBottomColor());
            mFifteenDayLayout.recreate();
        }

        mLoaded = true;
        // Statuses are cleared before one is chosen, so at most one shows. A connection error
        // takes precedence over a disabled location provider.
        mCurrentWeatherLayout.hideAllErrorStatuses();
        if (mResultNoConnection) {
            mCurrentWeatherLayout
                    .showErrorStatus("NetworkErrorStatus",
                            mContext.getString(R.string.no_connection));
        } else if (mSettings.isUseMyLocation() && !mLocationProviderEnabled) {
            mCurrentWeatherLayout
                    .showErrorStatus("LocationErrorStatus",
                            mContext.getString(R.string.location_disabled));
        }
        mCurrentWeatherLayout.showTime(false, 0);

        // Not focusable while reconfigured; focus returns once valid data arrives or the widget is
        // back in the not-set-up state.
        setFocusable(false);
    }

    /**
     * Executed when we have downloaded data from our service
     *
     * @param layoutChanged if we need to recreate the layout
     * @param weatherSet the weatherset
     * @throws InterruptedException Thrown if the work is interrupted.
     */
    protected void handleDataReceived(boolean layoutChanged, WeatherSet weatherSet)
            throws InterruptedException {
        // The spinner is hidden first, so that it stops whichever branch below is taken.
        hideLoadingIndicator();
        // Three outcomes: valid data gives OK; invalid data, no connection error and a last state
        // other than 1 give ERROR_LOADING with the setup animation; anything else gives ERROR with
        // the network-error panel.
        if (weatherSet.hasValidData()) {
            mViewState = VIEW_STATE_OK;

            mCurrentWeatherLayout.hideAllErrorStatuses();
            // Stale data reuses the network status slot to show the last successful update time.
            // Only fresh data can show the location-disabled status instead.
            if (weatherSet.isOld()) {
                mCurrentWeatherLayout
                        .showErrorStatus("NetworkErrorStatus",
                                Utils.getLastUpdatedText(mContext,
                                    weatherSet.getLastUpdateSuccess(),
                                    weatherSet.getGmtOffset()));
            } else if (mSettings.isUseMyLocation() && !mLocationProviderEnabled) {
                mCurrentWeatherLayout
                        .showErrorStatus("LocationErrorStatus",
                                mContext.getString(R.string.location_disabled));
            }
            mCurrentWeatherLayout.setDisplayRealfeel(mSettings.isShowRealFeel());
            // The current-weather panel is refreshed and recreated before the lower panels because
            // they read its day-top and bottom colours.
            mCurrentWeatherLayout.refresh(weatherSet, weatherSet.getLocation().getCity(),
                    layoutChanged);
            mCurrentWeatherLayout.recreate(mScheduler);
            if (mDayNightLayout.isVisible()) {
                mDayNightLayout.refresh(weatherSet, mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mDayNightLayout.recreate();
            }
            if (mThreeDayLayout.isVisible()) {
                mThreeDayLayout.refresh(weatherSet, mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mThreeDayLayout.recreate();
            }
            if (mFifteenDayLayout.isVisible()) {
                mFifteenDayLayout.refresh(weatherSet, mCurrentWeatherLayout.getDayTopColor(),
                        mCurrentWeatherLayout.getBottomColor());
                mFifteenDayLayout.recreate();
            }
            // Stops a cancelled run before the clock is set and the component is marked loaded.
            Utils.checkInterrupt();
            float gmtOffset = weatherSet.getGmtOffset();
            // A known GMT offset shows the location's local time; NOT_SET hides the clock.
            if (gmtOffset != Constants.NOT_SET) {
                mCurrentWeatherLayout.showTime(true, weatherSet.getGmtOffset());
            } else {
                mCurrentWeatherLayout.showTime(false, 0);
            }
            mLoaded = true;
            setFocusable(true);
        } else {
            if (!mResultNoConnection
                    && weatherSet.getLastState() != 1) {
                // Not downloaded yet, show fallback setup animation.
                mViewState = VIEW_STATE_ERROR_LOADING;
                // The label uses the weather set's city when a location is present, otherwise the
                // city name stored in settings.
                if (weatherSet.getLocation() != null) {
                    mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                            weatherSet.getLocation().getCity(), null, layoutChanged);
                } else {
                    mCurrentWeatherLayout.createSetupAnimation(SETUP_CONDITION,
                            mSettings.getCityName(), null, layoutChanged);
                }
                mCurrentWeatherLayout.hideAllErrorStatuses();
                mCurrentWeatherLayout.recreate(mScheduler);
                if (mDayNightLayout.isVisible()) {
                    mDayNightLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                            mCurrentWeatherLayout.getBottomColor());
                    mDayNightLayout.recreate();
                }
                if (mThreeDayLayout.isVisible()) {
                    mThreeDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                            mCurrentWeatherLayout.getBottomColor());
                    mThreeDayLayout.recreate();
                }
                if (mFifteenDayLayout.isVisible()) {
                    mFifteenDayLayout.setSetupState(mCurrentWeatherLayout.getDayTopColor(),
                            mCurrentWeatherLayout.getBottomColor());
                    mFifteenDayLayout.recreate();
                }
                Utils.checkInterrupt();
                float gmtOffset = weatherSet.getGmtOffset();
                if (gmtOffset != Constants.NOT_SET) {
                    mCurrentWeatherLayout.showTime(true, weatherSet.getGmtOffset());
                } else {
                    mCurrentWeatherLayout.showTime(false, 0);
                }
                mLoaded = true;
                setFocusable(false);
            } else {
                // Error, something went wrong when trying to download.
                mViewState = VIEW_STATE_ERROR;
                // Only the network-error panel is rebuilt in this branch. Because the state is
                // ERROR, drawChildren draws it and the clock task ticks it, while the lower panels
                // switch to the fixed error colours.
                mNetworkErrorLayout.recreate();
                if (mDayNightLayout.isVisible()) {
                    mDayNightLayout.setSetupState(DAYNIGHT_NETWORKERROR_TOPCOLOR,
                            DAYNIGHT_NETWORKERROR_BOTTOMCOLOR);
                    mDayNightLayout.recreate();
                }
                if (mThreeDayLayout.isVisible()) {
                    mThreeDayLayout.setSetupState(DAYNIGHT_NETWORKERROR_TOPCOLOR,
                            DAYNIGHT_NETWORKERROR_BOTTOMCOLOR);
                    mThreeDayLayout.recreate();
                }
                if (mFifteenDayLayout.isVisible()) {
                    mFifteenDayLayout.setSetupState(DAYNIGHT_NETWORKERROR_TOPCOLOR,
                            DAYNIGHT_NETWORKERROR_BOTTOMCOLOR);
                    mFifteenDayLayout.recreate();
                }
                Utils.checkInterrupt();
                float gmtOffset = weatherSet.getGmtOffset();
                if (gmtOffset != Constants.NOT_SET) {
                    // In ERROR state the clock belongs to the network-error panel, since that
                    // panel replaces current weather on screen.
                    mNetworkErrorLayout.showTime(true, weatherSet.getGmtOffset());
                } else {
                    mNetworkErrorLayout.showTime(false, 0);
                }
                mLoaded = true;
                setFocusable(false);
            }
        }
    }

    @Override
    public void layoutComponent() {

        Resources res = mContext.getResources();
        // The row count drives every branch below, and isExpandable reads it later as well.
        mNumberOfCellRows = Utils.getNumberOfRows(res, (int)getHeight());
        // The current-weather button is the root of selection. Its links are reset for each row
        // count, so neighbours left over from an earlier, taller layout are cleared.
        Selection.SelectionItem currWeatherSelection
            = (Selection.SelectionItem)mCurrentWeatherLayout.findById("CurrentWeatherButton");
        mSelection.setupSelection(currWeatherSelection);

        // A single row gives the whole area to current weather or the error panel. The lower
        // panels are removed and hidden so the draw and handler checks on isVisible skip them.
        if (mNumberOfCellRows < 2) {
            mCurrentWeatherLayout.setSize(getWidth(), getHeight());
            mCurrentWeatherLayout.setBackplateType(0);
            mCurrentWeatherLayout.layout(this, 0.5f, 0.5f, 0.5f, 0.5f);
            mNetworkErrorLayout.setSize(getWidth(), getHeight());
            mNetworkErrorLayout.setBackplateType(0);
            mNetworkErrorLayout.layout(this, 0.5f, 0.5f, 0.5f, 0.5f);
            currWeatherSelection.setLinks(null, null, null, null);
            removeChild(mDayNightLayout);
            mDayNightLayout.setVisible(false);
            removeChild(mThreeDayLayout);
            mThreeDayLayout.setVisible(false);
            removeChild(mFifteenDayLayout);
            mFifteenDayLayout.setVisible(false);
        } else {
            // The divisor is 2 for two rows and 3.37 for more. For example, a height of 674 at
            // four rows gives bands of round(674 / 3.37) = 200, and the fifteen-day panel gets 674
            // - 600 = 74.
            int residualHeightNoFifteenDay =
                    Math.round(getHeight() / (mNumberOfCellRows > 2 ? 3.37f : 2.0f));
            float width = getWidth();
            mCurrentWeatherLayout.setBackplateType(1);
            mCurrentWeatherLayout.setSize(width, residualHeightNoFifteenDay);
            mCurrentWeatherLayout.layout(this, 0.5f, 0, 0.5f, 0);
            mNetworkErrorLayout.setBackplateType(1);
            mNetworkErrorLayout.setSize(width, residualHeightNoFifteenDay);
            mNetworkErrorLayout.layout(this, 0.5f, 0, 0.5f, 0);

            replaceChild(mDayNightLayout, mDayNightLayout);
            // The backplate type differs depending on whether day/night is the bottom panel (two
            // rows) or has panels below it.
            mDayNightLayout.setBackplateType(mNumberOfCellRows == 2 ? 3 : 2);
            mDayNightLayout.setSize(width, residualHeightNoFifteenDay);
            mDayNightLayout.setPivotPoint(0.5f, 0);
            // Each lower panel is laid out against the bottom edge of the panel above it, so the
            // order of the layout calls matters.
            mDayNightLayout.layout(mCurrentWeatherLayout, 0.5f, 1.0f, 0.5f, 0);
            mDayNightLayout.layoutComponents();
            mDayNightLayout.setVisible(true);
            Selection.SelectionItem dayNightSelection
                = (Selection.SelectionItem)mDayNightLayout.findById("DayNightLink");
            currWeatherSelection.setLinks(null, null, null, dayNightSelection);

            if (mNumberOfCellRows > 2) {
                // The fifteen-day panel takes whatever height the three equal bands leave, so
                // rounding never leaves a gap at the bottom.
                int residualHeightWithFifteenDay =
                        Math.round(getHeight() - residualHeightNoFifteenDay * 3);

                replaceChild(mThreeDayLayout, mThreeDayLayout);
                replaceChild(mFifteenDayLayout, mFifteenDayLayout);
                mThreeDayLayout.setSize(width, residualHeightNoFifteenDay);
                mThreeDayLayout.setPivotPoint(0.5f, 0);
                mThreeDayLayout.layout(mDayNightLayout, 0.5f, 1.0f, 0.5f, 0);
                mThreeDayLayout.layoutComponents();
                mThreeDayLayout.setVisible(true);
                mFifteenDayLayout.setSize(width, residualHeightWithFifteenDay);
                mFifteenDayLayout.setPivotPoint(0.5f, 0);
                mFifteenDayLayout.layout(mThreeDayLayout, 0.5f, 1.0f, 0.5f, 0);
                mFifteenDayLayout.layoutComponents();
                mFifteenDayLayout.setVisible(true);
                Selection.SelectionItem threeDaySelection1
                    = (Selection.SelectionItem)mThreeDayLayout.findById("ThreeDayLink1");
                Selection.SelectionItem threeDaySelection2
                    = (Selection.SelectionItem)mThreeDayLayout.findById("ThreeDayLink2");
                Selection.SelectionItem threeDaySelection3
                    = (Selection.SelectionItem)mThreeDayLayout.findById("ThreeDayLink3");
                Selection.SelectionItem fifteenDaySelection
                    = (Selection.SelectionItem)mFifteenDayLayout.findById("FifteenDayLink");
                Selection.SelectionItem settingsSelection
                    = (Selection.SelectionItem)mFifteenDayLayout.findById("SettingsButton");

                // The selection links mirror the panel stack: current weather, day/night, the
                // three forecast days, then the fifteen-day link and the settings button.
                dayNightSelection.setLinks(null, currWeatherSelection, null, threeDaySelection2);
                threeDaySelection1.setLinks(
                        null, dayNightSelection, threeDaySelection2, fifteenDaySelection);
                threeDaySelection2.setLinks(threeDaySelection1,
                        dayNightSelection, threeDaySelection3, fifteenDaySelection);
                threeDaySelection3.setLinks(
                        threeDaySelection2, dayNightSelection, null, settingsSelection);
                fifteenDaySelection.setLinks(null,
                        threeDaySelection2, settingsSelection, null);
                settingsSelection.setLinks(fifteenDaySelection,
                        threeDaySelection3, null, null);

            } else {
                removeChild(mThreeDayLayout);
                mThreeDayLayout.setVisible(false);
                removeChild(mFifteenDayLayout);
                mFifteenDayLayout.setVisible(false);
                // At exactly two rows, day/night links back only to current weather.
                dayNightSelection.setLinks(null, currWeatherSelection, null, null);
            }
        }
        mCurrentWeatherLayout.layoutComponents();
        mNetworkErrorLayout.layoutComponents();
        // The spinners are positioned against the current-weather panel and its "Degree" element,
        // so they are laid out after those panels.
        mLoadingIndicator.layoutInside(
                mCurrentWeatherLayout, 1.0f, 0.0f, 1.1f, -0.1f);
        mPreLoadingIndicator.layoutInside(
                mCurrentWeatherLayout.findById("Degree"), 1.0f, 0.5f, 1.0f, 0.5f);

        // For right-to-left alphabets, the finished layout is mirrored as a whole.
        if (BidiUtil.isRtlAlphabet(mContext)) {
            mirrorLayout();
        }
    }

    @Override
    public void recreate() {
        // Do nothing, since this will be handled in background thread
    }

    @Override
    protected void drawChildren(Canvas canvas, float width, float height) {
        // The network-error and current-weather panels are exclusive and chosen by state. Spinners
        // are drawn last so they sit on top.
        if (mViewState == VIEW_STATE_ERROR) {
            mNetworkErrorLayout.draw(canvas, width, height);
        } else {
            mCurrentWeatherLayout.draw(canvas, width, height);
        }
        if (mDayNightLayout.isVisible()) {
            mDayNightLayout.draw(canvas, width, height);
        }
        if (mThreeDayLayout.isVisible()) {
            mThreeDayLayout.draw(canvas, width, height);
        }
        if (mFifteenDayLayout.isVisible()) {
            mFifteenDayLayout.draw(canvas, width, height);
        }
        if (mLoadingIndicator.isVisible()) {
            mLoadingIndicator.draw(canvas, width, height);
        }
        if (mPreLoadingIndicator.isVisible()) {
            mPreLoadingIndicator.draw(canvas, width, height);
        }
    }

    @Override
    public boolean recreateAsync(boolean layoutChanged) throws InterruptedException {
        boolean isLoaded = false;
        try {
            Utils.checkInterrupt();

            // Settings are created on the first run and re-synced on every later run, so changes
            // saved by the configuration activities are picked up.
            if (mSettings == null) {
                mSettings = new Settings(mWidgetUUID);
                mSettings.initSync(mContext);
            } else {
                mSettings.updateSync(mContext);
            }
            requestLocationProviderIfNeeded();
            Utils.checkInterrupt();

            // Without a valid location no service request is made, and the not-set-up screen is
            // built instead.
            if (!Settings.isLocationValid(mSettings)) {
                handleNotSetUp(layoutChanged);
            } else {
                WeatherSet localWeatherSet = null;
                int resultCode;
                synchronized (mSyncObject) {
                    // A request is sent only when no result is pending and no other thread is
                    // waiting. A recreate posted by the receiver finds mResultCode already set and
                    // goes straight to reading it.
                    if (mResultCode == 0 && !mIsWaiting) {
                        Intent intent = new Intent(mContext, WeatherService.class);
                        intent.setAction("com.velnenor.weatherservice.action.ACTION_GET_WEATHER");
                        intent.putExtra("com.velnenor.weatherservice.extra.EXTRA_RESULT_RECEIVER", mReceiver);
                        intent.putExtra("com.velnenor.weatherservice.extra.EXTRA_SETTINGS", mSettings);
                        mContext.startService(intent);
                        // Setting mIsWaiting before wait makes the receiver notify instead of
                        // posting a recreate. wait releases the lock so the receiver can enter and
                        // store its result.
                        do {
                            mIsWaiting = true;
                            mSyncObject.wait();
                        } while (!mIsWaiting);
                        mIsWaiting = false;
                    }
                    // The code is snapshotted under the lock. Both handled codes reset mResultCode
                    // to 0, so the next run sends a fresh request.
                    resultCode = mResultCode;
                    if (resultCode == WeatherService.RESULTCODE_RECONFIGURED) {
                        mResultCode = 0;
                    } else if (resultCode == WeatherService.RESULTCODE_DATA_RECEIVED) {
                        mResultCode = 0;
                        // Rendering works on a private copy, so the receiver can replace
                        // mWeatherSet while the handler is still running.
                        localWeatherSet = new WeatherSet();
                        localWeatherSet.copyFrom(mWeatherSet);
                    }
                }
                Utils.checkInterrupt();
                if (resultCode == WeatherService.RESULTCODE_RECONFIGURED) {
                    handleReconfigured(layoutChanged);
                } else if (resultCode == WeatherService.RESULTCODE_DATA_RECEIVED) {
                    handleDataReceived(layoutChanged, localWeatherSet);
                }
            }
        } catch (InterruptedException ex) {
            // Clearing the flag makes later results post a recreate rather than notify a thread
            // that has stopped waiting. A new InterruptedException is then thrown to the caller.
            synchronized (mSyncObject) {
                mIsWaiting = false;
            }
            throw new InterruptedException();
        }
        // Reports true once any handler has completed, including one in an earlier run.
        isLoaded = mLoaded;
        return isLoaded;
    }

    @Override
    public void release() {
        mCurrentWeatherLayout.release();
        mNetworkErrorLayout.release();
        mDayNightLayout.release();
        mThreeDayLayout.release();
        mFifteenDayLayout.release();

        // Unscheduling also stops the clock task and any spinner animation left running on this
        // scheduler.
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onComponentStart() {
        mCurrentWeatherLayout.resumeAnimation();
        // The first clock tick comes CLICK_INTERVAL after start. Marking the component started
        // afterwards is what lets evaluateClick accept clicks.
        mScheduler.scheduleDelayedTask(mBackgroundTask, CLICK_INTERVAL);
        mIsComponentStartedOnce = true;
    }

    @Override
    public void workAsync(String work) throws InterruptedException {
        Utils.checkInterrupt();

        // Results of an update request return through mReceiver in the same way as GET_WEATHER
        // results: START_UPDATE shows a spinner and the data arrives as a stored result plus
        // postRecreate.
        if (WORK_UPDATE_WEATHER.equals(work)) {
            Intent intent = new Intent(mContext, WeatherService.class);
            intent.setAction("com.velnenor.weatherservice.action.UPDATE_WEATHER");
            intent.putExtra("com.velnenor.weatherservice.extra.EXTRA_RESULT_RECEIVER", mReceiver);
            intent.putExtra("com.velnenor.weatherservice.extra.EXTRA_SETTINGS", mSettings);
            mContext.startService(intent);

        } else if (WORK_CONFIGURE.equals(work)) {
            // Configure work can run before any recreateAsync, so settings may still need to be
            // created here.
            if (mSettings == null) {
                mSettings = new Settings(mWidgetUUID);
                mSettings.initSync(mContext);
            }
            if (mSettings.getTemperatureUnit() == null) {
                mSettings.setTemperatureUnit(Utils.getDefaultTempUnitFormat(mContext.getResources()));
            }
            // The setup-state check limits city selection to the first configuration; setting the
            // state to 1 and saving keeps later runs from repeating it.
            if (!Settings.isLocationValid(mSettings)
                    && mSettings.getSetupState() == 0) {
                String cityId = null;
                String cityName = null;
                // A city is applied only when onConfigure has not run and setupCta resolves to 1.
                // The customised pair is used only when both parts are present.
                if (!mAddedToHome && setupCta(mSettings) == 1) {
                    if (mCustomizedCityId != null && mCustomizedCityName != null) {
                        cityId = mCustomizedCityId;
                        cityName = mCustomizedCityName;
                    } else {
                        Resources res = mContext.getResources();
                        cityId = res.getString(R.string.default_cityid);
                        cityName = res.getString(R.string.default_cityname);
                    }
                    mSettings.setCityId(cityId);
                    mSettings.setCityName(cityName);
                }
                mSettings.setSetupState(1);
                mSettings.save(mContext);
            }
        }
    }

    @Override
    public void workDone(String work) {
        // Do nothing
    }

    /**
     * onConfigure callback.
     */
    public void onConfigure() {
        // Marks the widget as added to the home screen, which makes the configure work leave the
        // city unset.
        mAddedToHome = true;
        mCallState = CALL_STATE_CONFIGURE_CALLED;
        postWork(WORK_CONFIGURE, true);
    }

    /**
     * A null bundle keeps any city stored by an earlier onCustomize call.
     */
    public void onCustomize(Bundle bundle) {
        mCallState = CALL_STATE_CUSTOMIZE_CALLED;
        if (bundle != null) {
            mCustomizedCityId = bundle.getString(CUSTOMIZE_KEY_CITY_ID);
            mCustomizedCityName = bundle.getString(CUSTOMIZE_KEY_CITY_NAME);
        }
        postWork(WORK_CONFIGURE, true);
    }

    public void onStart() {
        // Only the first onStart acts; after that the state stays STARTED and later calls do
        // nothing.
        if (mCallState != CALL_STATE_STARTED_CALLED) {
            if (mCallState == CALL_STATE_CONFIGURE_CALLED
                    || mCallState == CALL_STATE_CUSTOMIZE_CALLED) {
                mCallState = CALL_STATE_STARTED_CALLED;
            } else {
                mCallState = CALL_STATE_STARTED_CALLED;
                postWork(WORK_CONFIGURE, true);
            }
        }
    }

    /**
     * Component focus gained callback.
     *
     * Registers for results from the weather service.
     */
    public void onFocus() {
        // The action is suffixed with this widget's UUID, so only broadcasts meant for this widget
        // match. Senders must hold the update-weather permission named here.
        final IntentFilter intentFilter = new IntentFilter("com.velnenor.weatherservice.action.ACTION_RESULT_FILTER"
                + mWidgetUUID.toString());
        mContext.registerReceiver(mWeatherServiceBroadcastReceiver, intentFilter,
                "com.velnenor.weatherservice.UPDATE_WEATHER", null);
    }

    /**
     * Component defocus callback.
     */
    public void onDefocus() {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, for
            // example after a defocus with no prior focus.
            mContext.unregisterReceiver(mWeatherServiceBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
    }

    /**
     * Component destroy callback.
     *
     */
    public void onDestroy() {
        // The stop request identifies this widget by UUID. The receiver is unregistered first so a
        // final broadcast cannot trigger a recreate.
        Intent intent = new Intent(mContext, WeatherService.class);
        intent.setAction("com.velnenor.weatherservice.action.ACTION_STOP");
        intent.putExtra("com.velnenor.weatherservice.extra.EXTRA_CLIENT_UUID", mWidgetUUID.toString());
        try {
            mContext.unregisterReceiver(mWeatherServiceBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
        mContext.startService(intent);
    }

    /**
     * Shows the appropriate loading indicator depending on if we already have any data shown.
     *
     * @param hasValidWeatherData If we already have valid weatherdata shown
     */
    private void showLoadingIndicator(boolean hasValidWeatherData) {
        // The two spinners are mutually exclusive: one is hidden before the other is shown, and
        // visibility checks avoid restarting one that is already running.
        if (hasValidWeatherData) {
            if (mPreLoadingIndicator.isVisible()) {
                mPreLoadingIndicator.hide(mScheduler);
            }
            if (!mLoadingIndicator.isVisible()) {
                mLoadingIndicator.show(mScheduler);
            }
        } else {
            if (mLoadingIndicator.isVisible()) {
                mLoadingIndicator.hide(mScheduler);
            }
            if (!mPreLoadingIndicator.isVisible()) {
                mPreLoadingIndicator.show(mScheduler);
            }
        }

    }

    /**
     * Hide any visible loading indicator
     */
    private void hideLoadingIndicator() {
        if (mPreLoadingIndicator.isVisible()) {
            mPreLoadingIndicator.hide(mScheduler);
        }
        if (mLoadingIndicator.isVisible()) {
            mLoadingIndicator.hide(mScheduler);
        }
    }

    /**
     * Subclasses must schedule a call to recreateAsync; the result receiver and the broadcast
     * receiver rely on it to redraw after new data arrives.
     */
    protected abstract void postRecreate();

    /**
     * Subclasses must run workAsync for the given work name; instant is true for configuration
     * work and false for the update request.
     */
    protected abstract void postWork(String work, boolean instant);

    protected abstract void startExpandedActivity(Intent intent);

    protected abstract void setFocusable(boolean focusable);

    /**
     * Checks whether a click on the given component is handled, and optionally performs it.
     *
     * @param id The component id.
     * @param doAction If we should execute the action if it is a click
     * @return True if a registered click occurred otherwise false.
     */
    public boolean evaluateClick(String id, boolean doAction) {
        // Do not allow performing click actions that quickly after another
        if (!mIsComponentStartedOnce) {
            // A click is acted on only when it falls outside CLICK_INTERVAL of the previous one.
            // With a last click at 5000, a click at 5600 is rejected (6000 > 5600) and one at 6100
            // passes. Queries with doAction false bypass the timing check.
            return false;
        } else if (doAction) {
            final long time = SystemClock.uptimeMillis();
            if (mLastClick + CLICK_INTERVAL > time && mLastClick < time) {
                return false;
            } else {
                mLastClick = SystemClock.uptimeMillis();
            }
        }
        boolean clickRegistered = false;
        // Before setup, every element counts as clickable. The CTA dialog, with Location and
        // MainConfiguration as follow-ups, opens unless the CTA state is 1 or data-allowed is 2;
        // in those cases the location picker opens directly.
        if (mViewState == VIEW_STATE_NOT_SET_UP) {
            clickRegistered = true;
            if (doAction) {
                if (mSettings.getCtaState() != 1
                        && mSettings.getDataAllowed() != 2) {
                    launchConfigActivity(mContext, mWidgetUUID, CtaDialogActivity.class,
                            LocationActivity.class, MainConfigurationActivity.class);
                } else {
                    launchConfigActivity(mContext, mWidgetUUID, LocationActivity.class, null, null);
                }
            }
        } else if ((mViewState == VIEW_STATE_RECONFIGURED || mViewState == VIEW_STATE_ERROR)
                && "CurrentWeatherButton".equals(id)) {
            // In the reconfigured or error state, only the current-weather button responds, and
            // only when the CTA state is 2 and data-allowed is not 2; it then opens the CTA dialog
            // with no follow-ups.
            clickRegistered = mSettings.getCtaState() == 2
                    && mSettings.getDataAllowed() != 2;
            if (doAction && clickRegistered) {
                launchConfigActivity(mContext, mWidgetUUID, CtaDialogActivity.class,
                        null, null);
            }
        } else if (mViewState == VIEW_STATE_OK) {
            switch (id) {
                case "CurrentWeatherButton":
                    if (doAction) {
                        // A short widget expands into a separate activity, handing over the
                        // condition animation's saved setup and its paused time so the animation
                        // can continue there. A taller widget posts an update instead.
                        if (isExpandable()) {
                            Intent intent = new Intent();
                            Bundle animationBundle = new Bundle();

                            Recreatable recreatable = (Recreatable)mCurrentWeatherLayout
                                .findById("ConditionAnimation");
                            Bundle setup = null;
                            if (recreatable != null) {
                                setup = recreatable.saveToBundle();
                            }
                            if (setup != null) {
                                animationBundle.putBundle(
                                        "AnimationSetupBundle", setup);
                            }

                            mCurrentWeatherLayout.pauseAnimation();
                            animationBundle.putLong("AnimationTime",
                                    mCurrentWeatherLayout.getAnimationTime());
                            intent.putExtra("AnimationBundle",
                                    animationBundle);
                            intent.putExtra("WidgetId",
                                    mWidgetUUID.toString());
                            startExpandedActivity(intent);
                        } else {
                            postWork(WORK_UPDATE_WEATHER, false);
                        }
                    }
                    clickRegistered = true;
                    break;
                case "DayNightLink":
                    // The forecast links count as clickable only once a weather set has arrived,
                    // because the URLs come from it.
                    if (mWeatherSet != null) {
                        if (doAction) {
                            Utils.launchUrl(mContext, mWeatherSet.getCurrentUrl());
                        }
                        clickRegistered = true;
                    }
                    break;
                case "ThreeDayLink1":
                    if (mWeatherSet != null) {
                        if (doAction) {
                            Utils.launchUrl(mContext, mWeatherSet.getForecastUrl(1));
                        }
                        clickRegistered = true;
                    }
                    break;
                case "ThreeDayLink2":
                    if (mWeatherSet != null) {
                        if (doAction) {
                            Utils.launchUrl(mContext, mWeatherSet.getForecastUrl(2));
                        }
                        clickRegistered = true;
                    }
                    break;
                case "ThreeDayLink3":
                    if (mWeatherSet != null) {
                        if (doAction) {
                            Utils.launchUrl(mContext, mWeatherSet.getForecastUrl(3));
                        }
                        clickRegistered = true;
                    }
                    break;
                case "FifteenDayLink":
                    if (mWeatherSet != null) {
                        if (doAction) {
                            Utils.launchUrl(mContext, mWeatherSet.getExtendedForecastUrl());
                        }
                        clickRegistered = true;
                    }
                    break;
                case "SettingsButton":
                    // The settings button is always clickable in OK state; a missing activity is
                    // only logged.
                    clickRegistered = true;
                    if (doAction) {
                        try {
                            Intent intent = new Intent(mContext,
                                    MainConfigurationActivity.class);
                            intent.putExtra("WidgetId",
                                    mWidgetUUID.toString());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("WidgetId",
                                    mWidgetUUID.toString());
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.w(TAG, "Settings activity not found." + anfe);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return clickRegistered;
    }

    /**
     * Get the current Animation bundle (state and random values/values of random functions)
     *
     * @return The animation bundle.
     */
    @Override
    public Bundle getAnimationSetupBundle() {
        // Returns null unless the state is OK and the condition animation exists and produces a
        // bundle.
        Bundle retSetupBundle = null;
        if (mViewState == VIEW_STATE_OK) {

            Recreatable layout = (Recreatable)mCurrentWeatherLayout
                    .findById("ConditionAnimation");
            if (layout != null) {
                Bundle setup = layout.saveToBundle();
                if (setup != null) {
                    retSetupBundle = setup;
                }
            }
        }
        return retSetupBundle;
    }

    /**
     * Update the animation time after resume.
     *
     * @param animationTime The current animation time.
     * @param setup The Animation bundle, will be null if state isn't available
     */
    @Override
    public void updateAnimation(long animationTime, Bundle setup) {
        // Restores the time handed back after resume. A null setup keeps the animation's current
        // random state.
        mCurrentWeatherLayout.setAnimationTime(animationTime);
        if (setup != null) {
            mCurrentWeatherLayout.setReceivedBundle(setup);
        }
    }

    @Override
    public long getInternalAnimationTime() {
        // Reads the time captured when evaluateClick paused the animation before expanding.
        return mCurrentWeatherLayout.getPausedAnimationTime();
    }

    /**
     * Check if we should be able to expand for more details
     *
     * @return True if we can expand
     */
    private boolean isExpandable() {
        // One or two rows can expand; at three or more rows, a tap on current weather requests an
        // update instead.
        return mNumberOfCellRows < 3;
    }

    /**
     * launch the config activity until user approve CTA.
     *
     * @param context The application context.
     * @param widgetUUID the widget id
     * @param classToLaunch this can be either CtaDialogActivity or LocationActivity.
     * @param whenAllowClass The activity class to launch when allowed
     * @param whenDenyClass The activity class to launch when denied
     */
    private static void launchConfigActivity(
            Context context,
            UUID widgetUUID,
            Class<?> classToLaunch,
            Class<?> whenAllowClass,
            Class<?> whenDenyClass) {
        // The follow-up activity classes travel as Serializable extras, and each is added only
        // when non-null. NEW_TASK is required because the context may not be an Activity.
        Intent intent = new Intent(context, classToLaunch);
        if (whenAllowClass != null) {
            intent.putExtra("classToCallWhenAllow", whenAllowClass);
        }
        if (whenDenyClass != null) {
            intent.putExtra("classToCallWhenDeny", whenDenyClass);
        }
        intent.putExtra("WidgetId", widgetUUID.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Log.w(TAG, "Activity not found exception");
        }
    }

    /**
     * Resolves a CTA state of 0 the same way handleNotSetUp does and saves it. It returns the
     * stored state unchanged when it is already set.
     */
    private int setupCta(Settings settings) {
        int ctaState = settings.getCtaState();
        if (ctaState == 0) {
            if (CtaUtils.isCtaPackageInstalled(mContext)) {
                ctaState = 2;
                settings.setCtaState(ctaState);
            } else {
                ctaState = 1;
                settings.setDataAllowed(2);
            }
            settings.setCtaState(ctaState);
            settings.save(mContext);
        }
        return ctaState;
    }

    /**
     * Receiver to get notified when our update has ended
     */
    private class WeatherServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast schedules a recreate; the intent's contents are not read.
            postRecreate();
        }
    }

}
