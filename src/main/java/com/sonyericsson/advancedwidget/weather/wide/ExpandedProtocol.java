package com.sonyericsson.advancedwidget.weather.wide;

/**
 * Protocol constants for enlarged widget.
 */
public class ExpandedProtocol {

    /**
     * Bundle extra to hold animation data in requests.
     */
    public static final String INTENT_EXTRA_ANIMATION_BUNDLE = "AnimationBundle"; // PUBLIC API

    /**
     * Key for the widget width; together with the height and margin keys it describes the widget
     * bounds, and the string value must stay unchanged because it is public API.
     */
    public static final String WIDGET_WIDTH = "com.sonyericsson.advancedwidget.weather.widgetWidth"; // PUBLIC API

    public static final String WIDGET_HEIGHT = "com.sonyericsson.advancedwidget.weather.widgetHeight"; // PUBLIC API

    /**
     * Margin keys for each side of the widget; the string values are public API and must not be
     * renamed.
     */
    public static final String WIDGET_MARGIN_LEFT = "com.sonyericsson.advancedwidget.weather.widgetMarginLeft"; // PUBLIC API

    public static final String WIDGET_MARGIN_RIGHT = "com.sonyericsson.advancedwidget.weather.widgetMarginRight"; // PUBLIC API

    public static final String WIDGET_MARGIN_TOP = "com.sonyericsson.advancedwidget.weather.widgetMarginTop"; // PUBLIC API

    public static final String WIDGET_MARGIN_BOTTOM = "com.sonyericsson.advancedwidget.weather.widgetMarginBottom"; // PUBLIC API

    /**
     * Status request to refresh snapshot. Contains a setup bundle
     */
    public static final String REFRESH_SNAPSHOT = "com.sonyericsson.advancedwidget.weather.RefreshSnapshot"; // PUBLIC API

    /**
     * Request to refresh animation. Contains an animation bundle
     */
    public static final String REFRESH_ANIMATION = "com.sonyericsson.advancedwidget.weather.RefreshAnimation"; // PUBLIC API

    /**
     * Key in an animation bundle for animation id.
     */
    public static final String KEY_ANIMATION_ID = "AnimationId"; // PUBLIC API

    /**
     * Key in an animation bundle for animation seed.
     */
    public static final String KEY_ANIMATION_SEED = "AnimationSeed"; // PUBLIC API

    /**
     * Key in an animation bundle for animation time (current time in the animation context).
     */
    public static final String KEY_ANIMATION_TIME = "AnimationTime"; // PUBLIC API

    /**
     * Key in request bundles that references the setup bundle.
     */
    public static final String KEY_SETUP_BUNDLE = "AnimationSetupBundle"; // PUBLIC API
}
