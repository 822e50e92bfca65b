/*
 * Animates the partly cloudy scene with four images from two bitmaps, in two pairs that cross-fade
 * at different frequencies. Each pair shares a bitmap and differs only slightly in x, and its
 * alphas always sum to 255.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The PartlyCloudy weatherType.
 */
public class PartlyCloudy extends WeatherComponent {

    /**
     * Index 0 pairs with 2 using the clouds bitmap, and 1 pairs with 3 using the single-cloud
     * bitmap.
     */
    private Image[] mCloud = new Image[4];

    /**
     * Default constructor.
     * @param context the parent context.
     * @param parent the parent component.
     */
    public PartlyCloudy(final Context context, final Component parent) {
        final Resources res = context.getResources();

        final Bitmap clouds = Utils.loadScaledBitmap(res, R.drawable.clouds_light_layer_1);
        final Bitmap cloud = Utils.loadScaledBitmap(res, R.drawable.cloud_light_layer_4);
        mCloud[0] = new Image("PartlyCloudy1", clouds);
        mCloud[0].setPosition(-(parent.getWidth() * .114f), -(parent.getHeight() * .279f));
        mCloud[1] = new Image("PartlyCloudy2", cloud);
        mCloud[1].setPosition(parent.getWidth() * .114f, -(parent.getHeight() * .256f));
        mCloud[2] = new Image("PartlyCloudy3", clouds);
        mCloud[2].setPosition(-(parent.getWidth() * .136f), -(parent.getHeight() * .279f));
        mCloud[3] = new Image("PartlyCloudy4", cloud);
        mCloud[3].setPosition(parent.getWidth() * .136f, -(parent.getHeight() * .256f));
        for (int i = 0; i < mCloud.length; i++) {
            addChild(mCloud[i]);
        }
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // Alpha runs from 55 to 255 and the complement from 0 to 200. At time 0 images 0 and 1 are
        // fully opaque and 2 and 3 are hidden. The two frequencies let the pairs drift out of
        // step.
        final int alpha1 = (int)((100 * Math.cos(time * .0019)) + 155);
        final int alpha2 = (int)((100 * Math.cos(time * .0015)) + 155);
        mCloud[0].setAlpha(alpha1);
        mCloud[1].setAlpha(alpha2);
        mCloud[2].setAlpha(255 - alpha1);
        mCloud[3].setAlpha(255 - alpha2);
    }
}
