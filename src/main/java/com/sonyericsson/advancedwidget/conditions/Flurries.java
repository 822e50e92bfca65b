/*
 * Animates six snowflakes that each fall for 2000 clock units, fading in, holding, fading out,
 * rotating and drifting sideways, then restart with new random parameters. The constructor creates
 * the flakes hidden, but they are attached and started only on the first update. Their start times
 * are staggered there so the six are spread evenly through the cycle. Every later update derives
 * each flake's alpha, rotation, scale and position purely from the time since its own start.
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
 * Flurries weather condition
 */
public class Flurries extends WeatherComponent {

	private static final int SNOW_DURATION = 2000;
	/**
	 * Integer division gives 666, so the fade-in covers dt 0..665 and the fade-out covers dt above
	 * 1334.
	 */
	private static final int FADE_DURATION = SNOW_DURATION / 3;

	private SnowFlake[] mSnowFlake;

	/**
	 * Set on the first update, which attaches the flakes and staggers their start times.
	 */
	private boolean mInitialized;

	/**
	 * @class SnowFlake Helper class used by flurries conditions
	 */
	private static class SnowFlake extends Image {

		public long mStartTime;
		public float mXRotation;
		public float mYRotation;
		public float mZRotation;
		public float mSize;
		public float mStartX;
		public float mDirection;

		public SnowFlake(Bitmap bitmap, String id) {
			super(bitmap, id);
		}

		public SnowFlake(Bitmap bitmap) {
			super(bitmap);
		}

		/**
		 * Picks fresh targets for one flake's life. Update multiplies the rotations by progress d,
		 * which runs from 0 to 1, so each flake turns from zero up to these values; X ends in
		 * 0.3..36.3, Y in 0.3..54.3 and Z between 1 and about -269.
		 */
		public void reset(long now) {

			float scale = Utils.getCurrentScaleFactor();

			// Reset start time
			mStartTime = now;

			// Fix some rotation etc
			mXRotation = 0.3f + 0.4f * (float) Math.random() * 90.0f;
			mYRotation = 0.3f + 0.6f * (float) Math.random() * 90.0f;
			mZRotation = 1.0f + 3.0f * (float) Math.random() * -90.0f;
			// The scale factor multiplies only the random part, so the size spans 0.1 up to 0.1 +
			// 0.4 * scale.
			mSize = 0.1f + 0.4f * (float) Math.random() * scale;

			mStartX = (-1.0f + 2.0f * (float) Math.random()) * 90.0f * scale;
			// The direction has the opposite sign to mStartX and a magnitude below 1, so flakes
			// drift toward the centre. A start of exactly 0 drifts right.
			mDirection = 1.0f * (mStartX > 0 ? -1 : 1) * (float) Math.random();
		}
	};

	public Flurries(Context context, Component parent) {

		Resources res = context.getResources();
		mSnowFlake = new SnowFlake[6];

		mSnowFlake[0] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_1), "Flurries1");
		// This placement and zero alpha last only until the first update overwrites both.
		mSnowFlake[0].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[0].setAlpha(0);
		mSnowFlake[1] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_2), "Flurries2");
		mSnowFlake[1].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[1].setAlpha(0);
		mSnowFlake[2] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_3), "Flurries3");
		mSnowFlake[2].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[2].setAlpha(0);
		mSnowFlake[3] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_4), "Flurries4");
		mSnowFlake[3].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[3].setAlpha(0);
		mSnowFlake[4] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_5), "Flurries5");
		mSnowFlake[4].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[4].setAlpha(0);
		mSnowFlake[5] = new SnowFlake(Utils.loadScaledBitmap(res,
				R.drawable.snowflake_6), "Flurries6");
		mSnowFlake[5].setPosition(0, -0.233f * parent.getHeight());
		mSnowFlake[5].setAlpha(0);
	}

	/**
	 * Update function
	 */
	public void update() {

		long now = mClock.getTime();

		// Initialize
		if (!mInitialized) {
			mInitialized = true;
			for (int i = 0; i < mSnowFlake.length; ++i) {
				SnowFlake c = mSnowFlake[i];
				addChild(c);
				// Backdates each start by 2000 * i / 6, giving 0, 333, 666, 1000, 1333 and 1666,
				// so the flakes enter at different stages of their cycle.
				c.reset(now - SNOW_DURATION * i / mSnowFlake.length);
			}
		}

		float yTop = -180 * Utils.getCurrentScaleFactor();
		float yDist = 120 * Utils.getCurrentScaleFactor();
		float xDist = 80 * Utils.getCurrentScaleFactor();
		for (int i = 0; i < mSnowFlake.length; i++) {

			SnowFlake flake = mSnowFlake[i];

			long dt = now - flake.mStartTime;
			// The test is strictly greater, so at dt exactly 2000 the flake is drawn once more
			// with alpha 0 before it resets. After a reset, dt is 0.
			if (dt > SNOW_DURATION) {
				flake.reset(now);
				dt = now - flake.mStartTime;
			}

			if (dt < FADE_DURATION) {
				// Example: dt 333 gives 255 * 333 / 666 = 127. The long arithmetic keeps the
				// product from overflowing int.
				flake.setAlpha((int) (255L * dt / FADE_DURATION));
			} else if (dt > SNOW_DURATION - FADE_DURATION) {
				flake.setAlpha((int) (255L * (SNOW_DURATION - dt) / FADE_DURATION));
			} else {
				flake.setAlpha(255);
			}

			float d = dt / (float) SNOW_DURATION;
			// Use each flakes specific rotation and size
			flake.setRotation(flake.mXRotation * d, flake.mYRotation * d,
					flake.mZRotation * d);
			flake.setScaling(flake.mSize);

			float x = flake.mStartX + flake.mDirection * xDist * d;
			// The flake falls from -180 to -60 scaled units as d goes from 0 to 1, while x shifts
			// by at most 80 scaled units.
			float y = (yTop + yDist * d);

			flake.setPosition(x, y);
		}
	}
}
