/*
 * Named integer codes for weather conditions, gathered as constants in a class that cannot be
 * instantiated. Codes 1 to 32 are daytime or general conditions and 33 to 44 are night variants.
 * Some numbers inside those ranges have no constant.
 */
package com.sonyericsson.advancedwidget.weather.utils;

/**
 * Weather condition codes as used by AccuWeather.
 */
public class AccuWeatherConditions
{
    public static final int SUNNY = 1;

    public static final int MOSTLY_SUNNY = 2;

    public static final int PARTLY_SUNNY = 3;

    public static final int INTERMITTENT_CLOUDS = 4;

    public static final int HAZY_SUNSHINE = 5;

    public static final int MOSTLY_CLOUDY = 6;

    public static final int CLOUDY = 7;

    public static final int DREARY = 8;

    /**
     * Codes 9 and 10 are skipped, so FOG follows DREARY with a gap.
     */
    public static final int FOG = 11;

    public static final int SHOWERS = 12;

    public static final int MOSTLY_CLOUDY_WITH_SHOWERS = 13;

    public static final int PARTLY_SUNNY_WITH_SHOWERS = 14;

    public static final int THUNDERSTORMS = 15;

    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS = 16;

    public static final int PARTLY_SUNNY_WITH_THUNDER_SHOWERS = 17;

    public static final int RAIN = 18;

    public static final int FLURRIES = 19;

    public static final int MOSTLY_CLOUDY_WITH_FLURRIES = 20;

    public static final int PARTLY_SUNNY_WITH_FLURRIES = 21;

    public static final int SNOW = 22;

    public static final int MOSTLY_CLOUDY_WITH_SNOW = 23;

    public static final int ICE = 24;

    public static final int SLEET = 25;

    public static final int FREEZING_RAIN = 26;

    /**
     * Codes 27 and 28 are skipped between FREEZING_RAIN and this value.
     */
    public static final int RAIN_AND_SNOW_MIXED = 29;

    public static final int HOT = 30;

    public static final int COLD = 31;

    public static final int WINDY = 32;

    /**
     * From here on the constants are night variants, numbered 33 to 44.
     */
    public static final int CLEAR_NIGHT = 33;

    public static final int MOSTLY_CLEAR_NIGHT = 34;

    public static final int PARTLY_CLOUDY_NIGHT = 35;

    public static final int INTERMITTENT_CLOUDS_NIGHT = 36;

    public static final int HAZY_NIGHT = 37;

    public static final int MOSTLY_CLOUDY_NIGHT = 38;

    public static final int PARTLY_CLOUDY_WITH_SHOWERS_NIGHT = 39;

    public static final int MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT = 40;

    public static final int PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 41;

    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 42;

    public static final int MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT = 43;

    public static final int MOSTLY_CLOUDY_WITH_SNOW_NIGHT = 44;

    /**
     * The private constructor keeps the class a pure holder of constants.
     */
    private AccuWeatherConditions()
    {
    }
}
