package com.sonyericsson.advancedwidget.weather.forecast;

/**
 * Interface to use for weather provider outputs.
 */
public interface Condition {
    /**
     * Error temperature, use for error handling if no temperature data is available.
     */
    public static final int TEMPERATURE_ERROR = 0x80000000;

    /**
     * Error weather type, use for error handling if no weather type data is available.
     */
    public static final int WEATHER_TYPE_ERROR = 0x80000000;
}
