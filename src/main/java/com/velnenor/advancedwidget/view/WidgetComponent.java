package com.velnenor.advancedwidget.view;

import android.os.Bundle;

/**
 * Base class for components that can support animation as well as
 * asynchronous recreation.
 *
 */
public abstract class WidgetComponent extends AsyncComponent {

    /**
     * Gets the time to the next animation step that requires immediate attention.
     *
     * @return the next animation time internally in the system.
     */
    public abstract long getInternalAnimationTime();

    /**
     * Updates the current animation step on the main thread.
     *
     * @param systemTime The current system time
     * @param animationSetupBundle A bundle with options for
     * the animation. Animation types can be communicated.
     */
    public abstract void updateAnimation(long systemTime, Bundle animationSetupBundle);

    /**
     * Gets options and informaiton about the animation such as animation status.
     *
     * @return Bundle with information about the state of the animation.
     */
    public abstract Bundle getAnimationSetupBundle();

    /**
     * Calls the work async which allows for multiple work items to be
     * executed in an async way.
     *
     * @param token A token to keep track of different parts of the same component
     * or similar information.
     * @throws InterruptedException A exception for checking if the work should
     * be performed or not.
     */
    public abstract void workAsync(String token) throws InterruptedException;

    /**
     * Calls the work done method when all work have been performed async.
     *
     * @param token A token ton keep track of different parts of the 'same' component.
     * or other similar information to be able to identify worker items.
     */
    public abstract void workDone(String token);

    /**
     * Callback called on main thread when component is about to be used on the widget.
     */
    public abstract void onComponentStart();

    /**
     * Callback called on main thread when component is no longer used on the widget.
     */
    public void destroy() {

    }

}
