package com.sonyericsson.advancedwidget.weather;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

/**
 * Test activity for the weather widget.
 */
public class WeatherWidget extends WidgetTestActivity {

    /**
     * Reports this activity's own runtime class name, so a subclass reports its own name.
     */
    @Override
    protected String getWidgetClassName() {
        return this.getClass().getName();
    }

}
