package com.velnenor.advancedwidget.view;

import com.sonyericsson.uicomponents.Component;

/**
 * Base class for components that can support
 * asynchronous recreation.
 *
 */
public class AsyncComponent extends Component {

    /**
     * Recreate the component pixmap with an asynchronous call.
     *
     * @param layoutChanged true if the component layout has changed
     * @return true if recreation takes some time, false if done immediately
     */
    public boolean recreateAsync(boolean layoutChanged) throws InterruptedException{
        // The base implementation finishes immediately. Returning true tells the caller recreation
        // is still running and recreate() will follow.
        return false;
    }

    /**
     * Called when recreation is complete
     */
    public void recreate(){

    }

    /**
     * Layout the component with new dimensions. This method should
     * not call recreate().
     */
    public void layoutComponent(){

    }

    /**
     * Release any other resources that this component may allocate
     */
    public void release(){

    }

}
