/*
 * Cross-fades two copies of the haze clouds bitmap, offset by 3 and -3 horizontally, on a cosine
 * of the shared clock.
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
 * The haze background including dynamics (sinusoidal).
 */
public class Haze extends WeatherComponent {

    private Image mHazeClouds1;
    private Image mHazeClouds2;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public Haze(final Context context, final Component parent) {
        // Both images come from this single decoded bitmap via separate rescaleBitmap calls.
        final Bitmap clouds = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.haze_clouds);

        mHazeClouds1 = new Image("Haze1", Utils.rescaleBitmap(clouds));
        mHazeClouds1.setPosition(3, -(parent.getHeight() * .349f));
        mHazeClouds2 = new Image("Haze2", Utils.rescaleBitmap(clouds));
        mHazeClouds2.setPosition(-3, -(parent.getHeight() * .349f));
        addChild(mHazeClouds1);
        addChild(mHazeClouds2);
    }


    @Override
    public void update() {
        final long time = mClock.getTime();
        // The alpha spans 0 to 254 with a period of about 6283 clock units, twice as fast as the
        // cloud backdrops. The second layer's complement keeps the pair summing to 255.
        final int alpha = (int)((127 * Math.cos(time * 0.001))+127);
        mHazeClouds1.setAlpha(alpha);
        mHazeClouds2.setAlpha(255 - alpha);
    }
}
