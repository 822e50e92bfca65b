package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * The "Thunderstorm" visual presentation for the wide weather information background.
 */
public class WideThunderstorm extends Component implements Scheduler.Task, Recreatable {

    /**
     * The first update is delayed by 1000 / 30 = 33 ms, so there are about 10 frames per 333 ms
     * flash.
     */
    private static final int UPDATES_PER_SECOND = 30;

    /** The duration of the lightning flash in milliseconds. */
    private static final int LIGHTNING_DURATION = 333;

    /**
     * View: The width of the cloud image that makes up the background.
     */
    private static final int LIGHTNING_BG_CLOUD_WIDTH_DP = 230;

    /** The resources. */
    private final Resources mRes;

    /** The scheduler. */
    private final Scheduler mScheduler;

    /** False: LTR format, True: RTL format. */
    private final boolean mIsRtlLanguage;

    /** The width of the background image (without scaling). */
    private final float mBgImageWidth;

    /** The back light. */
    private Image mBackLight;

    /** The particle system for the falling rain. */
    private WideFallingRain mFallingRain;

    /** The first possible location for the lightning. */
    private Image mLightning1;

    /** The second possible location for the lightning. */
    private Image mLightning2;

    /** The third possible location for the lightning. */
    private Image mLightning3;

    /** The fourth possible location for the big lightning. */
    private Image mBigLightning1;

    /** The fifth possible location for the big lightning. */
    private Image mBigLightning2;

    /** An array of lightning start times in milliseconds since boot. */
    private final long[] mLightningTiming = new long[5];

    /** Used to pick which lightning to trigger. */
    private final Random mRandom = new Random();

    /** The probability of a lightning being triggered on an update. */
    private double mLightningRandomness;

    private int mMaxBacklightAlpha;

    /**
     * @param res The resources.
     * @param isRtlLanguage RTL if true.
     * @param scheduler The scheduler.
     */
    public WideThunderstorm(final Resources res,
            final boolean isRtlLanguage, final Scheduler scheduler) {
        mRes = res;
        mScheduler = scheduler;
        mIsRtlLanguage = isRtlLanguage;
        // Converts dp to pixels; at density 2 the cloud width is 460 px.
        mBgImageWidth = LIGHTNING_BG_CLOUD_WIDTH_DP * res.getDisplayMetrics().density;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);

        // direction multiplier
        float rtl = mIsRtlLanguage ? -1.0f : 1.0f;
        // x offset to ensure the rain and lighting covers the upper part of the widget
        float bgCloudsLeft = ((getWidth() * 0.5f) - mBgImageWidth) * rtl;

        // Added first, so the rain is drawn behind the back light and the lightning images.
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 40);
        mFallingRain.setAngle(-12, -15);

        mBackLight = new Image();
        mBackLight.setAlpha(0);

        mLightning1 = new Image();
        mLightning1.setPosition(mBgImageWidth * rtl * 0.6f + bgCloudsLeft, 0f);
        // Starts fully opaque, but the first update sets its alpha from the timing array.
        mLightning1.setAlpha(255);

        mLightning2 = new Image();
        mLightning2.setPosition(mBgImageWidth * rtl * 0.25f + bgCloudsLeft, 0f);
        mLightning2.setAlpha(0);

        mLightning3 = new Image();
        mLightning3.setPosition(mBgImageWidth * rtl * 0.5f + bgCloudsLeft, 0f);
        mLightning3.setAlpha(0);

        mBigLightning1 = new Image();
        mBigLightning1.setPosition(mBgImageWidth * rtl * 0.4f + bgCloudsLeft, 0f);
        mBigLightning1.setAlpha(0);

        mBigLightning2 = new Image();
        mBigLightning2.setPosition(mBgImageWidth * rtl * 0.5f + bgCloudsLeft, 0f);
        mBigLightning2.setAlpha(0);

        addChild(mFallingRain);
        addChild(mBackLight);
        addChild(mLightning1);
        addChild(mLightning2);
        addChild(mLightning3);
        addChild(mBigLightning1);
        addChild(mBigLightning2);
    }

    @Override
    public void onRelease() {
        mFallingRain.onRelease();

        mBackLight.setBitmap(null);
        mLightning1.setBitmap(null);
        mLightning2.setBitmap(null);
        mLightning3.setBitmap(null);
        mBigLightning1.setBitmap(null);
        mBigLightning2.setBitmap(null);
    }

    @Override
    public void onRecreate(final long animationTime) throws InterruptedException {
        mFallingRain.onRecreate();

        Utils.checkInterrupt();
        Bitmap bitmap = Elements.createBackPlate(mRes,
                R.drawable.w_back_plate, 0, (int)(getWidth() * 0.5f),
                (int)(getHeight() * 0.5f), 0f, -1, 1f, Integer.MAX_VALUE,
                null);

        mBackLight.setBitmap(bitmap);
        mBackLight.setScaling(2f);
        mBackLight.setFiltering(true);

        Utils.checkInterrupt();
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_1);
        if (mIsRtlLanguage) {
            Utils.checkInterrupt();
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }

        mLightning1.setBitmap(bitmap);
        // The lightning is scaled up only to reach the widget height and is never shrunk.
        if (mLightning1.getHeight() < getHeight()) {
            mLightning1.setScaling(getHeight() / mLightning1.getHeight());
        }

        Utils.checkInterrupt();
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_3);
        if (mIsRtlLanguage) {
            Utils.checkInterrupt();
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }

        mLightning2.setBitmap(bitmap);
        if (mLightning2.getHeight() < getHeight()) {
            mLightning2.setScaling(getHeight() / mLightning2.getHeight());
        }

        // mLightning2 and mLightning3 share one decoded and mirrored bitmap and differ only in
        // position.
        mLightning3.setBitmap(bitmap);
        if (mLightning3.getHeight() < getHeight()) {
            mLightning3.setScaling(getHeight() / mLightning3.getHeight());
        }

        Utils.checkInterrupt();
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_thunder_lightning_2);
        if (mIsRtlLanguage) {
            Utils.checkInterrupt();
            bitmap = BitmapUtils.createMirroredBitmap(bitmap);
        }

        mBigLightning1.setBitmap(bitmap);
        mBigLightning2.setBitmap(bitmap);
        // Both big lightnings share the bitmap, so one scale factor computed from the first serves
        // both.
        if (mBigLightning1.getHeight() < getHeight()) {
            float scaling = getHeight() / mBigLightning1.getHeight();
            mBigLightning1.setScaling(scaling);
            mBigLightning2.setScaling(scaling);
        }

        update(animationTime);
    }

    /**
     * @param now the current time in millis.
     */
    private void update(final long now) {
        mFallingRain.update(now);

        // Chance per update ranges from 0 to 0.1 and is then halved to 0 to 0.05, with a period of
        // 4*pi s (about 12.6 s); at now = 0 it is 0.05.
        mLightningRandomness = 0.05 + (Math.cos(now * 1.0 / 1000.0 / 2) * 0.05);
        mLightningRandomness *= 0.5;
        if (Math.random() < mLightningRandomness) {
            // Picks one of the five lightning slots; cases 3 and 4 fall through to the default
            // branch for 4.
            int rand = mRandom.nextInt(5);
            switch (rand) {
                case 0:
                    mLightningTiming[0] = now;
                    break;

                case 1:
                    mLightningTiming[1] = now;
                    break;

                case 2:
                    mLightningTiming[2] = now;
                    break;

                case 3:
                    // Only trigger if neighboring flash has not just ended
                    if (mBigLightning2.getAlpha() == 0) {
                        mLightningTiming[3] = now;
                    }
                    break;

                default:
                    // Only trigger if neighboring flash has not just ended
                    if (mBigLightning1.getAlpha() == 0) {
                        mLightningTiming[4] = now;
                    }
                    break;

            }
        }
        // Reset each frame so the back light follows the brightest active flash, weighted per
        // flash.
        mMaxBacklightAlpha = 0;
        updateLightning(now, 0, mLightning1, 0.08f);
        updateLightning(now, 1, mLightning2, 0.15f);
        updateLightning(now, 2, mLightning3, 0.15f);
        updateLightning(now, 3, mBigLightning1, 0.33f);
        updateLightning(now, 4, mBigLightning2, 0.33f);
        mBackLight.setAlpha(mMaxBacklightAlpha);
    }

    @Override
    public boolean onUpdate(final long now) {
        update(now);
        invalidate();
        return true;
    }

    @Override
    public void onDraw(final Canvas canvas, final float parentX, final float parentY) {
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }

    /**
     * Utility method to update the alpha of the lightning.
     *
     * @param now The current time, in milliseconds since boot.
     * @param timingIndex The lightning timing index.
     * @param img The lightning image.
     * @param backlightAlpha The alpha weight value of the lightning's effect on the background
     *            light's alpha.
     */
    private void updateLightning(final long now, final int timingIndex,
            final Image img, final float backlightAlpha) {
        int alpha = 0;
        // A time of 0 means the flash has never fired. A start time later than now (for example
        // after a time base change) is cleared to 0 instead of being kept.
        if (now >= mLightningTiming[timingIndex] || mLightningTiming[timingIndex] == 0L) {
            if (now < mLightningTiming[timingIndex] + LIGHTNING_DURATION) {
                long time = now - mLightningTiming[timingIndex];
                // Fades linearly from 255 to 0 over 333 ms; 100 ms after the start the alpha is
                // 255 - 76 = 179.
                alpha = (int)(255L - (255L * time / LIGHTNING_DURATION));
            }
        } else {
            mLightningTiming[timingIndex] = 0L;
        }
        img.setAlpha(alpha);
        // For example, a big lightning at alpha 255 with weight 0.33 gives a back light alpha of
        // 84.
        int backALpha = (int)(alpha * backlightAlpha);
        if (backALpha > mMaxBacklightAlpha) {
            mMaxBacklightAlpha = backALpha;
        }
    }

}
