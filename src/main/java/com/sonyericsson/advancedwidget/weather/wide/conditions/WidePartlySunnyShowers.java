/*
 * Combines a partly sunny scene, falling rain and a rainbow whose opacity slowly pulses. The
 * partly sunny child is built without a scheduler, so this component's update drives it along with
 * the rain and the rainbow. Recreate and release calls are forwarded to the children. The
 * rainbow's random value and the partly sunny seed are saved together, the seed as a nested
 * bundle.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WidePartlySunnyShowers extends Component implements Scheduler.Task, Recreatable {

    private static final String BUNDLE_RAINBOW_VALUE = "RainbowValue";

    private static final String BUNDLE_PARTLY_SUNNY_BUNDLE = "PartlySunnyBundle";

    /**
     * Marks the rainbow value as unchosen; nextFloat only yields values from 0 up to but not
     * including 1, so a generated value never matches.
     */
    private static final float RANDOM_VALUE_NOT_SET = -1;

    private static final int UPDATES_PER_SECOND = 20;

    private WidePartlySunny mPartlySunny;

    private WideFallingRain mFallingRain;

    private Rainbow mRainbow;

    private float mRainbowRandomValue = RANDOM_VALUE_NOT_SET;

    private final Resources mRes;

    private final boolean mIsRtlLanguage;

    private final Scheduler mScheduler;

    private final float mSunPosX;

    private final float mSunPosY;

    /**
     * Create a Partly sunny shower
     *
     * @param res for creating elements
     * @param isRtlLanguage true if current language is RTL
     * @param scheduler for animation task
     * @param sunPosX of partly sunny part
     * @param sunPosY of partly sunny part
     */
    public WidePartlySunnyShowers(Resources res, boolean isRtlLanguage,
            Scheduler scheduler, float sunPosX, float sunPosY) {
        mRes = res;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
        // Created in the constructor rather than in onAddedTo, so loadFromBundle can pass it the
        // saved seed before it is laid out.
        mPartlySunny = new WidePartlySunny(mRes, mSunPosX, mSunPosY);

        mIsRtlLanguage = isRtlLanguage;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        if (mRainbowRandomValue == RANDOM_VALUE_NOT_SET) {
            Random r = new Random();
            mRainbowRandomValue = r.nextFloat();
        }
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 40);
        mRainbow = new Rainbow(mRainbowRandomValue);
        // The rainbow is shifted by 15% of the parent width toward the right in RTL layouts and
        // toward the left otherwise; onRecreate mirrors its bitmap to match.
        if (mIsRtlLanguage) {
            mRainbow.setPosition(parent.getWidth() * 0.15f, 0);
        } else {
            mRainbow.setPosition(-parent.getWidth() * 0.15f, 0);
        }

        mFallingRain.setAngle(-8, -11);
        mFallingRain.setAlpha(0.7f, 0.9f);

        addChild(mPartlySunny);
        addChild(mRainbow);

        // Must run after mPartlySunny is added so that findById can reach its ray image; the rain
        // is placed right after the rays among the partly sunny children.
        mPartlySunny.addChildAfter(findById(WidePartlySunny.ANIMATION_RAYS_ID),
                mFallingRain);
    }

    @Override
    public void onRelease() {
        mPartlySunny.onRelease();
        mFallingRain.onRelease();
        mRainbow.setBitmap(null);
        // Scaling is reset along with the bitmap, so the next onRecreate sets the rainbow's scale
        // again from 1.
        mRainbow.setScaling(1.0f);
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        mPartlySunny.onRecreate(animationTime);
        Utils.checkInterrupt();
        mFallingRain.onRecreate();
        Utils.checkInterrupt();
        Bitmap rainbow = BitmapUtils.decodeResource(mRes, R.drawable.w_rainbow,
                (int) (240));
        if (mIsRtlLanguage) {
            Utils.checkInterrupt();
            rainbow = BitmapUtils.createMirroredBitmap(rainbow);
        }
        mRainbow.setBitmap(rainbow);
        // Stretches the rainbow to this component's height; a component 200 pixels high and a
        // bitmap 100 pixels high give a scaling of 2.
        mRainbow.setScaling(getHeight() / mRainbow.getHeight());

        update(animationTime);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        /* Does nothing */
    }

    private void update(long now) {
        // Also advances the partly sunny child, which has no scheduler of its own.
        mFallingRain.update(now);
        mPartlySunny.update(now);
        mRainbow.update(now);
    }

    @Override
    public boolean onUpdate(long now) {
        update(now);
        invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        Bundle b = new Bundle();
        b.putFloat(BUNDLE_RAINBOW_VALUE, mRainbowRandomValue);
        if (mPartlySunny != null) {
            b.putBundle(BUNDLE_PARTLY_SUNNY_BUNDLE, mPartlySunny.saveToBundle());
        }
        return b;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            mRainbowRandomValue = bundle.getFloat(BUNDLE_RAINBOW_VALUE, RANDOM_VALUE_NOT_SET);
            if (mPartlySunny != null) {
                // getBundle returns null when the key is absent, and
                // WidePartlySunny.loadFromBundle then keeps its current seed.
                mPartlySunny.loadFromBundle(bundle.getBundle(BUNDLE_PARTLY_SUNNY_BUNDLE));
            }
        }
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 50);
    }

    private static class Rainbow extends Image {
        /**
         * Alpha swings between MIN_ALPHA and MAX_ALPHA, which is 0.3 plus or minus 0.1.
         */
        private static final float MAX_ALPHA = 0.4f;

        private static final float MIN_ALPHA = 0.2f;

        private static final long MAX_PERIOD_TIME = 15000;

        private static final long MIN_PERIOD_TIME = 10000;

        private float mCenterAlpha = (MAX_ALPHA + MIN_ALPHA) / 2;

        private float mAmplitudeAlpha = (MAX_ALPHA - MIN_ALPHA) / 2;

        private double mAngularFrequency;

        private float mRandomValue;

        private Rainbow(float randomValue) {
            mRandomValue = randomValue;
        }

        @Override
        public void onAddedTo(Component parent) {
            // The period ranges from 10000 to 15000 ms depending on the random value; a value of
            // 0.5 gives 12500 ms and an angular frequency of 2π / 12500 per ms.
            mAngularFrequency = (2 * Math.PI) /
                    (MIN_PERIOD_TIME + mRandomValue * (MAX_PERIOD_TIME - MIN_PERIOD_TIME));
        }

        private void update(long now) {
            // The sine of now times the angular frequency keeps alpha between 0.2 and 0.4.
            setAlphaf(mCenterAlpha + (mAmplitudeAlpha * (float) Math.sin(now * mAngularFrequency)));
        }
    }
}
