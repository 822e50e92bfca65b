/*
 * Cross-fades two copies of the haze bitmap, offset 3 units right and left, with the right copy
 * starting at full alpha. The constructor creates and attaches both, and update sets their
 * complementary alphas from the clock.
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
 * Haze weather condition
 */
public class Haze extends WeatherComponent {
	private Image mHazeClouds1;
	private Image mHazeClouds2;

	public Haze(Context context, Component parent) {
		Bitmap bgBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.haze_clouds);

		mHazeClouds1 = new Image(Utils.rescaleBitmap(bgBmp), "Haze1");
		mHazeClouds1.setPosition(3, -0.349f * parent.getHeight());

		mHazeClouds2 = new Image(Utils.rescaleBitmap(bgBmp), "Haze2");
		mHazeClouds2.setPosition(-3, -0.349f * parent.getHeight());

		addChild(mHazeClouds1);
		addChild(mHazeClouds2);
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// A frequency of 0.001 gives a period of about 6283 clock units, twice as fast as the
		// background clouds' fade. The two alphas always sum to 255.
		int alpha = (int) (127.0 + 127.0 * Math.cos(0.001 * time));
		mHazeClouds1.setAlpha(alpha);
		mHazeClouds2.setAlpha(255 - alpha);	
	}	
}
