/*
 * Animates falling snow as two layers that slide down over a 3000 ms cycle, half a cycle apart,
 * each shifted a few pixels sideways in opposite directions. Alpha rises over the first half of
 * the cycle and falls over the second, so each layer is fully opaque only at the midpoint and
 * transparent when it wraps back to the top.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Snow extends WeatherComponent {

    private static final int SNOW_DURATION = 3000;

    /**
     * Half the cycle, 1500 ms, so there is no opaque plateau: for now = 500, t0 = 500 gives alpha
     * 85 and t1 = 2000 gives 255 * 1000 / 1500 = 170.
     */
    private static final int FADE_DURATION = SNOW_DURATION / 2;

    private Image[] mSnow = new Image[2];

    private int[] mOffset = new int[2];

    public Snow(Context context, Component parentComponent) {
        Resources res = context.getResources();

        // Snow
        for (int i = 0; i < 2; i++) {
            mSnow[i] = new Image(null, "Snow" + i);
            mSnow[i].setPosition(0, -parentComponent.getHeight() * 0.07f);
            mSnow[i].setAlpha(0);
        }

        mSnow[0].setImage(BitmapFactory.decodeResource(res, R.drawable.snow_layer_3));
        mSnow[1].setImage(BitmapFactory.decodeResource(res, R.drawable.snow_layer_4));

        for (int i = 0; i < 2; i++) {
            addChild(mSnow[i]);
        }

    }

    @Override
    public void update() {
        long now = mClock.getTime();

        long t0 = now % SNOW_DURATION;
        long t1 = (now + SNOW_DURATION / 2) % SNOW_DURATION;

        final long[] time = {
            t0, t1
        };

        // These horizontal offsets are raw pixel values, not multiplied by the scale factor as the
        // vertical motion is.
        mOffset[0] = 3;
        mOffset[1] = -3;

        for (int i = 0; i < 2; i++) {
            if (time[i] < FADE_DURATION) {
                // fade in
                mSnow[i].setAlpha((int)((long)255 * time[i] / FADE_DURATION));
            } else if (time[i] > SNOW_DURATION - FADE_DURATION) {
                // fade out
                mSnow[i].setAlpha((int)((long)255 * (SNOW_DURATION - time[i]) / FADE_DURATION));
            } else {
                mSnow[i].setAlpha(255);
            }
            mSnow[i].setPosition(mOffset[i], -30 * Utils.getCurrentScaleFactor() + 25 * Utils.getCurrentScaleFactor() * time[i]
                    / SNOW_DURATION);
        }
    }
}
