/*
 * Shows four cloud images, a large and a small bitmap each placed twice at nearby positions, and
 * cross-fades each pair on the shared clock. The constructor builds and attaches the images.
 * Update gives the first image of each pair an alpha and its partner the complement.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

/**
 * Partly cloudy weather condition
 */
public class PartlyCloudy extends WeatherComponent {

	/**
	 * The index pairs (0,2), for the large cloud, and (1,3), for the small one, are cross-fade
	 * partners.
	 */
	private Image mCloud[];

	public PartlyCloudy(Context context, Component parent) {
		mCloud = new Image[4];

		Resources res = context.getResources();

		Bitmap cloudLarge = Utils.loadScaledBitmap(res,
				R.drawable.clouds_light_layer_1);
		Bitmap cloudSmall = Utils.loadScaledBitmap(res,
				R.drawable.cloud_light_layer_4);

		mCloud[0] = new Image(cloudLarge, "PartlyCloudy1");
		mCloud[0].setPosition(-0.114f * parent.getWidth(),
				-0.279f * parent.getHeight());

		mCloud[1] = new Image(cloudSmall, "PartlyCloudy2");
		mCloud[1].setPosition(0.114f * parent.getWidth(),
				-0.256f * parent.getHeight());

		mCloud[2] = new Image(cloudLarge, "PartlyCloudy3");
		mCloud[2].setPosition(-0.136f * parent.getWidth(),
				-0.279f * parent.getHeight());

		mCloud[3] = new Image(cloudSmall, "PartlyCloudy4");
		mCloud[3].setPosition(0.136f * parent.getWidth(),
				-0.256f * parent.getHeight());

		for (int i = 0; i < mCloud.length; ++i) {
			addChild(mCloud[i]);
		}
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// The alpha spans 55..255 and its complement 0..200, so the first image of each pair never
		// fully disappears while its partner can. At time 0 both first images are at 255 and both
		// partners at 0.
		int alpha1 = (int) (155.0 + 100.0 * Math.cos(0.0019 * time));
		int alpha2 = (int) (155.0 + 100.0 * Math.cos(0.0015 * time));

		mCloud[0].setAlpha(alpha1);
		mCloud[1].setAlpha(alpha2);
		mCloud[2].setAlpha(255 - alpha1);
		mCloud[3].setAlpha(255 - alpha2);
	}
}
