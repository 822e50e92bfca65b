package com.sonyericsson.uicomponents;

import android.graphics.Paint;

/**
 * A utility class for creating set-up paint objects.
 */
public class PaintFactory {

    /**
     * Creates a Paint object with all the default settings
     * used by UI Components.
     * @return The Paint object.
     */
    public static final Paint createPaint() {
        // Bitmap filtering is on by default; Image and Particle let it be turned off for speed.
        return new Paint(Paint.FILTER_BITMAP_FLAG);
    }
}
