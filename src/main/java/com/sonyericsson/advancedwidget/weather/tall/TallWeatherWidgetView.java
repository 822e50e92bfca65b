/*
 * Draws a tall home-screen weather widget that switches between a current-conditions page, a
 * three-day forecast page, a setup prompt and a network-error page, all built from uicomponents
 * containers drawn onto this one view. onLayout builds the component tree, reads the shared
 * preferences and creates or reuses a WeatherForecast, which then calls back through the
 * WeatherListener methods; those callbacks move the view between the STATE_ constants through
 * setWidgetState. onDraw acts as the frame loop: it reschedules itself with postInvalidateDelayed,
 * steps the crossfade between pages, asks the forecast for due updates, advances the weather
 * animation and clock, and draws the tree. When focus is lost the tree is rendered into
 * mBitmapCache and torn down, and onDraw shows that cached frame until the next layout rebuilds
 * it. The state value is guarded by mStateLock, and the -500 sentinels in the cached forecast
 * arrays force every label and icon to be rewritten after a rebuild.
 */
package com.sonyericsson.advancedwidget.weather.tall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.weather.MainConfigurationActivity;
import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.SemcWidget;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.WeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherForecast;
import com.sonyericsson.advancedwidget.weather.tall.conditions.BackgroundClouds;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Flurries;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Fog;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Haze;
import com.sonyericsson.advancedwidget.weather.tall.conditions.HazeNight;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Icy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Moon;
import com.sonyericsson.advancedwidget.weather.tall.conditions.MostlyCloudy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.PartlyCloudy;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Rain;
import com.sonyericsson.advancedwidget.weather.tall.conditions.RainClouds;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Showers;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Snow;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Sunny;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Thunderstorm;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherClock;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherComponent;
import com.sonyericsson.advancedwidget.weather.tall.conditions.WeatherGroup;
import com.sonyericsson.advancedwidget.weather.tall.conditions.Windy;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.wide.LoadingIndicator;
import com.sonyericsson.advancedwidget.weather.wide.WeatherLabel;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Tall weather widget view showing the current weather and a three day
 * forecast.
 */
public class TallWeatherWidgetView extends WeatherWidgetView implements WeatherForecast.WeatherListener {

    /**
     * Simple class name, used as the log tag in the debug output.
     */
    public static final String CLASS_NAME = TallWeatherWidgetView.class.getSimpleName();

    private static final boolean DEBUG_PRINT = false;

    private static final boolean TEST_MODE = false;

    /**
     * Number of delayed retries onWeatherNetworkError schedules; the failure after the third retry
     * switches to the network error page.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Base retry delay in milliseconds, doubled on each attempt, so retries one to three wait
     * 4000, 8000 and 16000 ms.
     */
    private static final int RETRY_DELAY = 4000;

    /**
     * Fraction of mContentWidth from the centre to the leading and trailing columns of the
     * forecast page; 0.44 puts both columns 6% of the width inside the plate edges, mirrored for
     * right-to-left languages.
     */
    private static final float BACKGROUND_WIDTH_OFFSET = 0.44f;

    /**
     * Values of mCurrentState: the two view states each show one page, the two animate states run
     * a crossfade in onDraw, updating shows the spinner over the current page, the error state
     * shows only the failure text, and setup mode, the initial value, shows only the welcome
     * panel.
     */
    private static final int STATE_WEATHER_VIEW = 0;

    private static final int STATE_FORECAST_VIEW = 1;

    private static final int STATE_UPDATING_WEATHER = 2;

    private static final int STATE_SERVICE_NETWORK_ERROR = 3;

    private static final int STATE_ANIMATE_TO_FORECAST = 4;

    private static final int STATE_ANIMATE_TO_WEATHER = 5;

    private static final int STATE_SETUP_MODE = 6;

    /**
     * Pixels trimmed from the back plate's inner width and height when the focus highlight is
     * sized in createLayouts.
     */
    private static final int HIGHLIGHT_INSET = 4;

    private final SemcWidget mWidget;

    /**
     * Name of the preferences file holding the city, setup flags and display options for this
     * widget instance.
     */
    private final String mSharedPreferencesId;

    /**
     * Back plate size in pixels, derived in createLayouts from the view size minus margins; reused
     * by the setup panel and by each plate rebuilt in createAnimatedWeather.
     */
    private int mContentWidth;

    private int mContentHeight;

    private int mLastDay;

    private final boolean mIsRtlLanguage;

    /**
     * Downward shift that keeps the shortened content area aligned under the centre; createLayouts
     * shows the derivation.
     */
    private float mContentHeightOffset;

    /**
     * Day and night condition codes last shown on the front page, compared with the forecast so
     * icons are reloaded only when a code changes.
     */
    private final int[] mFrontForecast = new int[2];

    /**
     * Day maximum and night minimum temperatures last written to mFrontForecastLabelTemperature,
     * in the same index order.
     */
    private final int[] mFrontForecastTemperature = new int[2];

    /**
     * Read from the showRealFeel preference on each layout rebuild; when false the feels-like
     * label stays empty.
     */
    private boolean mDisplayRealFeel;

    private final Context mContext;

    /**
     * Nine-patch focus ring sized to the back plate; visible only while the view has focus and
     * kept out of the bitmap cache so onDraw can draw it over the cached frame separately.
     */
    private NinePatchImage mHighlightImage;

    private Container mContent;

    private Image mContentBackPlate;

    private Container mNetworkError;

    /**
     * Holds the animated weather layers and the current-conditions data; hidden while the forecast
     * page or the error page is up.
     */
    private Container mWeatherBackground;

    private Container mWeatherDataContainer;

    /**
     * Holds the header, day rows, icons and logo of the forecast page; hidden except in the
     * forecast view and during screenshot capture.
     */
    private Container mForecastBackground;

    protected LoadingIndicator mLoadingIndicator;

    private WeatherGroup mWeather;

    private WeatherLabel mTime;

    private WeatherLabel mRealFeelTemperature;

    private WeatherLabel mLocation;

    private WeatherLabel mTemperature;

    private WeatherLabel mForecastLocation;

    /**
     * Runs timed component tasks such as the loading indicator's show and hide; blocked in onStop
     * and released in onStart.
     */
    protected Scheduler mScheduler;

    /**
     * City text shown in both location labels, cut from the city preference before its slash;
     * empty until a forecast is created for a configured city.
     */
    private String mCity = "";

    private final WeatherClock mWeatherClock;

    /**
     * Weather clock time of the last time-label refresh; onDraw refreshes again once more than
     * 1000 clock units have passed.
     */
    private long mLastClockUpdate;

    /**
     * Front page temperatures: index 0 is the day maximum in the label row, index 1 the night
     * minimum in the icon row.
     */
    private final WeatherLabel[] mFrontForecastLabelTemperature = new WeatherLabel[2];

    /**
     * Day-name labels for the three forecast rows, filled by getShortDay with tomorrow and the two
     * days after.
     */
    private final WeatherLabel[] mForecastLabel = new WeatherLabel[3];

    /**
     * Forecast temperatures as max and min pairs: indices 0 and 1 belong to row one, 2 and 3 to
     * row two, 4 and 5 to row three; odd indices get the secondary text colour.
     */
    private final WeatherLabel[] mForecastTemperature = new WeatherLabel[6];

    /**
     * Offscreen copy of the last rendered frame, drawn by onDraw whenever the tree is gone or
     * cached weather is still loading.
     */
    private Bitmap mBitmapCache;

    private Canvas mCacheCanvas;

    /**
     * True only while buildBitmapCache calls draw, so onDraw renders the live tree even when it
     * would otherwise fall back to the cache.
     */
    private boolean mBuildingBitmapCache;

    /**
     * Condition codes of forecast days 1 to 3 last shown, matching the icons ForecastIcon0 to
     * ForecastIcon2.
     */
    private final int[] mThreeDayForecast = new int[3];

    /**
     * Last max and min pairs for forecast days 1 to 3, with the same index layout as
     * mForecastTemperature.
     */
    private final int[] mThreeDayTemperature = new int[6];

    /**
     * Created in createForecast once a city id exists; stays null in setup mode, so callers check
     * it before use.
     */
    private WeatherForecast mForecast;

    private int mCurrentTestWeather = 0;

    /**
     * Starts in setup mode; read and written only under mStateLock through getWidgetState and
     * setWidgetState.
     */
    private int mCurrentState = STATE_SETUP_MODE;

    /**
     * Page to return to when an update finishes: onWeatherUpdating sets it to the forecast view if
     * that page was showing and to the weather view in every other case.
     */
    private int mPreviousState = STATE_SETUP_MODE;

    /**
     * Guards mCurrentState and the whole switch in setWidgetState, so a state change and its
     * visibility changes happen as one step.
     */
    private final Object mStateLock = new Object();

    /**
     * 88% of the weather background width; every fitted label text in this view is sized against
     * this width or a fraction of it.
     */
    private float mMaxLabelWidth;

    /**
     * Crossfade images captured by createScreenshots; the source fades out while this destination
     * fades in, and both are removed when the animate state ends.
     */
    private Image mDestScreenshot;

    private Image mSrcScreenshot;

    /**
     * Crossfade progress from 0 to 255, raised by 30 per frame in onDraw and reset by
     * switchAnimateState.
     */
    private int mTransitionAlpha;

    /**
     * True between createLayouts and onDefocus; setWidgetState and live drawing do nothing while
     * it is false.
     */
    private boolean mLayoutCreated;

    private boolean mSetupLayoutCreated;

    /**
     * True while loadCachedWeather runs after a relayout, so onDraw shows the bitmap cache instead
     * of the half-filled tree.
     */
    private boolean mLoadingCached;

    private Image mSetupBackground;

    /**
     * Consecutive network failures, used to pick the retry delay; reset to zero on every finished
     * update.
     */
    private int mFailedDownloads = 0;

    private final Handler mHandler = new Handler();

    /**
     * Global position of the highlight, captured right after it is attached, so onDraw can draw it
     * over the bitmap cache once the tree is gone.
     */
    private float mHighlightImageX;

    private float mHighlightImageY;

    /**
     * GMT offset id built by getCalendar from the forecast offset, cached until
     * onWeatherUpdateFinished clears it.
     */
    private String mTimeZone;

    /**
     * Id given to the focus highlight nine-patch image.
     */
    private static String HIGHLIGHT_IMAGE = "TallModeHighLightImage";

    /**
     * Re-requests the weather asynchronously; posted with growing delays by onWeatherNetworkError
     * and skipped if no forecast exists.
     */
    private final Runnable mRetryUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mForecast != null) {
                mForecast.getWeatherSetAsync();
            }
        }
    };

    /**
     * Creates a new view instance.
     *
     * @param widget The SemcWidget hosting this view.
     * @param sharedPreferencesId The sharedPreferencesID for the configuration Activity.
     */
    public TallWeatherWidgetView(SemcWidget widget, String sharedPreferencesId) {
        super(widget.getContext());
        mWidget = widget;
        mSharedPreferencesId = sharedPreferencesId;
        mContext = widget.getContext();
        mWeatherClock = new WeatherClock();
        mLastDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        mIsRtlLanguage = BidiUtil.isRtlAlphabet(mContext);
        mScheduler = new Scheduler();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Both densities are registered with Utils before the first bitmap load in this
        // constructor, the highlight nine-patch at its end.
        Utils.setBitmapDensity(widget.getContext().getResources().getInteger(R.integer.bitmap_density));
        Utils.setScreenDensity(metrics.densityDpi);
        // Sets every cached condition, temperature and mLastDay to -500, so the first updateViews
        // rewrites all labels and icons.
        clearForecastCondition();
        // Focusable so key navigation can reach the widget; focus changes only toggle the
        // highlight ring and redraw.
        setFocusable(true);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The highlight is assigned at the end of the constructor, before any focus change
                // can be delivered to this listener.
                mHighlightImage.setVisible(hasFocus);
                postInvalidate();
            }
        });
        setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Enter and D-pad centre open the extended forecast URL with ACTION_VIEW
                        // on key down only; the up event, any other key, or a missing forecast
                        // returns false so the event propagates.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                if (event.getAction() == KeyEvent.ACTION_DOWN && mForecast != null) {
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            mForecast.getExtendedForecastUrl()));
                                    // Starting from mContext rather than an activity requires
                                    // FLAG_ACTIVITY_NEW_TASK when that context is not an activity.
                                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(viewIntent);
                                    handled = true;
                                }
                        }
                        return handled;
                    }
                });
        mHighlightImage = new NinePatchImage(HIGHLIGHT_IMAGE, widget.getContext().getResources(),
                R.drawable.focus_highlight);
        mHighlightImage.setVisible(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout after construction or after onDefocus builds the tree; later
        // layout passes reuse it.
        if (!mLayoutCreated) {
            // Utils' memory counter restarts before the rebuild loads its bitmaps.
            Utils.resetMemoryCounter();
            createLayouts();
            // settingsChanged is read before createForecast, which creates a fresh WeatherForecast
            // when it is true, and then reset so the next rebuild takes the normal path.
            boolean settingsChanged = getSharedPreferences().getBoolean("settingsChanged", false);
            mDisplayRealFeel = getSharedPreferences().getBoolean("showRealFeel", false);
            createForecast(settingsChanged);
            if (settingsChanged) {
                getSharedPreferences().edit().putBoolean("settingsChanged", false).apply();
                // After new settings the labels are refreshed, the spinner is shown through
                // onWeatherUpdating, and the time stays hidden until onWeatherUpdateFinished shows
                // it again.
                updateLocationAndTempLabel();
                onWeatherUpdating(mForecast, false);
                mTime.setVisible(false);
            }
        }
        // setupDone is read after createForecast, which sets it once a city id exists, so a
        // just-finished setup leaves setup mode on this same pass.
        boolean setupDone = getSharedPreferences().getBoolean("setupDone", false);
        if (!mSetupLayoutCreated && !setupDone) {
            // The setup panel uses mContentWidth, mContentHeight, mContentHeightOffset and
            // mMaxLabelWidth, so it must be built after createLayouts.
            createSetupLayout();
        }
        if (!setupDone) {
            setWidgetState(STATE_SETUP_MODE);
        }
        // Builds the first cache once the view has a size, giving onDraw a frame to show after the
        // tree is removed.
        if (mBitmapCache == null) {
            buildBitmapCache();
        }
    }

    private void createSetupLayout() {
        Resources res = mContext.getResources();
        // Scale factor for the current view size, applied to the panel margin.
        float scale = Utils.getScaleFactor(res, getWidth(), getHeight());
        // Same neutral back plate as the main content, built without a margin rect.
        Bitmap backPlateBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight, 0.f, 0xBF464646, 0.98f, 0x5F464646, null);
        Image background = new Image(backPlateBitmap);
        background.setMargin(10.f * scale);
        mSetupBackground = background;
        // Centred like mContent and shifted by mContentHeightOffset so the panel covers the same
        // area as the main back plate.
        mSetupBackground.setPosition(getWidth() / 2.f, (getHeight() / 2.f) + mContentHeightOffset);
        Image welcomeImage = new Image("WelcomeIcon", Utils.loadScaledBitmap(res, R.drawable.welcome_icon));
        // Child positions are relative to the panel centre: the icon sits a sixth of the panel
        // height above it and the welcome text an eighth below.
        welcomeImage.setPosition(0, -mSetupBackground.getHeight() / 6.f);
        WeatherLabel setupWelcome = new WeatherLabel();
        setupWelcome.setPivotPosition(0.5f, 0.5f);
        setupWelcome.setPosition(0, mSetupBackground.getHeight() / 8.f);
        mSetupBackground.addChild(welcomeImage);
        mSetupBackground.addChild(setupWelcome);
        String welcomeText = res.getString(R.string.welcome);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_large);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        // The welcome text size is reduced from the large size towards the minimum until the text
        // fits mMaxLabelWidth.
        float textSize = Utils.getTextSizeToFit(welcomeText,
                maxSize, minSize, mMaxLabelWidth);
        setupWelcome.setTextSize(textSize);
        setupWelcome.setText(welcomeText);
        // The hint starts just under the welcome text, a tenth of the welcome label's height
        // lower.
        createHintLabel(res, mSetupBackground, setupWelcome.getBottom() + setupWelcome.getHeight() * 0.1f);
        // Hidden until setWidgetState switches to setup mode.
        mSetupBackground.setVisible(false);
        mSetupLayoutCreated = true;
    }

    private void createHintLabel(Resources res, Component parent, float topYPosition) {
        String setupText = res.getString(R.string.tap_to_setup);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_small);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        // Fitted with a floor of 1 instead of the minimum, so suggestSize tells whether a single
        // line can keep at least the minimum size.
        float suggestSize = Utils.getTextSizeToFit(setupText, maxSize, 1.f, mMaxLabelWidth);
        // Too long for one line at the minimum size, so the text is split at a space near its
        // middle. For "Tap to set up" (13 chars) middleOfText is 6, a space is appended to make
        // the length even, the search tests index 7 then 6, finds the space at 6, and yields "Tap
        // to" and "set up".
        if (suggestSize < minSize) {
            int middleOfText = setupText.length() / 2;
            if ((middleOfText * 2) != setupText.length()) {
                setupText = setupText.concat(" ");
            }
            int cutPosition = middleOfText;
            // Each step looks one further right of the middle first and then the same distance
            // left; if no space is found the cut stays at the middle and splits a word.
            for (int i = 0; i < middleOfText; i++) {
                if (middleOfText + 1 + i < setupText.length()
                        && setupText.charAt(middleOfText + 1 + i) == ' ') {
                    cutPosition = middleOfText + 1 + i;
                    break;
                } else if (setupText.charAt(middleOfText - i) == ' ') {
                    cutPosition = middleOfText - i;
                    break;
                }
            }
            String text1 = setupText.substring(0, cutPosition).trim();
            String text2 = setupText.substring(cutPosition).trim();
            float textSize1 = Utils.getTextSizeToFit(text1, maxSize, minSize, mMaxLabelWidth);
            float textSize2 = Utils.getTextSizeToFit(text2, maxSize, minSize, mMaxLabelWidth);
            // Both lines take the smaller fitted size so they render at the same size.
            float textSize = textSize1 < textSize2 ? textSize1 : textSize2;
            WeatherLabel setupLabelFirstLine = new WeatherLabel();
            setupLabelFirstLine.setPivotPosition(0.5f, 0.5f);
            setupLabelFirstLine.setPosition(0, topYPosition, 0.5f, 0);
            setupLabelFirstLine.setTextSize(textSize);
            setupLabelFirstLine.setText(text1);
            WeatherLabel setupLabelSecondLine = new WeatherLabel();
            setupLabelSecondLine.setPivotPosition(0.5f, 0.5f);
            // The second line starts at the first line's bottom so the two stack without
            // overlapping.
            setupLabelSecondLine.setPosition(0, setupLabelFirstLine.getBottom(), 0.5f, 0);
            setupLabelSecondLine.setTextSize(textSize);
            setupLabelSecondLine.setText(text2);
            parent.addChild(setupLabelFirstLine);
            parent.addChild(setupLabelSecondLine);
        } else {
            WeatherLabel setupLabel = new WeatherLabel();
            setupLabel.setPivotPosition(0.5f, 0.5f);
            setupLabel.setPosition(0, topYPosition, 0.5f, 0);
            setupLabel.setTextSize(suggestSize);
            setupLabel.setText(setupText);
            parent.addChild(setupLabel);
        }
    }

    private void removeWeatherAndForecastLayout() {
        if (mLayoutCreated) {
            // Hiding the error page first makes its setVisible override release the welcome bitmap
            // before the tree is cleared.
            mNetworkError.setVisible(false);
            // Clears the whole main tree; the references below are dropped so the next layout
            // starts from nothing.
            mContent.clearAllDescendants();
            mContent = null;
            mWeatherBackground = null;
            mWeatherDataContainer = null;
            mWeather = null;
            mForecastBackground = null;
        }
    }

    private void removeSetupLayout() {
        // Clears the setup panel and recycles its back plate bitmap, then resets the flag so
        // onLayout can rebuild the panel if setup is still pending.
        if (mSetupBackground != null) {
            mSetupBackground.clearAllDescendants();
            Bitmap bitmap = mSetupBackground.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            mSetupBackground = null;
            mSetupLayoutCreated = false;
        }
    }

    private void launchSetUp(boolean relaunch) {
        // Configuration opens when no city id is stored yet, or every time when relaunch is true,
        // which the settings icon uses; the preferences id goes along as the SharedPreferences
        // extra.
        String cityId = getSharedPreferences().getString("cityId", null);
        if (cityId == null || relaunch) {
            Intent intent = new Intent(mContext, MainConfigurationActivity.class);
            intent.putExtra("SharedPreferences", mSharedPreferencesId);
            // Started from the host activity, so no NEW_TASK flag is set here.
            mWidget.getActivity().startActivity(intent);
        }
    }

    private SharedPreferences getSharedPreferences() {
        // Mode 0 is MODE_PRIVATE; each call returns the file named by mSharedPreferencesId.
        return mContext.getSharedPreferences(mSharedPreferencesId, 0);
    }

    private void createLayouts() {
        Resources res = mContext.getResources();
        // Scale factor for the current size, used for margins and the temperature label offset.
        float scale = Utils.getScaleFactor(res, getWidth(), getHeight());
        int widgetMargin = res.getDimensionPixelSize(R.dimen.w_widget_margin);
        int contentWidth = getWidth();
        int contentHeight = getHeight();
        // For a 300x400 view with a 10 px margin, content is 280 wide and 400 - 20 - 40 = 340
        // high, and the offset is (400 - 340) / 2 - 10 = 20, moving the plate 20 px below centre.
        mContentWidth = contentWidth - widgetMargin * 2;
        mContentHeight = (int)(contentHeight - widgetMargin * 2 - contentHeight * 0.1f);
        mContentHeightOffset = (contentHeight - mContentHeight) / 2.f - widgetMargin;
        Rect contentMargin = new Rect();
        // contentMargin is filled by createBackPlate and applied to the image, so inner sizes
        // exclude the plate's margins.
        Bitmap backPlateBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight, 0.f, 0xBF464646, 0.98f, 0x5F464646, contentMargin);
        mContent = new Container(getWidth(), getHeight());
        mContentBackPlate = new Image(backPlateBitmap);
        mContentBackPlate.setMargin(contentMargin);
        mContentBackPlate.setPosition(0, mContentHeightOffset);
        // mContent is centred in the view, and its children are positioned relative to that
        // centre.
        mContent.setPosition(getWidth() / 2.f, getHeight() / 2.f);
        mContent.addChild(mContentBackPlate);
        // The highlight is sized to the plate's inner area less the inset.
        mHighlightImage.setContentSize(mContentBackPlate.getInnerWidth() - HIGHLIGHT_INSET,
                mContentBackPlate.getInnerHeight() - HIGHLIGHT_INSET);
        mContentBackPlate.addChild(mHighlightImage);
        // Read right after attaching, while the plate geometry is fixed; onDraw draws the ring at
        // this position over the bitmap cache.
        mHighlightImageX = mHighlightImage.getGlobalX();
        mHighlightImageY = mHighlightImage.getGlobalY();
        Container weatherBackground = new Container(mContent.getWidth(), mContent.getHeight());
        weatherBackground.setMargin(10.f * scale);
        mWeatherBackground = weatherBackground;
        mMaxLabelWidth = mWeatherBackground.getWidth() * 0.88f;
        mWeatherDataContainer = new Container(mContentWidth, mContentHeight);
        mWeatherDataContainer.setPosition(0, mContentHeightOffset);
        Bitmap iconEmpty = BitmapFactory.decodeResource(res, R.drawable.icon_empty);
        Image[] frontForecastIcon = new Image[2];
        // Rows and columns as fractions of the data container: captions at 33% of its height,
        // icons at 42%, and the two columns 29% of its width either side of centre.
        float forecastFirstRowPos = 0.33f * mWeatherDataContainer.getHeight();
        float forecastSecondRowPos = 0.42f * mWeatherDataContainer.getHeight();
        float forecastTempOffset = 0.01f * mWeatherDataContainer.getHeight();
        float forcastColumn = 0.29f * mWeatherDataContainer.getWidth();
        // Right-to-left languages swap the day and night columns by negating the column offset.
        if (mIsRtlLanguage) {
            forcastColumn = -forcastColumn;
        }

        // Both front icons start with an empty placeholder; updateFrontForecast replaces them by
        // looking up these ids with findById.
        frontForecastIcon[0] = new Image("MainDayForecastIcon",
                Utils.rescaleBitmapIfNeeded(iconEmpty, 1.f, 1.f));
        frontForecastIcon[0].setPosition(-forcastColumn, forecastSecondRowPos);
        frontForecastIcon[1] = new Image("MainNightForecastIcon",
                Utils.rescaleBitmapIfNeeded(iconEmpty, 1.f, 1.f));
        frontForecastIcon[1].setPosition(forcastColumn, forecastSecondRowPos);
        mLocation = new WeatherLabel();
        mLocation.setTextSize(res, R.dimen.t_text_large);
        mLocation.setText("");
        mLocation.setPosition(0, 0.12f * mWeatherDataContainer.getHeight());
        mTime = new WeatherLabel();
        mTime.setTextSize(res, R.dimen.t_text_small);
        mTime.setPosition(0, 0.24f * mWeatherDataContainer.getHeight());
        // Set one second back so the first frame after the clock advances refreshes the time label
        // instead of waiting a full second.
        mLastClockUpdate = mWeatherClock.getTime() - 1000;
        mTemperature = new WeatherLabel();
        mTemperature.setTextSize(res, R.dimen.t_text_huge);
        // The large temperature is nudged right by 10 scaled pixels and sits a little above the
        // container centre.
        mTemperature.setPosition(10.f * scale, -0.055f * mWeatherDataContainer.getHeight());
        mRealFeelTemperature = new WeatherLabel();
        mRealFeelTemperature.setTextSize(res, R.dimen.t_text_small);
        mRealFeelTemperature.setPosition(0, -0.1975f * mWeatherDataContainer.getHeight());
        // Static today and tonight captions above the two front icons.
        WeatherLabel[] frontForecastLabel = new WeatherLabel[2];
        frontForecastLabel[0] = new WeatherLabel();
        frontForecastLabel[0].setPosition(-forcastColumn, forecastFirstRowPos);
        frontForecastLabel[0].setTextSize(res, R.dimen.t_text_small);
        frontForecastLabel[0].setText(res.getString(R.string.today));
        frontForecastLabel[1] = new WeatherLabel();
        frontForecastLabel[1].setPosition(forcastColumn, forecastFirstRowPos);
        frontForecastLabel[1].setTextSize(res, R.dimen.t_text_small);
        frontForecastLabel[1].setText(res.getString(R.string.tonight));
        Image horizontalDivider = new Image("MainHorizontalDivider",
                BitmapFactory.decodeResource(res, R.drawable.divider_horizontal));
        horizontalDivider.setPosition(0, 0.28f * mWeatherDataContainer.getHeight());
        // Day max and night min share the centre column, at the caption row and icon row
        // respectively, each 1% of the height lower.
        mFrontForecastLabelTemperature[0] = new WeatherLabel();
        mFrontForecastLabelTemperature[0].setPosition(0, forecastFirstRowPos + forecastTempOffset);
        mFrontForecastLabelTemperature[0].setTextSize(res, R.dimen.t_text_medium);
        mFrontForecastLabelTemperature[1] = new WeatherLabel();
        mFrontForecastLabelTemperature[1].setPosition(0, forecastSecondRowPos + forecastTempOffset);
        mFrontForecastLabelTemperature[1].setTextSize(res, R.dimen.t_text_medium);
        mFrontForecastLabelTemperature[1].setTextColor(-7234646);
        mContent.addChild(mWeatherBackground);
        // The animated layers live in mWeather, which createAnimatedWeather clears and refills for
        // each condition.
        mWeather = new WeatherGroup();
        mWeather.setClock(mWeatherClock);
        mWeatherBackground.addChild(mWeather);
        mWeatherBackground.addChild(mWeatherDataContainer);

        mWeatherDataContainer.addChild(horizontalDivider);
        mWeatherDataContainer.addChild(mLocation);
        mWeatherDataContainer.addChild(mTime);
        mWeatherDataContainer.addChild(mTemperature);
        mWeatherDataContainer.addChild(mRealFeelTemperature);
        mWeatherDataContainer.addChild(frontForecastLabel[0]);
        mWeatherDataContainer.addChild(frontForecastLabel[1]);
        mWeatherDataContainer.addChild(frontForecastIcon[0]);
        mWeatherDataContainer.addChild(frontForecastIcon[1]);
        mWeatherDataContainer.addChild(mFrontForecastLabelTemperature[0]);
        mWeatherDataContainer.addChild(mFrontForecastLabelTemperature[1]);

        // Placeholder whose bitmap is loaded only while the error page is visible; the override
        // below finds it again by the Welcome id.
        Image welcomeImage = new Image();
        welcomeImage.setPosition(0, -mContent.getHeight() / 6.f);
        welcomeImage.setId("Welcome");
        // Overrides setVisible so the welcome bitmap exists only while the error page shows and is
        // released when the page hides.
        mNetworkError = new Container(mContent.getWidth(), mContent.getHeight()) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                Component component = mContent.findById("Welcome");
                if (component != null) {
                    if (visible) {
                        Bitmap welcome = Utils.loadScaledBitmap(res, R.drawable.welcome_icon);
                        ((Image)component).setBitmap(welcome);
                    } else {
                        ((Image)component).setBitmap(null);
                    }
                }
            }
        };

        WeatherLabel networkErrorLabel = new WeatherLabel();

        // The failure text sits two thirds of the way down the weather background.
        networkErrorLabel.setPosition(0, mWeatherBackground.getTop() + mWeatherBackground.getHeight() * 2.f / 3.f);
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_medium);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        // Fitted between the medium and minimum sizes to mMaxLabelWidth.
        float textSize = Utils.getTextSizeToFit(res.getString(R.string.update_failed),
                maxSize, minSize, mMaxLabelWidth);
        networkErrorLabel.setTextSize(textSize);
        networkErrorLabel.setText(res.getString(R.string.update_failed));
        mNetworkError.addChild(networkErrorLabel);
        mNetworkError.addChild(welcomeImage);
        mContent.addChild(mNetworkError);
        mNetworkError.setVisible(false);

        // Forecast page container, hidden until the forecast view or a screenshot needs it.
        Container forecastBackground = new Container(mContent.getWidth(), mContent.getHeight());
        forecastBackground.setMargin(10.f * scale);
        mForecastBackground = forecastBackground;
        mForecastBackground.setVisible(false);
        Image[] forecastDividers = new Image[4];
        Image[] forecastBigIcon = new Image[3];
        int i;
        for (i = 0; i < forecastDividers.length; i++) {
            forecastDividers[i] = new Image(BitmapFactory.decodeResource(res, R.drawable.divider_horizontal));
        }

        // Four dividers bound the header and the three rows, at -29%, -8%, 13% and 34% of the
        // content height, so each row is 21% high.
        forecastDividers[0].setPosition(0, mContentHeight * -0.290f);
        forecastDividers[1].setPosition(0, mContentHeight * -0.080f);
        forecastDividers[2].setPosition(0, mContentHeight * 0.130f);
        forecastDividers[3].setPosition(0, mContentHeight * 0.340f);
        // The settings icon sits in the header on the trailing side and the city on the leading
        // side, each with its pivot on the outer edge; the icon is also pushed 8% of its own width
        // past the column line.
        Image settings = new Image("Settings",
                BitmapFactory.decodeResource(res, R.drawable.settings));
        if (mIsRtlLanguage) {
            settings.setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET - settings.getWidth() * 0.08f, -mContentHeight *
                    0.395f, 0, 0.5f);
        } else {
            settings.setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET + settings.getWidth() * 0.08f, -mContentHeight *
                    0.395f, 1, 0.5f);
        }
        mForecastLocation = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLocation.setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, -mContentHeight * 0.395f, 1, 0.5f);
        } else {
            mForecastLocation.setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, -mContentHeight * 0.395f, 0, 0.5f);
        }
        maxSize = mContext.getResources().getDimension(R.dimen.t_text_medium_large);
        // Until a city is known the header size is fitted to the forecast string at 71% of
        // mMaxLabelWidth, the narrower width leaving the header room it shares with the settings
        // icon.
        textSize = Utils.getTextSizeToFit(res.getString(R.string.forecast),
                maxSize, minSize, mMaxLabelWidth * 0.71f);
        mForecastLocation.setTextSize(textSize);
        // Day names are centred vertically on each row's icon, at -18.5%, 2.5% and 23.5% of the
        // content height, and start at the leading column.
        mForecastLabel[0] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[0].setPivotPosition(1, 0.5f);
            mForecastLabel[0].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.185f);
        } else {
            mForecastLabel[0].setPivotPosition(0, 0.5f);
            mForecastLabel[0].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.185f);
        }
        mForecastLabel[0].setTextSize(res, R.dimen.t_text_medium);
        mForecastLabel[0].setText(getShortDay(1));
        mForecastLabel[1] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[1].setPivotPosition(1, 0.5f);
            mForecastLabel[1].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.024999991f);
        } else {
            mForecastLabel[1].setPivotPosition(0, 0.5f);
            mForecastLabel[1].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.024999991f);
        }
        mForecastLabel[1].setTextSize(res, R.dimen.t_text_medium);
        mForecastLabel[1].setText(getShortDay(2));
        mForecastLabel[2] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastLabel[2].setPivotPosition(1, 0.5f);
            mForecastLabel[2].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.23499998f);
        } else {
            mForecastLabel[2].setPivotPosition(0, 0.5f);
            mForecastLabel[2].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.23499998f);
        }
        mForecastLabel[2].setTextSize(res, R.dimen.t_text_medium);
        mForecastLabel[2].setText(getShortDay(3));
        // Temperatures sit at the trailing column with max above min inside each row: row one at
        // -22% and -13.6%, row two at -1% and 7.4%, row three at 20% and 28.4%.
        mForecastTemperature[0] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[0].setPivotPosition(0, 0.5f);
            mForecastTemperature[0].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.220f);
        } else {
            mForecastTemperature[0].setPivotPosition(1, 0.5f);
            mForecastTemperature[0].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.220f);
        }
        mForecastTemperature[0].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[1] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[1].setPivotPosition(0, 0.5f);
            mForecastTemperature[1].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.136f);
        } else {
            mForecastTemperature[1].setPivotPosition(1, 0.5f);
            mForecastTemperature[1].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.136f);
        }
        mForecastTemperature[1].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[1].setTextColor(-7234646);
        mForecastTemperature[2] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[2].setPivotPosition(0, 0.5f);
            mForecastTemperature[2].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.010000005f);
        } else {
            mForecastTemperature[2].setPivotPosition(1, 0.5f);
            mForecastTemperature[2].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * -0.010000005f);
        }
        mForecastTemperature[2].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[3] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[3].setPivotPosition(0, 0.5f);
            mForecastTemperature[3].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.07399999f);
        } else {
            mForecastTemperature[3].setPivotPosition(1, 0.5f);
            mForecastTemperature[3].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.07399999f);
        }
        mForecastTemperature[3].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[3].setTextColor(-7234646);
        mForecastTemperature[4] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[4].setPivotPosition(0, 0.5f);
            mForecastTemperature[4].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.19999999f);
        } else {
            mForecastTemperature[4].setPivotPosition(1, 0.5f);
            mForecastTemperature[4].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.19999999f);
        }
        mForecastTemperature[4].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[5] = new WeatherLabel();
        if (mIsRtlLanguage) {
            mForecastTemperature[5].setPivotPosition(0, 0.5f);
            mForecastTemperature[5].setPosition(-mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.28399998f);
        } else {
            mForecastTemperature[5].setPivotPosition(1, 0.5f);
            mForecastTemperature[5].setPosition(mContentWidth *
                    BACKGROUND_WIDTH_OFFSET, mContentHeight * 0.28399998f);
        }
        mForecastTemperature[5].setTextSize(res, R.dimen.t_text_medium);
        mForecastTemperature[5].setTextColor(-7234646);

        // Row icons are centred horizontally at the day-name heights; updateThreeDayForecast finds
        // them by the ids ForecastIcon0 to ForecastIcon2.
        forecastBigIcon[0] = new Image("ForecastIcon0",
                Utils.rescaleBitmapIfNeeded(iconEmpty, 1.f, 1.f));
        forecastBigIcon[0].setPosition(0, mContentHeight * -0.185f);

        forecastBigIcon[1] = new Image("ForecastIcon1",
                Utils.rescaleBitmapIfNeeded(iconEmpty, 1.f, 1.f));
        forecastBigIcon[1].setPosition(0, mContentHeight * 0.024999991f);

        forecastBigIcon[2] = new Image("ForecastIcon2",
                Utils.rescaleBitmapIfNeeded(iconEmpty, 1.f, 1.f));
        forecastBigIcon[2].setPosition(0, mContentHeight * 0.23499998f);

        // Logo below the last divider; the logo touch test reads its position by this id.
        Image accuWeatherLogo = new Image("AccuWeatherLogo",
                BitmapFactory.decodeResource(res, R.drawable.accuweather_logotype_color));
        accuWeatherLogo.setPosition(0, mContentHeight * 0.42000002f);

        mContent.addChild(mForecastBackground);
        mForecastBackground.setPosition(0, mContentHeightOffset);
        for (i = 0; i < forecastDividers.length; i++) {
            mForecastBackground.addChild(forecastDividers[i]);
        }
        mForecastBackground.addChild(mForecastLocation);
        mForecastBackground.addChild(settings);
        for (i = 0; i < mForecastLabel.length; i++) {
            mForecastBackground.addChild(mForecastLabel[i]);
        }
        for (i = 0; i < mForecastTemperature.length; i++) {
            mForecastBackground.addChild(mForecastTemperature[i]);
        }
        for (i = 0; i < forecastBigIcon.length; i++) {
            mForecastBackground.addChild(forecastBigIcon[i]);
        }
        mForecastBackground.addChild(accuWeatherLogo);
        // Invalidates on every update so the spinner keeps animating while its tasks run on
        // mScheduler.
        mLoadingIndicator = new LoadingIndicator(mContext.getResources(), R.drawable.spinner_black_48) {
            @Override
            public void update(long now) {
                super.update(now);
                invalidate();
            }
        };
        // SCREEN blending makes the spinner lighten the plate beneath it instead of painting over
        // it.
        mLoadingIndicator.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mContent.addChild(mLoadingIndicator);
        // Placed inside the weather background at half its width and a fifth of its height.
        mLoadingIndicator.layoutInside(mWeatherBackground, 0.5f, 0.2f, 0.5f, 0);
        mLayoutCreated = true;
    }

    private void createForecast(boolean settingsChanged) {
        // A just-saved configuration always gets a new WeatherForecast built with true as its last
        // argument; the other paths pass false or reuse the existing forecast.
        if (settingsChanged) {
            SharedPreferences settings = getSharedPreferences();
            String cityId = settings.getString("cityId", null);
            String city = settings.getString("city", null);
            if (cityId != null) {
                settings.edit().putBoolean("setupDone", true).apply();
                removeSetupLayout();
                // The city is cut before the character preceding the first slash: for "Lund /
                // Sweden" the slash is at 5 and mCity becomes "Lund". A slash at index 0 or no
                // slash leaves mCity unchanged.
                if (city != null && city.length() > 1 && city.indexOf('/') > 0) {
                    int index = city.indexOf('/');
                    mCity = city.substring(0, index - 1);
                }
                mForecast = new WeatherForecast(mContext, mSharedPreferencesId, this, true);
            }
            // Resumes the clock that onDefocus or a crossfade paused.
            if (mWeatherClock != null) {
                mWeatherClock.resumeTime();
            }
        } else {
            SharedPreferences settings = getSharedPreferences();
            // Without new settings, the path depends on the state kept from before the rebuild.
            switch (getWidgetState()) {
                case STATE_SETUP_MODE:
                    // Still in setup mode: once a city id exists, setup is marked done and the
                    // panel removed; a forecast is only created if none exists yet.
                    String cityId = settings.getString("cityId", null);
                    String city = settings.getString("city", null);
                    if (cityId != null) {
                        settings.edit().putBoolean("setupDone", true).apply();
                        removeSetupLayout();
                        if (mForecast == null) {
                            if (city != null && city.length() > 1 && city.indexOf('/') > 0) {
                                int index = city.indexOf('/');
                                mCity = city.substring(0, index - 1);
                            }
                            mForecast = new WeatherForecast(mContext, mSharedPreferencesId, this, false);
                        }
                    }
                    if (mWeatherClock != null) {
                        mWeatherClock.resumeTime();
                    }
                    break;
                default:
                    // A configured widget with no forecast yet takes its city from the preference
                    // and creates one.
                    if (mForecast == null) {
                        String cityStr = settings.getString("city", null);
                        if (cityStr.length() > 1) {
                            int index = cityStr.indexOf('/');
                            mCity = cityStr.substring(0, index - 1);
                        }
                        mForecast = new WeatherForecast(mContext, mSharedPreferencesId, this, false);
                        if (mWeatherClock != null) {
                            mWeatherClock.resumeTime();
                        }
                    } else {
                        // After a network error the fetch is retried directly instead of reloading
                        // cached data.
                        if (getWidgetState() == STATE_SERVICE_NETWORK_ERROR) {
                            mForecast.getWeatherSetAsync();
                            if (mWeatherClock != null) {
                                mWeatherClock.resumeTime();
                            }
                        } else {
                            // Otherwise cached data is reloaded; onDraw shows the bitmap cache
                            // until the callback clears mLoadingCached, resumes the clock and
                            // redraws.
                            mLoadingCached = true;
                            mForecast.loadCachedWeather(new WeatherForecast.CachedWeatherListener() {
                                @Override
                                public void onCachedWeatherUpdateDone() {
                                    mLoadingCached = false;
                                    mWeatherClock.resumeTime();
                                    postInvalidate();
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    private boolean isClickOnAccuWeatherLogo(MotionEvent event) {
        // Vertical band test only: the logo row is treated as spanning the full width and extended
        // 40 scaled pixels above and below. Component positions are made absolute by adding
        // mContent's offset.
        Component accuWeatherLogo = mForecastBackground.findById("AccuWeatherLogo");
        final float margin = 40.f * Utils.getCurrentScaleFactor();
        float logoTop = mContent.getY() + accuWeatherLogo.getY();
        float logoBottom = logoTop + accuWeatherLogo.getHeight();
        return (event.getY() > (logoTop - margin) && event.getY() < (logoBottom + margin));
    }

    private boolean isClickOnFrontForecast(MotionEvent event) {
        // True for touches between the divider's bottom and the data container's inner bottom, the
        // band holding the today and tonight forecast.
        Component divider = mWeatherDataContainer.findById("MainHorizontalDivider");
        return (event.getY() > (divider.getBottom() + mContent.getY())
                && (event.getY() < mWeatherDataContainer.getInnerBottom() + mContent.getY()));
    }

    private boolean isClickOnSettings(MotionEvent event) {
        // Box test around the settings icon, widened by 20 scaled pixels on every side; getX(0)
        // and getX(1) are taken as its left and right edges.
        Component settings = mForecastBackground.findById("Settings");
        final float margin = 20.f * Utils.getCurrentScaleFactor();

        float settingsLeft = mContent.getX() + settings.getX(0);
        float settingsRight = mContent.getX() + settings.getX(1);
        float settingsTop = mContent.getY() + settings.getTop();
        float settingsBottom = mContent.getY() + settings.getBottom();
        return (event.getX() > (settingsLeft - margin)
                && event.getX() < (settingsRight + margin)
                && event.getY() > (settingsTop - margin)
                && event.getY() < (settingsBottom + margin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only when the finger lifts; the updating, error and animate states ignore taps.
        if (event.getAction() == MotionEvent.ACTION_UP && mLayoutCreated && mLayoutCreated) {
            switch (getWidgetState()) {
                case STATE_WEATHER_VIEW:
                    // On the weather page, the front forecast band opens the current conditions
                    // URL and any other spot starts the crossfade to the forecast page.
                    if (isClickOnFrontForecast(event)) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mForecast.getCurrentUrl()));
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(viewIntent);
                    } else {
                        switchAnimateState();
                    }
                    break;
                case STATE_FORECAST_VIEW:
                    // On the forecast page, the logo row opens the extended forecast, the settings
                    // icon reopens configuration, and any other spot fades back.
                    if (isClickOnAccuWeatherLogo(event)) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mForecast.getExtendedForecastUrl()));
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(viewIntent);
                    } else if (isClickOnSettings(event)) {
                        launchSetUp(true);
                    } else {
                        switchAnimateState();
                    }
                    break;
                case STATE_SETUP_MODE:
                    // In setup mode any tap opens configuration, which launchSetUp skips once a
                    // city id exists.
                    launchSetUp(false);
                    break;
                default:
                    break;
            }
        }
        // Always consumed; claiming the down event is what lets the matching up event reach this
        // method.
        return true;
    }

    private void switchAnimateState() {
        // Pausing the clock freezes the weather animation while the pages are captured and
        // crossfaded; leaving the animate state resumes it.
        mWeatherClock.pauseTime();
        // Screenshots are taken before the state changes because createScreenshots reads the
        // current state to choose the direction.
        createScreenshots();
        if (getWidgetState() == STATE_FORECAST_VIEW) {
            setWidgetState(STATE_ANIMATE_TO_WEATHER);
        } else {
            setWidgetState(STATE_ANIMATE_TO_FORECAST);
        }
        // Reset after the state switch so the first frame starts the fade from zero.
        mTransitionAlpha = 0;
    }

    /**
     * Renders the view into an offscreen bitmap that is drawn while the
     * layout is not available.
     */
    public Bitmap buildBitmapCache() {
        int width = getWidth();
        int height = getHeight();

        // Before the first measure there is nothing to draw, so the current cache, possibly null,
        // is returned unchanged.
        if (width == 0 || height == 0) {
            return mBitmapCache;
        }

        // A size change allocates a new bitmap and canvas; otherwise the old bitmap is cleared to
        // transparent and reused.
        if (mBitmapCache == null || mBitmapCache.getWidth() != width
                || mBitmapCache.getHeight() != height) {
            mBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCacheCanvas = new Canvas(mBitmapCache);
        } else {
            mBitmapCache.eraseColor(0);
        }

        // The flag makes onDraw render the live tree and hide the highlight while drawing into the
        // cache.
        mBuildingBitmapCache = true;
        draw(mCacheCanvas);
        mBuildingBitmapCache = false;
        return mBitmapCache;
    }

    @Override
    public void onFocus() {
        // Requests a layout, and onLayout rebuilds the tree if onDefocus removed it.
        requestLayout();
    }

    @Override
    public void onDefocus() {
        mWeatherClock.pauseTime();
        // The cache is built while the tree still exists, so onDraw keeps showing this last frame
        // after the tree is removed.
        buildBitmapCache();
        removeWeatherAndForecastLayout();
        removeSetupLayout();
        // Sentinels are reset so the rebuilt labels and icons are all rewritten on the next
        // updateViews.
        clearForecastCondition();
        mLayoutCreated = false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Live drawing needs a built tree with no cached load in progress, or is forced while
        // building the cache; otherwise the cached frame is drawn.
        if ((mLayoutCreated && !mLoadingCached) || mBuildingBitmapCache) {
            boolean highlight = false;
            // The highlight is hidden while the cache is drawn and restored at the end, so the
            // cache never contains it.
            if (mBuildingBitmapCache) {
                highlight = mHighlightImage.isVisible();
                mHighlightImage.setVisible(false);
            }
            int state = getWidgetState();
            if (state == STATE_ANIMATE_TO_FORECAST
                    || state == STATE_ANIMATE_TO_WEATHER) {
                // Each frame adds 30, so nine frames at 33 ms reach 270, past 255, and the state
                // settles on the target page after roughly 300 ms.
                mTransitionAlpha += 30;
                mSrcScreenshot.setAlpha(255 - mTransitionAlpha);
                mDestScreenshot.setAlpha(mTransitionAlpha);
                if (mTransitionAlpha >= 255) {
                    mTransitionAlpha = 255;
                    if (getWidgetState() == STATE_ANIMATE_TO_FORECAST) {
                        setWidgetState(STATE_FORECAST_VIEW);
                    } else {
                        setWidgetState(STATE_WEATHER_VIEW);
                    }
                }
                postInvalidateDelayed(33L);
            } else if (mForecast != null && mForecast.getCurrentCondition() == 11) {
                postInvalidateDelayed(50L);
            } else {
                postInvalidateDelayed(83L);
            }
            // Every frame asks the forecast whether a refresh is due, so updates are started from
            // drawing.
            if (mForecast != null && mForecast.isUpdateNeeded()) {
                mForecast.updateWeather();
            }
            if (mLayoutCreated) {
                // Refreshes the time label at most once per 1000 clock units.
                if (mWeatherClock.getTime() > mLastClockUpdate + 1000) {
                    updateTimeIfNeeded();
                }
                // Scheduled tasks and animation layers advance before the tree is drawn.
                update();
                mContent.draw(canvas);
            }
            // The setup panel draws over the main tree whenever it exists.
            if (mSetupBackground != null) {
                mSetupBackground.draw(canvas);
            }
            if (highlight) {
                mHighlightImage.setVisible(true);
            }
        } else if (mBitmapCache != null) {
            // Cached frame plus the highlight at its saved global position, since the highlight
            // has no parent tree to place it here.
            canvas.drawBitmap(mBitmapCache, 0, 0, null);
            mHighlightImage.draw(canvas, mHighlightImageX, mHighlightImageY);
        }
    }

    private void setTestLabel(String location) {
        float maxSize = mContext.getResources().getDimension(R.dimen.t_text_large);
        float minSize = mContext.getResources().getDimension(R.dimen.t_text_minimum);
        float textSize = Utils.getTextSizeToFit(location,
                maxSize, minSize, mMaxLabelWidth);
        mLocation.setTextSize(textSize);
        mLocation.setText(location);
    }

    private void drawTestFrontForecast(Canvas canvas) {
        Image mainDayForecast = (Image)mWeatherDataContainer.findById("MainDayForecastIcon");
        Image mainNightForecast = (Image)mWeatherDataContainer.findById("MainNightForecastIcon");
        Bitmap image = null;
        final int condition = mCurrentTestWeather;
        switch (condition) {
            case 0:
                image = getForecastImage(1);
                break;
            case 1:
                image = getForecastImage(5);
                break;
            case 2:
                image = getForecastImage(2);
                break;
            case 3:
                image = getForecastImage(14);
                break;
            case 4:
                image = getForecastImage(6);
                break;
            case 5:
                image = getForecastImage(7);
                break;
            case 6:
                image = getForecastImage(11);
                break;
            case 7:
                image = getForecastImage(12);
                break;
            case 8:
                image = getForecastImage(18);
                break;
            case 9:
                image = getForecastImage(15);
                break;
            case 10:
                image = getForecastImage(32);
                break;
            case 11:
                image = getForecastImage(33);
                break;
            case 12:
                image = getForecastImage(37);
                break;
            case 13:
                image = getForecastImage(34);
                break;
            case 14:
                image = getForecastImage(38);
                break;
            case 15:
                image = getForecastImage(25);
                break;
            case 16:
                image = getForecastImage(19);
                break;
            case 17:
                image = getForecastImage(22);
                break;
            case 18:
                image = getForecastImage(24);
                break;
            default:
                break;
        }

        mainDayForecast.setBitmap(image);
        mainNightForecast.setBitmap(image);
    }

    private void createAnimatedWeather(int condition) {
        // Clears old layers; each condition code adds its layers and picks top and bottom gradient
        // colours for the back plate. Unlisted codes, including the 0 used by the error page, add
        // nothing and use one colour for both.
        mWeather.clear();
        int bottomColor;
        int topColor;
        switch (condition) {
            case 1:
            case 30:
                createSunny();
                topColor = 12316927;
                bottomColor = 947638;
                break;
            case 2:
            case 3:
            case 4:
                createPartlyCloudy();
                topColor = 8830947;
                bottomColor = 286599;
                break;
            case 5:
                createHazySunshine();
                topColor = 8830947;
                bottomColor = 286599;
                break;
            case 6:
                createMostlyCloudy();
                topColor = 7974093;
                bottomColor = 349818;
                break;
            case 7:
            case 8:
                createCloudy();
                topColor = 8830947;
                bottomColor = 213082;
                break;
            case 11:
                createFoggy();
                topColor = 10204872;
                bottomColor = 4278605;
                break;
            case 12:
            case 13:
            case 39:
            case 40:
                createShowers();
                topColor = 9619690;
                bottomColor = 30378;
                break;
            case 14:
                createPartlySunnyWithShowers();
                topColor = 12316927;
                bottomColor = 947638;
                break;
            case 15:
            case 16:
            case 17:
            case 41:
            case 42:
                createThunderstorm();
                topColor = 3101566;
                bottomColor = 990248;
                break;
            case 18:
                createRain();
                topColor = 7643839;
                bottomColor = 213082;
                break;
            case 19:
            case 20:
            case 21:
            case 43:
                createFlurries();
                topColor = 8830947;
                bottomColor = 286599;
                break;
            case 22:
            case 23:
            case 44:
                createSnow();
                topColor = 9619690;
                bottomColor = 23427;
                break;
            case 24:
            case 31:
                createIcy();
                topColor = 8830947;
                bottomColor = 286599;
                break;
            case 25:
            case 26:
            case 29:
                createSnowWithRain();
                topColor = 991541;
                bottomColor = 2043702;
                break;
            case 32:
                createWindy();
                topColor = 7974093;
                bottomColor = 349818;
                break;
            case 33:
                createMoon();
                topColor = 134944;
                bottomColor = 1259109;
                break;

            case 34:
            case 35:
            case 36:
                createPartlyCloudyNight();
                topColor = 134944;
                bottomColor = 1259109;
                break;
            case 37:
                createHazyNight();
                topColor = 134944;
                bottomColor = 1259109;
                break;
            case 38:
                createMostlyCloudyNight();
                topColor = 134944;
                bottomColor = 1259109;
                break;
            default:
                topColor = 4605510;
                bottomColor = 4605510;
                break;
        }
        // Both colours are blended with the neutral plate colour at weight 127, then OR-ed with
        // 0xe5000000 so the alpha byte is at least 0xe5.
        topColor = Elements.blendARGB(topColor, 4605510, 127);
        bottomColor = Elements.blendARGB(bottomColor, 4605510, 127);
        topColor = topColor | 0xe5000000;
        bottomColor = bottomColor | 0xe5000000;

        // The plate is rebuilt with the new gradient at the content size, with no margin rect this
        // time.
        Bitmap backPlateBitmap = Elements.createBackPlate(mContext.getResources(),
                R.drawable.w_back_plate, R.drawable.w_back_plate_gradient_mask,
                mContentWidth, mContentHeight,
                0.f, topColor, 0.98f, bottomColor, null);
        // A fresh plate bitmap replaces the previous one on every call.
        mContentBackPlate.setBitmap(backPlateBitmap);
    }

    private void clearForecastCondition() {
        // -500 is the sentinel the update methods compare against; unless the forecast itself
        // reports -500, each slot differs and gets rewritten.
        mLastDay = -500;
        mFrontForecast[0] = -500;
        mFrontForecast[1] = -500;
        mFrontForecastTemperature[0] = -500;
        mFrontForecastTemperature[1] = -500;
        int i;
        for (i = 0; i < mThreeDayTemperature.length; i++) {
            mThreeDayTemperature[i] = -500;
        }
        for (i = 0; i < mThreeDayForecast.length; i++) {
            mThreeDayForecast[i] = -500;
        }
    }

    private void updateFrontForecast() {
        // Day 0 feeds the front page: day condition and max temperature in the first column, night
        // condition and min temperature in the second. Each value is written only when it differs
        // from the cached copy.
        if (mForecast.getDaytimeCondition(0) != mFrontForecast[0]) {
            ((Image)mWeatherDataContainer.findById("MainDayForecastIcon")).
                    setBitmap(getForecastImage(mForecast.getDaytimeCondition(0)));
            mFrontForecast[0] = mForecast.getDaytimeCondition(0);
        }

        if (mForecast.getMaxTemperature(0) != mFrontForecastTemperature[0]) {
            // Integer.MIN_VALUE stands for a missing temperature and shows as a dash with the
            // degree sign; a value of 14 shows as "14°".
            if (mForecast.getMaxTemperature(0) != Integer.MIN_VALUE) {
                mFrontForecastLabelTemperature[0].
                        setText(String.valueOf(mForecast.getMaxTemperature(0)) +
                                Character.toString('\u00b0'));
            } else {
                mFrontForecastLabelTemperature[0].setText("-" + Character.toString('\u00b0'));
            }
            mFrontForecastTemperature[0] = mForecast.getMaxTemperature(0);
        }

        if (mForecast.getNighttimeCondition(0) != mFrontForecast[1]) {
            ((Image)mWeatherDataContainer.findById("MainNightForecastIcon")).
                    setBitmap(getForecastImage(mForecast.getNighttimeCondition(0)));
            mFrontForecast[1] = mForecast.getNighttimeCondition(0);
        }

        if (mForecast.getMinTemperature(0) != mFrontForecastTemperature[1]) {
            if (mForecast.getMinTemperature(0) != Integer.MIN_VALUE) {
                mFrontForecastLabelTemperature[1].
                        setText(String.valueOf(mForecast.getMinTemperature(0)) +
                                Character.toString('\u00b0'));
            } else {
                mFrontForecastLabelTemperature[1].setText("-" + Character.toString('\u00b0'));
            }
            mFrontForecastTemperature[1] = mForecast.getMinTemperature(0);
        }
    }

    private void updateRealFeelTemperature() {
        // Number and caption swap order for right-to-left languages; the label is blanked when the
        // preference is off or no forecast exists.
        if (mDisplayRealFeel && mForecast != null) {
            if (mIsRtlLanguage) {
                mRealFeelTemperature.setText(
                        mForecast.getCurrentRealFeel() + Character.toString('\u00b0')
                        + " " + "\u00AE" + "RealFeel");
            } else {
                mRealFeelTemperature.setText("RealFeel" + "\u00AE" + " "
                        + mForecast.getCurrentRealFeel() + Character.toString('\u00b0'));
            }
        } else {
            mRealFeelTemperature.setText("");
        }
    }

    private void updateThreeDayForecast() {
        // Forecast days 1 to 3 fill the three rows. Icons follow getCondition, and each row's two
        // temperature labels are rewritten together when either its max or its min changed; max 12
        // and min 4 give "12°" and "4°".
        if (mForecast.getCondition(1) != mThreeDayForecast[0]) {
            Image icon = (Image)mForecastBackground.findById("ForecastIcon0");
            icon.setBitmap(getForecastImage(mForecast.getCondition(1)));
            mThreeDayForecast[0] = mForecast.getCondition(1);
        }

        if (mForecast.getMaxTemperature(1) != mThreeDayTemperature[0]
                || mForecast.getMinTemperature(1) != mThreeDayTemperature[1]) {
            // A missing max or min shows a dash with the degree sign instead of a number.
            if (mForecast.getMaxTemperature(1) != Integer.MIN_VALUE) {
                mForecastTemperature[0].setText(String.valueOf(mForecast.getMaxTemperature(1)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[0].setText("-" + Character.toString('\u00b0'));
            }

            if (mForecast.getMinTemperature(1) != Integer.MIN_VALUE) {
                mForecastTemperature[1].setText(String.valueOf(mForecast.getMinTemperature(1)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[1].setText("-" + Character.toString('\u00b0'));
            }
            mThreeDayTemperature[0] = mForecast.getMaxTemperature(1);
            mThreeDayTemperature[1] = mForecast.getMinTemperature(1);
        }

        if (mForecast.getCondition(2) != mThreeDayForecast[1]) {
            Image icon = (Image)mForecastBackground.findById("ForecastIcon1");
            icon.setBitmap(getForecastImage(mForecast.getCondition(2)));
            mThreeDayForecast[1] = mForecast.getCondition(2);
        }

        if (mForecast.getMaxTemperature(2) != mThreeDayTemperature[2]
                || mForecast.getMinTemperature(2) != mThreeDayTemperature[3]) {
            if (mForecast.getMaxTemperature(2) != Integer.MIN_VALUE) {
                mForecastTemperature[2].setText(String.valueOf(mForecast.getMaxTemperature(2)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[2].setText("-" + Character.toString('\u00b0'));
            }

            if (mForecast.getMinTemperature(2) != Integer.MIN_VALUE) {
                mForecastTemperature[3].setText(String.valueOf(mForecast.getMinTemperature(2)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[3].setText("-" + Character.toString('\u00b0'));
            }

            mThreeDayTemperature[2] = mForecast.getMaxTemperature(2);
            mThreeDayTemperature[3] = mForecast.getMinTemperature(2);
        }

        if (mForecast.getCondition(3) != mThreeDayForecast[2]) {
            Image icon = (Image)mForecastBackground.findById("ForecastIcon2");
            icon.setBitmap(getForecastImage(mForecast.getCondition(3)));
            mThreeDayForecast[2] = mForecast.getCondition(3);
        }

        if (mForecast.getMaxTemperature(3) != mThreeDayTemperature[4]
                || mForecast.getMinTemperature(3) != mThreeDayTemperature[5]) {
            if (mForecast.getMaxTemperature(3) != Integer.MIN_VALUE) {
                mForecastTemperature[4].setText(String.valueOf(mForecast.getMaxTemperature(3)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[4].setText("-" + Character.toString('\u00b0'));
            }

            if (mForecast.getMinTemperature(3) != Integer.MIN_VALUE) {
                mForecastTemperature[5].setText(String.valueOf(mForecast.getMinTemperature(3)) +
                        Character.toString('\u00b0'));
            } else {
                mForecastTemperature[5].setText("-" + Character.toString('\u00b0'));
            }

            mThreeDayTemperature[4] = mForecast.getMaxTemperature(3);
            mThreeDayTemperature[5] = mForecast.getMinTemperature(3);
        }
    }

    private void updateLocationAndTempLabel() {
        // City labels are set once, while the location label is still empty and a city is known;
        // the header label is sized to 71% of mMaxLabelWidth and placed again with its
        // leading-edge anchor after the text changes.
        if (mLocation.getText().equals("") && !mCity.equals("")) {
            Resources res = mContext.getResources();
            float maxSize = res.getDimension(R.dimen.t_text_large);
            float minSize = res.getDimension(R.dimen.t_text_minimum);
            float textSize = Utils.getTextSizeToFit(mCity,
                    maxSize, minSize, mMaxLabelWidth);
            mLocation.setTextSize(textSize);
            mLocation.setText(mCity);
            maxSize = res.getDimension(R.dimen.t_text_medium_large);
            textSize = Utils.getTextSizeToFit(mCity,
                    maxSize, minSize, mMaxLabelWidth * 0.71f);
            mForecastLocation.setTextSize(textSize);
            mForecastLocation.setText(mCity);
            if (mIsRtlLanguage) {
                mForecastLocation.setPosition(mContentWidth *
                        BACKGROUND_WIDTH_OFFSET, -mContentHeight * 0.395f, 1, 0.5f);
            } else {
                mForecastLocation.setPosition(-mContentWidth *
                        BACKGROUND_WIDTH_OFFSET, -mContentHeight * 0.395f, 0, 0.5f);
            }
        }
        // The current temperature is rewritten on every call; a missing forecast or
        // Integer.MIN_VALUE blanks it.
        if (mForecast != null && mForecast.getCurrentTemperature() != Integer.MIN_VALUE) {
            mTemperature.setText(Integer.toString(mForecast.getCurrentTemperature()) + Character.toString('\u00b0'));
        } else {
            mTemperature.setText("");
        }
    }

    private void updateDayLablesIfNeeded() {
        // The day names are rewritten only when the weekday in the forecast's time zone changes;
        // mLastDay at -500 forces a rewrite after each rebuild.
        final int weekDay = getCalendar().get(Calendar.DAY_OF_WEEK);
        if (weekDay != mLastDay) {
            int i;
            for (i = 0; i < mForecastLabel.length; i++) {
                mForecastLabel[i].setText(getShortDay(i + 1));
            }
            mLastDay = weekDay;
        }
    }

    private Bitmap getForecastImage(int condition) {
        // Condition codes are grouped as in createAnimatedWeather except that 44 takes the
        // flurries icon; unknown codes fall back to the partly cloudy icon. Each call loads a new
        // scaled bitmap.
        Resources res = mContext.getResources();
        Bitmap result;
        switch (condition) {
            case 1:
            case 30:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_sun);
                break;
            case 2:
            case 3:
            case 4:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud);
                break;
            case 5:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_haze);
                break;
            case 6:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_mostly_clouds);
                break;
            case 7:
            case 8:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_clouds);
                break;
            case 11:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_fog_small);
                break;
            case 12:
            case 13:
            case 39:
            case 40:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_showers);
                break;
            case 14:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_sunny_rain);
                break;
            case 15:
            case 16:
            case 17:
            case 41:
            case 42:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_lightning);
                break;
            case 18:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_rain);
                break;
            case 19:
            case 20:
            case 21:
            case 43:
            case 44:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_flurries);
                break;
            case 22:
            case 23:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_snow);
                break;
            case 24:
            case 31:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_snowflake);
                break;
            case 25:
            case 26:
            case 29:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_snow_and_rain);
                break;
            case 32:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_windy);
                break;
            case 33:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_moon);
                break;
            case 34:
            case 35:
            case 36:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud_moon);
                break;
            case 37:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_haze_night);
                break;
            case 38:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_mostly_clouds_night);
                break;
            default:
                result = Utils.loadScaledBitmap(res, R.drawable.icon_partly_cloud);
                break;
        }
        return result;
    }

    private void update() {
        // Runs due scheduler tasks, then advances each direct child of mWeatherBackground that is
        // a WeatherComponent.
        mScheduler.update();
        final int nbrChildren = mWeatherBackground.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = mWeatherBackground.getChild(i);
            if (child instanceof WeatherComponent) {
                ((WeatherComponent)mWeatherBackground.getChild(i)).update();
            }
        }
    }

    private void createSunny() {
        // Each builder adds layers to mWeather, and every layer is constructed with
        // mWeatherBackground.
        mWeather.addChild(new Sunny(mContext, mWeatherBackground));
    }

    private void createPartlyCloudy() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        // The sun behind partly cloudy skies uses weak rays.
        Sunny weakSunny = new Sunny(mContext, mWeatherBackground);
        weakSunny.setWeakRays(true);
        mWeather.addChild(weakSunny);
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createPartlySunnyWithShowers() {
        // Showers is added before the partly cloudy layers it is combined with.
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        createPartlyCloudy();
    }

    private void createMostlyCloudy() {
        // Mostly cloudy is the partly cloudy stack with a MostlyCloudy layer inserted between the
        // weak sun and the partly cloudy layer.
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        Sunny weakSunny = new Sunny(mContext, mWeatherBackground);
        weakSunny.setWeakRays(true);
        mWeather.addChild(weakSunny);
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createFoggy() {
        mWeather.addChild(new Fog(mContext, mWeatherBackground));
    }

    private void createCloudy() {
        // Cloudy is the mostly cloudy stack without the sun.
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createShowers() {
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createRain() {
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        mWeather.addChild(new Rain(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createWindy() {
        mWeather.addChild(new Windy(mContext, mWeatherBackground));
    }

    private void createMoon() {
        mWeather.addChild(new Moon(mContext, mWeatherBackground));
    }

    private void createPartlyCloudyNight() {
        // Night variants put the moon where the day stacks put the sun.
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        createMoon();
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createMostlyCloudyNight() {
        mWeather.addChild(new BackgroundClouds(mContext, mWeatherBackground));
        createMoon();
        mWeather.addChild(new MostlyCloudy(mContext, mWeatherBackground));
        mWeather.addChild(new PartlyCloudy(mContext, mWeatherBackground));
    }

    private void createSnowWithRain() {
        mWeather.addChild(new Showers(mContext, mWeatherBackground));
        mWeather.addChild(new Snow(mContext, mWeatherBackground));
        mWeather.addChild(new RainClouds(mContext, mWeatherBackground));
    }

    private void createThunderstorm() {
        mWeather.addChild(new Thunderstorm(mContext, mWeatherBackground));
    }

    private void createSnow() {
        mWeather.addChild(new Snow(mContext, mWeatherBackground));
        mWeather.addChild(new Flurries(mContext, mWeatherBackground));
    }

    private void createIcy() {
        // Icy is the only layer that also receives the content width.
        mWeather.addChild(new Icy(mContext, mWeatherBackground, mContentWidth));
    }

    private void createHazySunshine() {
        // Haze is added over the sun by day and over the moon in createHazyNight.
        createSunny();
        mWeather.addChild(new Haze(mContext, mWeatherBackground));
    }

    private void createHazyNight() {
        createMoon();
        mWeather.addChild(new HazeNight(mContext, mWeatherBackground));
    }

    private void createFlurries() {
        mWeather.addChild(new Flurries(mContext, mWeatherBackground));
    }

    private String getShortDay(int day) {
        Resources res = mContext.getResources();
        StringBuilder result = new StringBuilder();
        // Names the weekday day days after today in the forecast's time zone. Calendar numbers
        // Sunday 1 to Saturday 7, so a sum modulo 7 of 0 falls to the final else: from Friday (6),
        // day 1 gives 0, Saturday; from Saturday (7), day 1 gives 1, Sunday.
        int weekDay = (getCalendar().get(Calendar.DAY_OF_WEEK) + day) % 7;
        if (weekDay == Calendar.SUNDAY) {
            result.append(res.getString(R.string.abbr_weekdays_sun));
        } else if (weekDay == Calendar.MONDAY) {
            result.append(res.getString(R.string.abbr_weekdays_mon));
        } else if (weekDay == Calendar.TUESDAY) {
            result.append(res.getString(R.string.abbr_weekdays_tue));
        } else if (weekDay == Calendar.WEDNESDAY) {
            result.append(res.getString(R.string.abbr_weekdays_wed));
        } else if (weekDay == Calendar.THURSDAY) {
            result.append(res.getString(R.string.abbr_weekdays_thu));
        } else if (weekDay == Calendar.FRIDAY) {
            result.append(res.getString(R.string.abbr_weekdays_fri));
        } else {
            result.append(res.getString(R.string.abbr_weekdays_sat));
        }
        return result.toString();
    }

    public String getWeekday() {
        Resources res = mContext.getResources();
        StringBuilder result = new StringBuilder();
        GregorianCalendar cal = getCalendar();
        // Full name of today's weekday in the forecast's time zone, with Sunday as the fallback
        // branch.
        final int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.MONDAY) {
            result.append(res.getString(R.string.weekdays_mon));
        } else if (day == Calendar.TUESDAY) {
            result.append(res.getString(R.string.weekdays_tue));
        } else if (day == Calendar.WEDNESDAY) {
            result.append(res.getString(R.string.weekdays_wed));
        } else if (day == Calendar.THURSDAY) {
            result.append(res.getString(R.string.weekdays_thu));
        } else if (day == Calendar.FRIDAY) {
            result.append(res.getString(R.string.weekdays_fri));
        } else if (day == Calendar.SATURDAY) {
            result.append(res.getString(R.string.weekdays_sat));
        } else {
            result.append(res.getString(R.string.weekdays_sun));
        }

        return result.toString();
    }

    private void updateTimeIfNeeded() {
        GregorianCalendar cal = getCalendar();
        if (cal != null) {
            // Records the clock time of this refresh, then formats the current time of the
            // forecast's zone.
            mLastClockUpdate = mWeatherClock.getTime();
            mTime.setText(Utils.getTimeText(mWidget.getContext(), cal).toString());
        }
    }

    private GregorianCalendar getCalendar() {
        GregorianCalendar calendar;
        // Uses the forecast's GMT offset in hours when it has one, building the zone id only once;
        // otherwise the device's default zone is used.
        if (mForecast != null && mForecast.getCurrentGmtOffset() != Integer.MIN_VALUE) {
            if (mTimeZone == null) {
                // The offset becomes minutes and is split: 5.75 gives 345 minutes, hour 5, minute
                // 45 and "GMT+5:45".
                double offset = mForecast.getCurrentGmtOffset() * 60f;
                int hour = (int)offset / 60;
                int minute = (int)offset % 60;
                // Negative hours already carry their own minus sign, so only non-negative hours
                // get an explicit "+"; their minutes are negative too and lose the sign, so -3.5
                // gives "GMT-3:30".
                if (hour < 0) {
                    if (minute == 0) {
                        mTimeZone = "GMT" + hour + ":00";
                    } else {
                        mTimeZone = "GMT" + hour + ":" + -minute;
                    }
                } else {
                    if (minute == 0) {
                        mTimeZone = "GMT+" + hour + ":00";
                    } else {
                        mTimeZone = "GMT+" + hour + ":" + minute;
                    }
                }
            }
            calendar = new GregorianCalendar(TimeZone.getTimeZone(mTimeZone));
        } else {
            calendar = new GregorianCalendar();
        }
        return calendar;
    }

    @Override
    public void onWeatherUpdating(WeatherForecast forecast, boolean cached) {
        // Remembers which page to return to and shows the spinner; setWidgetState ignores this
        // while the error page is up.
        mPreviousState = getWidgetState() == STATE_FORECAST_VIEW ? STATE_FORECAST_VIEW : STATE_WEATHER_VIEW;
        setWidgetState(STATE_UPDATING_WEATHER);
    }

    @Override
    public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean cached) {
    }

    @Override
    public void onWeatherNetworkError(WeatherForecast forecast, boolean cached) {
        // Retries after 4, 8 and 16 seconds; the next failure shows the error page and moves the
        // forecast to state 1 if it is not already there.
        if (mFailedDownloads < MAX_RETRIES) {
            mFailedDownloads++;
            mHandler.postDelayed(mRetryUpdateRunnable,
                    RETRY_DELAY * (int)Math.pow(2, mFailedDownloads - 1));
        } else {
            setWidgetState(STATE_SERVICE_NETWORK_ERROR);
            if (forecast.getState() != 1) {
                forecast.setState(1, true);
            }
        }
    }

    @Override
    public void onWeatherUpdateFailed(WeatherForecast forecast, boolean cached) {
    }

    @Override
    public void onWeatherUpdateFinished(WeatherForecast forecast, boolean cached) {
        // A finished update resets the retry count and the cached zone id, since the new data may
        // carry another offset.
        mFailedDownloads = 0;
        mTimeZone = null;
        // Rebuilds the animation and returns to the remembered page, which refreshes every label.
        updateCondition(forecast.getCurrentCondition());
        if (forecast.getState() != 0) {
            forecast.setState(0, true);
        }
        // Shows the time label that onLayout hides after a settings change.
        mTime.setVisible(true);
    }

    public void updateCondition(int condition) {
        // Ignored until the tree exists. Returning to mPreviousState runs updateViews for either
        // page state.
        if (mLayoutCreated) {
            createAnimatedWeather(condition);
            updateRealFeelTemperature();
            setWidgetState(mPreviousState);
        }
    }

    private void debugPrint(boolean printStack) {
        if (printStack) {
            Exception exception = new Exception();
            exception.fillInStackTrace();
            exception.printStackTrace();
        }

        StringBuilder debugMessage = new StringBuilder();
        debugMessage.append("mCurrentState " + getWidgetState());
        if (mForecast != null) {
            debugMessage.append(" mForecast.getCurrentCondition() "
                    + mForecast.getCurrentCondition());
        } else {
            debugMessage.append(", mForecast " + mForecast);
        }

        Log.d(CLASS_NAME, "debug-print-" + debugMessage.toString());
    }

    private void createScreenshots() {
        // Full-size bitmaps for the current page and the other page.
        Bitmap srcBitmap = Bitmap.createBitmap(
                getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap destBitmap = Bitmap.createBitmap(
                getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        boolean toForecast;
        if (getWidgetState() == STATE_WEATHER_VIEW) {
            toForecast = true;
        } else {
            toForecast = false;
        }
        // Both pages are made visible, each is drawn into its own bitmap at mContent's offset, and
        // both are hidden again so only the two screenshots, added to mContent, show during the
        // crossfade.
        mForecastBackground.setVisible(true);
        mWeatherBackground.setVisible(true);
        if (toForecast) {
            Canvas srcCanvas = new Canvas(srcBitmap);
            mWeatherBackground.draw(srcCanvas, mContent.getX(), mContent.getY());
            Canvas destCanvas = new Canvas(destBitmap);
            mForecastBackground.draw(destCanvas, mContent.getX(), mContent.getY());
        } else {
            Canvas srcCanvas = new Canvas(srcBitmap);
            mForecastBackground.draw(srcCanvas, mContent.getX(), mContent.getY());
            Canvas destCanvas = new Canvas(destBitmap);
            mWeatherBackground.draw(destCanvas, mContent.getX(), mContent.getY());
        }
        mSrcScreenshot = new Image("srcscreenshot", srcBitmap);
        mDestScreenshot = new Image("destscreenshot", destBitmap);
        mForecastBackground.setVisible(false);
        mWeatherBackground.setVisible(false);
        mContent.addChild(mSrcScreenshot);
        mContent.addChild(mDestScreenshot);
    }

    private void setWidgetState(int widgetState) {
        // Ignored before the tree exists.
        if (mLayoutCreated) {
            synchronized (mStateLock) {
                // Leaving a crossfade removes the screenshots and restores the weather page and
                // the clock before the new state's own visibility is applied.
                if (mCurrentState == STATE_ANIMATE_TO_FORECAST
                        || mCurrentState == STATE_ANIMATE_TO_WEATHER) {
                    mContent.removeChild(mSrcScreenshot);
                    mContent.removeChild(mDestScreenshot);
                    mSrcScreenshot = null;
                    mDestScreenshot = null;
                    mWeatherBackground.setVisible(true);
                    mForecastBackground.setVisible(false);
                    mWeatherClock.resumeTime();
                } else {
                    if (mCurrentState == STATE_SERVICE_NETWORK_ERROR && widgetState == STATE_UPDATING_WEATHER) {
                        // Skip update weather when network error is set.
                        return;
                    }
                }
                // Both page states refresh their labels through updateViews; the error state also
                // clears the animation with condition 0, leaving the neutral plate.
                switch (widgetState) {
                    case STATE_WEATHER_VIEW:
                        mLoadingIndicator.hide(mScheduler);
                        mNetworkError.setVisible(false);
                        mWeatherBackground.setVisible(true);
                        mForecastBackground.setVisible(false);
                        updateViews();
                        break;
                    case STATE_FORECAST_VIEW:
                        mLoadingIndicator.hide(mScheduler);
                        mNetworkError.setVisible(false);
                        mWeatherBackground.setVisible(false);
                        mForecastBackground.setVisible(true);
                        updateViews();
                        break;
                    case STATE_UPDATING_WEATHER:
                        mNetworkError.setVisible(false);
                        // mContent is shown again in case setup mode hid it.
                        mContent.setVisible(true);
                        mLoadingIndicator.show(mScheduler);
                        break;
                    case STATE_SERVICE_NETWORK_ERROR:
                        mLoadingIndicator.hide(mScheduler);
                        mWeatherBackground.setVisible(false);
                        mForecastBackground.setVisible(false);
                        mNetworkError.setVisible(true);
                        createAnimatedWeather(0);
                        break;
                    case STATE_SETUP_MODE:
                        // onLayout builds the setup panel before it requests this state.
                        mContent.setVisible(false);
                        mSetupBackground.setVisible(true);
                        break;
                    default:
                        break;
                }
                // Stored after the switch, so the checks above still see the state being left.
                mCurrentState = widgetState;
                postInvalidate();
            }
            if (!mLayoutCreated) {
                buildBitmapCache();
            }
        }
    }

    private int getWidgetState() {
        // Reads under the same lock that setWidgetState holds while changing state.
        synchronized (mStateLock) {
            return mCurrentState;
        }
    }

    private void updateViews() {
        // Day names first, then the front page, location and current temperature, then the
        // three-day rows; the front page and three-day updates need mForecast to be non-null.
        updateDayLablesIfNeeded();
        updateFrontForecast();
        updateLocationAndTempLabel();
        updateThreeDayForecast();
    }

    /**
     * Creates a colorized version of the given bitmap.
     *
     * @param bitmap The original bitmap.
     * @param color The color with which to colorize the image.
     * @return A new colorized version of the input bitmap.
     */
    public Bitmap createColorizedBitmap(Bitmap bitmap, int color) {
        final Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // LightingColorFilter multiplies each colour channel by the matching channel of color and
        // adds nothing, so 0xFF8080 keeps red and roughly halves green and blue; alpha is
        // untouched.
        p.setColorFilter(new LightingColorFilter(color, 0));

        final Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0, 0, p);

        return newBitmap;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {
        // Lets scheduled tasks run again after onStop.
        mScheduler.unblock();
    }

    @Override
    public void onStop() {
        // Blocks the scheduler and drops pending tasks such as a spinner show or hide.
        mScheduler.block();
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onDestroy() {
        // Closes the forecast if one was created, then drops any remaining scheduled tasks.
        if (mForecast != null) {
            mForecast.close(true);
        }
        mScheduler.unscheduleAllTasks();
    }

    @Override
    public void onRequest(long requestId, String request, Bundle params) {
    }
}
