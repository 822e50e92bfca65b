package com.sonyericsson.advancedwidget.weather.tall.conditions;

import com.sonyericsson.uicomponents.Component;

/**
 * Weather Group object.
 *
 */
public class WeatherGroup extends WeatherComponent {
    /**
     * If the anim should run.
     */
    protected boolean mIsAnimating;

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if the component is not a valid instance.
     */
    @Override
    public void addChild(Component component) {
        // Children are later cast to WeatherComponent in update, so anything else is rejected here
        // rather than failing there with a ClassCastException.
        if (!(component instanceof WeatherComponent)) {
            throw new IllegalArgumentException(
                    "child must be a instance of " + WeatherComponent.class.getSimpleName());
        }
        // The child gets this group's clock so every animation in the group reads the same time
        // source.
        super.addChild(component);
        ((WeatherComponent) component).setClock(mClock);
    }

    /**
     * {@inheritDoc}
     *
     * Correctly updates the children using their own update.
     */
    @Override
    public void update() {
        // A group with no children yet has a null list; in that case update and setAlpha do
        // nothing.
        if (mChildren != null) {
            int nbrChildren = mChildren.size();
            for (int i = 0; i < nbrChildren; i++) {
                WeatherComponent li = (WeatherComponent) mChildren.get(i);
                li.update();
            }
        }
    }

    /**
     * Removes every weather condition from the group.
     */
    public void clear() {
        while (getNbrChildren() > 0) {
            removeChildAt(0);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Applies the alpha to all children.
     */
    @Override
    public void setAlpha(int alpha) {
        if (mChildren != null) {
            int nbrChildren = mChildren.size();
            for (int i = 0; i < nbrChildren; i++) {
                // The alpha is passed on to each child; the group itself keeps no alpha of its
                // own.
                mChildren.get(i).setAlpha(alpha);
            }
        }
    }
}
