/*
 * Fills a box with one colour: setColor stores the ARGB value in the shared paint, which onDraw
 * uses.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

/**
 * A rectangle filled with one colour, alpha included.
 */
public class Rectangle extends Component {

    public Rectangle() {
        this((String) null);
    }

    public Rectangle(String id) {
        super(id);
    }

    public Rectangle(float width, float height) {
        super();
        setSize(width, height);
    }

    public void setColor(int argb) {
        mPaint.setColor(argb);
    }

    /** @hide */
    public void onDraw(Canvas canvas, float x, float y) {
        // Spans from (x, y) to (x + mWidth, y + mHeight), so the given point is the top left
        // corner.
        canvas.drawRect(x, y, x + mWidth, y + mHeight, mPaint);
    }
}
