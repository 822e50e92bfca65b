/*
 * Draws a rain backdrop plus four rain layers that fade in, slide down and fade out on a repeating
 * 3000 ms cycle driven by the shared WeatherClock. The constructor loads and stacks the images
 * with every layer transparent. Each update call reads the clock once and recomputes every layer's
 * alpha and vertical position from it. Two layers follow the clock phase directly and the other
 * two run half a cycle later, so one pair is fading in while the other fades out. setClock must be
 * called before update, because update reads mClock.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * Shower element of the weather graphics.
 */
public class Showers extends WeatherComponent {
    /** Duration of one cycle of the rain frames, [ms] */
    private static final int RAIN_DURATION = 3000;
    /** Duration of the fade in state of rain frames. [ms]*/
    private static final int FADE_DURATION = 1000;
    /**
     * mRain1 and mRain2 share the unshifted phase, and mRain3 and mRain4 share the phase shifted
     * by half a cycle.
     */
    private Image mRain1;
    private Image mRain2;
    private Image mRain3;
    private Image mRain4;
    private Image mRainBackdrop;

    /**
     * @param context
     *            The context.
     * @param interactivePart
     *            parent Component whose size is used to position the images
     */
    public Showers(final Context context, final Component interactivePart) {
        super();
        final Resources res = context.getResources();

        // Load the rain backdrop
        mRainBackdrop = new Image("Showers1", Utils.loadScaledBitmap(
                res, R.drawable.rain_backdrop));
        mRainBackdrop.setPosition(0, -interactivePart.getHeight() * 0.349f);

        // Load and position the rain images
        mRain1 = new Image("Showers2", BitmapFactory.decodeResource(
                res, R.drawable.rain_layer_2));
        mRain1.setPosition(0, -interactivePart.getHeight() * 0.07f);
        // Starts invisible; the first update sets the real alpha and replaces this height-based
        // position with one derived from the scale factor.
        mRain1.setAlpha(0);

        mRain2 = new Image("Showers3", BitmapFactory.decodeResource(
                res, R.drawable.rain_small_layer_1));
        mRain2.setPosition(0, -interactivePart.getHeight() * 0.07f);
        mRain2.setAlpha(0);

        mRain3 = new Image("Showers4", BitmapFactory.decodeResource(
                res, R.drawable.rain_layer_3));
        mRain3.setPosition(0, -interactivePart.getHeight() * 0.07f);
        mRain3.setAlpha(0);

        mRain4 = new Image("Showers5", BitmapFactory.decodeResource(
                res, R.drawable.rain_small_layer_2));
        mRain4.setPosition(0, -interactivePart.getHeight() * 0.07f);
        mRain4.setAlpha(0);

        // WeatherComponent.setAlpha gives every child added here one common alpha, which
        // overwrites the per-layer alphas until the next update recomputes them.
        addChild(mRainBackdrop);
        addChild(mRain1);
        addChild(mRain2);
        addChild(mRain3);
        addChild(mRain4);
    }

    @Override
    public void update() {
        // Set the alpha of the rain
        long time = mClock.getTime();
        long timeLarge = time % RAIN_DURATION;
        // The shift is RAIN_DURATION / 2 = 1500 ms, so at time 0 timeLarge is 0 and timeSmall is
        // 1500.
        long timeSmall = (time + RAIN_DURATION / 2) % RAIN_DURATION;

        // Large images
        if (timeLarge < FADE_DURATION) {
            // Alpha ramps from 0 to 255 over the first FADE_DURATION ms, holds at 255 from 1000 to
            // 2000, then ramps back down. For example, timeLarge 500 gives 255 * 500 / 1000 = 127,
            // and timeLarge 2500 gives 255 * 500 / 1000 = 127 as well. Exactly 2000 takes the
            // full-alpha branch.
            mRain1.setAlpha((int) (255L * timeLarge / FADE_DURATION));
        } else if (timeLarge > RAIN_DURATION - FADE_DURATION) {
            mRain1.setAlpha((int) (255L * (RAIN_DURATION - timeLarge) / FADE_DURATION));
        } else {
            mRain1.setAlpha(255);
        }
        // The layer moves from -30 to -5 scaled units over one cycle and jumps back at the wrap,
        // where its alpha is 0. With a scale factor of 1 and timeLarge 1500, y is -30 + 12.5 =
        // -17.5.
        mRain1.setPosition(0, -30 * Utils.getCurrentScaleFactor()
                + 25 * Utils.getCurrentScaleFactor() * timeLarge / RAIN_DURATION);
        if (timeSmall < FADE_DURATION) {
            mRain3.setAlpha((int) (255L * timeSmall / FADE_DURATION));
        } else if (timeSmall > RAIN_DURATION - FADE_DURATION) {
            mRain3.setAlpha((int) (255L * (RAIN_DURATION - timeSmall) / FADE_DURATION));
        } else {
            mRain3.setAlpha(255);
        }

        mRain3.setPosition(0, -30 * Utils.getCurrentScaleFactor()
                + 25 * Utils.getCurrentScaleFactor() * timeSmall / RAIN_DURATION);

        // Small images
        if (timeLarge < FADE_DURATION) {
            mRain2.setAlpha((int) (255L * timeLarge / FADE_DURATION));
        } else if (timeLarge > RAIN_DURATION - FADE_DURATION) {
            mRain2.setAlpha((int) (255L * (RAIN_DURATION - timeLarge) / FADE_DURATION));
        } else {
            mRain2.setAlpha(255);
        }
        mRain2.setPosition(0, -30 * Utils.getCurrentScaleFactor()
                + 25 * Utils.getCurrentScaleFactor() * timeLarge / RAIN_DURATION);
        if (timeSmall < FADE_DURATION) {
            mRain4.setAlpha((int) (255L * timeSmall / FADE_DURATION));
        } else if (timeSmall > RAIN_DURATION - FADE_DURATION) {
            mRain4.setAlpha((int) (255L * (RAIN_DURATION - timeSmall) / FADE_DURATION));
        } else {
            mRain4.setAlpha(255);
        }

        mRain4.setPosition(0, -30 * Utils.getCurrentScaleFactor()
                + 25 * Utils.getCurrentScaleFactor() * timeSmall / RAIN_DURATION);
    }
}
