package com.sonyericsson.advancedwidget.weather.wide;

/**
 * IDs for the widget UI components.
 */
public final class Id {

    /**
     * The string values of these ids are public API, so they must not change even when a constant
     * is renamed.
     */
    public static final String WEATHER_CONTAINER = "WeatherGroup"; // PUBLIC API

    public static final String CITY = "City"; // PUBLIC API

    public static final String SETTINGS_BUTTON = "SettingsButton"; // PUBLIC API

    public static final String CURRENT_WEATHER = "CurrentWeather"; // PUBLIC API

    public static final String CURRENT_WEATHER_BUTTON = "CurrentWeatherButton"; // PUBLIC API

    /**
     * This id has no public API marker, unlike the others.
     */
    public static final String CURRENT_WEATHER_TEST_BUTTON = "TestDebugButton";

    public static final String THREE_DAY_LINK_1 = "ThreeDayLink1"; // PUBLIC API

    public static final String THREE_DAY_LINK_2 = "ThreeDayLink2"; // PUBLIC API

    public static final String THREE_DAY_LINK_3 = "ThreeDayLink3"; // PUBLIC API

    public static final String THREE_DAY_LAYOUT = "ThreeDayLayout"; // PUBLIC API

    /**
     * Several markers end with a stray semicolon inside the comment; they are still public API.
     */
    public static final String THREE_DAY_OVERLAY = "ThreeDayOverlay"; // PUBLIC API;

    public static final String THREE_DAY_PLATE_1 = "ThreeDayPlate1"; // PUBLIC API;

    public static final String THREE_DAY_PLATE_2 = "ThreeDayPlate2"; // PUBLIC API;

    public static final String THREE_DAY_PLATE_3 = "ThreeDayPlate3"; // PUBLIC API;

    public static final String FIFTEEN_DAY_LINK = "FifteenDayLink"; // PUBLIC API

    public static final String FIFTEEN_DAY_LAYOUT = "FifteenDayLayout"; // PUBLIC API

    public static final String FIFTEEN_DAY_MESSAGE = "FifteenDayMessage"; // PUBLIC API;

    public static final String FIFTEEN_DAY_PREFIX = "FifteenDayPrefix"; // PUBLIC API;

    public static final String FIFTEEN_DAY_HIGHLIGHT = "FifteenDayHighlight"; // PUBLIC API;

    public static final String BOTTOM_PLATE = "BottomPlate"; // PUBLIC API

    public static final String BOTTOM_PLATE_LEFT_LABEL = "BottomPlateLeftLabel"; // PUBLIC API

    public static final String BOTTOM_PLATE_RIGHT_LABEL = "BottomPlateRightLabel"; // PUBLIC API

    public static final String CONDITION_NAME = "Condition"; // PUBLIC API

    public static final String CONDITION_ANIMATION = "ConditionAnimation"; // PUBLIC API

    /**
     * The constant name and its string value differ; the string value "Degree" is what counts.
     */
    public static final String TEMPERATURE = "Degree"; // PUBLIC API

    public static final String LOADING_INDICATOR = "LoadingIndicator"; // PUBLIC API

    public static final String PRELOADING_INDICATOR = "PreloadingIndicator"; // PUBLIC API

    public static final String BACK_PLATE = "BackPlate"; // PUBLIC API

    public static final String BACK_PLATE_EXTENSION = "BackPlateExtension"; // PUBLIC API

    public static final String SETUP_SCREEN = "SetupScreen"; // PUBLIC API

    public static final String DAY_NIGHT_LAYOUT = "DayNightLayout"; // PUBLIC API;

    public static final String DAY_NIGHT_PLATE_DAY = "DayNightPlateDay"; // PUBLIC API;

    public static final String DAY_NIGHT_PLATE_NIGHT = "DayNightPlateNight"; // PUBLIC API

    public static final String DAY_NIGHT_LINK = "DayNightLink"; // PUBLIC API

    public static final String NETWORK_ERROR = "NetworkError"; // PUBLIC API

    public static final String LOCATIONERROR_STATUS = "LocationErrorStatus"; // PUBLIC API

    public static final String NETWORKERROR_STATUS = "NetworkErrorStatus"; // PUBLIC API

    /**
     * Not instantiable; holds only constants.
     */
    private Id() {
    }
}
