/*
 * Builds a night scene from a star field, eight single stars, a moon shadow and a moon, all placed
 * at fractions of the parent size in the constructor. update pulses the shadow's alpha and makes
 * four of the single stars twinkle, each on its own cosine frequency. The stars are attached
 * before the shadow and the moon.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The Moon weather type including the moon's background animation.
 */
public class Moon extends WeatherComponent {

    private Image mMoonBackground;
    private Image mMoon;
    private Image mStars;
    /**
     * Single stars, with indexes 1, 2 and 5 using the smaller bitmap. update changes only indexes
     * 0, 4, 6 and 7 and leaves the alpha of the others untouched.
     */
    private Image[] mStar = new Image[8];

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public Moon(final Context context, final Component parent) {
        final Resources res = context.getResources();

        mMoonBackground = new Image("Moon1", Utils.loadScaledBitmap(res, R.drawable.moon_shadow));
        mMoonBackground.setPosition(0, -(parent.getHeight() * .349f));
        mMoon = new Image("Moon2", Utils.loadScaledBitmap(res, R.drawable.moon));
        mMoon.setPosition(0, -(parent.getHeight() * .349f));
        mStars = new Image("Moon3", Utils.loadScaledBitmap(res, R.drawable.night_stars));
        mStars.setPosition(-11 * Utils.getCurrentScaleFactor(), -(parent.getHeight() * .349f));
        Bitmap bmTmp = Utils.loadScaledBitmap(res, R.drawable.night_single_star);
        // A two-thirds-size copy of the star with filtering; integer division rounds down, so a
        // width of 31 becomes 20.
        Bitmap bmTmpSmall = Bitmap.createScaledBitmap(bmTmp,
                (bmTmp.getWidth() * 2) / 3, (bmTmp.getHeight() * 2) / 3, true);
        mStar[0] = new Image("Moon4", bmTmp);
        mStar[0].setPosition(parent.getWidth() / 4.0f, -(parent.getHeight() * .442f));
        mStar[1] = new Image("Moon5", bmTmpSmall);
        mStar[1].setPosition(-(parent.getWidth() * .191f), -(parent.getHeight() * .256f));
        mStar[2] = new Image("Moon6", bmTmpSmall);
        mStar[2].setPosition(-(parent.getWidth() * .409f), -(parent.getHeight() * .140f));
        mStar[3] = new Image("Moon7", bmTmp);
        mStar[3].setPosition(parent.getWidth() * .045f, -(parent.getHeight() * .186f));
        mStar[4] = new Image("Moon8", bmTmp);
        mStar[4].setPosition(parent.getWidth() * .155f, -(parent.getHeight() * .221f));
        mStar[5] = new Image("Moon9", bmTmpSmall);
        mStar[5].setPosition(parent.getWidth() * .227f, -(parent.getHeight() * .140f));
        mStar[6] = new Image("Moon10", bmTmp);
        mStar[6].setPosition(-(parent.getWidth() / 4.0f), -(parent.getHeight() * .163f));
        mStar[7] = new Image("Moon11", bmTmp);
        mStar[7].setPosition(parent.getWidth() * .409f, -(parent.getHeight() * .198f));
        addChild(mStars);
        for (int i = 0; i < mStar.length; i++) {
            addChild(mStar[i]);
        }
        addChild(mMoonBackground);
        addChild(mMoon);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // The shadow alpha stays between 85 and 255, so it never vanishes fully.
        final int alpha = (int)((85 * Math.cos(time * 0.0008)) + 170);
        mMoonBackground.setAlpha(alpha);
        // Each twinkling star spans alpha 5 to 255. The four frequencies (.0016 to .0019) differ,
        // so the stars drift out of phase with one another.
        mStar[0].setAlpha((int)((125 * Math.cos(time * .0016)) + 130));
        mStar[4].setAlpha((int)((125 * Math.cos(time * .0019)) + 130));
        mStar[6].setAlpha((int)((125 * Math.cos(time * .0017)) + 130));
        mStar[7].setAlpha((int)((125 * Math.cos(time * .0018)) + 130));
    }
}
