package com.sonyericsson.advancedwidget.conditions;

import android.os.SystemClock;

public class WeatherClock {

    protected boolean mPaused;
    protected long mPauseTime;
    protected long mPausedDuration;

    /**
     * Return the uptime, excluding the time spent paused
     * @return the uptime minus the paused duration
     */
    public long getTime() {
        // While paused the time stays frozen at the pause moment; paused spans are subtracted so
        // time is continuous after resuming.
        return (mPaused ? mPauseTime : SystemClock.uptimeMillis()) - mPausedDuration;
    }

    /**
     * Pause time for the weather conditions
     */
    public void pauseTime() {
        // Repeated pauses keep the first pause time, so the paused duration is not undercounted.
        if (!mPaused) {
            mPaused = true;
            mPauseTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Resume time for the weather conditions
     */
    public void resumeTime() {
        // Resuming without a pause does nothing, so the duration cannot be double-added.
        if (mPaused) {
            mPausedDuration += SystemClock.uptimeMillis() - mPauseTime;
            mPaused = false;
        }
    }
}
