package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.graphics.Canvas;

import com.sonyericsson.uicomponents.Component;

/**
 * Subclasses read mClock in update, so setClock must be called before the first update.
 */
public abstract class WeatherComponent extends Component {
    /** Keeps track of time */
    protected WeatherClock mClock;

    /**
     * Updates the contents.
     */
    public abstract void update();

    @Override
    public void setAlpha(final int alpha) {
        // The alpha is pushed to every child, overwriting the per-layer alphas until the next
        // update.
        final int nbrOfImages = mChildren.size();
        for (int i = 0; i < nbrOfImages; i++) {
            mChildren.get(i).setAlpha(alpha);
        }
    }

    /**
     * Sets the internal clock.
     *
     * @param clock
     *            The clock used to control the state of the weather conditions.
     */
    public void setClock(final WeatherClock clock) {
        mClock = clock;
    }

    /**
     * @return The clock controlling the state of the weather conditions.
     */
    public WeatherClock getClock() {
        return mClock;
    }

    /**
     * Drawing is left to the child images; this component draws nothing itself.
     */
    @Override
    public void onDraw(final Canvas canvas, final float offsetX, final float offsetY) {
    }
}
