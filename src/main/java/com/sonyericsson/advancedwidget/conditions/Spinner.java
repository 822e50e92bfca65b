/*
 * Shows an eight-frame busy indicator by making one frame image visible at a time and stepping to
 * the next every 125 ms of clock time. show loads the frame bitmaps only when the spinner is
 * hidden, hide drops them again, and update does nothing until show has run. All three lock mLock,
 * so frame stepping never interleaves with loading or clearing the images.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

public class Spinner extends WeatherComponent {

    private static final int SPINN_SPEED = 125;

    private Image[] mSpinner = new Image[8];

    private int mCurrentImage = 0;

    /**
     * Clock time of the last frame step; since it starts at 0, the first update after show steps
     * at once when the clock is past 125.
     */
    private long mLastImageChange;
    private Resources mRes;
    private Object mLock = new Object();

    public Spinner(Context context, Component parentComponent) {
        mRes = context.getResources();

        for (int i = 0; i < mSpinner.length; i++) {
            mSpinner[i] = new Image(null, "Spinner" + i);
            mSpinner[i].setPosition(0, -parentComponent.getHeight() * 0.349f);
            mSpinner[i].setVisible(false);
            addChild(mSpinner[i]);
        }
        // Starts hidden with no bitmaps loaded; frames stay invisible until show and then update
        // run.
        mVisible = false;
    }

    public void hide() {
        synchronized (mLock) {
            for (int i = 0; i < mSpinner.length; i++) {
                mSpinner[i].setVisible(false);
                mSpinner[i].setImage(null);
            }
            mVisible = false;
        }
    }

    public void show() {
        synchronized (mLock) {
            // Calling show while already visible does nothing, so repeated calls do not reload the
            // eight bitmaps.
            if (!mVisible) {
                // clear all first
                for (int i = 0; i < mSpinner.length; i++) {
                    mSpinner[i].setVisible(false);
                    mSpinner[i].setImage(null);
                }
                mSpinner[0].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_1));
                mSpinner[1].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_2));
                mSpinner[2].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_3));
                mSpinner[3].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_4));
                mSpinner[4].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_5));
                mSpinner[5].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_6));
                mSpinner[6].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_7));
                mSpinner[7].setImage(Utils.loadScaledBitmap(mRes, R.drawable.semc_wait_feedback_big_8));
                mVisible = true;
            }
        }
    }

    @Override
    public void update() {

        synchronized (mLock) {
            if (mVisible) {
                if (mClock.getTime() > mLastImageChange + SPINN_SPEED) {
                    // mCurrentImage survives hide, so after a later show the animation resumes at
                    // the frame after the one last shown. Stepping from 7 to 8 wraps to 0 and
                    // hides frame 7 instead of an index -1.
                    mCurrentImage++;
                    if (mCurrentImage == 8) {
                        mCurrentImage = 0;
                    }
                    if (mCurrentImage == 0) {
                        mSpinner[7].setVisible(false);
                        mSpinner[mCurrentImage].setVisible(true);
                    } else {
                        mSpinner[mCurrentImage - 1].setVisible(false);
                        mSpinner[mCurrentImage].setVisible(true);
                    }
                    mLastImageChange = mClock.getTime();
                }
            }
        }
    }
}
