package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.os.SystemClock;

/**
 * A clock class for sync'ing animations.
 */
public class AnimationClock {
    protected boolean mPaused;
    protected long mPauseTime;
    protected long mPausedDuration;

    /**
     * A time for animations.
     * @return current animation time.
     */
    public long getTime() {
        // While paused, time stays frozen at the pause instant; in either state the total paused
        // time is subtracted, so animation time never jumps forward.
        return (mPaused ? mPauseTime : SystemClock.uptimeMillis()) - mPausedDuration;
    }

    /**
     * Set the time to use for animations.
     * This will pause the time so that it doesn't continue ticking.
     * @param time animation time.
     */
    public void setTime(final long time) {
        final long now = SystemClock.uptimeMillis();
        // The offset is chosen so that getTime() returns exactly the given time, and the clock
        // stays frozen until resumeTime().
        mPausedDuration = now - time;
        mPaused = true;
        mPauseTime = now;
    }

    /**
     * Pause the clock.
     */
    public void pauseTime() {
        if (mPaused == false) {
            mPaused = true;
            mPauseTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Resume the clock.
     */
    public void resumeTime() {
        if (mPaused) {
            final long now = SystemClock.uptimeMillis();
            // The length of this pause is added to the offset so time continues from where it
            // stopped.
            mPausedDuration += (now - mPauseTime);
            mPaused = false;
        }
    }
}
