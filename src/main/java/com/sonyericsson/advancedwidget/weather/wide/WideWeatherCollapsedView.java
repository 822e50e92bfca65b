/*
 * Draws a collapsed weather widget. The constructor builds a content container, an overlay
 * container (an invisible full-size button, a time label and a focus image), a loading indicator
 * and a background task, all driven by one Scheduler. On its first layout, createLayout shows the
 * setup screen when no cityId is stored; otherwise it loads a WeatherForecast and builds the
 * current-weather layout. The WeatherListener callbacks then refresh that layout, retry network
 * failures with doubling delays, or swap in a network error layout. While unfocused, the live
 * layouts are released and onDraw paints a bitmap snapshot, which a click also hands to the
 * expanded activity.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.weather.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.SemcWidget;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.WeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.velnenor.weatherservice.forecast.CurrentCondition;
import com.velnenor.weatherservice.forecast.WeatherSet;

public class WideWeatherCollapsedView extends WeatherWidgetView implements
        WeatherForecast.WeatherListener {

    public static final String CLASS_NAME = WideWeatherCollapsedView.class.getSimpleName();

    private static final boolean DEBUG_PRINT = false;

    /**
     * Number of delayed retry segments allowed before the network error screen is shown; counted
     * in mNbrNetworkRetries and reset to zero whenever fresh data arrives.
     */
    private static final int MAX_NBR_NETWORK_RETRIES = 3;

    /**
     * Base delay in milliseconds; retry n waits 2^(n-1) times this value, so the three segments
     * wait 2000, 4000 and 8000 ms.
     */
    private static final int FIRST_RETRY_DELAY = 2000;

    protected final SemcWidget mWidget;

    protected final String mSharedPreferencesId;

    /**
     * Updated from onDraw rather than by its own thread, blocked and emptied in onStop, and
     * unblocked again in onStart.
     */
    protected Scheduler mScheduler;

    /**
     * Holds whichever layout is active (weather, setup or network error), at the widget dimensions
     * around the view's midpoint.
     */
    protected Container mContent;

    /**
     * Drawn after the content but skipped while the snapshot is built, so the snapshot holds
     * content only.
     */
    protected Container mOverlays;

    protected CurrentWeatherLayout mCurrentWeatherLayout;

    /**
     * Snapshot of the content at the view's size; onDraw paints it whenever the widget is
     * unfocused, unloaded or highlighted, and click passes it to the expanded activity.
     */
    protected Bitmap mBitmapCache;

    /**
     * Carries the highlight color filter while pressed and no filter otherwise; it is applied only
     * when the snapshot is painted.
     */
    protected Paint mBitmapCachePaint;

    protected Button mButton;

    protected LoadingIndicator mLoadingIndicator;

    protected TimeLabel mTimeLabel;

    protected NinePatchImage mSelectionImage;

    /**
     * True only during the draw inside buildBitmapCache, which makes onDraw render the content
     * live and leave out the overlays.
     */
    protected boolean mBuildingBitmapCache;

    protected boolean mLayoutCreated;

    protected boolean mHighlighted;

    protected boolean mFocused;

    protected boolean mExpanded;

    protected boolean mReady;

    /**
     * Set while a layout is live in mContent; cleanup clears it and rebuilds the snapshot only if
     * it was set.
     */
    protected boolean mLoaded;

    protected boolean mNetworkError;

    /**
     * Count of the current retry sequence, advanced by onWeatherNetworkError and reset after a
     * fresh, non-cached update.
     */
    protected int mNbrNetworkRetries;

    protected WeatherForecast mForecast;

    protected Scheduler.Task mBackgroundTask;

    protected boolean mIsRtlLanguage;

    public WideWeatherCollapsedView(final SemcWidget widget, final String sharedPreferencesId) {
        super(widget.getContext());

        mWidget = widget;
        mSharedPreferencesId = sharedPreferencesId;

        Context context = widget.getContext();

        // Set up density and scaling
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Utils.setBitmapDensity(context.getResources().getInteger(R.integer.bitmap_density));
        Utils.setScreenDensity(metrics.densityDpi);
        BitmapUtils.setupDensityEmulation(context);
        BitmapUtils.setDefaultBitmapDensity(
                context.getResources().getInteger(R.integer.w_bitmap_dpi));

        mScheduler = new Scheduler();

        mBitmapCachePaint = new Paint();

        mContent = new Container();

        // Overlays
        mOverlays = new Container();

        // Button
        mButton = new Button(ViewConfiguration.get(context).getScaledTouchSlop()) {
            @Override
            public void onPress(float x, float y) {
                highlight();
            }

            @Override
            public void onRelease(float x, float y) {
                unhighlight();
            }

            @Override
            public void onClick(float x, float y) {
                click();
            }
        };
        mOverlays.addChild(mButton);
        // Alpha 0 keeps the button invisible; it exists only to catch presses over the whole
        // widget and route them to highlight, unhighlight and click.
        mButton.setAlpha(0);
        mButton.setSkipReleaseOnClick(true);

        // Time label
        mTimeLabel = new TimeLabel(context, R.dimen.w_text_small);
        mOverlays.addChild(mTimeLabel);
        mTimeLabel.setTextSize(context.getResources(), R.dimen.w_text_small);
        // Stays hidden until a weather response or the error screen supplies a GMT offset and
        // makes it visible.
        mTimeLabel.setVisible(false);

        // Loading indicator
        mLoadingIndicator = new LoadingIndicator(context.getResources(),
                R.drawable.spinner_black_16) {
            @Override
            public void update(long time) {
                // Update and call invalidate just on the loading indicator's bounds.
                super.update(time);
                // Floors the origin and takes the ceiling of the far edge, so the dirty rectangle
                // covers fractional positions: x 10.4 with width 16 gives left 10 and right 26.
                int left = (int)Math.floor(getScreenX());
                int top = (int)Math.floor(getScreenY());
                int right = (int)Math.ceil(left + getWidth());
                int bottom = (int)Math.ceil(top + getHeight());
                WideWeatherCollapsedView.this.invalidate(left, top, right, bottom);
            }
        };
        mLoadingIndicator.getPaint().setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        // The indicator is not a child of mOverlays; drawOverlays draws it separately, and
        // createLayout positions it inside the weather layout.
        mLoadingIndicator.setId("LoadingIndicator");

        mSelectionImage = new NinePatchImage(context.getResources(),
                R.drawable.focus_highlight);
        mSelectionImage.setVisible(false);
        mOverlays.addChild(mSelectionImage);

        // Set up focus and key handling
        setOnFocusChangeListener(new SelectionListener());
        setOnKeyListener(new SelectionListener());
        setFocusable(true);

        // Create background task
        mBackgroundTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                if (mTimeLabel.isVisible() && mTimeLabel.refresh()) {
                    invalidate();
                }

                // Force update to check if an update should be scheduled.
                if (mForecast != null && mForecast.isUpdateNeeded()) {
                    mForecast.updateWeather();
                }
                return true;
            }
        };
        mIsRtlLanguage = BidiUtil.isRtlAlphabet(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout is built once per cycle; cleanup, onFocus and the update callbacks clear
        // mLayoutCreated and request layout to rebuild it.
        if (!mLayoutCreated) {
            createLayout();
        }
    }

    protected void createLayout() {
        Resources res = getContext().getResources();
        float widgetWidth = res.getDimension(R.dimen.w_widget_width);
        float widgetHeight = res.getDimension(R.dimen.w_widget_height);
        int widgetMargin = res.getDimensionPixelSize(R.dimen.w_widget_margin);

        int width = getWidth();
        int height = getHeight();

        // Content
        mContent.setSize(widgetWidth, widgetHeight);
        // Uses the view's midpoint as the position; a 480x200 view gives (240, 100).
        mContent.setPosition(width * 0.5f, height * 0.5f);
        mContent.setMargin(widgetMargin);

        // Overlays
        mOverlays.setSize(widgetWidth, widgetHeight);
        mOverlays.setPosition(width * 0.5f, height * 0.5f);

        // Button
        mButton.setSize(widgetWidth, widgetHeight);

        // The focus image is 4 pixels narrower and shorter than the content's inner area.
        mSelectionImage.setContentSize(mContent.getInnerWidth() - 4, mContent.getInnerHeight() - 4);

        // Without a stored cityId the setup screen is shown instead of weather, and a click later
        // opens configuration.
        String cityId = getSharedPreferences().getString("cityId", null);
        if (cityId != null) {
            // Forecast loading happens only when the forecast or the layout is missing; otherwise
            // the existing data is kept and only the clock offset is re-read.
            if (mForecast == null || mCurrentWeatherLayout == null) {
                mForecast = loadWeather(mForecast, this);
            } else {
                // An update has been done while not in focus.
                mTimeLabel.setGmtOffset(mForecast.getCurrentGmtOffset());
                mTimeLabel.refresh();
            }

            // When the error flag is set, weatherNetworkError has put in its own layout, so no
            // weather layout is built or positioned.
            if (!mNetworkError) {
                // Current weather layout
                if (mCurrentWeatherLayout == null) {
                    // Touches reach the overlay button, so the layout's own button stays off.
                    mCurrentWeatherLayout = new CurrentWeatherLayout(mWidget.getContext(),
                            new Selection()) {
                        @Override
                        public boolean isButtonEnabled(String id) {
                            return false;
                        }

                        @Override
                        public void onButtonActivate(String id) {
                        }
                    };
                    mCurrentWeatherLayout.setId("CurrentWeather");
                    addLayout(mCurrentWeatherLayout);

                    mCurrentWeatherLayout.setBackPlateGradient(0xbf464646, 0x5f464646);
                    mCurrentWeatherLayout.setBottomPlateColor(0x00000000);
                    mCurrentWeatherLayout.refreshBackPlate();
                    mCurrentWeatherLayout.refreshBottomPlate();
                    // In a right-to-left language the layout is mirrored and the time label pivots
                    // at x 1.0 instead of 0.0.
                    if (mIsRtlLanguage) {
                        mCurrentWeatherLayout.mirrorLayout();
                        mTimeLabel.setPivotPosition(1.0f, 0.5f);
                    } else {
                        mTimeLabel.setPivotPosition(0.0f, 0.5f);
                    }

                    // Build refresh cache
                    if (mBitmapCache == null) {
                        buildBitmapCache();
                    }
                } else {
                    // Reuse path: the kept layout is put back into the content and its bitmaps are
                    // recreated; because data is already present, it is marked loaded and ready at
                    // once.
                    addLayout(mCurrentWeatherLayout);
                    recreateWeatherLayout();
                    mLoaded = true;
                    mReady = true;
                }

                mTimeLabel.layout(mCurrentWeatherLayout.getBottomLeftLabel());
                mLoadingIndicator.layoutInside(mCurrentWeatherLayout,
                        1.0f, 0.0f, 1.1f, -0.1f);
            }

            mLayoutCreated = true;

            // If not focused, clean up and keep only the cached snapshot
            if (!mFocused) {
                // Rebuilds the snapshot while the layout is still live and then releases it, so an
                // unfocused widget keeps only the bitmap.
                cleanup(true);
            }
        } else {
            SetupLayout setupLayout = new SetupLayout(mWidget.getContext());
            setupLayout.setId("SetupScreen");
            addLayout(setupLayout);
            mLayoutCreated = true;
            mLoaded = true;
            mReady = true;
            // The setup screen is likewise captured into the snapshot and released at once.
            cleanup(true);
        }

        if (cityId != null && !mNetworkError) {
            // Network available, or error already shown, set focusable to true and return.
            setFocusable(true);
        } else {
            // Network error or setup screen, set focusable to false and then
            // toggle visibility to force widget back to the home screen.
            setFocusable(false);
            setVisibility(View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }

        invalidate();
    }

    /**
     * Returns one of three results. If settings changed, the flag is cleared, setupDone is set and
     * a new forecast is created with true. An existing forecast reloads cached data and redraws
     * when that is done. Otherwise a new forecast is created with false. If settings changed but
     * no cityId is stored, the passed-in forecast comes back unchanged.
     */
    public WeatherForecast loadWeather(WeatherForecast currentForecast,
            WeatherForecast.WeatherListener listener) {
        WeatherForecast forecast = currentForecast;
        SharedPreferences preferences = getSharedPreferences();
        if (preferences.getBoolean("settingsChanged", false)) {
            // Reset the settings changed flag
            preferences.edit().putBoolean("settingsChanged", false).apply();
            String cityId = preferences.getString("cityId", null);
            if (cityId != null) {
                preferences.edit().putBoolean("setupDone", true).apply();
                forecast = new WeatherForecast(mWidget.getContext(),
                        mSharedPreferencesId, listener, true);
            }
        } else if (forecast != null) {
            // Request weather with cached data
            forecast.loadCachedWeather(new WeatherForecast.CachedWeatherListener() {
                @Override
                public void onCachedWeatherUpdateDone() {
                    invalidate();
                }
            });
        } else {
            forecast = new WeatherForecast(mWidget.getContext(),
                    mSharedPreferencesId, listener, false);
        }
        return forecast;
    }

    /**
     * When loaded, rebuilds the snapshot first so the filtered bitmap shows the current content;
     * onDraw then paints the snapshot because mHighlighted excludes the live path.
     */
    private void highlight() {
        // Highlight the snapshot
        mBitmapCachePaint.setColorFilter(Elements.getHighlightFilter());
        if (mLoaded) {
            buildBitmapCache();
        }
        mHighlighted = true;
        invalidate();
    }

    private void unhighlight() {
        mBitmapCachePaint.setColorFilter(null);
        mHighlighted = false;
        invalidate();
    }

    /**
     * With a snapshot, the overlays are drawn permanently onto it, the condition animation state
     * and the animation time are bundled, and the expanded activity is started with that bitmap.
     * Without a cityId, configuration opens instead. In both cases touches are blocked until
     * mReady is set again.
     */
    private void click() {
        SharedPreferences preferences = getSharedPreferences();
        String cityId = preferences.getString("cityId", null);
        if (cityId != null) {
            if (mBitmapCache != null) {
                mExpanded = true;
                mReady = false;

                // Request expanded view load, and transition
                Canvas canvas = new Canvas(mBitmapCache);
                mOverlays.draw(canvas);

                // Save the current animation state.
                Bundle animationBundle = null;
                Recreatable recreatable =
                        (Recreatable)mCurrentWeatherLayout.findById("ConditionAnimation");
                if (recreatable != null) {
                    animationBundle = recreatable.saveToBundle();
                }
                // The bundle is created here when there is no condition animation or it saved
                // nothing, so AnimationTime is always sent.
                if (animationBundle == null) {
                    animationBundle = new Bundle();
                }
                animationBundle.putLong("AnimationTime",
                        mCurrentWeatherLayout.getAnimationTime());

                Intent intent = new Intent();
                intent.putExtra("AnimationBundle", animationBundle);
                intent.putExtra("SharedPreferences", mSharedPreferencesId);
                mWidget.startExpandedActivity(WideWeatherExpandedActivity.class, intent,
                        mBitmapCache);
            } else {
                // Something went wrong, do full redraw
                unhighlight();
            }
        } else {
            // Enter settings
            mReady = false;
            Intent intent = new Intent(mWidget.getContext(), MainConfigurationActivity.class);
            intent.putExtra("SharedPreferences", mSharedPreferencesId);
            mWidget.getActivity().startActivity(intent);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            mTimeLabel.refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Delegate to overlay container
        return mReady && !mNetworkError ? mOverlays.dispatchTouchEvent(event) : true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw() is not called; the scheduler is updated here instead.

        if (mFocused && mLoaded && !mHighlighted || mBitmapCache == null
                || mBuildingBitmapCache) {
            // Update everytime if widget is focused/loaded by launcher,
            // if snapshot is to be created
            // or there is no cache available for drawing.
            mScheduler.update();
            mContent.draw(canvas);
        } else {
            // Use cache
            drawBitmapCache(canvas);
        }

        // Render overlays
        if (!mBuildingBitmapCache) {
            drawOverlays(canvas);
        }

        // Notified on every draw, including the inner draw made by buildBitmapCache.
        mWidget.notifyDrawFinished();
    }

    protected void drawBitmapCache(Canvas canvas) {
        if (mBitmapCache != null) {
            // Center cached content
            float x = (getWidth() - mBitmapCache.getWidth()) * 0.5f;
            float y = (getHeight() - mBitmapCache.getHeight()) * 0.5f;

            // Draw cached content
            canvas.drawBitmap(mBitmapCache, x, y, mBitmapCachePaint);
        }
    }

    protected void drawOverlays(Canvas canvas) {
        mOverlays.draw(canvas);
        mLoadingIndicator.draw(canvas);
    }

    /**
     * Does nothing before the view has a size. The bitmap is reused and cleared to transparent
     * when its size still matches, and recreated otherwise.
     */
    public void buildBitmapCache() {
        int width = getWidth();
        int height = getHeight();
        if (width != 0 && height != 0) {
            if (mBitmapCache == null || mBitmapCache.getWidth() != width
                    || mBitmapCache.getHeight() != height) {
                mBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                mBitmapCache.eraseColor(0x00000000);
            }

            Canvas canvas = new Canvas(mBitmapCache);

            // Draw the widget content into the cache without overlays
            mBuildingBitmapCache = true;
            // The flag must surround this draw; without it onDraw would paint the old snapshot and
            // the overlays into the new one.
            draw(canvas);
            mBuildingBitmapCache = false;
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mWidget.getContext().getSharedPreferences(mSharedPreferencesId, Context.MODE_PRIVATE);
    }

    @Override
    public void onWeatherUpdating(WeatherForecast forecast, boolean cached) {
    }

    @Override
    public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean cached) {
        mLoadingIndicator.show(mScheduler);
        // Uses postInvalidate, which may be called off the UI thread, unlike the invalidate calls
        // in the other callbacks.
        postInvalidate();
    }

    @Override
    public void onWeatherUpdateFinished(WeatherForecast forecast, boolean cached) {
        // While the error screen is shown, only fresh data clears it and sends control back
        // through createLayout; cached data leaves the screen in place.
        weatherResponseReceived(forecast, cached);
        if (mNetworkError) {
            if (!cached) {
                // If fresh data was fetched reset network error and request layout.
                mNetworkError = false;
                cleanup(false);
                requestLayout();
            }
        } else {
            // Update weather layout if it exist, if not request layout.
            if (mCurrentWeatherLayout != null) {
                mCurrentWeatherLayout
                        .setDisplayRealfeel(getSharedPreferences().getBoolean("showRealFeel", false));
                // The layout reads the current weather from a service WeatherSet.
                CurrentCondition current = new CurrentCondition();
                current.setWeatherType(forecast.getCurrentCondition());
                current.setTemperature(forecast.getCurrentTemperature());
                current.setRealFeel(forecast.getCurrentRealFeel());
                WeatherSet weatherSet = new WeatherSet();
                weatherSet.setCurrentCondition(current);
                // When refresh returns true, the layout's resources are released so
                // recreateWeatherLayout below rebuilds them.
                if (mCurrentWeatherLayout.refresh(weatherSet, forecast.getCity(), false)) {
                    mCurrentWeatherLayout.release();
                }

                recreateWeatherLayout();
                ((TimeLabel)mCurrentWeatherLayout.getBottomLeftLabel()).setGmtOffset(
                        forecast.getCurrentGmtOffset());
                // A layout removed from the content by cleanup is not found there, so a new layout
                // pass re-adds it instead of marking it loaded.
                if (mContent.findById("CurrentWeather") == null) {
                    mLayoutCreated = false;
                    requestLayout();
                } else {
                    mLoaded = true;
                }
            } else {
                mLayoutCreated = false;
                requestLayout();
            }
        }

        if (!cached) {
            // Fresh data was fetched, reset state and nbr of retries.
            if (forecast.getState() != 0) {
                forecast.setState(0, true);
            }
            mNbrNetworkRetries = 0;
        }

        invalidate();
    }

    @Override
    public void onWeatherUpdateFailed(WeatherForecast forecast, boolean cached) {
        weatherResponseReceived(forecast, cached);
    }

    /**
     * Handles three cases. If already in error, it only retries when needed. Under the limit, it
     * schedules a delayed retry. Otherwise it shows the error screen. Trace: errors one to three
     * wait 2000, 4000 and 8000 ms, and the fourth shows the error screen. In state 1 the count
     * jumps straight to 3, giving one 8000 ms retry.
     */
    @Override
    public void onWeatherNetworkError(WeatherForecast forecast, boolean cached) {
        if (mNetworkError) {
            if (forecast.isUpdateNeeded()) {
                forecast.updateWeather();
            } else {
                mLoadingIndicator.hide(mScheduler);
            }
        } else if (mNbrNetworkRetries < MAX_NBR_NETWORK_RETRIES) { // Not mNetworkError
            if (getState() == 1) {
                // Don't put automatic updates through segments
                mNbrNetworkRetries = MAX_NBR_NETWORK_RETRIES;
            } else {
                mNbrNetworkRetries++;
            }

            // Delay request in segments
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read when the delay ends, since onResume, onFocus or onRequest may have set
                    // the forecast to null meanwhile.
                    if (mForecast != null) {
                        mForecast.updateWeather();
                    }
                }
            }, (int) Math.pow(2, mNbrNetworkRetries - 1) * FIRST_RETRY_DELAY);
        } else {
            weatherNetworkError(forecast);
        }
        invalidate();
    }

    /**
     * Shared by both the finished and the failed callbacks. A cached result while the forecast is
     * in state 1 shows the error screen and then asks for fresh data.
     */
    protected void weatherResponseReceived(WeatherForecast forecast, boolean cached) {
        if (forecast.isUpdateNeeded()) {
            // An update failed before the previous update was done. Start update again.
            forecast.updateWeather();
        } else {
            mLoadingIndicator.hide(mScheduler);
        }

        if (cached && forecast.getState() == 1) {
            // Notify user about possible network error and then try again.
            weatherNetworkError(forecast);
            forecast.updateWeather();
        }

        mTimeLabel.setGmtOffset(forecast.getCurrentGmtOffset());
        mTimeLabel.refresh();
        mTimeLabel.setVisible(true);
        mReady = true;
    }

    /**
     * cleanup(false) first removes the old layout without a snapshot; once the error layout is
     * added and the flags are set true, cleanup(true) captures it into the snapshot and releases
     * it.
     */
    protected void weatherNetworkError(WeatherForecast forecast) {
        if (forecast.isUpdateNeeded()) {
            // An update failed before the previous update was done. Start update again.
            forecast.updateWeather();
        } else {
            // No update needed. Hide loading icon.
            mLoadingIndicator.hide(mScheduler);
        }
        forecast.setState(1, true);

        // Show network error screen
        mNetworkError = true;
        cleanup(false);// Don't build cache.
        // Nulled so that the next successful update or layout pass builds a fresh weather layout.
        mCurrentWeatherLayout = null;
        NetworkErrorLayout networkErrorLayout = new NetworkErrorLayout(mWidget.getContext());
        networkErrorLayout.setId("NetworkError");
        addLayout(networkErrorLayout);
        networkErrorLayout.recreate();
        if (mIsRtlLanguage) {
            networkErrorLayout.mirrorLayout();
        }

        networkErrorLayout.setCity(forecast.getCity());
        // Only time label needed, no loading icon.
        mTimeLabel.setVisible(true);
        mLoaded = true;
        mLayoutCreated = true;
        cleanup(true);// Build cache.
    }

    /**
     * Adds a layout to the content at the content's inner size and lays out its parts.
     */
    private void addLayout(BaseLayout layout) {
        layout.setSize(mContent.getInnerWidth(), mContent.getInnerHeight());
        mContent.addChild(layout);
        layout.layoutComponents();
    }

    /**
     * Rebuilds the weather layout's bitmaps; an interrupt leaves it as it is.
     */
    private void recreateWeatherLayout() {
        try {
            mCurrentWeatherLayout.recreate(mScheduler);
        } catch (InterruptedException e) {
        }
    }

    protected int getState() {
        // Returns -1 when there is no forecast, which matches neither 0 nor 1.
        return mForecast != null ? mForecast.getState() : -1;
    }

    /**
     * The snapshot is rebuilt only when a loaded, created layout exists; the flags are cleared so
     * the next layout pass rebuilds. Then the weather layout is released and the content emptied.
     */
    protected void cleanup(boolean rebuildRefreshCache) {
        if (mLoaded) {
            mLoaded = false;
            if (mLayoutCreated) {
                if (rebuildRefreshCache) {
                    // Rebuild refresh cache since something has changed
                    buildBitmapCache();
                }
                mLayoutCreated = false;
            }
        }

        if (mCurrentWeatherLayout != null) {
            mCurrentWeatherLayout.release();
        }

        clearAll();
    }

    protected void clearAll() {
        mContent.removeChild(mCurrentWeatherLayout);
        mContent.clearAllDescendants();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
        // Start update sequence
        mScheduler.unblock();
        // The indicator shows if an update is needed or one is already running.
        if (mForecast != null) {
            if (mForecast.isUpdateNeeded()) {
                mLoadingIndicator.show(mScheduler);
            } else if (mForecast.isUpdating()) {
                mLoadingIndicator.show(mScheduler);
            }
        }
        // Restarts the background task, which onStop unscheduled.
        mScheduler.scheduleDelayedTask(mBackgroundTask, 2000L, 1000L);
    }

    @Override
    public void onResume() {
        // On return from the expanded view, the forecast state is re-read so an error appears at
        // once. The forecast is then dropped so the next layout pass loads a new one.
        if (mExpanded) {
            // If an error has occurred directly switch over to the network error screen.
            if (mForecast != null) {
                mForecast.updateState();
                if (mForecast.getState() == 1) {
                    weatherNetworkError(mForecast);
                }
                mForecast = null;
            }

            mExpanded = false;
        }
    }

    @Override
    public void onFocus() {
        SharedPreferences preferences = getSharedPreferences();
        boolean settingsChanged = preferences.getBoolean("settingsChanged", false);
        // Changed settings invalidate everything, including the snapshot; the next layout pass
        // goes through loadWeather, which reads and clears the flag.
        if (settingsChanged) {
            mLayoutCreated = false;
            mBitmapCache = null;
            mTimeLabel.setVisible(false);
            // Don't build cache since it is now invalid
            cleanup(false);
            mForecast = null;
            mCurrentWeatherLayout = null;
        } else if (mNetworkError && mForecast != null) {
            // Try to connect again.
            mForecast.updateWeather();
        }

        mFocused = true;
        // createLayout runs during layout, after the focus flag is set, so it keeps the layout
        // live instead of cleaning it up.
        requestLayout();// Need to update and re-create things in correct order
        invalidate();
    }

    @Override
    public void onDefocus() {
        // Cancel pressed states
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        unhighlight();

        // After a click, the overlays are already drawn into the snapshot for the transition, so
        // no snapshot is rebuilt.
        if (mExpanded) {
            // Don't build cache since it is now invalid on transition
            cleanup(false);
        } else {
            cleanup(true);
        }

        mFocused = false;
    }

    @Override
    public void onPause() {
        unhighlight();
        mReady = false;
    }

    @Override
    public void onStop() {
        // Stop update sequence
        mLoadingIndicator.hide(mScheduler);
        // Blocked and emptied so no task runs while stopped; onStart reverses this.
        mScheduler.block();
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onDestroy() {
        if (mForecast != null) {
            // Closes the forecast before the layouts and tasks are cleared.
            mForecast.close(true);
        }

        cleanup(false);
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onRequest(long eventId, String event, Bundle extras) {
        if ("com.sonyericsson.advancedwidget.weather.RefreshSnapshot".equals(event)) {
            // A null forecast makes createLayout call loadWeather and create a new forecast.
            mForecast = null;// To allow forced update
            requestLayout();
        } else if ("com.sonyericsson.advancedwidget.weather.RefreshAnimation".equals(event)
                && mCurrentWeatherLayout != null && extras != null) {
            long animationTime = extras.getLong("AnimationTime", 0);
            // Applied before the relayout so the recreated animations start from the time sent by
            // the expanded view.
            mCurrentWeatherLayout.setAnimationTime(animationTime);
            mForecast = null; // To allow forced update
            requestLayout();// To update the animations
        }
    }

    /**
     * Handles selection events: highlights and clicks on enter key press, and shows the
     * selection image while focused.
     */
    protected class SelectionListener implements OnFocusChangeListener, OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            if (mSelectionImage != null && mSelectionImage.isVisible()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            highlight();
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            click();
                            unhighlight();
                        }
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Losing focus also clears any highlight left from a key press.
            if (mSelectionImage != null) {
                if (!hasFocus) {
                    unhighlight();
                }
                mSelectionImage.setVisible(hasFocus);
                postInvalidate();
            }
        }
    }
}
