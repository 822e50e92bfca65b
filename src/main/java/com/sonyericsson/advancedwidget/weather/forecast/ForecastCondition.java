package com.sonyericsson.advancedwidget.weather.forecast;

/**
 * Storage class for forecast weather data
 */
public class ForecastCondition {
    /**
     * All values stay 0 until their setters are called; there is no copy constructor here.
     */
    private int mHighTemperature;
    private int mLowTemperature;
    private int mDayWeatherType;
    private int mNightWeatherType;


    /**
     * Get forecast high temperature
     * @return Integer for temperature
     */
    public int getHighTemperature() {
        return mHighTemperature;
    }

    /**
     * Set forecast high temperature, rounded to the nearest integer
     * @param temperature Double for temperature
     */
    public void setHighTemperature(double temperature) {
        // Math.round rounds halves toward positive infinity: 12.5 gives 13, -12.5 gives -12.
        mHighTemperature = (int) Math.round(temperature);
    }

    /**
     * Get forecast low temperature
     * @return Integer for temperature
     */
    public int getLowTemperature() {
        return mLowTemperature;
    }

    /**
     * Set forecast low temperature, rounded to the nearest integer
     * @param temperature Double for temperature
     */
    public void setLowTemperature(double temperature) {
        // Rounded like the high value, so the low can equal the high after rounding.
        mLowTemperature = (int) Math.round(temperature);
    }

    /**
     * Get weather icon of day
     * @return Integer with weather icon for day
     */
    public int getDayWeatherType() {
        return mDayWeatherType;
    }

    /**
     * Get weather icon of night
     * @return Integer with weather icon for night
     */
    public int getNightWeatherType() {
        return mNightWeatherType;
    }

    /**
     * Set weather icon of day
     * @param iconIndex Integer with weather icon for day
     */
    public void setDayWeatherType(int iconIndex) {
        mDayWeatherType = iconIndex;
    }

    /**
     * Set weather icon of night
     * @param iconIndex Integer with weather icon for night
     */
    public void setNightWeatherType(int iconIndex) {
        mNightWeatherType = iconIndex;
    }
}
