/*
 * Animates a thunderstorm made of two cloud layers with highlight overlays, four lightning bolts
 * and their glow images, all stacked as children in the constructor. Each update call reads the
 * shared WeatherClock and may start a new flash in one of four slots by recording the current
 * time. It then fades each slot's bolt and its matching highlights from full to zero over
 * LIGHTNING_DURATION ms, and a large highlight image follows the brightest bolt. setClock must be
 * called before update, and the four per-slot updates must run before the maximum is taken.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

import java.util.Random;

/**
 * For thunderstorm.
 */
public class Thunderstorm extends WeatherComponent {
    /** Duration of when lightning is visible in [ms] */
    private static final int LIGHTNING_DURATION = 333;
    /**
     * Each highlight image exists twice because each copy is paired with a different lightning
     * slot and fades on that slot's own timing.
     */
    private Image mCloudBack;
    private Image mCloudBackHighlight1;
    private Image mCloudBackHighlight2;

    private Image mLightning1;
    private Image mLightning2;
    private Image mLightning3;
    private Image mLightning4;
    private Image mBigLightningHighlight;

    private Image mCloud;
    private Image mCloudHighlight1;
    private Image mCloudHighlight2;

    private Image mLightningHighlight1;
    private Image mLightningHighlight2;
    private Image mLightningHighlight3;
    private Image mLightningHighlight4;

    private Random mRandom = new Random();
    /**
     * Holds the clock time in ms at which the latest flash started, one entry per slot. All
     * entries start at 0, so no flash is visible until one is triggered unless the clock reads
     * below 333 ms.
     */
    private long[] mLightningTiming = new long[4];
    /**
     * Holds the chance of a new flash on each update; it is recomputed at the start of every
     * update.
     */
    private double mLightningRandomness;

    /**
     *
     * @param context
     *            the context.
     * @param interactivePart
     *            parent Component whose size is used to position the images
     */
    public Thunderstorm(final Context context, final Component interactivePart) {
        super();
        final Resources res = context.getResources();
        Bitmap base;
        Bitmap highlight;

        // Thunderstorm clouds, background
        mCloudBack = new Image("Thunderstorm1", Utils.loadScaledBitmap(
                res, R.drawable.thunder_clouds_back));
        mCloudBack.setPosition(0, -interactivePart.getHeight() * 0.395f);

        // One decoded highlight bitmap feeds both back-cloud highlight images through
        // Utils.rescaleBitmap.
        highlight = BitmapFactory.decodeResource(res, R.drawable.thunder_clouds_back_highlight);
        mCloudBackHighlight1 = new Image("Thunderstorm2", Utils.rescaleBitmap(highlight));
        mCloudBackHighlight1.setPosition(0, -interactivePart.getHeight() * 0.395f);
        mCloudBackHighlight1.setAlpha(0);
        mCloudBackHighlight2 = new Image("Thunderstorm3", Utils.rescaleBitmap(highlight));
        mCloudBackHighlight2.setPosition(0, -interactivePart.getHeight() * 0.395f);
        mCloudBackHighlight2.setAlpha(0);

        // Lightning images
        base = Utils.loadScaledBitmap(res, R.drawable.lightning_01);
        mLightning1 = new Image("Thunderstorm4", base);
        mLightning1.setPosition(0, -interactivePart.getHeight() * 0.279f);
        // Starts opaque, unlike the other bolts, but the first update sets its alpha from its slot
        // timing.
        mLightning1.setAlpha(255);
        base = Utils.loadScaledBitmap(res, R.drawable.lightning_02);
        mLightning2 = new Image("Thunderstorm5", base);
        mLightning2.setPosition(0, -interactivePart.getHeight() * 0.279f);
        mLightning2.setAlpha(0);
        base = Utils.loadScaledBitmap(res, R.drawable.lightning_03);
        mLightning3 = new Image("Thunderstorm6", base);
        mLightning3.setPosition(0, -interactivePart.getHeight() * 0.279f);
        mLightning3.setAlpha(0);
        base = Utils.loadScaledBitmap(res, R.drawable.lightning_04);
        mLightning4 = new Image("Thunderstorm7", base);
        mLightning4.setPosition(0, -interactivePart.getHeight() * 0.279f);
        mLightning4.setAlpha(0);

        base = Utils.loadScaledBitmap(res, R.drawable.lightning_highlight_3);
        mBigLightningHighlight = new Image("Thunderstorm8", base);
        // The x offsets here and below (10, 30, -40, 40) are fixed values, while the y offsets
        // scale with the parent's height.
        mBigLightningHighlight.setPosition(10, -interactivePart.getHeight() * 0.372f);
        mBigLightningHighlight.setAlpha(0);

        // Clouds
        mCloud = new Image("Thunderstorm9", Utils.loadScaledBitmap(
                res, R.drawable.thunder_clouds_front));
        // The front cloud and its two highlights share the same offsets, so the highlights lie
        // exactly over it.
        mCloud.setPosition(30, -interactivePart.getHeight() * 0.349f);

        base = BitmapFactory.decodeResource(res, R.drawable.thunder_clouds_front_highlight);
        mCloudHighlight1 = new Image("Thunderstorm10", Utils.rescaleBitmap(base));
        mCloudHighlight1.setPosition(30, -interactivePart.getHeight() * 0.349f);
        mCloudHighlight1.setAlpha(0);
        mCloudHighlight2 = new Image("Thunderstorm11", Utils.rescaleBitmap(base));
        mCloudHighlight2.setPosition(30, -interactivePart.getHeight() * 0.349f);
        mCloudHighlight2.setAlpha(0);

        // Lightning highlights
        base = BitmapFactory.decodeResource(res, R.drawable.lightning_highlight_2);
        mLightningHighlight1 = new Image("Thunderstorm12", Utils.rescaleBitmap(base));
        mLightningHighlight1.setPosition(-40, -interactivePart.getHeight() * 0.349f);
        mLightningHighlight1.setAlpha(0);
        mLightningHighlight2 = new Image("Thunderstorm13", Utils.rescaleBitmap(base));
        mLightningHighlight2.setPosition(-40, -interactivePart.getHeight() * 0.349f);
        mLightningHighlight2.setAlpha(0);
        base = BitmapFactory.decodeResource(res, R.drawable.lightning_highlight_1);
        mLightningHighlight3 = new Image("Thunderstorm14", Utils.rescaleBitmap(base));
        mLightningHighlight3.setPosition(40, -interactivePart.getHeight() * 0.321f);
        mLightningHighlight3.setAlpha(0);
        mLightningHighlight4 = new Image("Thunderstorm15", Utils.rescaleBitmap(base));
        mLightningHighlight4.setPosition(40, -interactivePart.getHeight() * 0.321f);
        mLightningHighlight4.setAlpha(0);

        // If WeatherComponent.setAlpha is called on the storm, every child added here gets the
        // same alpha, and the next update overwrites them all.
        addChild(mCloudBack);
        addChild(mCloudBackHighlight1);
        addChild(mCloudBackHighlight2);
        addChild(mLightning1);
        addChild(mLightning2);
        addChild(mLightning3);
        addChild(mLightning4);
        addChild(mBigLightningHighlight);
        addChild(mCloud);
        addChild(mCloudHighlight1);
        addChild(mCloudHighlight2);
        addChild(mLightningHighlight1);
        addChild(mLightningHighlight2);
        addChild(mLightningHighlight3);
        addChild(mLightningHighlight4);
    }

    @Override
    public void update() {
        // Set the timing of new lightning
        long t = mClock.getTime();
        // The flash probability follows a cosine between 0 and 0.1 per update, with a period of
        // 4000π ≈ 12566 ms. At t = 0 it is 0.1 and near t = 6283 it is 0, so flashes come in
        // waves. Because it applies per call, the flash rate also depends on how often update
        // runs.
        mLightningRandomness = Math.cos(t * 1.0 / 1000 / 2) * 0.05 + 0.05;
        if (Math.random() < mLightningRandomness) {
            // nextInt(4) picks slot 0 to 3 uniformly. If that slot is still mid-flash, its start
            // time is overwritten and the flash restarts at full brightness.
            switch (mRandom.nextInt(4)) {
                case 0:
                    mLightningTiming[0] = t;
                    break;
                case 1:
                    mLightningTiming[1] = t;
                    break;
                case 2:
                    mLightningTiming[2] = t;
                    break;
                default:
                    mLightningTiming[3] = t;
                    break;
            }
        }

        // Set the alpha of the lightning
        updateLightning1(t);
        updateLightning2(t);
        updateLightning3(t);
        updateLightning4(t);

        // Set the alpha of the big lightning highlight image
        int maxLightning = mLightning1.getAlpha();
        if (mLightning2.getAlpha() > maxLightning) {
            maxLightning = mLightning2.getAlpha();
        }
        if (mLightning3.getAlpha() > maxLightning) {
            maxLightning = mLightning3.getAlpha();
        }
        if (mLightning4.getAlpha() > maxLightning) {
            maxLightning = mLightning4.getAlpha();
        }

        mBigLightningHighlight.setAlpha(maxLightning);
    }

    /**
     * Updates the alpha of the mLightning1, mLightningHighlight1 and
     * mCloudBackHighlight1 for the current lightning flash.
     *
     * @param t the current time in ms.
     */
    private void updateLightning1(final long t) {
        int mainAlpha = 0;
        // A flash lasts while fewer than LIGHTNING_DURATION ms have passed since its start; after
        // that the alpha stays 0.
        if (t < mLightningTiming[0] + LIGHTNING_DURATION) {
            final long timeSinceStartOfFlash = t - mLightningTiming[0];
            // Linear fade from 255: 111 ms after the start gives 255 - 28305 / 333 = 255 - 85 =
            // 170, and at 332 ms it gives 255 - 254 = 1.
            mainAlpha = (int) (255L - 255L * timeSinceStartOfFlash / LIGHTNING_DURATION);
        }
        // The bolt, its glow and the back-cloud highlight share one alpha, so they flash together.
        mLightning1.setAlpha(mainAlpha);
        mLightningHighlight1.setAlpha(mainAlpha);
        mCloudBackHighlight1.setAlpha(mainAlpha);
    }

    /**
     * Updates the alpha of the mLightning2, mLightningHighlight2 and
     * mCloudBackHighlight2 for the current lightning flash.
     *
     * @param t the current time in ms.
     */
    private void updateLightning2(final long t) {
        int mainAlpha = 0;
        if (t < mLightningTiming[1] + LIGHTNING_DURATION) {
            final long timeSinceStartOfFlash = t - mLightningTiming[1];
            mainAlpha = (int) (255L - 255L * timeSinceStartOfFlash / LIGHTNING_DURATION);
        }
        mLightning2.setAlpha(mainAlpha);
        mLightningHighlight2.setAlpha(mainAlpha);
        mCloudBackHighlight2.setAlpha(mainAlpha);
    }

    /**
     * Updates the alpha of the mLightning3, mLightningHighlight3 and
     * mCloudHighlight1 for the current lightning flash.
     *
     * @param t the current time in ms.
     */
    private void updateLightning3(final long t) {
        int mainAlpha = 0;
        if (t < mLightningTiming[2] + LIGHTNING_DURATION) {
            final long timeSinceStartOfFlash = t - mLightningTiming[2];
            mainAlpha = (int) (255L - 255L * timeSinceStartOfFlash / LIGHTNING_DURATION);
        }
        // Slots 2 and 3 light the front-cloud highlights instead of the back-cloud ones.
        mLightning3.setAlpha(mainAlpha);
        mLightningHighlight3.setAlpha(mainAlpha);
        mCloudHighlight1.setAlpha(mainAlpha);
    }

    /**
     * Updates the alpha of the mLightning4, mLightningHighlight4 and
     * mCloudHighlight2 for the current lightning flash.
     *
     * @param t the current time in ms.
     */
    private void updateLightning4(final long t) {
        int mainAlpha = 0;
        if (t < mLightningTiming[3] + LIGHTNING_DURATION) {
            final long timeSinceStartOfFlash = t - mLightningTiming[3];
            mainAlpha = (int) (255L - 255L * timeSinceStartOfFlash / LIGHTNING_DURATION);
        }
        mLightning4.setAlpha(mainAlpha);
        mLightningHighlight4.setAlpha(mainAlpha);
        mCloudHighlight2.setAlpha(mainAlpha);
    }
}
