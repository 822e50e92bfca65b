/*
 * Animates light showers: a static backdrop plus four rain layers that slide down and fade in a
 * 3000 ms cycle. mRain1 and mRain2 share one phase, and mRain3 and mRain4 share another half a
 * cycle later, so one pair is opaque while the other is transparent at its wrap point. Each update
 * derives alpha and position purely from the shared clock time.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Showers extends WeatherComponent {

    private static final int RAIN_DURATION = 3000;

    /**
     * With a 3000 ms cycle this is exactly 1000 ms: fade in over the first third, opaque for the
     * middle third, fade out over the last.
     */
    private static final int FADE_DURATION = RAIN_DURATION / 3;

    private Image mRain1;

    private Image mRain2;

    private Image mRain3;

    private Image mRain4;
    
    private Image mRainBackdrop;

    public Showers(Context context, Component parentComponent) {
        Resources res = context.getResources();

        // RainBackdrop
        mRainBackdrop = new Image(Utils.loadScaledBitmap(res,R.drawable.rain_backdrop), "Showers1");
        mRainBackdrop.setPosition(0, -parentComponent.getHeight() * 0.349f);

        // Rain1
        mRain1 = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_layer_2), "Showers2");
        mRain1.setPosition(0, -parentComponent.getHeight() * 0.07f);
        // Layers start transparent so nothing shows before the first update assigns an alpha.
        mRain1.setAlpha(0);
        mRain2 = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_small_layer_1),
                "Showers3");
        mRain2.setPosition(0, -parentComponent.getHeight() * 0.07f);
        mRain2.setAlpha(0);

        // Rain2
        mRain3 = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_layer_3), "Showers4");
        mRain3.setPosition(0, -parentComponent.getHeight() * 0.07f);
        mRain3.setAlpha(0);
        mRain4 = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_small_layer_2),
                "Showers5");
        mRain4.setPosition(0, -parentComponent.getHeight() * 0.07f);
        mRain4.setAlpha(0);

        // First layer (background)
        addChild(mRainBackdrop);
        addChild(mRain1);
        addChild(mRain2);

        // Second layer (foreground)
        addChild(mRain3);
        addChild(mRain4);
    }

    @Override
    public void update() {
        long now = mClock.getTime();

        long t1 = now % RAIN_DURATION;
        // Half a cycle ahead of t1; for now = 4000, t1 = 1000 (neither below 1000 nor above 2000,
        // so opaque) and t3 = 2500 (fading out at 255 * 500 / 1000 = 127).
        long t3 = (now + RAIN_DURATION / 2) % RAIN_DURATION;

        // Alpha ramps linearly at both ends, e.g. t1 = 500 gives 127 while fading in and t1 = 2500
        // gives 127 while fading out.
        if (t1 < FADE_DURATION) {
            // fade in
            mRain1.setAlpha((int)((long)255 * t1 / FADE_DURATION));
        } else if (t1 > RAIN_DURATION - FADE_DURATION) {
            // fade out
            mRain1.setAlpha((int)((long)255 * (RAIN_DURATION - t1) / FADE_DURATION));
        } else {
            mRain1.setAlpha(255);
        }

        // Slides from -30 to just under -5 scaled units over one cycle, a 25-unit drop, so the
        // layer is lowest just as it has faded out.
        mRain1.setPosition(0, -30 * Utils.getCurrentScaleFactor() + 25 * Utils.getCurrentScaleFactor() * t1 / RAIN_DURATION);

        if (t3 < FADE_DURATION) {
            // fade in
            mRain3.setAlpha((int)((long)255 * t3 / FADE_DURATION));
        } else if (t3 > RAIN_DURATION - FADE_DURATION) {
            // fade out
            mRain3.setAlpha((int)((long)255 * (RAIN_DURATION - t3) / FADE_DURATION));
        } else {
            mRain3.setAlpha(255);
        }

        mRain3.setPosition(0, -30 * Utils.getCurrentScaleFactor() + 25 * Utils.getCurrentScaleFactor() * t3 / RAIN_DURATION);

        // mRain2 repeats mRain1's alpha and position exactly, so the two bitmaps move as one
        // layer; the same holds for mRain4 and mRain3 below.
        if (t1 < FADE_DURATION) {
            // fade in
            mRain2.setAlpha((int)((long)255 * t1 / FADE_DURATION));
        } else if (t1 > RAIN_DURATION - FADE_DURATION) {
            // fade out
            mRain2.setAlpha((int)((long)255 * (RAIN_DURATION - t1) / FADE_DURATION));
        } else {
            mRain2.setAlpha(255);
        }

        mRain2.setPosition(0, -30 * Utils.getCurrentScaleFactor() + 25 * Utils.getCurrentScaleFactor() * t1 / RAIN_DURATION);

        if (t3 < FADE_DURATION) {
            // fade in
            mRain4.setAlpha((int)((long)255 * t3 / FADE_DURATION));
        } else if (t3 > RAIN_DURATION - FADE_DURATION) {
            // fade out
            mRain4.setAlpha((int)((long)255 * (RAIN_DURATION - t3) / FADE_DURATION));
        } else {
            mRain4.setAlpha(255);
        }

        mRain4.setPosition(0, -30 * Utils.getCurrentScaleFactor() + 25 * Utils.getCurrentScaleFactor() * t3 / RAIN_DURATION);

    }

}
