/*
 * Runs the same cross-fade as the plain background clouds, but with the mostly-cloudy bitmap hung
 * 0.302 of the parent height above centre. Both copies are built and attached in the constructor,
 * and update drives their alphas from the clock.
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
 * Two cross-fading layers of mostly cloudy background clouds
 */
public class BackgroundCloudsMostlyCloudy extends WeatherComponent {

	private Image mCloud1;
	private Image mCloud2;

	public BackgroundCloudsMostlyCloudy(Context context, Component parent) {
		Bitmap cloudBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.weather_mostly_cloudy_clouds);

		mCloud1 = new Image(Utils.rescaleBitmap(cloudBmp),
				"BackgroundCloudsMostlyCloudy1");
		// The opposite ±3 horizontal offsets make the fade between the two copies look like a
		// small sideways shift.
		mCloud1.setPosition(-3, -0.302f * parent.getHeight());

		mCloud2 = new Image(Utils.rescaleBitmap(cloudBmp),
				"BackgroundCloudsMostlyCloudy2");
		mCloud2.setPosition(3, -0.302f * parent.getHeight());

		addChild(mCloud1);
		addChild(mCloud2);
	}

	/**
	 * Update function
	 */
	public void update() {
		long time = mClock.getTime();

		// Truncation keeps alpha within 0..254, so the complementary value 255 - alpha stays
		// within 1..255.
		int alpha = (int) (127.0 + 127.0 * Math.cos(0.0005 * time));
		mCloud1.setAlpha(alpha);
		mCloud2.setAlpha(255 - alpha);
	}
}
