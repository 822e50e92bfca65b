/*
 * Draws a static pair of rain clouds: a back and a front bitmap placed at offsets proportional to
 * the parent component's width and height, so the layout scales with the widget size.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class RainClouds extends WeatherComponent {
    private Image mCloudBack;
    private Image mCloudFront;

    public RainClouds(Context context, Component parentComponent) {

        Resources res = context.getResources();

        // First cloud (background)
        mCloudBack = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_clouds_back),
                "RainClouds1");
        // The parent size is read only here, so the clouds keep these positions if the parent is
        // later resized, and update never moves them.
        mCloudBack.setPosition(-parentComponent.getWidth() * 0.045f, -parentComponent.getHeight() * 0.395f);

        // Second cloud (foreground)
        mCloudFront = new Image(BitmapFactory.decodeResource(res, R.drawable.rain_clouds_front),
                "RainClouds2");
        mCloudFront.setPosition(parentComponent.getWidth() * 0.182f, -parentComponent.getHeight() * 0.349f);

        addChild(mCloudBack);
        addChild(mCloudFront);

    }

    @Override
    public void update() {
        // Nothing to update here
    }
}
