/*
 * Cross-fades two copies of the mostly cloudy clouds bitmap, offset by -3 and 3 horizontally, on a
 * slow cosine of the shared clock. The constructor fixes their layout from the parent height, and
 * update only changes their alpha.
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
 * The BackgroundCloudsMostlyCloudy background including dynamics (sinusoidal).
 */
public class BackgroundCloudsMostlyCloudy extends WeatherComponent {

    private Image mCloud1;
    private Image mCloud2;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public BackgroundCloudsMostlyCloudy(final Context context, final Component parent) {
        // One decoded bitmap feeds both images through separate rescaleBitmap calls.
        final Bitmap clouds = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.weather_mostly_cloudy_clouds);
        mCloud1 = new Image("BackgroundCloudsMostlyCloudy1", Utils.rescaleBitmap(clouds));
        mCloud1.setPosition(-3, -(parent.getHeight() * .302f));
        mCloud2 = new Image("BackgroundCloudsMostlyCloudy2", Utils.rescaleBitmap(clouds));
        mCloud2.setPosition(3, -(parent.getHeight() * .302f));
        addChild(mCloud1);
        addChild(mCloud2);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // The alpha runs from 0 to 254 with a period of about 12566 clock units (2π/0.0005). The
        // second cloud takes the complement, so the two alphas always sum to 255.
        final int alpha = (int)((127 * Math.cos(time * 0.0005))+127);
        mCloud1.setAlpha(alpha);
        mCloud2.setAlpha(255 - alpha);
    }
}
