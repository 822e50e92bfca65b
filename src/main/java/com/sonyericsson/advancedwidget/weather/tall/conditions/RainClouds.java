package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * For rain clouds.
 */
public class RainClouds extends WeatherComponent {
    private Image mCloudFront;
    private Image mCloudBack;

    /**
     * @param context
     *            The context.
     * @param interactivePart
     *            parent Component whose size is used to position the images
     */
    public RainClouds(final Context context, final Component interactivePart) {
        super();
        final Resources res = context.getResources();

        // Load rain clouds
        mCloudBack = new Image("RainClouds1", BitmapFactory.decodeResource(
                res, R.drawable.rain_clouds_back));
        // Offsets are fractions of the parent's size, so these positions are fixed at construction
        // and do not follow a later resize.
        mCloudBack.setPosition(-interactivePart.getWidth() * 0.045f,
                -interactivePart.getHeight() * 0.395f);

        mCloudFront = new Image("RainClouds2", BitmapFactory.decodeResource(
                res, R.drawable.rain_clouds_front));
        mCloudFront.setPosition(interactivePart.getWidth() * 0.182f,
                -interactivePart.getHeight() * 0.349f);

        // The back cloud is added first so that the front cloud is drawn over it.
        addChild(mCloudBack);
        addChild(mCloudFront);
    }

    /**
     * Nothing to do for clouds.
     *
     * {@inheritDoc}
     */
    @Override
    public void update() {
    }

}
