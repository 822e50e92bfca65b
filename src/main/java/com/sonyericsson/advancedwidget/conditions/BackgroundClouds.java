/*
 * Cross-fades two copies of the cloud backdrop, placed 3 units left and right of centre, so the
 * layer seems to sway. The constructor builds and attaches both images, and each update reads the
 * shared clock and sets complementary alphas.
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
 * Two cross-fading layers of background clouds
 */
public class BackgroundClouds extends WeatherComponent {

	private Image mCloud1;
	private Image mCloud2;

	public BackgroundClouds(Context context, Component parent) {
		Bitmap bgBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.clouds_backdrop);

		mCloud1 = new Image(Utils.rescaleBitmap(bgBmp), "BackgroundClouds1");
		mCloud1.setPosition(-3, -0.349f * parent.getHeight());

		mCloud2 = new Image(Utils.rescaleBitmap(bgBmp), "BackgroundClouds1");
		mCloud2.setPosition(3, -0.349f * parent.getHeight());

		addChild(mCloud1);
		addChild(mCloud2);
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// Alpha swings over 0..254 on a cosine with a period of about 12566 clock units. At time 0
		// it is 254, so the second copy starts at 1, and the pair always sums to 255.
		int alpha = (int) (127.0 + 127.0 * Math.cos(0.0005 * time));
		mCloud1.setAlpha(alpha);
		mCloud2.setAlpha(255 - alpha);
	}
}
