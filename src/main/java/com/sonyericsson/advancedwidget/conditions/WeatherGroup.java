/*
 * Groups weather components under one clock: each added child receives the group's current clock.
 * Update and setAlpha are forwarded to every child in insertion order.
 */
package com.sonyericsson.advancedwidget.conditions;

import com.sonyericsson.advancedwidget.weather.uicomponent.Component;

public class WeatherGroup extends WeatherComponent {

    /**
     * boolean indicating if the group is animating or not
     */
    protected boolean mIsAnimating;

    @Override
    public void addChild(Component child) {
        // The clock is copied as it is at add time, so setClock must be called on the group before
        // children are added. A later setClock on the group does not reach existing children.
        // Rejecting other component types keeps the cast in update valid.
        if (child instanceof WeatherComponent) {
            super.addChild(child);
            ((WeatherComponent) child).setClock(mClock);
        } else {
            throw new IllegalArgumentException("child must be a instance of " + WeatherComponent.class.getSimpleName());
        }
    }

    @Override
    public void update() {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                ((WeatherComponent) children.get(i)).update();
            }
        }
    }

    public void clear() {
        removeAllChildren();
    }

    public int size() {
        return children != null ? children.size() : 0;
    }


    @Override
    public void setAlpha(int alpha) {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                children.get(i).setAlpha(alpha);
            }
        }
    }

}
