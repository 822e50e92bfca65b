/*
 * Animates the mostly cloudy scene with eight images from two bitmaps, split into four pairs that
 * cross-fade on three cosine frequencies. Even indexes share the clouds bitmap and odd indexes
 * share the single-cloud bitmap. Paired images sit at slightly different positions, so fading one
 * in as the other fades out shifts the visible cloud between two nearby spots.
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
 * The MostlyCloudy weatherType.
 */
public class MostlyCloudy extends WeatherComponent {

    /**
     * Indexes 0/2 and 1/3 cross-fade on their own frequencies. Indexes 4 and 5 fade together
     * against 6 and 7 on a third frequency.
     */
    private Image[] mCloud = new Image[8];

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public MostlyCloudy(final Context context, final Component parent) {
        final Resources res = context.getResources();

        // Each bitmap object is passed to four Image instances.
        final Bitmap clouds = Utils.loadScaledBitmap(res, R.drawable.clouds_light_layer_2);
        final Bitmap cloud = Utils.loadScaledBitmap(res, R.drawable.cloud_light_layer_3);
        mCloud[0] = new Image("MostlyCloudy1", clouds);
        mCloud[0].setPosition(-(parent.getWidth() * .114f), -(parent.getHeight() * .349f));
        mCloud[1] = new Image("MostlyCloudy2", cloud);
        mCloud[1].setPosition(parent.getWidth() * .182f, -(parent.getHeight() * .337f));
        mCloud[2] = new Image("MostlyCloudy3", clouds);
        mCloud[2].setPosition(-(parent.getWidth() * .150f), -(parent.getHeight() * .349f));
        mCloud[3] = new Image("MostlyCloudy4", cloud);
        mCloud[3].setPosition(parent.getWidth() * .218f, -(parent.getHeight() * .337f));
        mCloud[4] = new Image("MostlyCloudy5", clouds);
        mCloud[4].setPosition(-(parent.getWidth() * .114f), -(parent.getHeight() * .342f));
        mCloud[5] = new Image("MostlyCloudy6", cloud);
        mCloud[5].setPosition(parent.getWidth() * .182f, -(parent.getHeight() * .353f));
        mCloud[6] = new Image("MostlyCloudy7", clouds);
        mCloud[6].setPosition(-(parent.getWidth() * .150f), -(parent.getHeight() * .342f));
        mCloud[7] = new Image("MostlyCloudy8", cloud);
        mCloud[7].setPosition(parent.getWidth() * .218f, -(parent.getHeight() * .353f));
        for (int i = 0; i < mCloud.length; i++) {
            addChild(mCloud[i]);
        }
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // Each alpha spans 5 to 255, so its complement spans 0 to 250, and each pair always totals
        // 255. At time 0 all three are 255, which leaves indexes 2, 3, 6 and 7 invisible.
        final int alpha1 = (int)((125 * Math.cos(time * .0013)) + 130);
        final int alpha2 = (int)((125 * Math.cos(time * .0011)) + 130);
        final int alpha3 = (int)((125 * Math.cos(time * .0015)) + 130);
        mCloud[0].setAlpha(alpha1);
        mCloud[1].setAlpha(alpha2);
        mCloud[2].setAlpha(255 - alpha1);
        mCloud[3].setAlpha(255 - alpha2);
        mCloud[4].setAlpha(alpha3);
        mCloud[5].setAlpha(alpha3);
        mCloud[6].setAlpha(255 - alpha3);
        mCloud[7].setAlpha(255 - alpha3);
    }
}
