package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;

/**
 * Stand-in for the launcher's test activity, which shows one widget outside the launcher.
 */
public abstract class WidgetTestActivity extends Activity {

    /**
     * @return The name of the widget class to show.
     */
    protected abstract String getWidgetClassName();
}
