/*
 * Layers three cloud images: a fixed backdrop and two layers that drift sideways and cross-fade.
 * The constructor positions only the backdrop. Update recomputes both moving layers' positions and
 * alphas from the clock on every call, so their placement comes entirely from update.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

/**
 * Cloudy weather condition
 */
public class Cloudy extends WeatherComponent {

	private Image mCloudBackdrop;
	private Image mCloudBack;
	private Image mCloudFront;

	/**
	 * Shared vertical anchor, truncated to int, which update reuses for both moving layers.
	 */
	private int mYPos;

	public Cloudy(Context context, Component parent) {
		Resources res = context.getResources();

		mYPos = (int) (-0.349f * parent.getHeight());

		mCloudBackdrop = new Image(Utils.loadScaledBitmap(res,
				R.drawable.clouds_backdrop), "Cloudy1");
		mCloudBackdrop.setPosition(0, mYPos);

		mCloudBack = new Image(
				Utils.loadScaledBitmap(res, R.drawable.clouds_back), "Cloudy2");
		mCloudFront = new Image(Utils.loadScaledBitmap(res,
				R.drawable.clouds_front), "Cloudy3");

		addChild(mCloudBackdrop);
		addChild(mCloudBack);
		addChild(mCloudFront);
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();
		// The back layer's alpha stays in 75..195 and the front gets the complement, 60..180, so
		// neither layer ever fully vanishes.
		int alpha = (int) (135 + 60 * Math.cos(0.0005 * time));

		mCloudBack.setAlpha(alpha);
		mCloudFront.setAlpha(255 - alpha);

		// Two cosines of different frequency give an irregular drift of at most 48 units either
		// side, before the scaled 20-unit offset is added.
		float x = (float) (35.0 * Math.cos(0.0004 * time) - 13.0 * Math
				.cos(0.001 * time + 1.0));
		mCloudFront.setPosition(x + 20 * Utils.getCurrentScaleFactor(), mYPos);

		// The back layer drifts up to 52 units in its own rhythm and sits 20 scaled units below
		// the front layer's anchor.
		x = (float) (40.0 * Math.cos(-0.0003 * time + 2.0) + 12.0 * Math
				.cos(0.0008 * time + 3.0));
		mCloudBack.setPosition(x, mYPos + 20 * Utils.getCurrentScaleFactor());
	}
}
