package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.os.Bundle;

/**
 * Interface for Elements and Animations.
 */
public interface Recreatable {

    /**
     * Releases the loaded data.
     */
    void onRelease();

    /**
     * Loads the necessary data for the object specified by the given time.
     *
     * @param time Animation time to recreate at (see SystemClock.uptimeMillis())
     *
     * @throws InterruptedException The thread was interrupted.
     */
    void onRecreate(final long time) throws InterruptedException;

    /**
     * For animations which uses elements, save their configurations.
     *
     * @return the bundle
     */
    Bundle saveToBundle();

    /**
     * For animations which uses elements, restore their configurations.
     *
     * @param bundle a bundle to restore from
     */
    void loadFromBundle(final Bundle bundle);
    /**
     * Schedule the objects update.
     */
    void startAnimation();
}
