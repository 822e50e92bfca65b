/*
 * Plays a looping twelve-frame wind animation, keeping at most one Image child visible at a time.
 * The constructor creates every frame hidden at the same height-scaled position, then loads each
 * frame's bitmap. Update, driven by the shared WeatherClock, steps to the next frame once more
 * than WIND_SPEED milliseconds have passed, and wraps after the last frame.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Windy extends WeatherComponent {

    /**
     * Milliseconds between frame changes; because the test is strictly greater, each frame lasts
     * at least 84 ms, roughly a second per twelve-frame loop.
     */
    private static final int WIND_SPEED = 83;

    /**
     * Clock time of the last frame switch; since it starts at zero, the first update normally
     * switches immediately.
     */
    private long mLastImageChange;
    private int mCurrentImage;
    private Image[] mWind = new Image[12];


    /**
     * Constructor for Windy class
     * @param context
     */
    public Windy(Context context, Component weatherFrame) {
        mCurrentImage = 0;
        Resources r = context.getResources();

        //Create animation images
        for (int i = 0; i < mWind.length; i++) {
            mWind[i] = new Image(null, "Windy"+i);
            mWind[i].setPosition(0, -weatherFrame.getHeight() * 0.209f);
            mWind[i].setVisible(false);
            addChild(mWind[i]);
        }

        mWind[0].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_00));
        mWind[1].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_01));
        mWind[2].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_02));
        mWind[3].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_03));
        mWind[4].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_04));
        mWind[5].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_05));
        mWind[6].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_06));
        mWind[7].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_07));
        mWind[8].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_08));
        mWind[9].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_09));
        mWind[10].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_10));
        mWind[11].setImage(Utils.loadScaledBitmap(r, R.drawable.windy_11));
    }

    @Override
    public void update() {
        if (mClock.getTime() > mLastImageChange + WIND_SPEED) {
            mCurrentImage++;
            // Wrap after frame 11. Because the index starts at 0, the first switch shows frame 1,
            // and frame 0 first appears on the twelfth switch.
            if (mCurrentImage == mWind.length) {
                mCurrentImage = 0;
            }

            // On wrap, the frame to hide is the last one, since index -1 does not exist.
            if (mCurrentImage == 0) {
                mWind[mWind.length - 1].setVisible(false);
                mWind[mCurrentImage].setVisible(true);
            } else {
                mWind[mCurrentImage - 1].setVisible(false);
                mWind[mCurrentImage].setVisible(true);
            }
            // The clock is read again rather than reusing the value tested above. The next switch
            // is measured from this moment, so a late update delays later frames instead of
            // catching up.
            mLastImageChange = mClock.getTime();
        }
    }

}
