/*
 * Cross-fades two copies of the night haze bitmap, offset by -3 and 3 horizontally at 34.9% of the
 * parent height, on a cosine of the shared clock.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The hazeNight background including dynamics (sinusoidal).
 */
public class HazeNight extends WeatherComponent {

    private Image mHazeClouds1;
    private Image mHazeClouds2;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public HazeNight(final Context context, final Component parent) {
        // Decoded once and shared by both images through separate rescaleBitmap calls.
        final Bitmap clouds = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.haze_night_clouds);

        mHazeClouds1 = new Image("HazeNight1", Utils.rescaleBitmap(clouds));
        mHazeClouds1.setPosition(-3, -(parent.getHeight() * .349f));
        mHazeClouds2 = new Image("HazeNight2", Utils.rescaleBitmap(clouds));
        mHazeClouds2.setPosition(3, -(parent.getHeight() * .349f));
        addChild(mHazeClouds1);
        addChild(mHazeClouds2);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // At time 0 the first layer is at 254 and the second at 1. At time about 3142 (cos = -1)
        // they reach 0 and 255, and the alphas always total 255.
        final int alpha = (int)((127 * Math.cos(time * 0.001))+127);
        mHazeClouds1.setAlpha(alpha);
        mHazeClouds2.setAlpha(255 - alpha);
    }
}
