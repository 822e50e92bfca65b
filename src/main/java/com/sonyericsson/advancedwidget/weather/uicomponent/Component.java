package com.sonyericsson.advancedwidget.weather.uicomponent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Base of a tree of drawable components; subclasses supply size and drawing, and position is kept
 * as a pivot point (mX, mY) rather than a top-left corner.
 */
public abstract class Component {

    /** Bounds used for padding/margin */
    protected RectF mPadding;

    /** Bounds used for padding/margin */
    protected RectF mMargin;

    /** Top left position */
    protected float mLeft, mTop;

    /**
     * X of the pivot point, relative to the parent's pivot position.
     */
    protected float mX;

    protected float mY;

    /**
     * Stays null until the first addChild, so code reading it must check for null.
     */
    protected ArrayList<Component> children;

    protected boolean mVisible;

    public static final float PIVOT_LEFT = 0.00f;
    public static final float PIVOT_RIGHT = 1.00f;
    public static final float PIVOT_TOP  = 0.00f;
    public static final float PIVOT_BOTTOM = 1.00f;
    public static final float PIVOT_CENTER = 0.5f;

    protected float mPivotX, mPivotY;

    protected Paint mPaint;

    /**
     * Matched by reference in findById, not by equals.
     */
    protected Object mId;
    protected Rect mDrawnRect;

    protected int mLatestScreenX;
    protected int mLatestScreenY;

    public Component() {
        mPaint = new Paint();
        mPadding = new RectF();
        mMargin = new RectF();
        mDrawnRect = new Rect();
        setVisible(true);
        setPivotPosition(PIVOT_CENTER, PIVOT_CENTER);
    }

    public void setId(Object id) {
        mId = id;
    }

    public Object getId() {
        return mId;
    }

    /**
     * Search of a Component as descendant of this Component. Also compares the id's of the
     * Component with the reference objects.
     * @param id The reference object to search for.
     * @return The target Component if found, null if not.
     */
    public Component findById(Object id) {
        Component result = null;
        // Identity comparison, so two equal but distinct id strings do not match; a null id
        // matches any component whose own id is null.
        if (id == mId) {
            return this;
        }
        // A null id is never searched for among the children, since many components have no id.
        if (id != null) {
            int nbrChildren = 0;
            if (children != null) {
                nbrChildren = children.size();
            }
            for (int i = 0; i < nbrChildren; i++) {
                result = children.get(i).findById(id);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }
    
    /**
     * Set the position based on pivot.
     * Note, makes sure the conversion from pivot coordinates to left/top is 
     * correctly calculated by making sure setPivotPosition is called before this method.
     * @param x
     * @param y
     * @param pivotX
     * @param pivotY
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // Converts a point given at another pivot to this pivot. For example, width 100, mPivotX
        // 0.5, x 10 at pivotX 0 gives mX 60.
        mX = x - (pivotX - mPivotX) * getWidth();
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public abstract float getWidth();

    public abstract float getHeight();

    public void addChild(Component component) {
        if (children == null) {
            children = new ArrayList<Component>();
        }
        children.add(component);
    }

    public void removeChild(Component child) {
        if (children != null) {
            children.remove(child);
        }
    }
    
    public void removeChild(int index) {
        if (children != null) {
            // Throws if the index is out of range once the list exists.
            children.remove(index);
        }
    }

    public void removeAllChildren() {
        if (children != null) {
            // Walks backward so removing by index does not shift the entries still to be visited.
            for (int i = children.size() - 1; i >= 0; i--) {
                removeChild(i);
            }
        }
    }

    public Component getChild(int index) {
        // Throws if no child was ever added, because the list is still null.
        return children.get(index);
    }

    public int getNbrChildren() {
        // Returns zero if no child was ever added, because the list is still null.
        return children == null ? 0 : children.size();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Set alpha for the component.
     * @param alpha 0 = transparent, 255 = opaque.
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    /**
     * @return The current alpha for the component. 0 = transparent, 255 = opaque.
     */
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    /**
     * Returns the position on the LEFT border of the Component, not including padding or margin, or any
     * sort of child components.
     * @return
     */
    public float getLeft() {
        // For example, mX 50, width 20 and a centre pivot give 40.
        return mX - (getWidth() * mPivotX);
    }

    public float getTop() {
        return mY - (getHeight() * mPivotY);
    }

    public float getRight() {
        return getLeft() + getWidth();
    }

    public float getBottom() {
        return getTop() + getHeight();
    }

    public float getInnerLeft() {
        // Margin counts as inside the bounds here, so both padding and margin are subtracted from
        // the edge.
        return getLeft() + mPadding.left + mMargin.left;
    }

    public float getInnerTop() {
        return getTop() + mPadding.top + mMargin.top;
    }

    public float getInnerRight() {
        return getRight() - mPadding.right - mMargin.right;
    }

    public float getInnerBottom() {
        return getBottom() - mPadding.bottom - mMargin.bottom;
    }

    public int getLatestScreenX() {
        return mLatestScreenX;
    }

    public int getLatestScreenY() {
        return mLatestScreenY;
    }

    public float getPivotX() {
        return mPivotX;
    }

    public float getPivotY() {
        return mPivotY;
    }

    /**
     * 
     * @param pivotX Decimal value specifying an x pivot position on the component (0 - 1)
     * @param pivotY Decimal value specifying an y pivot position on the component (0 - 1)
     */
    public void setPivotPosition(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setPadding(float left, float top, float right, float bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public RectF getPadding() {
        return mPadding;
    }

    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMargin(float left, float top, float right, float bottom) {
        mMargin.set(left, top, right, bottom);
    }

    public RectF getMargin() {
        return mMargin;
    }

    /**
     * Get the total width inside of padding.
     * @return
     */
    public float getInnerWidth() {
        return getWidth() - mPadding.left - mPadding.right - mMargin.left - mMargin.right;
    }

    /**
     * Gets the total height inside of padding.
     * @return
     */
    public float getInnerHeight() {
        return getHeight() - mPadding.top - mPadding.bottom - mMargin.top - mMargin.bottom;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Dispatch a touch event to this Component and its child Components.
     * @param event
     * @return
     */
    public boolean touchEvent(MotionEvent event) {
        // Children are asked only when this component does not consume the event.
        boolean result = true;
        result = onTouchEvent(event);
        if (!result) {
            int nbrChildren = 0;
            if (children != null) {
                nbrChildren = children.size();
            }
            // Walks in reverse draw order, so the child drawn last (on top) gets the first chance;
            // the first one that returns true stops the search.
            for (int i = nbrChildren - 1; i >= 0; i--) {
                if (children.get(i).touchEvent(event)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void draw(Canvas canvas) {
        draw(canvas, 0f, 0f);
    }

    public void draw(Canvas canvas, float xParent, float yParent) {
        if (mVisible) {
            // Draw origin is the parent offset plus this component's top-left plus its left
            // padding.
            final float tempX = xParent + getLeft() + mPadding.left; // xof = xParent + xOffset
            final float tempY = yParent + getTop() + mPadding.top; // yof = yParent + yOffset
            onDraw(canvas, tempX, tempY);
            // Children are offset by this pivot point, not by the top-left, so a child's
            // coordinates are relative to the parent's pivot.
            xParent += mX; // Add offset
            yParent += mY;
            int nbrChildren = 0;
            if (children != null) {
                nbrChildren = children.size();
            }
            // Children are drawn after the parent, so they appear on top of it; an invisible
            // parent hides its whole subtree.
            for (int i = 0; i < nbrChildren; i++) {
                children.get(i).draw(canvas, xParent, yParent);
            }
        }
    }

    public abstract void onDraw(Canvas canvas, float x, float y);
}
