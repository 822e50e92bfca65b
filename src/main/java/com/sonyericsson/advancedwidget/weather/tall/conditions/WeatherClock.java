package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.os.SystemClock;

/**
 * Keeps track of time. Can be paused and resumed.
 */
public class WeatherClock {
    protected long mPauseTime;
    protected long mPausedDuration;
    protected boolean mPaused;

    /**
     * Return the current time.
     *
     * @return The uptime in ms, not counting the time spent paused.
     */
    public long getTime() {
        // While paused, the time freezes at the moment of pausing. The total paused time is
        // subtracted so that the animations resume where they stopped, without a jump.
        return (mPaused ? mPauseTime : SystemClock.uptimeMillis()) - mPausedDuration;
    }

    /**
     * Pauses the clock, until resumeTime is called.
     */
    public void pauseTime() {
        // The guard makes a repeated pause a no-op, so the pause start is not moved forward and
        // paused time is never lost.
        if (!mPaused) {
            mPaused = true;
            mPauseTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Resumes the clock.
     */
    public void resumeTime() {
        if (mPaused) {
            // Paused spans accumulate, so several pause and resume cycles are all excluded.
            mPausedDuration += SystemClock.uptimeMillis() - mPauseTime;
            mPaused = false;
        }
    }
}
