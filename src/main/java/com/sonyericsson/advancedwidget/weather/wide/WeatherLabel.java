package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sonyericsson.uicomponents.Label;

/**
 * Label with some additional features.
 */
public class WeatherLabel extends Label {
    /**
     * Shadow settings applied to every label by init(): a translucent black shadow with radius 1,
     * shifted 2 pixels down.
     */
    public static final int SHADOW_COLOR = 0x9F000000;
    public static final float SHADOW_SIZE = 1;
    public static final float SHADOW_OFFSET_X = 0;
    public static final float SHADOW_OFFSET_Y = 2;

    /**
     * False while the Label constructor runs, so bounds are not computed before the color and
     * shadow are set.
     */
    private boolean mInitialized;

    /**
     * Creates a default label.
     */
    public WeatherLabel() {
        super();
        init();
    }

    /**
     * Creates a default label.
     *
     * @param text The text.
     */
    public WeatherLabel(final String text) {
        super(text);
        init();
    }

    /**
     * Creates a default label.
     *
     * @param name The name.
     * @param text The text.
     */
    public WeatherLabel(final String name, final String text) {
        super(name, text);
        init();
    }

    /**
     * Creates a label using a text from resources.
     *
     * @param res    The resources.
     * @param resId  The internal resource id. If 0 default text will be used.
     */
    public WeatherLabel(final Resources res, final int resId) {
        super(res, resId);
        init();
    }

    /**
     * Creates a named label using a text from resources.
     *
     * @param name  The name.
     * @param res   The resources.
     * @param resId The internal resource id. If 0 default text will be used.
     */
    public WeatherLabel(final String name, final Resources res, final int resId) {
        super(name, res, resId);
        init();
    }

    /**
     * Creates a label and load the text size from resources.
     * @param res Resources
     * @param textIndex Text resource id
     * @param textSizeId Text size
     */
    public WeatherLabel(final Resources res, final int textIndex, final int textSizeId) {
        super(res, textIndex);
        setTextSize(res, textSizeId);
        init();
    }

    /**
     * Creates a label with a name and load the text size from resources.
     * @param name The name
     * @param text The text
     * @param res Resources
     * @param textSizeId Text size
     */
    public WeatherLabel(final String name, final String text, final Resources res,
            final int textSizeId) {
        super(name, text);
        setTextSize(res, textSizeId);
        init();
    }

    /**
     * Initialize the label.
     */
    private void init() {
        setTextColor(Color.WHITE);
        setTextShadow(SHADOW_SIZE, SHADOW_OFFSET_X, SHADOW_OFFSET_Y,
                SHADOW_COLOR);
        mInitialized = true;
        // Called directly because the guarded refreshBounds skipped every call made during super
        // construction.
        refreshBounds();
    }

    @Override
    protected final void refreshBounds() {
        // The superclass constructor may call this before init() runs; those early calls are
        // ignored.
        if (mInitialized) {
            super.refreshBounds();
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final float cx, final float cy) {
        // Empty or null text draws nothing. Coordinates are cut to whole pixels, and the baseline
        // is at cy plus the ascent.
        if (mText != null && mText.length() > 0) {
            canvas.drawText(mText, (int) cx, (int) (mAscent + cy), mPaint);
        }
    }
}
