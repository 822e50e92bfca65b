/*
 * Animates two snow layers that cross-fade and drift down on a 3000 ms cycle read from the shared
 * WeatherClock, with the second layer half a cycle behind the first. The constructor creates both
 * images transparent, and update recomputes their alpha and position from the clock on each call,
 * so setClock must be called first.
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

/**
 * For snow.
 */
public class Snow extends WeatherComponent {
    private static final int SNOW_DURATION = 3000;
    /**
     * FADE_DURATION is exactly half of SNOW_DURATION, so the alpha never holds. It reaches 255
     * only at 1500 ms and falls straight back, giving a triangle wave.
     */
    private static final int FADE_DURATION = 1500;
    private Image[] mSnow = new Image[2];
    private int[] mOffset = new int[2];

    /**
     * @param context
     *            The context.
     * @param interactivePart
     *            parent Component whose size is used to position the images.
     */
    public Snow(final Context context,
            final Component interactivePart) {
        super();
        final Resources res = context.getResources();
        Bitmap image;

        // Load and position the two snow images
        for (int i = 0; i < 2; ++i) {
            mSnow[i] = new Image("Snow" + i, (Bitmap) null);
            mSnow[i].setPosition(0, -interactivePart.getHeight() * 0.07f);
            mSnow[i].setAlpha(0);
        }

        image = BitmapFactory.decodeResource(res, R.drawable.snow_layer_3);
        mSnow[0].setBitmap(image);
        image = BitmapFactory.decodeResource(res, R.drawable.snow_layer_4);
        mSnow[1].setBitmap(image);
        for (int i = 0; i < 2; ++i) {
            addChild(mSnow[i]);
        }
    }

    @Override
    public void update() {
        // Set the alpha of the snow
        // mSnow[1] runs half a cycle behind mSnow[0]
        long t = mClock.getTime();
        long[] snowTime = new long[] {
                t % SNOW_DURATION,
                (t + SNOW_DURATION / 2) % SNOW_DURATION
        };

        // These horizontal offsets are plain values, not multiplied by the scale factor, and they
        // are reset on every call.
        mOffset[0] = 3;
        mOffset[1] = -3;

        for (int i = 0; i < 2; ++i) {
            if (snowTime[i] < FADE_DURATION) {
                // With the half-cycle shift the two alphas add up to about 255. At t % 3000 = 750,
                // layer 0 gets 255 * 750 / 1500 = 127, and layer 1, at 2250, gets 255 * 750 / 1500
                // = 127.
                mSnow[i].setAlpha((int) (255L * snowTime[i] / FADE_DURATION));
            } else if (snowTime[i] > SNOW_DURATION - FADE_DURATION) {
                mSnow[i].setAlpha((int) (255L * (SNOW_DURATION - snowTime[i]) / FADE_DURATION));
            } else {
                mSnow[i].setAlpha(255);
            }

            mSnow[i].setPosition(
                    mOffset[i], -30 * Utils.getCurrentScaleFactor()
                    + 25 * Utils.getCurrentScaleFactor() * snowTime[i] / SNOW_DURATION);
        }
    }
}
