package com.sonyericsson.advancedwidget.weather.wide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.settings.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.expandablewidget.RequestCallback;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.sonyericsson.uicomponents.util.Worker;
import com.velnenor.weatherservice.forecast.WeatherSet;
import com.velnenor.weatherservice.service.WeatherService;
import com.velnenor.weatherservice.settings.Settings;

import java.util.UUID;

/**
 * This widget shows detailed weather information.
 */
public class WideWeatherExpandedView extends View {

    /**
     * The tag for debug.
     */
    public static final String TAG = WideWeatherExpandedView.class.getSimpleName();

    /**
     * The height of the fifteen day plate relative to the plate height.
     */
    public static final float FIFTEENDAY_HEIGHT = 0.37f;

    /**
     * The current application state (being opened animation).
     */
    private static final int STATE_OPENING = 0;

    /**
     * The current application state (opened).
     */
    private static final int STATE_OPENED = 1;

    /**
     * The current application state (being closed). The activity must
     * terminate itself directly.
     */
    private static final int STATE_CLOSING = 2;

    /**
     * The current application state (closed). The activity must terminate
     * itself directly.
     */
    private static final int STATE_CLOSED = 3;

    /**
     * The allowed tolerance of the position animation.
     */
    public static final float POSITION_TOLERANCE = 0.01f;

    /**
     * The allowed tolerance of the velocity animation.
     */
    public static final float VELOCITY_TOLERANCE = 0.02f;

    /**
     * The widget id as supplied by the framework to the widget provider.
     */
    protected final UUID mWidgetUUID;

    /**
     * The activity associated with this view.
     */
    protected final WideWeatherExpandedActivity mActivity;

    /**
     * The current rendering content.
     */
    protected Container mContent;

    /**
     * The current screen shot.
     */
    protected Image3d mAnimScreenshot;

    /**
     * The current widget content.
     */
    protected Container mWidgetContent;

    /**
     * The current loading indicator view
     */
    protected LoadingIndicator mLoadingIndicator;

    /**
     * The condition animation setup passed in the start bundle.
     */
    private final Bundle mAnimationSetup;

    /**
     * The animation time passed in the start bundle.
     */
    private final long mAnimationTime;

    /**
     * The root scheduler.
     */
    protected final Scheduler mScheduler;

    /**
     * The current selection.
     */
    protected Selection mSelection;

    /**
     * The weather update worker.
     */
    private final Worker mUpdateWeatherWorker = Worker.obtain(10);

    /**
     * The current application state.
     */
    protected int mState;

    /**
     * The last background task.
     */
    protected Scheduler.Task mBackgroundTask;

    /**
     * The vertical start position of the widget on screen.
     */
    protected float mWidgetY;

    /**
     * The horizontal start position (center) of the widget on screen.
     */
    protected float mWidgetX;

    /**
     * True if this language is displayed right-to-left.
     */
    protected boolean mIsRtlLanguage;

    /**
     * The widget width in pixels.
     */
    private final float mWidgetWidth;

    /**
     * The widget height in pixels.
     */
    private final float mWidgetHeight;

    /**
     * The widget margin in pixels.
     */
    private final RectF mWidgetMargin;

    /**
     * The plate width in pixels.
     */
    private final float mPlateWidth;

    /**
     * The current weather height.
     */
    private final float mCurrentWeatherHeight;

    private final float mPlateHeight;

    /**
     * Whether the layout has been created.
     */
    protected boolean mLayoutCreated;

    /**
     * Set to true when the opening animation has run to completion.
     */
    protected boolean mReadyForFoldOutAnimation;

    /**
     * Whether the widget has one or two rows.
     */
    private final boolean mIsTwoRowWidget;

    /**
     * The expanded view factor. Define the position of widget when user tapped
     * in the widget and when the application start.
     */
    private final float mExpandedYPosition;

    /**
     * The result receiver used to receive data from the weather service.
     */
    private ResultReceiver mReceiver;

    /**
     * The latest weather set.
     */
    private WeatherSet mWeatherSet;

    protected TimeLabel mTimeLabel;

    /**
     * Whether the weather data is being updated.
     */
    protected volatile boolean mIsUpdatingWeather;

    /**
     * Whether the cached weather is being loaded.
     */
    protected volatile boolean mIsLoadingCachedWeather;

    private final Settings mSettings;

    /**
     * Initializes this view.
     *
     * @param activity The parent activity.
     * @param widgetUuid The widget UUID.
     * @param animationSetup The animation setup bundle.
     * @param widgetWidth The current widget width.
     * @param widgetHeight The current widget height.
     * @param marginLeft The current widget's left margin.
     * @param marginTop The current widget's top margin.
     * @param marginRight The current widget's right margin.
     * @param marginBottom The current widget's bottom margin.
     */
    public WideWeatherExpandedView(WideWeatherExpandedActivity activity, UUID widgetUuid,
            Bundle animationSetup, int widgetWidth, int widgetHeight, int marginLeft,
            int marginTop,
            int marginRight, int marginBottom) {
        super(activity);

        Resources res = getResources();

        mWidgetWidth = widgetWidth;
        mWidgetHeight = widgetHeight;
        mWidgetMargin = new RectF(marginLeft, marginTop, marginRight, marginBottom);
        mPlateWidth = mWidgetWidth - marginRight - marginLeft;
        // A two-row widget splits its inner height between the current weather and the first
        // plate, e.g. 400 px inner height gives 200 px each; a one-row widget uses the whole inner
        // height for current weather and a fixed dimension for the plates.
        int rows = Utils.getNumberOfRows(res, (int) mWidgetHeight - marginTop - marginBottom);
        if (rows > 1) {
            mIsTwoRowWidget = true;
            mCurrentWeatherHeight = (mWidgetHeight - marginTop - marginBottom) / 2;
            mPlateHeight = mCurrentWeatherHeight;
        } else {
            mIsTwoRowWidget = false;
            mCurrentWeatherHeight = mWidgetHeight - marginTop - marginBottom;
            mPlateHeight = res.getDimensionPixelSize(R.dimen.w_singlerow_expanded_plate_height);
        }

        mExpandedYPosition = res.getFraction(R.dimen.w_expanded_y_position, 1, 0);
        mActivity = activity;
        mWidgetUUID = widgetUuid;
        mAnimationSetup = animationSetup.getBundle("AnimationSetupBundle");
        mAnimationTime = animationSetup.getLong("AnimationTime", -1);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        BitmapUtils.setupDensityEmulation(mActivity);
        BitmapUtils.setDefaultBitmapDensity(res.getInteger(R.integer.w_bitmap_dpi));

        mContent = new Container() {
            @Override
            public void invalidate() {
                WideWeatherExpandedView.this.invalidate();
            }
        };

        mScheduler = new Scheduler();
        mLoadingIndicator = new LoadingIndicator(res, R.drawable.spinner_black_16) {
            @Override
            public void update(long timePassed) {
                super.update(timePassed);
                // The dirty rectangle is rounded outwards, floor for the origin and ceil for the
                // far edge, so a spinner at a fractional position is fully redrawn.
                int l = (int)Math.floor(getScreenX());
                int t = (int)Math.floor(getScreenY());
                int r = (int)Math.ceil(l + getWidth());
                int b = (int)Math.ceil(t + getHeight());
                WideWeatherExpandedView.this.invalidate(l, t, r, b);
            };
        };
        // SCREEN blending lightens only, so the spinner is drawn as a highlight over the plate
        // below it.
        PorterDuffXfermode screenHighlightMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        mLoadingIndicator.getPaint().setXfermode(screenHighlightMode);
        mLoadingIndicator.setId("LoadingIndicator");

        mBackgroundTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long timePassed) {
                // update timer if applicable
                if(mTimeLabel != null &&
                        mTimeLabel.refresh()) {
                    invalidate();
                }

                // update weather if needed
                WeatherSet weatherSet = mWeatherSet;
                // The background task is checked on each scheduler update and starts a new weather
                // update only when the current set asks for one; returning true keeps the task
                // scheduled for the next update.
                if (weatherSet != null && weatherSet.isUpdateNeeded(false)) {
                    updateWeather();
                }

                return true;
            }
        };

        Handler handler = new Handler();
        mReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case WeatherService.RESULTCODE_START_UPDATE:
                        mLoadingIndicator.show(mScheduler);
                        break;

                    case WeatherService.RESULTCODE_DATA_RECEIVED:
                        // The class loader must be set before getParcelable so the bundle can
                        // unmarshal the WeatherSet class.
                        resultData.setClassLoader(WeatherSet.class.getClassLoader());
                        WeatherSet weatherSet;
                        weatherSet = resultData.
                                getParcelable("com.velnenor.weatherservice.extra.RESULT_WEATHER_SET");
                        mWeatherSet = weatherSet;
                        int state = resultData.getInt("com.velnenor.weatherservice.extra.RESULT_SETUP_STATE");
                        // A setup state of 0 leaves the stored settings untouched; any other value
                        // is saved.
                        if (state != 0) {
                            mSettings.setSetupState(state);
                            mSettings.save(getContext());
                        }
                        onDataReceived(
                                resultData.getBoolean("com.velnenor.weatherservice.extra.RESULT_ERROR"),
                                weatherSet);
                        break;

                    case WeatherService.RESULTCODE_ABORTED:
                        mIsLoadingCachedWeather = false;
                        mIsUpdatingWeather = false;
                        mLoadingIndicator.hide(mScheduler);
                        break;

                    default:
                        break;
                }
            }
        };

        // Create the selection object
        mSelection = new Selection();
        mSelection.setHighlightSelection(res, R.drawable.focus_highlight);
        setOnFocusChangeListener(mSelection);
        setOnKeyListener(mSelection);
        setFocusable(true);

        mState = STATE_OPENING;
        mIsRtlLanguage = BidiUtil.isRtlAlphabet(activity);
        mSettings = new Settings(mWidgetUUID);
        mSettings.initSync(getContext());
    }

    /**
     * Lifecycle callback.
     */
    public void onStart() {

    }

    /**
     * Lifecycle callback.
     */
    public void onResume() {
        // In the closing state the activity finishes as soon as it comes back to the foreground or
        // is paused, instead of waiting for the close animation.
        if (mState == STATE_CLOSING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * Lifecycle callback.
     */
    public void onPause() {
        if (mState == STATE_CLOSING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * Lifecycle callback.
     */
    public void onStop() {
        // STATE_CLOSED is checked so that a repeated stop does not ask the widget to be shown
        // again or release the weather layout twice.
        if (mState != STATE_CLOSED) {
            mState = STATE_CLOSED;
            mActivity.requestShowWidget(null);
            // The scheduler is blocked before its tasks are removed so that no pending animation
            // or background task runs once the view has stopped.
            mScheduler.block();
            mScheduler.unscheduleAllTasks();

            // Free up the resources from the animated weather
            CurrentWeatherLayout weatherLayout = getCurrentWeatherLayout();
            if (weatherLayout != null) {
                weatherLayout.release();
            }
        }
    }

    /**
     * Lifecycle callback.
     */
    public void onDestroy() {
    }

    /**
     * Starts a new weather update if it is allowed.
     */
    protected void updateWeather() {
        // The flag keeps at most one update request in flight; it is cleared by result code 91 or
        // by valid, current data in onDataReceived.
        if (!mIsUpdatingWeather) {
            mIsUpdatingWeather = true;
            Intent callWeatherServiceIntent = new Intent(getContext(), WeatherService.class);
            callWeatherServiceIntent.setAction(
                    "com.velnenor.weatherservice.action.UPDATE_WEATHER");
            callWeatherServiceIntent.putExtra(
                    "com.velnenor.weatherservice.extra.EXTRA_RESULT_RECEIVER",
                    mReceiver);
            callWeatherServiceIntent.putExtra("com.velnenor.weatherservice.extra.EXTRA_SETTINGS", mSettings);
            getContext().startService(callWeatherServiceIntent);
        }
    }

    /**
     * Notifies the view that it has new data.
     *
     * @param weatherSet The weather set that should be used to fill the view.
     */
    protected void onDataReceived(final boolean error, final WeatherSet weatherSet) {
        CurrentWeatherLayout weatherLayout = getCurrentWeatherLayout();
        // Without a layout or with invalid data the view closes without animation; close only
        // finishes the activity unless the view is already opened.
        if (weatherLayout != null &&
                weatherSet != null && weatherSet.hasValidData()) {
            mLoadingIndicator.hide(mScheduler);

            // Check if location provider is enabled
            boolean locationProviderEnabled = false;
            if (mSettings.isUseMyLocation()) {
                LocationManager lm = (LocationManager)mActivity.
                        getSystemService(Context.LOCATION_SERVICE);
                locationProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            // Old data keeps mIsUpdatingWeather set, so the periodic background task does not
            // start another update while the network error status is shown.
            if (weatherSet.isOld()) {
                mIsLoadingCachedWeather = false;
                String lastUpdatedText = Utils.getLastUpdatedText(getContext(),
                        weatherSet.getLastUpdateSuccess(),
                        weatherSet.getGmtOffset());
                weatherLayout.showErrorStatus("NetworkErrorStatus",
                        lastUpdatedText);
            } else if(mSettings.isUseMyLocation() && !locationProviderEnabled) {
                weatherLayout.showErrorStatus("LocationErrorStatus",
                        mActivity.getString(R.string.location_disabled));
            } else {
                mIsUpdatingWeather = false;
                if(weatherSet.getLastState() == 0) {
                    weatherLayout.hideAllErrorStatuses();
                }
            }

            mTimeLabel = weatherLayout.getBottomLeftLabel();
            mTimeLabel.setGmtOffset(weatherSet.getGmtOffset());
            mTimeLabel.refresh();

            weatherLayout.setDisplayRealfeel(mSettings.isShowRealFeel());

            String cityName = weatherSet.getLocation().getCity();
            // An empty city name from the service falls back to the name stored in the settings.
            if (cityName.equals("")) {
                cityName = mSettings.getCityName();
            }

            // When the layout needs recreating, its animation is paused and released here and
            // recreated only after the plates are refreshed and the fold-out has started.
            boolean needRecreate = weatherLayout.refresh(weatherSet, cityName, false);
            if (needRecreate) {
                weatherLayout.pauseAnimation();
                weatherLayout.release();
            }

            // Update the plates with new weather data
            refreshPlateLayouts(weatherSet);

            // Start the fold out animation if this is the first time that we
            // receive weather for this animation.
            if (mReadyForFoldOutAnimation && mState != STATE_OPENED) {
                mReadyForFoldOutAnimation = false;
                if (weatherLayout.isSupportingContinuousAnimation()) {
                    weatherLayout.setAnimationTime(mAnimationTime);
                }
                weatherLayout.setVisible(true);

                // Replace the widget screen shot with the highlight component
                mWidgetContent.removeChild(mAnimScreenshot);
                mContent.addChild(mSelection);
                mSelection.resetSelection();

                // Start the sequential fold-out animation
                startFoldOutAnimation();

            }

            if (needRecreate) {
                try {
                    weatherLayout.recreate(mScheduler);
                } catch (InterruptedException e) {
                    // ignore...
                }
                // The animation resumes only when opened; during the fold-out, onOpened resumes it
                // once the last plate has finished flipping.
                if (mState == STATE_OPENED) {
                    weatherLayout.resumeAnimation();
                }
            }

            invalidate();

        } else {
            close(false, false);
        }
    }

    /**
     * Gets the current weather layout.
     *
     * @return The current weather layout.
     */
    protected CurrentWeatherLayout getCurrentWeatherLayout() {
        return (CurrentWeatherLayout)mContent.findById("CurrentWeather");
    }

    /**
     * Gets the Day-Night layout based on whether it will be displayed on the top row or
     * not.
     *
     * @return The day night layout.
     */
    protected DayNightLayout getDayNightLayout() {
        DayNightLayout layout = mIsTwoRowWidget ?
                (DayNightLayout)mWidgetContent.findById("DayNightLayout") : (DayNightLayout)mContent
                        .findById(
                        "DayNightLayout");

        return layout;
    }

    /**
     * Lifecycle callback.
     */
    public void onUserLeaveHint() {
        if (mState == STATE_OPENED) {
            close(false, false);
        } else if (mState == STATE_OPENING && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * Gets the transformed position of the expanded view.
     *
     * @return The target position of the expanded view.
     */
    protected PointF getTargetPosition() {
        // The expanded y is a fraction of the view height measured below the status bar, e.g. 0.1
        // of 1800 px plus a 60 px bar gives 240.
        float viewFactorScreenPosition = getHeight() * mExpandedYPosition;
        int dy = mActivity.getStatusBarHeight() + (int)viewFactorScreenPosition;
        return new PointF(mWidgetX, dy);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout is created once, on the first onLayout, because the widget bounds and view size
        // are needed; createLayout's task leads to setupLayout, which sets the same flag again.
        if (!mLayoutCreated) {
            createLayout();
            mLayoutCreated = true;
        }
    }

    /**
     * Creates the widget layout.
     */
    private void createLayout() {
        // Read the widget position information from the activity
        Rect bounds = mActivity.getWidgetScreenBounds();
        // Below API level 19 the bounds include the status bar and are shifted up so that they are
        // relative to the content layer.
        if (Build.VERSION.SDK_INT < 19) {
            // Below API level 19 the bounds are moved up by the status bar
            // height to make them relative to the content layer.
            bounds.offset(0, -mActivity.getStatusBarHeight());
        }
        mWidgetX = (bounds.right + bounds.left) / 2.0f;
        mWidgetY = bounds.top;

        // Create the widget content container (holds the widget margins)
        mWidgetContent = new Container();

        // The weather content is part of this layout so we should set the size
        // and everything here.
        mContent.setSize(mWidgetWidth, mWidgetHeight);
        mWidgetContent.setSize(mWidgetWidth, mWidgetHeight);

        // Set the weather content margins
        mWidgetContent.setMargin(mWidgetMargin);

        // Add the weather content to the top level container
        mContent.addChild(mWidgetContent);

        // Make sure that the weather content is centered on the top level
        // container
        mWidgetContent.layout(mContent, 0.5f, 0.5f, 0.5f, 0.5f);

        // Create the weather snapshot component
        Bitmap screenshot = mActivity.getWidgetSnapshot();
        mAnimScreenshot = new Image3d(screenshot);
        mAnimScreenshot.setRotationEnabled(false);
        // Add the screenshot component as the first child to the weather content
        // component
        mWidgetContent.addChild(mAnimScreenshot);

        // Align the whole content to the top of the screen (the below values
        // means that the coordinate is relative to half the width but still at
        // the top of the 'screen')
        mContent.setPosition(mWidgetX, mWidgetY, 0.5f, 0f);

        // Align the screenshot to the top center position (of the weather
        // content).
        mAnimScreenshot.layout(mWidgetContent, 0.5f, 0f, 0.5f, 0f);

        // Schedule the running task (the running task will only run once)
        // This task will be the one that runs the object layout creation.
        mScheduler.scheduleRunningTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long timePassed) {
                onFirstDraw(timePassed);
                return false;
            }
        });
    }

    /**
     * Setups the layout.
     */
    protected void setupLayout() {
        mSelection.setSize(mContent.getInnerWidth(), mContent.getInnerHeight());

        if (Settings.isLocationValid(mSettings)) {
            // Only one cached-weather load is requested at a time; the flag is cleared by result
            // code 91 or by old data in onDataReceived.
            if (!mIsLoadingCachedWeather) {
                mIsLoadingCachedWeather = true;
                Intent callWeatherServiceIntent = new Intent(getContext(), WeatherService.class);
                callWeatherServiceIntent.setAction(
                        "com.velnenor.weatherservice.action.ACTION_LOAD_CACHED_WEATHER");
                callWeatherServiceIntent.putExtra(
                        "com.velnenor.weatherservice.extra.EXTRA_RESULT_RECEIVER",
                        mReceiver);
                callWeatherServiceIntent.putExtra("com.velnenor.weatherservice.extra.EXTRA_SETTINGS", mSettings);
                getContext().startService(callWeatherServiceIntent);
            }

            CurrentWeatherLayout currentWeatherLayout = new CurrentWeatherLayout(
                    mActivity.getApplicationContext(),
                    mIsTwoRowWidget ? 1 : 0,
                    mSelection) {

                @Override
                public boolean isButtonEnabled(String linkId) {
                    return true;
                }

                @Override
                public void onButtonActivate(String linkId) {
                    // Simply close the current widget
                    onBackPressed();
                }
            };

            currentWeatherLayout.setSize(mPlateWidth, mCurrentWeatherHeight);
            currentWeatherLayout.setId("CurrentWeather");
            currentWeatherLayout.setVisible(false);
            currentWeatherLayout.setReceivedBundle(mAnimationSetup);
            mWidgetContent.addChild(currentWeatherLayout);
            currentWeatherLayout.layoutInside(mWidgetContent, 0.5f, 0f, 0.5f, 0f);
            currentWeatherLayout.layoutComponents();

            // Setup the following plates
            setupPlateLayouts();

            mContent.addChild(mLoadingIndicator);
            // The loading indicator sits just outside the top-right corner of the current weather
            // layout.
            mLoadingIndicator.layoutInside(currentWeatherLayout, 1.0f, 0, 1.1f, -0.1f);

            // Mirroring runs after every child has been added so that the whole tree is flipped
            // for right-to-left languages.
            if (mIsRtlLanguage) {
                mContent.mirrorLayout();
            }
        }

        mLayoutCreated = true;
        invalidate();

    }

    /**
     * Called on the first scheduler update; hides the real widget and starts
     * the opening animation.
     *
     * @param timePassed The elapsed time since last call
     */
    protected void onFirstDraw(long timePassed) {
        mActivity.requestHideWidget(null);
        startOpenAnimation();
        invalidate();
    }

    /**
     * Setups all of the following plate layouts.
     */
    public void setupPlateLayouts() {
        Context context = mActivity.getApplicationContext();
        CurrentWeatherLayout currentWeatherLayout = getCurrentWeatherLayout();

        // Create the top plate
        int type = mIsTwoRowWidget ? 3 : 2;
        DayNightLayout dayNightLayout = new DayNightLayout("DayNightLayout", context, type,
                mSelection) {
            @Override
            public boolean isButtonEnabled(String linkId) {
                return evaluateClick(linkId, false);
            }

            @Override
            public void onButtonActivate(String linkId) {
                evaluateClick(linkId, true);
            }
        };

        // The top plate should be added to the weather layout (otherwise use
        // this layout as a parent)
        if (mIsTwoRowWidget) {
            mWidgetContent.addChild(dayNightLayout);
        } else {
            mContent.addChild(dayNightLayout);
        }

        dayNightLayout.setSize(mPlateWidth, mPlateHeight);
        dayNightLayout.setPivotPoint(0.5f, 0);
        dayNightLayout.layout(currentWeatherLayout, 0.5f, 1f, 0.5f, 0f);
        dayNightLayout.layoutComponents();

        if (!mIsTwoRowWidget) {
            // Make the top plate invisible when it is showing in a one row
            // widget
            dayNightLayout.setVisible(false);
        }

        // Create the middle plate
        ThreeDayLayout threeDayLayout = new ThreeDayLayout("ThreeDayLayout", context, mSelection) {
            @Override
            public boolean isButtonEnabled(String linkId) {
                return evaluateClick(linkId, false);
            }

            @Override
            public void onButtonActivate(String linkId) {
                evaluateClick(linkId, true);
            }
        };
        mContent.addChild(threeDayLayout);
        threeDayLayout.setVisible(false);
        threeDayLayout.setSize(mPlateWidth, mPlateHeight);
        threeDayLayout.setPivotPoint(0.5f, 0);
        threeDayLayout.layoutComponents();

        // Create the last plate
        FifteenDayLayout fifteenDayLayout = new FifteenDayLayout("FifteenDayLayout", context,
                mSelection) {
            @Override
            public boolean isButtonEnabled(String linkId) {
                return evaluateClick(linkId, false);
            }

            @Override
            public void onButtonActivate(String linkId) {
                evaluateClick(linkId, true);
            }
        };
        mContent.addChild(fifteenDayLayout);
        fifteenDayLayout.setVisible(false);
        // The fifteen-day plate is 37% of the plate height, e.g. 200 px plates give a 74 px
        // fifteen-day plate.
        final float fifteendayPlateHeight = mPlateHeight * FIFTEENDAY_HEIGHT;
        fifteenDayLayout.setSize(mPlateWidth, fifteendayPlateHeight);
        fifteenDayLayout.layoutComponents();
        fifteenDayLayout.setPivotPoint(0.5f, 0);

        Selection.SelectionItem animatedWeatherComponent
                = (Selection.SelectionItem)currentWeatherLayout.findById("CurrentWeatherButton");
        Selection.SelectionItem dayNightComponent = (Selection.SelectionItem)dayNightLayout.findById("DayNightLink");
        Selection.SelectionItem threeDayComponent01 = (Selection.SelectionItem)threeDayLayout
                .findById("ThreeDayLink1");
        Selection.SelectionItem threeDayComponent02 = (Selection.SelectionItem)threeDayLayout
                .findById("ThreeDayLink2");
        Selection.SelectionItem threeDayComponent03 = (Selection.SelectionItem)threeDayLayout
                .findById("ThreeDayLink3");
        Selection.SelectionItem fifteenDayComponent = (Selection.SelectionItem)fifteenDayLayout
                .findById("FifteenDayLink");
        Selection.SelectionItem settingsComponent = (Selection.SelectionItem)fifteenDayLayout
                .findById("SettingsButton");

        // The links are given in an order taken by Selection; the items link back to themselves at
        // the edges so focus stays inside the plates.
        animatedWeatherComponent.setLinks(animatedWeatherComponent,
                animatedWeatherComponent,
                animatedWeatherComponent,
                dayNightComponent);
        dayNightComponent.setLinks(dayNightComponent, animatedWeatherComponent, dayNightComponent,
                threeDayComponent02);
        threeDayComponent01.setLinks(threeDayComponent01, dayNightComponent, threeDayComponent02,
                fifteenDayComponent);
        threeDayComponent02.setLinks(threeDayComponent01, dayNightComponent, threeDayComponent03,
                fifteenDayComponent);
        threeDayComponent03.setLinks(threeDayComponent02, dayNightComponent, threeDayComponent03,
                settingsComponent);
        fifteenDayComponent.setLinks(fifteenDayComponent, threeDayComponent02, settingsComponent,
                fifteenDayComponent);
        settingsComponent.setLinks(fifteenDayComponent, threeDayComponent03, settingsComponent,
                settingsComponent);

        if (mIsRtlLanguage) {
            settingsComponent.mirrorLayout();
            animatedWeatherComponent.mirrorLayout();
            dayNightComponent.mirrorLayout();
            threeDayComponent01.mirrorLayout();
            threeDayComponent02.mirrorLayout();
            threeDayComponent03.mirrorLayout();
            fifteenDayComponent.mirrorLayout();
        }

        // Setup the selection. This method will automatically add the selection
        // component to the top level container.
        mSelection.setupSelection(animatedWeatherComponent);
    }

    /**
     * Refreshes the plates with new weather data and places them below each
     * other.
     *
     * @param weatherSet The weather set that should be used to fill the plates.
     */
    private void refreshPlateLayouts(WeatherSet weatherSet) {
        CurrentWeatherLayout currentWeatherLayout = getCurrentWeatherLayout();
        DayNightLayout dayNightLayout = getDayNightLayout();
        ThreeDayLayout threeDayLayout = (ThreeDayLayout)mContent.findById("ThreeDayLayout");
        FifteenDayLayout fifteenDayLayout = (FifteenDayLayout)mContent.findById("FifteenDayLayout");

        dayNightLayout.refresh(weatherSet, currentWeatherLayout.getDayTopColor(),
                currentWeatherLayout.getBottomColor());
        try {
            dayNightLayout.recreate();
        } catch (InterruptedException e) {
            // ignore...
        }

        threeDayLayout.refresh(weatherSet, currentWeatherLayout.getDayTopColor(),
                currentWeatherLayout.getBottomColor());
        try {
            threeDayLayout.recreate();
        } catch (InterruptedException e) {
            // ignore...
        }

        fifteenDayLayout.refresh(weatherSet, currentWeatherLayout.getDayTopColor(),
                currentWeatherLayout.getBottomColor());
        try {
            fifteenDayLayout.recreate();
        } catch (InterruptedException e) {
            // ignore...
        }

        // Plates are stacked in order, each under the bottom of the one before it, so they must be
        // refreshed before the layout step that uses their sizes.
        dayNightLayout.layout(currentWeatherLayout, 0.5f, 1f);
        if (currentWeatherLayout.getBackplateType().getType() == 0) {
            // Move the plate up by one pixel
            dayNightLayout.move(0f, -1f);
        }
        threeDayLayout.layout(dayNightLayout, 0.5f, 1f);
        if (dayNightLayout.getBackplateType().getType() == 3) {
            // Move the plate up by one pixel
            threeDayLayout.move(0f, -1f);
        }
        fifteenDayLayout.layout(threeDayLayout, 0.5f, 1f);
    }

    /**
     * Called when a button has been pressed.
     *
     * @param linkId The id of the link.
     * @param execute True if the click method should execute the command, false only
     *            if the method should check whether the command is allowed to execute.
     * @return Whether the button should be enabled.
     */
    protected boolean evaluateClick(final String linkId, final boolean execute) {
        switch (linkId) {
            case "CurrentWeatherButton":
                if (execute) {
                    onBackPressed();
                }
                return true;
            case "DayNightLink": {
                WeatherSet weatherSet = mWeatherSet;
                if (weatherSet != null) {
                    if (execute) {
                        Utils.launchUrl(getContext(), weatherSet.getCurrentUrl());
                    }
                    return true;
                }
            }
                break;
            case "ThreeDayLink1": {
                WeatherSet weatherSet = mWeatherSet;
                if (weatherSet != null) {
                    if (execute) {
                        Utils.launchUrl(getContext(), weatherSet.getForecastUrl(1));
                    }
                    return true;
                }
            }
                break;
            case "ThreeDayLink2": {
                WeatherSet weatherSet = mWeatherSet;
                if (weatherSet != null) {
                    if (execute) {
                        Utils.launchUrl(getContext(), weatherSet.getForecastUrl(2));
                    }
                    return true;
                }
            }
                break;
            case "ThreeDayLink3": {
                WeatherSet weatherSet = mWeatherSet;
                if (weatherSet != null) {
                    if (execute) {
                        Utils.launchUrl(getContext(), weatherSet.getForecastUrl(3));
                    }
                    return true;
                }
            }
                break;
            case "FifteenDayLink": {
                WeatherSet weatherSet = mWeatherSet;
                if (weatherSet != null) {
                    if (execute) {
                        Utils.launchUrl(getContext(), weatherSet.getExtendedForecastUrl());
                    }
                    return true;
                }
            }
                break;
            case "SettingsButton":
                if (execute) {
                    try {
                        Intent intent = new Intent(mActivity, MainConfigurationActivity.class);
                        intent.putExtra("WidgetId",
                                mWidgetUUID.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Log.w(TAG, "Settings activity not found." + anfe);
                    }
                }
                return true;
            default:
                return false;
        }

        return false;
    }

    /**
     * Closes the widget either by animating it to its original position, cross
     * fading to current widget or by simply finishing this activity.
     * <p/>
     * Note: this method can only be called once, all following calls will finish
     * this activity.
     *
     * @param viewAsScreenshot True to use a screen shot of this view to replace the real
     *            widget; false to use the current widget display as it is showing in
     *            the launcher.
     * @param playAnimation True to play an animate when closing; false to directly close
     *            the widget (no animation).
     */
    protected void close(boolean viewAsScreenshot, boolean playAnimation) {
        // Only an opened view runs the full close; any other state just finishes the activity, so
        // a second call never replays the close animation or saves the animation state twice.
        if (mState == STATE_OPENED) {
            // The state changes before any work so that touch, back and lifecycle callbacks that
            // arrive during the close animation see STATE_CLOSING and finish directly.
            mState = STATE_CLOSING;
            mActivity.dimBackground(0);
            mScheduler.unscheduleAllTasks();
            mUpdateWeatherWorker.cancelAll();

            CurrentWeatherLayout weatherLayout = getCurrentWeatherLayout();
            if (weatherLayout != null) {
                weatherLayout.pauseAnimation();
            }
            // The condition animation state and its time are passed back to the collapsed widget
            // so it can continue where the expanded view stopped.
            if (weatherLayout != null && weatherLayout.isSupportingContinuousAnimation()) {
                Recreatable animation = (Recreatable)weatherLayout
                        .findById("ConditionAnimation");

                Bundle bundle = null;
                if (animation != null) {
                    bundle = animation.saveToBundle();
                }
                Bitmap screenshot = null;
                if (viewAsScreenshot) {
                    screenshot = mWidgetContent.createBitmap(null);
                }
                long time = weatherLayout.getAnimationTime();
                mActivity.refreshCollapsedWidgetAnimation(time, bundle, screenshot);
            }
            if (playAnimation) {
                // Start the close animation. When the close animation has
                // finished this activity will be closed and the screen snapshot
                // should replace the widget.
                startCloseAnimation();
            } else if (!mActivity.isFinishing()) {
                // Simply terminate the app
                mActivity.finish();
            }
            invalidate();
        } else if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Do not process touch events if closing
        if (mState != STATE_CLOSING && !mContent.dispatchTouchEvent(event) &&
                event.getAction() == MotionEvent.ACTION_DOWN
                && mState == STATE_OPENED) {
            close(true, true);
        }

        // Always consumed so that no touch falls through to views behind this one.
        return true;
    }

    /**
     * This methodes is called when the widget opening animation has finished and
     * user interaction can start.
     */
    protected void onOpened() {
        updateWeather();

        mScheduler.scheduleDelayedTask(mBackgroundTask, 1000);

        CurrentWeatherLayout weatherLayout = getCurrentWeatherLayout();
        if (weatherLayout != null) {
            weatherLayout.resumeAnimation();
        }
    }

    /**
     * Draws this view.
     *
     * @param canvas The canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mScheduler.update();
        mContent.draw(canvas);
    }

    /**
     * Starts the opening animation. When the opening animation has finished,
     * the layout is set up and the cached weather is loaded. After the weather
     * has been received, the "fold out animation" should start.
     */
    private void startOpenAnimation() {
        mScheduler.scheduleRunningTask(new OpenAnimation());
    }

    /**
     * Starts the fold out animation.
     */
    private void startFoldOutAnimation() {
        final Image3d dayNightLayout = getDayNightLayout();
        final Image3d threeDayLayout = (Image3d)mContent.findById("ThreeDayLayout");
        final Image3d fifteenDayLayout = (Image3d)mContent.findById("FifteenDayLayout");

        // In a two-row widget the day-night plate is already visible in the widget row, so only
        // the three-day and fifteen-day plates fold out.
        if (mIsTwoRowWidget) {
            // Start fold animation
            mScheduler.scheduleRunningTask(new FlipAnimation(threeDayLayout, -90f, 0f, 100) {
                @Override
                public void onFinish() {
                    mScheduler.scheduleRunningTask(
                        new FlipAnimation(fifteenDayLayout, -90f, 0f, 100) {
                        @Override
                        public void onFinish() {
                            // Only the end of the last flip marks the view as opened, so close and
                            // touch handling stay inactive until the whole fold-out has run.
                            mState = STATE_OPENED;
                            onOpened();
                        }
                    });
                }
            });
        } else {
            // Start fold animation
            mScheduler.scheduleRunningTask(new FlipAnimation(dayNightLayout, -90f, 0f, 150) {
                @Override
                public void onFinish() {
                    mScheduler.scheduleRunningTask(
                        new FlipAnimation(threeDayLayout, -90f, 0f, 100) {
                        @Override
                        public void onFinish() {
                            mScheduler.scheduleRunningTask(
                                new FlipAnimation(fifteenDayLayout, -90f, 0f, 100) {
                                @Override
                                public void onFinish() {
                                    mState = STATE_OPENED;
                                    onOpened();
                                }
                            });
                        }
                    });
                }
            });
        }

        invalidate();
    }

    /**
     * Starts the close animation. After the close animation has run to
     * completion, the animate activity should terminate itself and display the
     * screen shot instead.
     */
    private void startCloseAnimation() {
        // Hide the selection
        mSelection.setVisible(false);

        final Image3d dayNightLayout = getDayNightLayout();
        final Image3d threeDayLayout = (Image3d)mContent.findById("ThreeDayLayout");
        final Image3d fifteenDayLayout = (Image3d)mContent.findById("FifteenDayLayout");

        // Plates fold back in the reverse order of the fold-out before the whole content moves
        // back to the widget position.
        mScheduler.scheduleRunningTask(new FlipAnimation(fifteenDayLayout, 0f, -90f, 100) {
            @Override
            public void onFinish() {
                fifteenDayLayout.setVisible(false);
                mScheduler.scheduleRunningTask(new FlipAnimation(threeDayLayout, 0f, -90f, 75) {
                    @Override
                    public void onFinish() {
                        threeDayLayout.setVisible(false);

                        if (!mIsTwoRowWidget) {
                            mScheduler.scheduleRunningTask(
                                    new FlipAnimation(dayNightLayout, 0f, -90f, 75) {
                                        @Override
                                        public void onFinish() {
                                            dayNightLayout.setVisible(false);
                                            mScheduler.scheduleRunningTask(new CloseAnimation());
                                        }
                                    });
                        } else {
                            mScheduler.scheduleRunningTask(new CloseAnimation());
                        }
                    }
                });
            }
        });
    }


    /**
     * Back button handler.
     */
    public void onBackPressed() {
        if (mState == STATE_CLOSING) {
            if (!mActivity.isFinishing()) {
                // Simply terminate the app
                mActivity.finish();
            }
        } else if (mState == STATE_OPENED) {
            close(true, true);
        }
    }

    /**
     * Closes this activity by animation its position down to the original
     * position.
     */
    private class CloseAnimation extends Animation {

        private static final int ANIMATION_STATIC_DURATION = 150;

        private static final int ANIMATION_VARIABLE_DURATION = 100;

        private final float mStartX;

        private final float mStartY;

        private final float mTargetX;

        private final float mTargetY;

        public CloseAnimation() {
            setInterpolator(new DecelerateInterpolator());
            mStartX = mWidgetX;
            mStartY = mWidgetY;

            PointF targetPosition = getTargetPosition();
            // The animation target part in pixels
            mTargetX = targetPosition.x;
            mTargetY = targetPosition.y;

            // Calculate the animation duration
            float factor = mTargetY / mActivity.getWindowBounds().height();
            int duration = ANIMATION_STATIC_DURATION + Math.round(Math.abs(factor
                    * ANIMATION_VARIABLE_DURATION));

            setDuration(duration);
        }

        @Override
        public void onUpdate(float position, float offset) {
            // Position runs from 0 to 1, so (1 - position) moves the content from the expanded
            // target back to the widget start; the close animation is the open animation played in
            // reverse.
            mContent.setPosition(mStartX + (1 - position) * (mTargetX - mStartX),
                    mStartY + (1 - position) * (mTargetY - mStartY), 0.5f, 0f);

            invalidate();
        }

        @Override
        public void onFinish() {
            // Fade out the widget screenshot.
            mScheduler.scheduleRunningTask(new Animation(30) {
                @Override
                public void onUpdate(float position, float offset) {
                    mAnimScreenshot.setAlphaf(1 - position);
                    invalidate();
                }
            });

            // Show the real widget again and finish the activity when that
            // request has completed.
            mActivity.requestShowWidget(new RequestCallback() {
                @Override
                public void onCallback(final Object response) {
                    // The callback may arrive after the activity has already been finished by
                    // another path, so finish is guarded to run at most once.
                    if (!mActivity.isFinishing()) {
                        mActivity.finish();
                        // No transition animation when returning to the
                        // launcher.
                        mActivity.overridePendingTransition(0, 0);
                    }
                }
            }, 30);

            invalidate();
        }
    }

    /**
     * Opens this activity by animating the widget from its original position
     * to the expanded position.
     */
    private class OpenAnimation extends Animation {

        private static final int ANIMATION_STATIC_DURATION = 150;

        private static final int ANIMATION_VARIABLE_DURATION = 100;

        private final float mStartX;

        private final float mStartY;

        private final float mTargetX;

        private final float mTargetY;

        public OpenAnimation() {
            setInterpolator(new DecelerateInterpolator());
            mStartX = mWidgetX;
            mStartY = mWidgetY;

            PointF targetPosition = getTargetPosition();
            // The animation target position in pixels
            mTargetX = targetPosition.x;
            mTargetY = targetPosition.y;

            // Calculate the animation duration
            float factor = mTargetY / mActivity.getWindowBounds().height();
            int duration = ANIMATION_STATIC_DURATION
                    + Math.round(Math.abs(factor * ANIMATION_VARIABLE_DURATION));

            setDuration(duration);
        }

        @Override
        public void onUpdate(float position, float deltaPosition) {
            // Linear blend from the widget's on-screen position to the expanded target, e.g. start
            // y 800 and target y 200 at position 0.5 gives y 500; the 0.5f, 0f anchors keep the
            // horizontal centre and the top edge fixed.
            mContent.setPosition(mStartX + (mTargetX - mStartX) * position,
                    mStartY + (mTargetY - mStartY) * position, 0.5f, 0f);

            invalidate();
        }

        @Override
        public void onFinish() {
            // This flag lets the first weather result in onDataReceived start the fold-out; it is
            // cleared there so the fold-out runs only once per opening.
            mReadyForFoldOutAnimation = true;
            // The layout is built on the next scheduler update rather than inside onFinish, so it
            // is created after the open animation task has ended.
            mScheduler.scheduleRunningTask(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long timePassed) {
                    setupLayout();
                    return false;
                }
            });
            invalidate();
        }
    }

    /**
     * Rotates a plate from one angle to another.
     */
    private class FlipAnimation extends Animation {

        private final Image3d mPlate;

        private final float mStartAngle;

        private final float mEndAngle;

        /**
         * Creates an animation to make the given plate rotate from
         * {@code startAngle} to {@code endAngle}.
         *
         * @param plate The plate to be flipped.
         * @param startAngle The start angle (0 for no rotation, -90 for upright rotation).
         * @param endAngle The end angle (0 for no rotation, -90 for upright rotation).
         * @param duration The duration of the animation.
         */
        public FlipAnimation(Image3d plate, float startAngle, float endAngle, int duration) {
            super(duration);
            mPlate = plate;
            mStartAngle = startAngle;
            mEndAngle = endAngle;
            // The plate is rotated to the start angle before the first frame, so a plate shown
            // here never flashes at its unrotated pose; making it visible in the constructor means
            // every plate in a chained flip appears only when its own animation is scheduled.
            mPlate.setRotation(startAngle, 0, 0);
            setInterpolator(new AccelerateDecelerateInterpolator());

            mPlate.setVisible(true);
        }

        @Override
        public void onUpdate(float position, float deltaPosition) {
            float angle = mStartAngle + (mEndAngle - mStartAngle) * position;
            mPlate.setRotation(angle, 0, 0);
            invalidate();
        }
    }

}
