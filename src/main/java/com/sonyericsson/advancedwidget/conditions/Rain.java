/*
 * Animates falling rain over a static backdrop: four rain layers, two per bitmap, slide downward
 * in a repeating 2000 ms cycle and fade in and out so the jump back to the top is hidden. Each
 * update reads the shared clock and derives every layer's alpha and vertical position from that
 * time alone, so no animation state is stored between frames. Layers 0 and 2 run on one phase and
 * layers 1 and 3 half a cycle later, so one pair is fully opaque while the other wraps.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Rain extends WeatherComponent {

    private static final int RAIN_DURATION = 2000;

    /**
     * Integer division gives 666 ms, so fading out starts once the phase passes 1334.
     */
    private static final int FADE_DURATION = RAIN_DURATION / 3;
    
    private Image mRainBackdrop;

    private Image[] mRain = new Image[4];

    private int[] mOffset = new int[4];

    public Rain(Context context, Component parentComponent) {
        Resources res = context.getResources();

        // RainBackdrop
        mRainBackdrop = new Image(Utils.loadScaledBitmap(res,R.drawable.rain_backdrop), "RainBG");
        mRainBackdrop.setPosition(0, -parentComponent.getHeight() * 0.349f);
        // RainForeground
        for (int i = 0; i < 4; i++) {
            mRain[i] = new Image(null, "Rain" + i);
            mRain[i].setPosition(0, -parentComponent.getHeight() * 0.07f);
            mRain[i].setAlpha(0);
        }

        mRain[0].setImage(BitmapFactory.decodeResource(res, R.drawable.rain_layer_1));
        mRain[1].setImage(BitmapFactory.decodeResource(res, R.drawable.rain_layer_1));
        mRain[2].setImage(BitmapFactory.decodeResource(res, R.drawable.rain_layer_2));
        mRain[3].setImage(BitmapFactory.decodeResource(res, R.drawable.rain_layer_2));

        addChild(mRainBackdrop);
        for (int i = 0; i < mRain.length; i++) {
            addChild(mRain[i]);
        }

        mOffset[0] = (int)(5 * Utils.getCurrentScaleFactor());
        mOffset[1] = (int)(-5 * Utils.getCurrentScaleFactor());
        mOffset[2] = (int)(10 * Utils.getCurrentScaleFactor());
        mOffset[3] = (int)(-10 * Utils.getCurrentScaleFactor());
    }

    @Override
    public void update() {
        long now = mClock.getTime();

        // Phases 0 and 2 are identical, as are 1 and 3; for now = 2333, t0 = 333 (fading in at 255
        // * 333 / 666 = 127) and t1 = 1333 (not above 1334, so fully opaque).
        long t0 = now % RAIN_DURATION;
        long t1 = (now + RAIN_DURATION / 2) % RAIN_DURATION;
        long t2 = now % RAIN_DURATION;
        long t3 = (now + RAIN_DURATION / 2) % RAIN_DURATION;

        final long[] time = {
            t0, t1, t2, t3
        };

        for (int i = 0; i < 4; i++) {
            if (time[i] < FADE_DURATION) {
                // fade in
                mRain[i].setAlpha((int)((long)255 * time[i] / FADE_DURATION));
            } else if (time[i] > RAIN_DURATION - FADE_DURATION) {
                // fade out
                mRain[i].setAlpha((int)((long)255 * (RAIN_DURATION - time[i]) / FADE_DURATION));
            } else {
                mRain[i].setAlpha(255);
            }

            // Moves from -30 scaled units at phase 0 to just under +5 at the end of the cycle, and
            // the layer is transparent at both ends.
            mRain[i].setPosition(0, -30 * Utils.getCurrentScaleFactor() + 35 * Utils.getCurrentScaleFactor() * time[i]
                    / RAIN_DURATION);
        }
    }

}
