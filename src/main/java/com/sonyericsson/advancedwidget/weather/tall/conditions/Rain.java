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
 * Rain element of the weather graphics.
 */
public class Rain extends WeatherComponent {
    /** Duration of one cycle of the rain frames, [ms] */
    private static final int RAIN_DURATION = 2000;
    /** Duration of the fade in state of rain frames. [ms]*/
    private static final int FADE_DURATION = 666; // Must be < RAIN_DURATION/3
    private Image mRainBackdrop;
    private Image[] mRain = new Image[4];
    private int[] mOffset = new int[4];

    /**
     * @param context
     *            The context.
     * @param interactivePart
     *            parent Component whose size is used to position the images
     */
    public Rain(final Context context, final Component interactivePart) {
        super();
        final Resources res = context.getResources();
        Bitmap image;

        // Load the rain backdrop
        mRainBackdrop = new Image("RainBG", Utils.loadScaledBitmap(
                res, R.drawable.rain_backdrop));
        // The vertical offset is a fraction of the parent height, so the parent must already be
        // laid out; a zero height puts everything at y = 0.
        mRainBackdrop.setPosition(0, -interactivePart.getHeight() * 0.349f);

        // Load and position the four rain images
        for (int i = 0; i < 4; ++i) {
            mRain[i] = new Image("Rain" + i, (Bitmap) null);
            mRain[i].setPosition(0, -interactivePart.getHeight() * 0.07f);
            mRain[i].setAlpha(0);
        }
        // Load rain images. 1st and 2nd image use the same resource, as well
        // as 3rd and 4th
        image = BitmapFactory.decodeResource(res, R.drawable.rain_layer_1);
        mRain[0].setBitmap(image);
        image = BitmapFactory.decodeResource(res, R.drawable.rain_layer_1);
        mRain[1].setBitmap(image);
        image = BitmapFactory.decodeResource(res, R.drawable.rain_layer_2);
        mRain[2].setBitmap(image);
        image = BitmapFactory.decodeResource(res, R.drawable.rain_layer_2);
        mRain[3].setBitmap(image);

        addChild(mRainBackdrop);
        for (int i = 0; i < mRain.length; i++) {
            addChild(mRain[i]);
        }

        // These offsets are scaled to the current density, but update never reads them.
        mOffset[0] = (int)(5 * Utils.getCurrentScaleFactor());
        mOffset[1] = (int)(-5 * Utils.getCurrentScaleFactor());
        mOffset[2] = (int)(10 * Utils.getCurrentScaleFactor());
        mOffset[3] = (int)(-10 * Utils.getCurrentScaleFactor());
    }

    /**
     * Rain needs to set alpha per layer instead of per component.
     *
     * {@inheritDoc}
     */
    @Override
    public void update() {
        // Set the alpha of the rain
        // mRain[0] and mRain[1] is the same image but with 1 second offset in
        // timing
        long t = mClock.getTime();
        // Layers 0 and 2 share one phase and layers 1 and 3 run half a cycle (1000 ms of 2000)
        // later, so one pair is always fully visible while the other fades.
        long[] rainTime = new long[] {
                t % RAIN_DURATION,
                (t + 1000) % RAIN_DURATION,
                t % RAIN_DURATION,
                (t + 1000) % RAIN_DURATION
        };

        for (int i = 0; i < 4; ++i) {
            // Alpha ramps 0 to 255 over the first 666 ms and back down over the last 666 ms; for
            // example, at 333 ms alpha is 255*333/666 = 127. FADE_DURATION must stay below half of
            // RAIN_DURATION or the two ramps overlap.
            if (rainTime[i] < FADE_DURATION) {
                // The 255L literal keeps the product in long arithmetic before the division, so
                // the result is truncated only once.
                mRain[i].setAlpha((int) (255L * rainTime[i] / FADE_DURATION));
            } else if (rainTime[i] > RAIN_DURATION - FADE_DURATION) {
                mRain[i].setAlpha((int) (255L * (RAIN_DURATION - rainTime[i]) / FADE_DURATION));
            } else {
                mRain[i].setAlpha(255);
            }

            // Each layer drops 35 scaled units per cycle, from -30 to +5 times the scale factor,
            // then jumps back while its alpha is near zero.
            mRain[i].setPosition(
                    0, -30 * Utils.getCurrentScaleFactor()
                    + 35 * Utils.getCurrentScaleFactor() * rainTime[i] / RAIN_DURATION);
        }
    }
}
