/*
 * Cross-fades two copies of the clouds backdrop, placed 6 units apart horizontally at 34.9% of the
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
 * The backgroundClouds background including dynamics (sinusoidal).
 */
public class BackgroundClouds extends WeatherComponent {

    private Image mCloud1;
    private Image mCloud2;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public BackgroundClouds(final Context context, final Component parent) {
        // Decoded once; both images are built from rescaled versions of this one bitmap.
        final Bitmap clouds = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.clouds_backdrop);

        mCloud1 = new Image("BackgroundClouds1", Utils.rescaleBitmap(clouds));
        mCloud1.setPosition(-3, -(parent.getHeight() * .349f));
        mCloud2 = new Image("BackgroundClouds1", Utils.rescaleBitmap(clouds));
        mCloud2.setPosition(3, -(parent.getHeight() * .349f));
        addChild(mCloud1);
        addChild(mCloud2);
    }


    @Override
    public void update() {
        final long time = mClock.getTime();
        // 127*cos+127 spans 0 to 254, and the second cloud gets 255 minus that, so the pair always
        // totals 255. At time 0 the alphas are 254 and 1; at time about 6283 (cos = -1) they
        // become 0 and 255.
        final int alpha = (int)((127 * Math.cos(time * 0.0005))+127);
        mCloud1.setAlpha(alpha);
        mCloud2.setAlpha(255 - alpha);
    }
}
