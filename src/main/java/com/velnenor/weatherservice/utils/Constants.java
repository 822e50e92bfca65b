package com.velnenor.weatherservice.utils;

/**
 * Class to store all constants/flags that need to be common for the widget in one place.
 */
public class Constants {

    /**
     * To check whether LocationService is working or not !
     */
    public static final boolean LOCATION_TEST_MODE = false;

    /**
     * To check with hardcoded location id and weather information with hardcoded state.
     */
    public static final boolean WEATHER_STATE_TEST_MODE = false;

    /**
     * To check for locations set to default.
     */
    public static final boolean LOCATION_DEBUG = false;

    /**
     * Refresh update states
     */
    public static final int STATE_NONE = -1;
    /**
     * STATE_NONE (-1) means no refresh result yet, as opposed to success or error.
     */
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_ERROR = 1;

    /**
     * Special weather conditions (day/night) for setup and for network errors.
     */
    public static final int CONDITION_SETUP_DAY = 2147483644;
    /**
     * These special conditions sit just below Integer.MAX_VALUE so they stay distinct from each
     * other and from NOT_SET at the other end of the int range.
     */
    public static final int CONDITION_SETUP_NIGHT = 2147483643;
    public static final int CONDITION_NETWORK_ERROR_DAY = 2147483646;
    public static final int CONDITION_NETWORK_ERROR_NIGHT = 2147483645;

    /**
     * Flag to indicate that a value has not been set
     */
    public static final int NOT_SET = Integer.MIN_VALUE;

    /**
     * Time intervals in milliseconds
     */
    public static final int MINUTE = 60000;
    /**
     * All intervals are int milliseconds. The largest, FOUR_DAYS, is 345,600,000, which still fits
     * in an int.
     */
    public static final int HALF_HOUR = 30 * MINUTE;
    public static final int ONE_HOUR = 60 * MINUTE;
    public static final int ONE_DAY = 24 * ONE_HOUR;
    public static final int THREE_DAYS = 3 * ONE_DAY;
    public static final int FOUR_DAYS = 4 * ONE_DAY;

}
