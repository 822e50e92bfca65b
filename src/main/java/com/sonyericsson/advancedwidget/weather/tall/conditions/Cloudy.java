/*
 * Animates a cloudy scene in three layers: a fixed backdrop, and a back and a front cloud that
 * slide horizontally along sums of two cosines while cross-fading. The constructor fixes the
 * shared vertical position mYPos from the parent height. update reads the clock on each call and
 * recomputes alpha and x for the two moving layers.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The cloudy weather type including the cloudy background animation.
 */
public class Cloudy extends WeatherComponent {
    private Image mCloudBack;
    private Image mCloudFront;
    private Image mCloudBackdrop;
    /**
     * Shared y for all three layers, truncated to int; for a parent height of 430, -150.07 becomes
     * -150.
     */
    private int mYPos;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public Cloudy(final Context context, final Component parent) {
        final Resources res = context.getResources();
        mYPos = (int)(-(parent.getHeight() * .349f));
        mCloudBackdrop = new Image("Cloudy1", Utils.loadScaledBitmap(res, R.drawable.clouds_backdrop));
        mCloudBackdrop.setPosition(0, mYPos);
        mCloudBack = new Image("Cloudy2", Utils.loadScaledBitmap(res, R.drawable.clouds_back));
        mCloudFront = new Image("Cloudy3", Utils.loadScaledBitmap(res, R.drawable.clouds_front));
        addChild(mCloudBackdrop);
        addChild(mCloudBack);
        addChild(mCloudFront);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // This ranges from 75 to 195. The front layer gets 255 minus this (60 to 180), so neither
        // moving layer ever fully disappears.
        final int alpha = (int)(135 + 60 * Math.cos(0.0005 * time));
        mCloudBack.setAlpha(alpha);
        mCloudFront.setAlpha(255 - alpha);

        // At most ±48 from the 20*scale base. At time 0 this is 35 - 13*cos(1) ≈ 27.98.
        final float frontXPos = (float)(35 * Math.cos(0.0004 * time)
                + -13 * Math.cos(0.001 * time + 1));
        mCloudFront.setPosition(20 * Utils.getCurrentScaleFactor() + frontXPos, mYPos);

        // At most ±52. The back layer also sits 20*scale below or above mYPos, depending on the
        // axis direction.
        final float backXPos = (float)(40 * Math.cos(-0.0003 * time + 2)
                + 12 * Math.cos(0.0008 * time + 3));
        mCloudBack.setPosition(backXPos, mYPos + 20 * Utils.getCurrentScaleFactor());
    }
}
