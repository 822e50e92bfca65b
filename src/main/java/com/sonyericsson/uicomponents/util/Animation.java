/*
 * Runs a time-based animation from repeated scheduler onUpdate(time) calls. The first call fixes
 * the start time and fires onStart. Each call turns elapsed time over the duration into a 0 to 1
 * fraction, reshapes it through the optional interpolator, and passes it with its change since the
 * last call to the abstract onUpdate. Reaching 1 resets the start state, fires onFinish and
 * returns false, so the same object can run again.
 */
package com.sonyericsson.uicomponents.util;

import android.view.animation.Interpolator;

public abstract class Animation implements Scheduler.Task {

    private Interpolator mInterpolator;

    private long mStartTime;
    private long mDuration;
    private boolean mStarted;
    private float mFraction;

    public Animation() {
        this(-1, 0);
    }

    public Animation(long duration) {
        this(-1, duration);
    }

    public Animation(long startTime, long duration) {
        mStartTime = startTime;
        mDuration = duration;
    }

    @Override
    public boolean onUpdate(long time) {
        boolean running;
        if (!mStarted) {
            // A start time of -1 means none was fixed, so the first update's time becomes the
            // start.
            if (mStartTime == -1) {
                mStartTime = time;
            }
            mStarted = true;
            mFraction = 0f;
            onStart();
        }
        long ellapsed = time - mStartTime;
        float fraction;
        // This also covers a zero duration, which finishes on the first update without dividing.
        // Example: duration 200 and elapsed 50 give 0.25.
        if (ellapsed >= mDuration) {
            fraction = 1.0f;
        } else {
            fraction = (float)ellapsed / mDuration;
        }
        if (fraction < 1) {
            running = true;
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(fraction);
            }
            onUpdate(fraction, fraction - mFraction);
            mFraction = fraction;
        } else {
            running = false;
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(1.0f);
            }
            onUpdate(fraction, fraction - mFraction);
            mFraction = fraction;
            mStarted = false;
            // Cleared so the next run starts from its own first update time, even one fixed
            // earlier by setStartTime.
            mStartTime = -1;
            onFinish();
        }
        return running;
    }

    public abstract void onUpdate(float fraction, float delta);

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
