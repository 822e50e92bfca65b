/*
 * Builds a weather widget layout that shows a city name, a temperature, an optional RealFeel value
 * and error badges over a back plate and an animation chosen by weather type code. refresh and
 * createSetupAnimation pass the code to createAnimatedWeather, which calls createCurrentWeather.
 * That method swaps the animation inside the "WeatherGroup" container and stores the colors, while
 * recreate repaints the plate bitmaps for the code remembered in mAnimatedCondition. One
 * AnimationClock drives the scheduler that every condition animation receives, so pauseAnimation
 * and resumeAnimation freeze and restart them together. recreate and release form a pair guarded
 * by mActive, and subclasses supply what the touch button does.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.AnimationClock;
import com.sonyericsson.advancedwidget.weather.wide.conditions.HazyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.Recreatable;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideClearNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideFoggy;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideHazySunshine;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideMostlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlyCloudyNight;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WidePartlySunnyShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideRain;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideShowers;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSleet;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSnow;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideSunny;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideThunderstorm;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideWindy;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.velnenor.weatherservice.forecast.WeatherSet;

import java.util.Locale;

/**
 * A "generic" advanced widget layout containing the current weather condition.
 */
public abstract class CurrentWeatherLayout extends BaseLayout {

    /**
     * The top color of the back plate, or a fallback day color for dark skies.
     */
    protected int mDayTopColor;

    /**
     * The bottom color of the back plate.
     */
    protected int mBottomColor;

    /**
     * The color of the bottom plate.
     */
    protected int mPlateColor;

    /**
     * A dummy "button" to pick up press actions.
     */
    private final Selection.SelectionItem mButton;

    /**
     * Fractions of the layout height added to the 0.5 vertical anchor of the city and temperature
     * labels, so the anchor is 0.5 + 0.07 = 0.57 in landscape and 0.5 + 0.03 = 0.53 in portrait.
     */
    private static final float MAIN_TEXT_VERTICAL_OFFSET_LAND = 0.07f;
    private static final float MAIN_TEXT_VERTICAL_OFFSET_PORT = 0.03f;

    /**
     * Whether the layout is currently recreated.
     */
    protected boolean mActive;

    /*
     * Text constants.
     */
    private static final String NO_TEXT = "";

    /**
     * Define if the realfeel temperature should be displayed or not.
     */
    protected boolean mDisplayRealFeel;

    /**
     * Used for resources and passed to the selection item, the error statuses and the fog
     * animation.
     */
    protected final Context mContext;

    /**
     * Clock shared by all condition animations. It starts paused and advances only between
     * resumeAnimation and pauseAnimation, and its time can be read and set through the animation
     * time methods below.
     */
    protected final AnimationClock mWeatherClock;

    /**
     * Scheduler whose time is read from mWeatherAnimClock's counterpart mWeatherClock, so tasks
     * scheduled on it follow the paused or running animation time. Every animation built in
     * createCurrentWeather receives this instance.
     */
    protected final Scheduler mWeatherAnimScheduler;

    /**
     * Weather type code of the animation now in the weather group, or -1 before the first one.
     * createCurrentWeather compares against it to skip rebuilding, and recreate and
     * isSupportingContinuousAnimation read it.
     */
    protected int mAnimatedCondition;

    /**
     * Last bundle given to setReceivedBundle. It is loaded into each new condition animation, and
     * null is passed on while none has been set.
     */
    private Bundle mBundle = null;

    /**
     * Flag to indicate if device locale supports right to left direction
     */
    protected boolean mIsRtlLanguage;

    /**
     * Creates a new instance on this layout.
     *
     * @param context A context.
     * @param selection The parent selection object (typically the widget view).
     */
    public CurrentWeatherLayout(Context context, Selection selection) {
        this(context, 0, selection);
    }

    /**
     * Creates a new instance on this layout.
     *
     * @param context A context.
     * @param backplateType The type of back plate to use.
     * @param selection The parent selection object (typically the widget view).
     */
    public CurrentWeatherLayout(Context context, int backplateType, Selection selection) {
        super(context, backplateType);
        mContext = context;
        // Paused straight away, so no animation advances before resumeAnimation is called.
        mWeatherClock = new AnimationClock();
        mWeatherClock.pauseTime();

        // Takes its time from the animation clock, so everything scheduled here stops when the
        // clock is paused and jumps when the clock is set.
        mWeatherAnimScheduler = new Scheduler() {
            @Override
            public long getTime() {
                return mWeatherClock.getTime();
            }
        };
        // Kept blocked until resumeAnimation unblocks it, matching the paused clock.
        mWeatherAnimScheduler.block();
        // -1 makes the first createCurrentWeather call with animation build one for any other type
        // code, without needing layoutChanged.
        mAnimatedCondition = -1;

        // Read once here. The flag later picks the order of the RealFeel text and is passed to the
        // partly sunny showers and thunderstorm animations.
        mIsRtlLanguage = BidiUtil.isRtlAlphabet(context);

        // Background
        Image bottomPlate = getBottomPlate();

        final Resources res = mContext.getResources();

        // Weather container.
        final Container weather = new Container("WeatherGroup");
        // createCurrentWeather mirrors the bitmap and animation positions itself with isMirrored,
        // so the container must not flip them again.
        weather.setPreventLayoutMirroring(true); // Absolute coordinates.
        // The container sits right after the back plate in the child list. createCurrentWeather
        // empties and refills it whenever the animation changes.
        addChildAfter(getBackPlate(), weather);

        // City name.
        final WeatherLabel city = new WeatherLabel("City", NO_TEXT, res, R.dimen.w_text_large);
        // City, temperature and both error statuses are inserted before the bottom plate, while
        // the condition label and the button are appended at the end.
        addChildBefore(bottomPlate, city);

        // Its text is set only by createCurrentWeather, and only when the back plate is built;
        // layoutComponents keeps it hidden.
        final WeatherLabel condition = new WeatherLabel("Condition", NO_TEXT, res,
                R.dimen.w_text_large);
        addChild(condition);

        // Temperature
        final WeatherLabel degree = new WeatherLabel("Degree", NO_TEXT, res, R.dimen.w_text_large);
        addChildBefore(bottomPlate, degree);

        ErrorStatus networkErrorStatus = new ErrorStatus("NetworkErrorStatus", context);
        addChildBefore(bottomPlate, networkErrorStatus);
        // Both error statuses start hidden. showErrorStatus and hideAllErrorStatuses switch them
        // by these ids.
        networkErrorStatus.setVisible(false);

        ErrorStatus locationErrorStatus = new ErrorStatus("LocationErrorStatus", context);
        addChildBefore(bottomPlate, locationErrorStatus);
        locationErrorStatus.setVisible(false);

        // "Button" to pick up touches.
        mButton = new Selection.SelectionItem("CurrentWeatherButton", mContext, selection) {
            @Override
            protected boolean isEnabled() {
                return CurrentWeatherLayout.this.isButtonEnabled("CurrentWeatherButton");
            }

            @Override
            public void onActivate() {
                CurrentWeatherLayout.this.onButtonActivate("CurrentWeatherButton");
            }
        };
        addChild(mButton);
    }

    /**
     * Sets whether to display the realfeel temperature on the label.
     *
     * @param displayRealFeel The flag.
     */
    public void setDisplayRealfeel(boolean displayRealFeel) {
        // Read on the next refresh; setting it alone does not change the label.
        mDisplayRealFeel = displayRealFeel;
    }

    /**
     * Get color of top side of the back plate.
     *
     * @return The color value of top color of back plate.
     */
    public int getDayTopColor() {
        // Holds the value from the last createCurrentWeather call. For top colors at or below the
        // threshold there, it is a fixed day color instead of the condition's own.
        return mDayTopColor;
    }

    /**
     * Get color of bottom side of the back plate.
     *
     * @return The color value of bottom color of back plate.
     */
    public int getBottomColor() {
        // Set by the last createCurrentWeather call to the alpha combined with the condition's
        // bottom RGB.
        return mBottomColor;
    }

    @Override
    public void layoutComponents() {
        // Runs before the labels below, which read the bottom plate's inner height.
        super.layoutComponents();

        Resources res = mContext.getResources();

        float mainTextVerticalOffset = MAIN_TEXT_VERTICAL_OFFSET_PORT;

        // Worked: portrait anchors the main texts at 0.53 of the height and landscape at 0.57.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainTextVerticalOffset = MAIN_TEXT_VERTICAL_OFFSET_LAND;
        }

        // Weather container.
        Container weather = (Container)findById("WeatherGroup");
        // The container takes the full inner size before it is placed, so the placement below
        // depends on that size.
        weather.setSize(getInnerWidth(), getInnerHeight());
        weather.setPadding(-1.0f); // Automatic.
        weather.setAutoClipping();
        // Back plate type 1 places the group with the fractions 0.5 and 1.0, type 3 with 0.5 and
        // 0.0, and every other type with the plain layoutInside.
        switch (mBackplateType.getType()) {
            case 1: {
                weather.layoutInside(this, 0.5f, 1.0f, 0.5f, 1.0f);
                break;
            }

            case 3: {
                weather.layoutInside(this, 0.5f, 0.0f, 0.5f, 0.0f);
                break;
            }

            default: {
                weather.layoutInside(this);
                break;
            }
        }

        // City name.
        Image bottomPlate = getBottomPlate();
        Label city = (Label)findById("City");
        // Pivot on the left middle, so the name starts at 2% of the width and longer names extend
        // away from that edge.
        city.setPivotPoint(0.0f, 0.5f);
        city.layoutInside(this, 0.02f, 0.5f + mainTextVerticalOffset);
        city.move(0.0f, -bottomPlate.getInnerHeight() * 0.5f); // Offset by half the bottom plate.

        // condition.
        Label condition = (Label)findById("Condition");
        // The condition label hangs from the city's baseline at half alpha but stays invisible;
        // only its text is updated elsewhere.
        condition.setPivotPoint(0.0f, 0.0f);
        condition.setAlphaf(0.5f);
        condition.layout(city, 0.0f, city.getBaselinePivot()); // Match "City" baseline.
        condition.setVisible(false);

        // Temperature.
        Label degree = (Label)findById("Degree");
        // Pivot on the right middle, so the temperature ends at 98% of the width, matching the
        // city's 2% margin on the other side.
        degree.setPivotPoint(1.0f, 0.5f);
        degree.layoutInside(this, 0.98f, 0.5f + mainTextVerticalOffset);
        degree.move(0.0f, -bottomPlate.getInnerHeight() * 0.5f); // Offset by half the bottom plate.

        ErrorStatus networkErrorStatus = (ErrorStatus)findById("NetworkErrorStatus");
        networkErrorStatus.setPivotPoint(0.0f, 0.0f);
        // Both error statuses use the same top-left spot at 2% of each side, so they overlap if
        // both are visible at once.
        networkErrorStatus.layoutInside(this, 0.02f, 0.02f);
        int offsetNetwork = R.drawable.a_no_network_connection_error_shape_small;
        networkErrorStatus.layoutComponents(offsetNetwork);

        ErrorStatus locationErrorStatus = (ErrorStatus)findById("LocationErrorStatus");
        locationErrorStatus.setPivotPoint(0.0f, 0.0f);
        locationErrorStatus.layoutInside(this, 0.02f, 0.02f);
        int offsetLocation = R.drawable.a_no_location_provider;
        locationErrorStatus.layoutComponents(offsetLocation);

        // The button fills this layout and is centred on it, so a press anywhere on the layout
        // reaches it.
        mButton.setSizeToParent(true);
        mButton.layout(this, 0.5f, 0.5f);

    }

    @Override
    public void onRemovedFrom(Component parent) {
        // Drops the back plate bitmap and swaps the bottom plate for a transparent one instead of
        // clearing it. For the height, the int cast applies to getInnerHeight before the
        // multiplication: an inner height of 300.6 and a factor of 0.2 give round(300 * 0.2) = 60
        // pixels.
        Image backplate = (Image)findById("BackPlate");
        backplate.setBitmap(null);
        Image bottomPlate = (Image)findById("BottomPlate");
        Resources res = mContext.getResources();
        bottomPlate
                .setBitmap(Elements.createBottomPlate(res, (int)getInnerWidth(),
                        Math.round((int)getInnerHeight() * getBottomPlateHeight(res)),
                        Color.TRANSPARENT, null));
    }

    /**
     * Set time passed when animation is paused.
     *
     * @param newTime time passed when animation is paused.
     */
    public void setAnimationTime(long newTime) {
        // Moves the shared clock, which every scheduled animation task reads through
        // mWeatherAnimScheduler.
        mWeatherClock.setTime(newTime);
    }

    /**
     * Get time passed for animation.
     *
     * @return time passed.
     */
    public long getAnimationTime() {
        return mWeatherClock.getTime();
    }

    /**
     * Get 'paused' time value.
     *
     * @return paused time value.
     */
    public long getPausedAnimationTime() {
        // we have to pause time while getting value
        mWeatherClock.pauseTime();
        final long value = mWeatherClock.getTime();
        // resumeTime is called without checking whether the clock was running before the call.
        mWeatherClock.resumeTime();
        return value;
    }

    /**
     * Pause animations.
     */
    public void pauseAnimation() {
        // The clock is paused, the scheduler blocked and then pending tasks dropped.
        // resumeAnimation undoes the first two, and the condition animation has to schedule its
        // work again through startAnimation.
        mWeatherClock.pauseTime();
        mWeatherAnimScheduler.block();
        mWeatherAnimScheduler.unscheduleAllTasks();
    }

    /**
     * Resume animations.
     */
    public void resumeAnimation() {
        mWeatherClock.resumeTime();
        mWeatherAnimScheduler.unblock();
        // Found by the id that createCurrentWeather assigns. When no animation exists, as for the
        // ice codes or an unknown code, nothing is restarted.
        Component cond = findById("ConditionAnimation");
        if (cond != null) {
            ((Recreatable)cond).startAnimation();
        }
    }

    /**
     * Release the weather background.
     */
    protected void releaseWeatherBackground() {
        // Clears both plate bitmaps, and recreateWeatherBackground builds them again. Unlike
        // onRemovedFrom, this leaves the bottom plate with no bitmap at all.
        Image backplate = (Image)findById("BackPlate");
        backplate.setBitmap(null);
        Image bottomPlate = (Image)findById("BottomPlate");
        bottomPlate.setBitmap(null);
    }

    /**
     * Restore weather background.
     *
     * @throws InterruptedException if the thread should be interrupted
     */
    protected boolean recreateWeatherBackground() throws InterruptedException {
        // createAnimation false skips the code comparison and leaves the animation group alone,
        // while createBackplate true redraws both plates for the remembered code. While
        // mAnimatedCondition is still -1, this reaches the grey default branch.
        return createCurrentWeather(mAnimatedCondition, false, true, false);
    }

    /**
     * Sets the widget to display an animated current weather condition.
     *
     * @param weatherTypeCode The weather condition.
     * @param layoutChanged Indicate if the size has been changed
     * @return True if anything changed.
     */
    protected boolean createAnimatedWeather(int weatherTypeCode, boolean layoutChanged) {
        // Only the animation and the colors are updated here; the plate bitmaps and the condition
        // label text wait for recreateWeatherBackground.
        final boolean createBackplate = false;
        final boolean createAnimation = true;
        try {
            return createCurrentWeather(weatherTypeCode, createAnimation, createBackplate,
                    layoutChanged);
        } catch (InterruptedException e) {
            // An interrupt is reported as "nothing changed" instead of being thrown to the caller.
            return false;
        }
    }

    /**
     * Help function construct or reconstruct the current weather.
     *
     * @param weatherTypeCode The weather condition.
     * @param createAnimation Flag indicating that the weather must have animation.
     * @param createBackplate Flag indicating that the back plate should be created.
     * @param layoutChanged Indicate if the size has been changed
     * @return True if anything changed.
     * @throws InterruptedException if the recreation thread is interrupted.
     */
    protected boolean createCurrentWeather(int weatherTypeCode, boolean createAnimation,
            boolean createBackplate, boolean layoutChanged) throws InterruptedException {

        final Component animationGroup = findById("WeatherGroup");
        if (createAnimation) {
            // Compare current animation with the one requested
            if (weatherTypeCode == mAnimatedCondition && !layoutChanged) {
                return false;
            } else {
                // clear all previously created animations
                while (animationGroup.getNbrChildren() > 0) {
                    animationGroup.removeChildAt(0);
                }
                mAnimatedCondition = weatherTypeCode;
            }
        }

        Component animation = null;

        Bitmap condBitmap = null;
        // Defaults centre the condition bitmap without scaling; branches that set no bitmap leave
        // these values unused.
        float condBitmapX = 0.5f;
        float condBitmapY = 0.5f;
        boolean scaleToFitCondBitmap = false;
        // Colors are given as RGB; the alpha is applied afterwards.
        int alpha = 0xE5000000;
        int mainColorTop = 0x00000000;
        int mainColorBottom = 0x00000000;
        int bottomBarColor = 0x00000000;

        Resources res = mContext.getResources();
        Label conditionLabel = (Label)findById("Condition");

        // Each branch may decode a condition bitmap and set the label text when the plate is
        // built, picks the bitmap position, builds the animation when asked, and sets three RGB
        // colors. Codes that share a branch share all of these.
        switch (weatherTypeCode) {
        // Show a plain sun
            case 1:
            case 30: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sunny_sun, 240);
                    conditionLabel.setText("Sunny");
                }
                // Mirrored layouts flip the x fraction, so 0.67 becomes 1.0 - 0.67 = 0.33; the
                // animation gets the same flipped value.
                condBitmapX = isMirrored() ? 1.0f - 0.67f : 0.67f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WideSunny(res, mWeatherAnimScheduler, condBitmapX, condBitmapY);
                }

                mainColorTop = 0x00BBF0FF;
                mainColorBottom = 0x000E75B6;
                bottomBarColor = 0x00005784;
                break;
            }

            case 2:
            case 4: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sunny_sun, 240);
                    conditionLabel.setText("Mostly sunny");
                }
                condBitmapX = isMirrored() ? 1.0f - 0.67f : 0.67f;
                condBitmapY = 0.47f;

                animation = new WideMostlySunny(res, mWeatherAnimScheduler, condBitmapX, condBitmapY);

                mainColorTop = 0x0086BFE3;
                mainColorBottom = 0x00073E57;
                bottomBarColor = 0x00005784;
                break;
            }

            case 3: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sunny_sun, 240);
                    conditionLabel.setText("Partly sunny");
                }
                condBitmapX = isMirrored() ? 1.0f - 0.67f : 0.67f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WidePartlySunny(res, mWeatherAnimScheduler, condBitmapX,
                            condBitmapY);
                }

                mainColorTop = 0x0086BFE3;
                mainColorBottom = 0x00073E57;
                bottomBarColor = 0x000E75B6;
                break;
            }

            case 5: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.hazy_sunshine_sun, 160);
                    conditionLabel.setText("Hazy sunshine");
                }
                condBitmapX = isMirrored() ? 1.0f - 0.67f : 0.67f;
                condBitmapY = 0.50f;

                if (createAnimation) {
                    animation = new WideHazySunshine(res, mWeatherAnimScheduler, condBitmapX,
                            condBitmapY);
                }

                mainColorTop = 0x00BEE7FF;
                mainColorBottom = 0x008098A2;
                bottomBarColor = 0x005F90A9;
                break;
            }

            // Code 6 draws no condition bitmap, so the plate shows only its gradient, while the
            // animation is the same WideCloudy class as for codes 7 and 8.
            case 6: {
                if (createBackplate) {
                    conditionLabel.setText("Mostly cloudy");
                }

                if (createAnimation) {
                    animation = new WideCloudy(res, mWeatherAnimScheduler);
                }

                mainColorTop = 0x0079ACCD;
                mainColorBottom = 0x0005567A;
                bottomBarColor = 0x00005784;
                break;
            }

            case 7:
            case 8: {
                if (createBackplate) {
                    // The cloudy background is drawn with scaleToFit set and the default centre
                    // position.
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_cloudy_blurry_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Cloudy");
                }

                if (createAnimation) {
                    animation = new WideCloudy(res, mWeatherAnimScheduler);
                }

                mainColorTop = 0x0093B0C3;
                mainColorBottom = 0x00041D28;
                bottomBarColor = 0x00566576;
                break;
            }

            case 11: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_fog_trees, 160);
                    scaleToFitCondBitmap = true;
                    // For mirrored layouts the fog bitmap is flipped horizontally with a -1 x
                    // scale, and the animation gets the same isMirrored flag.
                    if (isMirrored()) {
                        Matrix matrix = new Matrix();
                        matrix.setScale(-1f, 1f);
                        condBitmap = Bitmap.createBitmap(condBitmap, 0, 0, condBitmap.getWidth(),
                                condBitmap.getHeight(), matrix, false);
                    }
                    conditionLabel.setText("Fog");
                }

                if (createAnimation) {
                    animation = new WideFoggy(mContext, res, mWeatherAnimScheduler, isMirrored());
                }

                mainColorTop = 0x0097A6B0;
                mainColorBottom = 0x00223F4E;
                bottomBarColor = 0x00213B57;
                break;
            }

            case 12:
            // Showers codes share one background bitmap, which code 18 also uses for rain.
            case 13:
            case 39:
            case 40: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_rain_clouds_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Showers");
                }

                if (createAnimation) {
                    animation = new WideShowers(res, mWeatherAnimScheduler);
                }

                mainColorTop = 0x0092C8EA;
                mainColorBottom = 0x000076AA;
                bottomBarColor = 0x00005784;
                break;
            }

            case 14: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sunny_sun, 240);
                    conditionLabel.setText("Partly sunny with showers");
                }
                condBitmapX = isMirrored() ? 1.0f - 0.67f : 0.67f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WidePartlySunnyShowers(res, mIsRtlLanguage,
                            mWeatherAnimScheduler, condBitmapX, condBitmapY);
                }

                mainColorTop = 0x00BBF0FF;
                mainColorBottom = 0x00073E57;
                bottomBarColor = 0x00799AAB;
                break;
            }

            case 15:
            case 16:
            case 17:
            case 41:
            case 42: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_thunder_cloud_02, 240);
                    // Bitmap size as fractions of the inner size. Worked: a 240 px wide cloud on a
                    // 480 px inner width gives 0.5, so x is 1.0 - 0.25 = 0.75, or 0.25 when
                    // mirrored. y is half the height fraction. These positions are set only when
                    // the plate is built.
                    float bitmapWidth = (float)condBitmap.getWidth() / getInnerWidth();
                    float bitmapHeight = (float)condBitmap.getHeight() / getInnerHeight();
                    if (isMirrored()) {
                        condBitmapX = bitmapWidth * 0.5f;
                        condBitmap = BitmapUtils.createMirroredBitmap(condBitmap);
                    } else {
                        condBitmapX = 1.0f - bitmapWidth * 0.5f;
                    }
                    condBitmapY = bitmapHeight * 0.5f;
                    conditionLabel.setText("Thunderstorms");
                }

                if (createAnimation) {
                    animation = new WideThunderstorm(res, mIsRtlLanguage, mWeatherAnimScheduler);
                }

                mainColorTop = 0x00204E68;
                mainColorBottom = 0x00143E56;
                bottomBarColor = 0x000F2135;
                break;
            }

            case 18: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_rain_clouds_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Rain");
                }

                if (createAnimation) {
                    animation = new WideRain(res, mWeatherAnimScheduler);
                }

                mainColorTop = 0x0074A2BF;
                mainColorBottom = 0x0003405A;
                bottomBarColor = 0x00005784;
                break;
            }

            case 19:
            case 20:
            case 21:
            case 43: {
                if (createBackplate) {
                    // Flurries, snow and sleet share the sleet background bitmap and differ in
                    // label, animation setup and colors.
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sleet_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Flurries");
                }

                if (createAnimation) {
                    // Flurries and snow use the same animation class and differ only in the setup
                    // arguments passed here.
                    animation = new WideSnow(res, mWeatherAnimScheduler);
                    ((WideSnow)animation).setupSnowBlobs(15, 13, 3, false);
                    ((WideSnow)animation).setupSnowFlakes(5, false);
                }

                mainColorTop = 0x00B3D8F0;
                mainColorBottom = 0x001C4659;
                bottomBarColor = 0x00005B83;
                break;
            }

            case 22:
            case 23:
            case 44: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sleet_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Snow");
                }

                if (createAnimation) {
                    animation = new WideSnow(res, mWeatherAnimScheduler);
                    ((WideSnow)animation).setupSnowBlobs(60, 50, 20, true);
                    ((WideSnow)animation).setupSnowFlakes(2, true);
                }

                mainColorTop = 0x0074A2BF;
                mainColorBottom = 0x0003405A;
                bottomBarColor = 0x002F3E4F;
                break;
            }

            // Ice has no animation
            case 24:
            case 31: {
                // The animation stays null, so nothing is added to the group and resumeAnimation
                // finds no animation to start.
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_ice_placeholder, 240);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Ice");
                }

                mainColorTop = 0x0092C8EA;
                mainColorBottom = 0x00005B83;
                bottomBarColor = 0x00103040;
                break;
            }

            case 25:
            case 26:
            case 29: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_sleet_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Sleet");
                }

                if (createAnimation) {
                    animation = new WideSleet(res, mWeatherAnimScheduler);
                }

                mainColorTop = 0x00586E97;
                mainColorBottom = 0x001F2F36;
                bottomBarColor = 0x0014304F;
                break;
            }

            case 32: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_windy_bg, 160);
                    scaleToFitCondBitmap = true;
                    conditionLabel.setText("Windy");
                }

                // The windy animation gets an extra setupLeaves call before it is added.
                if (createAnimation) {
                    animation = new WideWindy(res, mWeatherAnimScheduler);
                    ((WideWindy)animation).setupLeaves(5, 15);
                }

                mainColorTop = 0x0079ACCD;
                mainColorBottom = 0x0005567A;
                bottomBarColor = 0x00005784;
                break;
            }

            case 33: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_clear_night_moon, 240);
                    conditionLabel.setText("Clear night");
                }
                // The animation receives the unflipped 0.72 together with isMirrored, while the
                // back plate gets 1.0 - 0.72 = 0.28 after the flip below.
                condBitmapX = 0.72f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WideClearNight(res, mWeatherAnimScheduler,
                            condBitmapX, condBitmapY, isMirrored());
                }

                if (isMirrored()) {
                    condBitmapX = 1.0f - condBitmapX;
                }

                mainColorTop = 0x00020F20;
                mainColorBottom = 0x00133665;
                bottomBarColor = 0x00081829;
                break;
            }
            case 34:
            case 35:
            case 36: {
                if (createBackplate) {
                    condBitmap = BitmapUtils.decodeResource(res, R.drawable.a_clear_night_moon, 240);
                    conditionLabel.setText("Partly cloudy night");
                }
                // The partly cloudy night animation receives 0.72 without a mirror flag; only the
                // back plate position is flipped afterwards.
                condBitmapX = 0.72f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WidePartlyCloudyNight(res, mWeatherAnimScheduler, condBitmapX,
                            condBitmapY);
                }
                if (isMirrored()) {
                    condBitmapX = 1.0f - condBitmapX;
                }

                mainColorTop = 0x00020F20;
                mainColorBottom = 0x00133665;
                bottomBarColor = 0x00081829;
                break;
            }

            case 37: {
                // Hazy night, like code 38, uses the moon bitmap tinted with a fixed ARGB color
                // through Elements.createColorizedBitmap.
                if (createBackplate) {
                    condBitmap = Elements.createColorizedBitmap(
                                    BitmapUtils.decodeResource(res, R.drawable.a_clear_night_moon, 240),
                                    0xFFABABAB);
                    conditionLabel.setText("Hazy night");
                }
                condBitmapX = 0.72f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new HazyNight(res, mWeatherAnimScheduler, condBitmapX, condBitmapY);
                }
                if (isMirrored()) {
                    condBitmapX = 1.0f - condBitmapX;
                }
                mainColorTop = 0x0008101B;
                mainColorBottom = 0x001E395E;
                bottomBarColor = 0x00081829;
                break;
            }
            case 38: {
                if (createBackplate) {
                    condBitmap = Elements.createColorizedBitmap(
                                    BitmapUtils.decodeResource(res, R.drawable.a_clear_night_moon, 240),
                                    0xFFABABAB);
                    conditionLabel.setText("Mostly cloudy night");
                }
                condBitmapX = 0.72f;
                condBitmapY = 0.47f;

                if (createAnimation) {
                    animation = new WideCloudyNight(res, mWeatherAnimScheduler, condBitmapX,
                            condBitmapY);
                }
                if (isMirrored()) {
                    condBitmapX = 1.0f - condBitmapX;
                }

                mainColorTop = 0x00010811;
                mainColorBottom = 0x000F294C;
                bottomBarColor = 0x000D1B2A;
                break;
            }

            // Unknown condition: plain grey back plate without animation
            default: {
                // Unknown codes carry their own alpha bytes and set alpha to 0, so the OR below
                // leaves them as given. No bitmap or animation is created, and the condition label
                // text is left unchanged.
                mainColorTop = 0xBF464646;
                mainColorBottom = 0x5F464646;
                bottomBarColor = 0x00000000;
                alpha = 0;
                break;
            }
        }

        // Only calls with createAnimation attach an animation. The bundle is loaded before the
        // animation joins the group, and the id lets resumeAnimation find it.
        if (createAnimation && animation != null) {
            ((Recreatable)animation).loadFromBundle(mBundle);

            animationGroup.addChild(animation);
            animation.setId("ConditionAnimation");
        }

        // Worked: sunny gives 0xE5000000 | 0x00BBF0FF = 0xE5BBF0FF for the top. The plate color is
        // stored without alpha.
        int topColor = alpha | mainColorTop;
        mBottomColor = alpha | mainColorBottom;
        mPlateColor = bottomBarColor;
        // Dark (night) skies and the unknown condition fall back to a day sky color.
        if (mainColorTop > 0x100000) {
            mDayTopColor = alpha | mainColorTop;
        } else {
            mDayTopColor = 0x79ACCD | alpha;
        }

        if (createBackplate) {
            // Checked before any bitmap is made, so an interrupted recreate throws here and leaves
            // the previous plate bitmaps in place.
            Utils.checkInterrupt();

            final Image backPlate = getBackPlate();
            // The plates use the outer width and height, while the thunderstorm fractions above
            // divide by the inner sizes.
            int backplateWidth = (int)getWidth();
            int backplateHeight = (int)getHeight();
            Rect innerRect = new Rect();
            Bitmap bitmap = Elements.createBackPlate(mContext.getResources(),
                    mBackplateType.getResourceId(), Color.TRANSPARENT, backplateWidth,
                    backplateHeight, 0f, topColor, 0.98f, mBottomColor, condBitmap, condBitmapX,
                    condBitmapY, scaleToFitCondBitmap, innerRect);
            backPlate.setBitmap(bitmap);

            Image bottomBarImage = (Image)findById("BottomPlate");
            bottomBarImage
                    .setBitmap(Elements.createBottomPlate(mContext.getResources(), backplateWidth,
                            Math.round(backplateHeight * getBottomPlateHeight(res)),
                            mPlateColor, null));
        }
        // Returns true whenever execution reaches this point, even when only the colors were
        // recomputed.
        return true;
    }

    /**
     * Set the weatherconditions data needed to update this weatherlayout.
     *
     * @param weatherSet WeatherSet to display data from
     * @param cityName A text to write into the city label.
     * @param layoutChanged Indicate if the size has been changed
     * @return true if anything changed.
     */
    public boolean refresh(WeatherSet weatherSet, String cityName, boolean layoutChanged) {
        final int currWeatherTypeCode = weatherSet.getCurrentCondition().getWeatherType();
        // The animation is swapped first. The method's result reports only whether the animation
        // changed, not whether any label changed.
        boolean animationChanged = createAnimatedWeather(currWeatherTypeCode, layoutChanged);

        final Label city = (Label)findById("City");

        final Label degree = (Label)findById("Degree");

        // The city is updated only when the name is non-null, non-empty and differs from the label
        // text. Its size is fitted between the large and small text dimensions to half the layout
        // width in pixels, and it is stored upper-cased in the default locale.
        if (cityName != null && !cityName.equals(city.getText()) && !cityName.equals(NO_TEXT)) {
            Resources res = mContext.getResources();
            float textSize = Utils.getTextSizeToFit(cityName, res
                    .getDimension(R.dimen.w_text_large), res
                    .getDimension(R.dimen.w_text_small), toPixelDistanceX(0.5f));
            city.setTextSize(textSize);
            city.setText(cityName.toUpperCase(Locale.getDefault()));
        }

        // Integer.MIN_VALUE marks a missing temperature, which is shown as a dash followed by the
        // degree sign.
        if (weatherSet.getCurrentCondition().getTemperature() != Integer.MIN_VALUE) {
            degree.setText(Utils.getDegreeString(weatherSet.getCurrentCondition().getTemperature()));
        } else {
            degree.setText("-" + Utils.getDegreeSign());
        }

        final Label realFeel = getBottomRightLabel();
        if (mDisplayRealFeel) {
            // The same marker applies to RealFeel; a single space is shown instead of empty text.
            // For right-to-left languages the degree string comes before the mark and the name.
            if (weatherSet.getCurrentCondition().getRealFeel() == Integer.MIN_VALUE) {
                // If the realFeel is not available just display blank
                realFeel.setText(" ");
            } else if (mIsRtlLanguage != true){
                realFeel.setText("RealFeel\u00ae "
                         + Utils.getDegreeString(weatherSet.getCurrentCondition().getRealFeel()));
            } else {
                realFeel.setText(Utils.getDegreeString(weatherSet.getCurrentCondition().getRealFeel())
                + " \u00aeRealFeel");
            }
        } else {
            // With RealFeel off, the bottom right label is emptied on every refresh.
            realFeel.setText(NO_TEXT);
        }

        return animationChanged;
    }

    /**
     * Set the wide for Setup the weatherconditions data needed to update this weatherlayout.
     *
     * @param condition weather condition to display data from
     * @param cityName A text to write into the city label.
     * @param lastUpdated last updated string
     * @param layoutChanged Indicate if the size has been changed
     * @return true if anything changed.
     */
    public boolean createSetupAnimation(int condition, String cityName,
            String lastUpdated, boolean layoutChanged) {
        // Same animation and city handling as refresh, but temperature and RealFeel are cleared to
        // null and the bottom left label shows the last updated text.
        boolean animationChanged = createAnimatedWeather(condition, layoutChanged);

        final Label city = (Label)findById("City");
        final Label degree = (Label)findById("Degree");
        final Label realFeel = getBottomRightLabel();

        if (cityName != null && !cityName.equals(city.getText()) && !cityName.equals(NO_TEXT)) {
            final Resources res = mContext.getResources();
            float textSize = Utils.getTextSizeToFit(cityName, res
                    .getDimension(R.dimen.w_text_large), res
                    .getDimension(R.dimen.w_text_small), toPixelDistanceX(0.5f));
            city.setTextSize(textSize);
            city.setText(cityName.toUpperCase(Locale.getDefault()));
        }
        degree.setText(null);

        realFeel.setText(null);

        getBottomLeftLabel().setText(lastUpdated);
        return animationChanged;
    }

    /**
     * Recreates the layout.
     *
     * @throws InterruptedException if thread should be stopped.
     */
    public void recreate() throws InterruptedException {
        // A null scheduler is passed; recreate(Scheduler) never reads its argument.
        recreate(null);
    }

    /**
     * Recreates the layout.
     *
     * @param scheduler A scheduler. Not used, may be null.
     * @throws InterruptedException if the recreation thread is interrupted.
     */
    public void recreate(Scheduler scheduler) throws InterruptedException {
        // mActive makes repeated calls do nothing until release clears it, so the plates are not
        // rebuilt twice.
        if (!mActive) {
            mActive = true;

            // create weather background
            recreateWeatherBackground();

            // The group is not emptied here; each existing animation is told to recreate itself
            // instead.
            final Component animationGroup = findById("WeatherGroup");
            // recreate animations
            for (int i = 0; i < animationGroup.getNbrChildren(); i++) {
                Component animationComp = animationGroup.getChild(i);
                if (animationComp instanceof Recreatable) {
                    ((Recreatable)animationComp).onRecreate(mWeatherAnimScheduler.getTime());
                    Utils.checkInterrupt();
                }
            }
        }
    }

    /**
     * Release the layout.
     */
    public void release() {
        // Acts only after a recreate. Animations are paused before their resources are released,
        // and the plates are cleared last.
        if (mActive) {
            mActive = false;

            // stop background animation
            pauseAnimation();

            final Component animationGroup = findById("WeatherGroup");
            // release animation effects
            for (int i = 0; i < animationGroup.getNbrChildren(); i++) {
                Component animationComp = animationGroup.getChild(i);
                if (animationComp instanceof Recreatable) {
                    ((Recreatable)animationComp).onRelease();
                }
            }

            // release weather background
            releaseWeatherBackground();
        }
    }

    /**
     * Sets the bundle as received by a broadcast. It is loaded into the condition animation
     * the next time one is created.
     *
     * @param bundle The bundle.
     */
    public void setReceivedBundle(Bundle bundle) {
        // null is stored as well and is then passed on to loadFromBundle.
        mBundle = bundle;
    }

    /**
     * Tells whether or not this particular layouts support the
     * wallpaper to do continuous animation.
     *
     * @return boolean true if it's supported.
     */
    public boolean isSupportingContinuousAnimation() {
        boolean continuousEnabled = true;
        // Uses the last animated code, not one passed to a plate-only call. The thunderstorm codes
        // 15, 16, 17, 41, 42 and the windy code 32 return false; any other code, including -1,
        // returns true.
        switch (mAnimatedCondition) {
            case 15:
            case 16:
            case 17:
            case 32:
            case 41:
            case 42:
                continuousEnabled = false;
                break;
            default:
                break;
        }

        return continuousEnabled;
    }

    /**
     * Called when the selection item has been activated.
     *
     * @param id The id of the button.
     */
    public abstract void onButtonActivate(String id);

    /**
     * Tells whether or not this particular layouts button is enabled or not.
     *
     * @param id The id of the button.
     * @return Boolean true if it's enabled.
     */
    public abstract boolean isButtonEnabled(String id);

    /**
     * Shows or hides Error Status label.
     * @param id The id of the error status label
     * @param errorStatusText The error status message. If empty the label is hidden.
     */
    public void showErrorStatus(String id, String errorStatusText) {
        // The id must name an ErrorStatus, such as "NetworkErrorStatus" or "LocationErrorStatus",
        // for this cast to hold.
        ErrorStatus errorStatus = (ErrorStatus)findById(id);
        // A null or empty message hides the badge but keeps its previous text; a non-empty one
        // shows the badge and replaces the text.
        boolean show = (errorStatusText != null && errorStatusText.length() > 0);
        errorStatus.setVisible(show);
        if (show) {
            errorStatus.setText(errorStatusText);
        }
    }

    /**
     * Hide any error notifications.
     */
    public void hideAllErrorStatuses() {
        hideErrorStatus("NetworkErrorStatus");
        hideErrorStatus("LocationErrorStatus");
    }

    /**
     * Hides Error Status label.
     * @param id The id of the error status label
     */
    private void hideErrorStatus(String id) {
        ErrorStatus errorStatus = (ErrorStatus)findById(id);
        // Only a visible status is hidden and has its text cleared; one already hidden through
        // showErrorStatus keeps its old text.
        if (errorStatus.isVisible()) {
            errorStatus.setVisible(false);
            errorStatus.setText(null);
        }
    }

}
