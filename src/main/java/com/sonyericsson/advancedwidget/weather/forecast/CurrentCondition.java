package com.sonyericsson.advancedwidget.weather.forecast;

/**
 * Storage class for current weather data
 */
public class CurrentCondition {
    /**
     * Fields default to 0 until set, so an unset condition reads as weather type 0 and zero
     * degrees.
     */
    private int mWeatherType;
    private int mTemperature;
    private int mRealFeel;

    /**
     *  CurrentCondition default constructor
     */
    public CurrentCondition() {
    }

    /**
     *  CurrentCondition copy constructor
     *  @param copyCurrentCondition the CurrentCondition object that should be copied
     */
    public CurrentCondition(final CurrentCondition copyCurrentCondition) {
        // A null source leaves every field at its default of 0 instead of throwing.
        if (copyCurrentCondition != null) {
            mWeatherType = copyCurrentCondition.getWeatherType();
            mTemperature = copyCurrentCondition.getTemperature();
            mRealFeel = copyCurrentCondition.getRealFeel();
        }
    }

    /**
     * Get weather type id
     * @return Integer for weather type id
     */
    public int getWeatherType() {
        return mWeatherType;
    }

    /**
     * Set weather type id
     * @param iconIndex Integer for weather type id
     */
    public void setWeatherType(int iconIndex) {
        mWeatherType = iconIndex;
    }

    /**
     * Get current temperature
     * @return Integer for temperature
     */
    public int getTemperature() {
        return mTemperature;
    }

    /**
     * Set current temperature, rounded to the nearest integer
     * @param temperature Double for temperature
     */
    public void setTemperature(double temperature) {
        // Math.round rounds halves up, so 21.5 becomes 22 and -21.5 becomes -21.
        mTemperature = (int) Math.round(temperature);
    }

    /**
     * Get real feel temperature
     * @return Integer for temperature
     */
    public int getRealFeel() {
        return mRealFeel;
    }

    /**
     * Set real feel temperature, rounded to the nearest integer
     * @param temperature Double for temperature
     */
    public void setRealFeel(double temperature) {
        // Rounded the same way as the temperature, so -0.5 becomes 0.
        mRealFeel = (int) Math.round(temperature);
    }
}
