/*
 * Base type for animated weather layers. Subclasses advance their state in update and read time
 * from a WeatherClock supplied through setClock. They draw only through their children, because
 * onDraw does nothing and width and height are reported as zero.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.graphics.Canvas;

import com.sonyericsson.advancedwidget.weather.uicomponent.Component;

public abstract class WeatherComponent extends Component {

    /**
     * WeatherClock, used when the widget is paused
     */
    protected WeatherClock mClock;

    /**
     * Main update function
     */
    public abstract void update();

    @Override
    public void setAlpha(int alpha) {
        // Alpha is pushed down to every child and never stored here, so a child that later changes
        // its own alpha overrides it.
        int size = children.size();
        for (int i = 0; i < size; i++) {
            children.get(i).setAlpha(alpha);
        }
    }

    @Override
    public void onDraw(Canvas c, float x, float y) {
        //Do nothing as default
    }

    public void setClock(WeatherClock clock) {
        this.mClock = clock;
    }

    public WeatherClock getClock() {
        return mClock;
    }

    @Override
    public float getHeight() {
        return 0;
    }

    @Override
    public float getWidth() {
        return 0;
    }
}
