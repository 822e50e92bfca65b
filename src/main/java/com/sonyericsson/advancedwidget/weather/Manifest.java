package com.sonyericsson.advancedwidget.weather;

/**
 * Permissions mapping
 */
public final class Manifest {

    /**
     * Basic permissions
     */

    public static final class permission {
        /** Permission for updating the weather */
        public static final String UPDATE_WEATHER
        = "com.velnenor.weatherservice.UPDATE_WEATHER";
    }

}
