/*
 * Draws a single line of text as a Component, sized from font metrics and measured text width that
 * are cached. The cache is refreshed only when the text or the text size actually changes. Colour
 * and shadow change only the Paint and do not affect the bounds.
 */
package com.sonyericsson.advancedwidget.weather.uicomponent;

import android.graphics.Canvas;
import android.graphics.Color;

public class Label extends Component {

    private float mAscent;

    private float mDescent;

    private String mText;

    private float mTextWidth;

    private static final float DEFAULT_FONT_SIZE = 16;

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    public Label() {
        this(null, null);
    }

    public Label(String text) {
        this(text, null);
    }

    public Label(String text, Object id) {
        setText(text);
        setTextSize(DEFAULT_FONT_SIZE);
        setTextColor(DEFAULT_TEXT_COLOR);
        setId(id);
        mPaint.setAntiAlias(true);
    }

    public void setText(String text) {
        // Null is stored as the empty string. Because mText starts as null, a null text passed to
        // the constructor still triggers a measurement.
        if (text == null && !"".equals(mText)) {
            mText = "";
            refreshBounds();
        } else if (text != null && !text.equals(mText)) {
            mText = text;
            refreshBounds();
        }
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(float textSize) {
        // An equal size is skipped so the text is not measured again.
        if (textSize != mPaint.getTextSize()) {
            mPaint.setTextSize(textSize);
            refreshBounds();
        }
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
    }
    
    public void setTextShadow(float radius, float dx, float dy, int color) {
        mPaint.setShadowLayer(radius, dx, dy, color);
    }

    @Override
    public float getWidth() {
        return mTextWidth + mPadding.left + mPadding.right;
    }

    @Override
    public float getHeight() {
        // Height depends only on the font metrics and padding, not on the glyphs in the text, so
        // it is the same for any string at a given size.
        return mAscent + mDescent + mPadding.top + mPadding.bottom;
    }

    private void refreshBounds() {
        // Paint reports the ascent as negative, so it is negated here. All three values are
        // rounded up to whole pixels.
        mAscent = (int)Math.ceil(-mPaint.ascent());
        mDescent = (int)Math.ceil(mPaint.descent());
        mTextWidth = (int)Math.ceil(mPaint.measureText(mText));
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mText != null && mText.length() > 0) {
            // drawText positions by baseline, so adding the ascent places the top of the text at
            // y.
            canvas.drawText(mText, x, y + mAscent, mPaint);
        }
    }
}
