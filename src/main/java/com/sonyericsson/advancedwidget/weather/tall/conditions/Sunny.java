package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;

/**
 * For sunny.
 */
public class Sunny extends WeatherComponent {
    private Image mSun;
    private Image3d mRays1;
    private Image3d mRays2;
    private Image3d mFatRays;
    private boolean mWeakRays;

    /**
     * @param context
     *            The context.
     * @param interactivePart
     *            parent Component whose size is used to position the images
     */
    public Sunny(final Context context, final Component interactivePart) {
        super();

        final Resources res = context.getResources();

        // Load sun
        mSun = new Image("Sunny1", Utils.loadScaledBitmap(res, R.drawable.sun_sun));

        // Load crossfading sun rays
        mRays1 = new Image3d("Sunny2", Utils.loadScaledBitmap(res, R.drawable.sun_rays_1));
        mRays1.setRotation(0, 0, 2.0f);
        mRays2 = new Image3d("Sunny3", Utils.loadScaledBitmap(res, R.drawable.sun_rays_2));
        mRays2.setRotation(0, 0, 5.0f);
        // Load underlying sun rays
        mFatRays = new Image3d("Sunny4", Utils.loadScaledBitmap(res, R.drawable.sun_rays_long));
        mFatRays.setRotation(0, 0, 5.0f);

        mSun.setPosition(0, -interactivePart.getHeight() * 0.349f);
        mRays1.setPosition(0, -interactivePart.getHeight() * 0.349f);
        mRays2.setPosition(0, -interactivePart.getHeight() * 0.349f);
        mFatRays.setPosition(0, -interactivePart.getHeight() * 0.349f);

        // The fat rays are added first so that they sit under the sun, with the crossfading rays
        // drawn on top.
        addChild(mFatRays);
        addChild(mSun);
        addChild(mRays1);
        addChild(mRays2);
    }

    @Override
    public void update() {
        long time = mClock.getTime();
        // Rotate sun rays
        mRays1.setRotation(0, 0, time * (float) -0.006);
        mRays2.setRotation(0, 0, time * (float) -0.004);
        mFatRays.setRotation(0, 0, time * (float) -0.006);
        // Set alpha of crossfade images
        if (mWeakRays) {
            // The cosine maps into 0..114, so the weak rays crossfade with a combined alpha of 114
            // instead of 255. For example, at time 0 alpha is 114 and mRays2 gets 0.
            int alpha = (int) (Math.cos(time * 0.001) * 57.0 + 57.0);
            mRays1.setAlpha(alpha);
            mRays2.setAlpha(114 - alpha);
            // The fat rays are set only in weak mode, so after a switch back to normal they keep
            // whatever alpha they last had.
            mFatRays.setAlpha(130);
        } else {
            // 255 >> 1 is 127, so alpha spans 0..254 and the pair sums to at most 255 with mRays2.
            int alpha = (int) (Math.cos(time * 0.001) * (255L >> 1) + (255L >> 1));
            mRays1.setAlpha(alpha);
            mRays2.setAlpha(255 - alpha);
        }
    }

    /**
     * Sets a weak or low strength rays.
     *
     * @param weak
     *            true for weak, false for normal strength rays.
     */
    public void setWeakRays(final boolean weak) {
        mWeakRays = weak;
    }

    /**
     * Tells whether the ray strength is weak.
     *
     * @return true for weak, false for normal rays.
     */
    public boolean isWeakRays() {
        return mWeakRays;
    }
}
