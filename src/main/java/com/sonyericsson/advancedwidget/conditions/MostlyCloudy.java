/*
 * Draws eight cloud images, alternating a large and a small bitmap, arranged as four pairs that
 * cross-fade between two nearby positions. Each update computes three clock-driven alphas: one
 * pair uses the first, one pair the second, and two pairs share the third. Within a pair, one
 * image gets the alpha and the other gets 255 minus it. Their sum stays at 255, so the cloud seems
 * to shift sideways rather than blink.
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
 * Mostly Cloudy weather condition
 */
public class MostlyCloudy extends WeatherComponent {

	/**
	 * Even indices hold the large bitmap and odd indices the small one. The index pairs (0,2),
	 * (1,3), (4,6) and (5,7) are cross-fade partners.
	 */
	private Image mCloud[];

	public MostlyCloudy(Context context, Component parent) {
		mCloud = new Image[8];

		Resources res = context.getResources();
		Bitmap cloudLarge = Utils.loadScaledBitmap(res,
				R.drawable.clouds_light_layer_2);
		Bitmap cloudSmall = Utils.loadScaledBitmap(res,
				R.drawable.cloud_light_layer_3);

		mCloud[0] = new Image(cloudLarge, "MostlyCloudy1");
		// Partner 2 sits at -0.150 of the width, so for a parent 440 pixels wide the large cloud
		// moves between about -50 and -66 pixels.
		mCloud[0].setPosition(-0.114f * parent.getWidth(),
				-0.349f * parent.getHeight());

		mCloud[1] = new Image(cloudSmall, "MostlyCloudy2");
		mCloud[1].setPosition(0.182f * parent.getWidth(),
				-0.337f * parent.getHeight());

		mCloud[2] = new Image(cloudLarge, "MostlyCloudy3");
		mCloud[2].setPosition(-0.150f * parent.getWidth(),
				-0.349f * parent.getHeight());

		mCloud[3] = new Image(cloudSmall, "MostlyCloudy4");
		mCloud[3].setPosition(0.218f * parent.getWidth(),
				-0.337f * parent.getHeight());

		mCloud[4] = new Image(cloudLarge, "MostlyCloudy5");
		mCloud[4].setPosition(-0.114f * parent.getWidth(),
				-0.342f * parent.getHeight());

		mCloud[5] = new Image(cloudSmall, "MostlyCloudy6");
		mCloud[5].setPosition(0.182f * parent.getWidth(),
				-0.353f * parent.getHeight());

		mCloud[6] = new Image(cloudLarge, "MostlyCloudy7");
		mCloud[6].setPosition(-0.150f * parent.getWidth(),
				-0.342f * parent.getHeight());

		mCloud[7] = new Image(cloudSmall, "MostlyCloudy8");
		mCloud[7].setPosition(0.218f * parent.getWidth(),
				-0.353f * parent.getHeight());

		// Add children
		for (int i = 0; i < mCloud.length; ++i) {
			addChild(mCloud[i]);
		}
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// Each alpha spans 5..255 and its complement 0..250. The frequencies 0.0013, 0.0011 and
		// 0.0015 keep the pairs out of step.
		int alpha1 = (int) (130.0 + 125.0 * Math.cos(0.0013 * time));
		int alpha2 = (int) (130.0 + 125.0 * Math.cos(0.0011 * time));
		int alpha3 = (int) (130.0 + 125.0 * Math.cos(0.0015 * time));

		mCloud[0].setAlpha(alpha1);
		mCloud[1].setAlpha(alpha2);

		mCloud[2].setAlpha(255 - alpha1);
		mCloud[3].setAlpha(255 - alpha2);

		// The last two pairs share alpha3, so the large and small clouds at these heights fade in
		// step with each other.
		mCloud[4].setAlpha(alpha3);
		mCloud[5].setAlpha(alpha3);

		mCloud[6].setAlpha(255 - alpha3);
		mCloud[7].setAlpha(255 - alpha3);
	}
}
