package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

/**
 * <p>A simple text label. The size is determined by the font size and text.
 * For now, the size cannot be influenced other than by the input text (for
 * instance, multi-lining is not supported).</p>
 * <p>Tip: Ellipsing can be achieved (rather hackishly) by truncating the text
 * until it fits. Then the ellipsis "..." should be added and if the full width
 * is not reached. The new String can easily be created with
 * "final StringBuilder sb = new StringBuilder(source.substring(0, numChars));
 * sb.append("...");" For best results, use TextUtils.getOffsetBefore() to
 * determine where the text should be cut.</p>
 */
public class Label extends Component {
    private static final Typeface DEFAULT_TYPEFACE = Typeface.create("SoMa", Typeface.NORMAL);
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    private static final float DEFAULT_FONT_SIZE = 16f;

    // Text being drawn
    protected String mText;

    // Text drawing data
    protected float mAscent; // cache getAscent(), draw the string this far down
    private float mDescent; // cache getDescent()
    private float mTopline;

    // Text shadowing
    private RectF mShadowPadding;

    public Label() {
        this(null);
    }

    public Label(String text) {
        this(null, text);
    }

    public Label(String id, String text) {
        super(id);

        // Replaces the inherited paint with a TextPaint copy; refreshBounds casts mPaint to
        // TextPaint and would fail without this.
        mPaint = new TextPaint(mPaint);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(DEFAULT_TYPEFACE);

        setText(text);
        setTextSize(DEFAULT_FONT_SIZE);
        setTextColor(DEFAULT_TEXT_COLOR);
    }

    public Label(Resources res, int id) {
        this(null, res.getString(id));
    }

    public Label(String id, Resources res, int stringId) {
        this(id, res.getString(stringId));
    }

    public void setText(String text) {
        // Null is stored as "", so getText() never returns null and bounds are refreshed only on a
        // real change.
        if (text == null && !"".equals(mText)) {
            mText = "";
            refreshBounds();
        } else if (text != null && !text.equals(mText)) {
            mText = text;
            refreshBounds();
        }
    }

    public void setText(Resources res, int id) {
        setText(res.getString(id));
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(float textSize) {
        if (textSize != mPaint.getTextSize()) {
            mPaint.setTextSize(textSize);
            refreshBounds();
        }
    }

    public void setTextSize(Resources res, int id) {
        setTextSize(res.getDimension(id));
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
    }

    public float getTextColor() {
        return mPaint.getColor();
    }

    public void setTextShadow(float radius, float xOffset, float yOffset, int color) {
        mPaint.setShadowLayer(radius, xOffset, yOffset, color);

        if (mShadowPadding == null)
            mShadowPadding = new RectF();

        // Half the radius is treated as the blur extent. For example, radius 4 with xOffset 3
        // gives left max(2-3,0)=0 and right 2+3=5.
        float radOver2 = radius / 2;

        final float shadowLeft = (radOver2 - xOffset) > 0f ? (radOver2 - xOffset) : 0f;
        final float shadowTop = (radOver2 - yOffset) > 0f ? (radOver2 - yOffset) : 0f;
        final float shadowRight = (radOver2 + xOffset) > 0f ? (radOver2 + xOffset) : 0f;
        final float shadowBottom = (radOver2 + yOffset) > 0f ? (radOver2 + yOffset) : 0f;

        mShadowPadding.set(shadowLeft, shadowTop, shadowRight, shadowBottom);

        // The shadow settings do not change the paint metrics, so the size is recomputed here to
        // add the padding.
        refreshBounds();
    }

    public void setTextTypeface(Typeface typeface) {
        // Typeface and text scale changes do not call refreshBounds, so the size stays stale until
        // the text or text size changes.
        mPaint.setTypeface(typeface);
    }

    public Typeface getTextTypeface() {
        return mPaint.getTypeface();
    }

    public void setTextWidthScaling(float widthScaling) {
        mPaint.setTextScaleX(widthScaling);
    }

    public float getTextWidthScaling() {
        return mPaint.getTextScaleX();
    }

    /** Create blur text or engrave the text */
    public void setMaskFilter(MaskFilter maskFilter) {
        mPaint.setMaskFilter(maskFilter);
    }

    public MaskFilter getMaskFilter() {
        return mPaint.getMaskFilter();
    }

    public float getBaselinePixels() {
        return -mPaint.ascent();
    }

    public float getBaselinePivot() {
        // Pivots are fractions of the full height, which includes any shadow padding; a 0 height
        // gives a non-finite result.
        return getBaselinePixels() / getHeight();
    }

    public float getCenterlinePixels() {
        return (getToplinePixels() + getBaselinePixels()) * 0.5f;
    }

    public float getCenterlinePivot() {
        return getCenterlinePixels() / getHeight();
    }

    public float getToplinePixels() {
        // -1 marks the cached value as stale; refreshBounds resets it whenever the metrics may
        // have changed.
        if (mTopline == -1) {
            // Bounds of capitals with accents above them
            final Rect ascent = new Rect();
            final String testString = "\u00c5\u00c4\u1ef2\u00dd\u1ef8\u0134";
            mPaint.getTextBounds(testString, 0, 6, ascent);

            // Bounds of the same capitals without accents
            final Rect descent = new Rect();
            final String testDescent = "AYJ";
            mPaint.getTextBounds(testDescent, 0, 3, descent);

            // Top gap between plain capitals and accented capitals, as a positive number of
            // pixels.
            mTopline = descent.top - ascent.top;
        }
        return mTopline;
    }

    public float getToplinePivot() {
        return getToplinePixels() / getHeight();
    }

    protected void refreshBounds() {
        mTopline = -1;
        // Ascent is negative in Paint metrics; it is negated so mAscent is the distance from the
        // top to the baseline.
        mAscent = -mPaint.ascent();
        mDescent = mPaint.descent();

        float w = Layout.getDesiredWidth(mText, (TextPaint) mPaint);
        if (mShadowPadding != null) {
            mAscent += mShadowPadding.top;
            mDescent += mShadowPadding.bottom;
            w += mShadowPadding.width();
        }

        setSize(w, mAscent + mDescent);
    }

    /** @hide */
    public void onDraw(Canvas canvas, float adjX, float adjY) {
        // Only draw if we have a text
        if (mText != null && mText.length() > 0)
            canvas.drawText(mText, adjX, adjY + mAscent, mPaint);
    }
}
