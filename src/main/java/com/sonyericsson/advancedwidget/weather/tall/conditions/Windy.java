/*
 * Plays a looping wind animation by flipping through twelve stacked frame images, showing one at a
 * time. The constructor creates, hides and adds every frame, and each update call advances to the
 * next frame once enough clock time has passed.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

public class Windy extends WeatherComponent {

    private static final int WIND_SPEED = 83;

    private long mLastImageChange;
    private Image[] mWind = new Image[12];
    private int mCurrentImage = 0;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param parent The parent.
     */
    public Windy(Context context, Component parent) {
        Resources res = context.getResources();

        for (int i = 0; i < mWind.length; i++) {
            mWind[i] = new Image("Windy" + i, null);
            // Every frame sits at the same spot, raised by 0.209 of the parent's height, so that
            // switching which frame is visible reads as motion. The parent's height is read once
            // here.
            mWind[i].setPosition(0, -parent.getHeight() * 0.209f);
            mWind[i].setVisible(false);
            addChild(mWind[i]);
        }

        mWind[0].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_00));
        mWind[1].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_01));
        mWind[2].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_02));
        mWind[3].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_03));
        mWind[4].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_04));
        mWind[5].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_05));
        mWind[6].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_06));
        mWind[7].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_07));
        mWind[8].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_08));
        mWind[9].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_09));
        mWind[10].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_10));
        mWind[11].setBitmap(Utils.loadScaledBitmap(res, R.drawable.windy_11));
    }

    @Override
    public void update() {
        // A frame changes only when more than WIND_SPEED clock units have passed since the last
        // change. mLastImageChange starts at 0, so the first step happens once the clock passes
        // 83, and that step shows frame 1.
        if (mClock.getTime() > mLastImageChange + WIND_SPEED) {
            mCurrentImage++;
            if (mCurrentImage == mWind.length) {
                mCurrentImage = 0;
            }

            // Only the previous frame is hidden, so one frame stays visible at a time. After
            // wrapping to index 0, the frame to hide is the last one, index 11.
            if (mCurrentImage == 0) {
                mWind[mWind.length - 1].setVisible(false);
                mWind[mCurrentImage].setVisible(true);
            } else {
                mWind[mCurrentImage - 1].setVisible(false);
                mWind[mCurrentImage].setVisible(true);
            }

            mLastImageChange = mClock.getTime();
        }
    }
}
