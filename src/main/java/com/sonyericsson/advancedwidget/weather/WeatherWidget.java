package com.sonyericsson.advancedwidget.weather;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

/**
 * Test activity for the weather widget.
 */
public class WeatherWidget extends WidgetTestActivity {

    /**
     * Names the widget that this activity shows, the expandable one.
     */
    @Override
    protected String getWidgetClassName() {
        return WideWeatherWidget.class.getName();
    }

}
