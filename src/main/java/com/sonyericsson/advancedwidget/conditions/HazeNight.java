/*
 * Night counterpart of the haze cross-fade, using the night haze bitmap with mirrored offsets so
 * the left copy starts near full alpha. Both images are built and attached in the constructor and
 * faded against each other on every update.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

/**
 * Haze (night) weather condition
 */
public class HazeNight extends WeatherComponent {
	private Image mHazeClouds1;
	private Image mHazeClouds2;

	public HazeNight(Context context, Component parent) {
		Bitmap bgBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.haze_night_clouds);

		mHazeClouds1 = new Image(Utils.rescaleBitmap(bgBmp), "HazeNight1");
		mHazeClouds1.setPosition(-3, -0.349f * parent.getHeight());

		mHazeClouds2 = new Image(Utils.rescaleBitmap(bgBmp), "HazeNight2");
		mHazeClouds2.setPosition(3, -0.349f * parent.getHeight());

		addChild(mHazeClouds1);
		addChild(mHazeClouds2);
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// At time 0 the left copy has alpha 254 and the right copy 1. The pair always sums to 255
		// over a period of about 6283 clock units.
		int alpha = (int) (127.0 + 127.0 * Math.cos(0.001 * time));
		mHazeClouds1.setAlpha(alpha);
		mHazeClouds2.setAlpha(255 - alpha);
	}
}
