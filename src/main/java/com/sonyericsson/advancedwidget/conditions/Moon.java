/*
 * Builds a night scene from a star field, eight single stars, a moon glow and the moon itself,
 * then pulses the glow and makes four stars twinkle from the shared clock. Single-star positions
 * are fractions of the parent's width and height, so the layout follows the parent's size when the
 * constructor runs. Update never fades the moon, the star field or the other four stars.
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
 * Night sky with a glowing moon and twinkling stars
 */
public class Moon extends WeatherComponent {

	private Image mMoonBackground;
	private Image mMoon;
	private Image mStars;
	private Image[] mStar;

	public Moon(Context context, Component parent) {
		mStar = new Image[8];

		Resources res = context.getResources();

		mMoonBackground = new Image(Utils.loadScaledBitmap(res,
				R.drawable.moon_shadow), "Moon1");
		mMoonBackground.setPosition(0, -0.349f * parent.getHeight());
		mMoon = new Image(Utils.loadScaledBitmap(res, R.drawable.moon), "Moon2");
		mMoon.setPosition(0, -0.349f * parent.getHeight());
		mStars = new Image(
				Utils.loadScaledBitmap(res, R.drawable.night_stars), "Moon3");
		mStars.setPosition(-10f * Utils.getCurrentScaleFactor(),
				-0.349f * parent.getHeight());

		Bitmap starBitmap = Utils.loadScaledBitmap(res,
				R.drawable.night_single_star);
		// Makes a smaller star at two thirds of the size, using integer division, so a 30x30 star
		// becomes 20x20. The filter flag smooths the downscale.
		Bitmap starBitmap2 = Bitmap.createScaledBitmap(starBitmap,
				starBitmap.getWidth() * 2 / 3, starBitmap.getHeight() * 2 / 3,
				true);

		mStar[0] = new Image(starBitmap, "Moon4");
		mStar[0].setPosition(parent.getWidth() / 4.0f, -0.442f * parent.getHeight());
		mStar[1] = new Image(starBitmap2, "Moon5");
		mStar[1].setPosition(-0.191f * parent.getWidth(), -0.256f * parent.getHeight());
		mStar[2] = new Image(starBitmap2, "Moon6");
		mStar[2].setPosition(-0.409f * parent.getWidth(), -0.14f * parent.getHeight());
		mStar[3] = new Image(starBitmap, "Moon7");
		mStar[3].setPosition(0.045f * parent.getWidth(), -0.186f * parent.getHeight());
		mStar[4] = new Image(starBitmap, "Moon8");
		mStar[4].setPosition(0.155f * parent.getWidth(), -0.221f * parent.getHeight());
		mStar[5] = new Image(starBitmap2, "Moon9");
		mStar[5].setPosition(0.227f * parent.getWidth(), -0.14f * parent.getHeight());
		mStar[6] = new Image(starBitmap, "Moon10");
		mStar[6].setPosition(-parent.getWidth() / 4.0f, -0.163f * parent.getHeight());
		mStar[7] = new Image(starBitmap, "Moon11");
		mStar[7].setPosition(0.409f * parent.getWidth(), -0.198f * parent.getHeight());

		addChild(mStars);
		for (int i = 0; i < mStar.length; ++i) {
			addChild(mStar[i]);
		}

		addChild(mMoonBackground);
		addChild(mMoon);
	}

	/**
	 * Update function
	 */
	public void update() {

		long time = mClock.getTime();

		// The glow's alpha swings over 85..255 with a period of about 7854 clock units.
		int alpha = (int) (170 + 85 * Math.cos(0.0008 * time));
		mMoonBackground.setAlpha(alpha);

		// Twinkling stars use alpha 5..255 at slightly different frequencies, so they drift out of
		// step. Only stars 0, 4, 6 and 7 are animated, all full-sized, while full-sized star 3
		// stays steady.
		alpha = (int) (130 + 125 * Math.cos(0.0016 * time));
		mStar[0].setAlpha(alpha);
		alpha = (int) (130 + 125 * Math.cos(0.0019 * time));
		mStar[4].setAlpha(alpha);
		alpha = (int) (130 + 125 * Math.cos(0.0017 * time));
		mStar[6].setAlpha(alpha);
		alpha = (int) (130 + 125 * Math.cos(0.0018 * time));
		mStar[7].setAlpha(alpha);
	}
}
