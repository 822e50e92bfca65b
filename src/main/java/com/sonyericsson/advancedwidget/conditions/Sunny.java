/*
 * Draws a sun with three ray layers that turn at rates proportional to clock time while two of
 * them cross-fade on a cosine. setWeakRays picks between full-strength rays and a dimmer variant;
 * update reads the flag every frame, so a change takes effect on the next update.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Sunny extends WeatherComponent {

    private boolean mWeakRays;

    private Image mSun;

    private Image mRays1;

    private Image mRays2;

    private Image mFatRays;

    public Sunny(Context context, Component parentComponent) {

        Resources res = context.getResources();
        mSun = new Image(Utils.loadScaledBitmap(res,R.drawable.sun_sun), "Sunny1");
        mRays1 = new Image(Utils.loadScaledBitmap(res,R.drawable.sun_rays_1), "Sunny2");
        // These starting rotations hold only until the first update, which replaces them with
        // time-based angles.
        mRays1.setRotation(0, 0, 2);
        mRays2 = new Image(Utils.loadScaledBitmap(res,R.drawable.sun_rays_2), "Sunny3");
        mRays2.setRotation(0, 0, 5);
        mFatRays = new Image(Utils.loadScaledBitmap(res,R.drawable.sun_rays_long), "Sunny4");
        mFatRays.setRotation(0, 0, 5);

        mSun.setPosition(0, -parentComponent.getHeight() * 0.349f);
        mRays1.setPosition(0, -parentComponent.getHeight() * 0.349f);
        mRays2.setPosition(0, -parentComponent.getHeight() * 0.349f);
        mFatRays.setPosition(0, -parentComponent.getHeight() * 0.349f);

        addChild(mFatRays);
        addChild(mSun);
        addChild(mRays1);
        addChild(mRays2);

    }

    @Override
    public void update() {
        long now = mClock.getTime();
        mRays1.setRotation(0, 0, -0.006f * now);
        mRays2.setRotation(0, 0, -0.004f * now);
        mFatRays.setRotation(0, 0, -0.006f * now);

        if (mWeakRays) {
            // At now = 0 the cosine is 1, giving rays1 114 and rays2 0; the two alphas add to 114,
            // with the long rays held at 130.
            int alpha1 = (int)(57 + Math.cos((double)now * 0.001) * 57);
            mRays1.setAlpha(alpha1);
            mRays2.setAlpha(114 - alpha1);
            mFatRays.setAlpha(130);
        } else {
            // Here the pair sums to 255 and rays1 ranges 0..254; mFatRays keeps whatever alpha it
            // last had, since this branch does not set it.
            int alpha1 = (int)(127 + Math.cos((double)now * 0.001) * 127);
            mRays1.setAlpha(alpha1);
            mRays2.setAlpha(255 - alpha1);
        }
    }

    public void setWeakRays(boolean value) {
        mWeakRays = value;
    }

    public boolean isWeakRays() {
        return mWeakRays;
    }
}
