package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * <p>Base of a tree of drawable components. A component has a size (plus padding, which grows
 * the box, and a margin, which only shrinks the inner box), a pivot point given as fractions of
 * its box (the centre by default) and a position, which is where the pivot point lies in the
 * parent's child frame. The child frame of a component has its origin at the component's own
 * pivot point.</p>
 * <p>Layout methods place a component against any other component of the same tree, so the
 * computations go through the root frame (see {@link #getOriginX()}).</p>
 */
public class Component {
    /** No clipping. */
    static final int CLIP_NONE = 0;

    /** Clip to the inner box. */
    static final int CLIP_AUTO = 1;

    /** Clip to a rectangle given relative to the top-left of the component. */
    static final int CLIP_RECT = 2;

    protected String mId;

    protected Component mParent;

    /** Children in drawing order: the first is drawn at the bottom. */
    protected ArrayList<Component> mChildren;

    protected Paint mPaint;

    /** Position of the pivot point in the parent's child frame. */
    protected float mX, mY;

    /** Size as set, padding not included. */
    protected float mWidth, mHeight;

    /** Pivot point as fractions of the outer box. */
    protected float mPivotX, mPivotY;

    protected RectF mPadding;

    protected RectF mMargin;

    protected boolean mVisible;

    protected boolean mMirrored;

    /** Top-left of the component on the canvas, for subclasses that keep it while drawing. */
    protected int mScreenX, mScreenY;

    private boolean mPreventLayoutMirroring;

    /**
     * With mode 1 the stored rectangle is ignored and the inner box is used; modes other than 1
     * and 2 draw unclipped.
     */
    int mClipMode = CLIP_NONE;

    /**
     * Stored as edges relative to the top-left of the component.
     */
    private final RectF mClip = new RectF();

    public Component() {
        this(null);
    }

    public Component(String id) {
        // Fields are assigned directly: subclasses override setSize, setVisible and others with
        // code that needs their own fields, which are not initialised yet.
        mId = id;
        mChildren = new ArrayList<Component>();
        mPaint = PaintFactory.createPaint();
        mPadding = new RectF();
        mMargin = new RectF();
        mVisible = true;
        mPivotX = 0.5f;
        mPivotY = 0.5f;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Searches this component and all its descendants, depth first.
     * @return The first component with the given id, or null.
     */
    public Component findById(String id) {
        // A component without an id never matches, not even for findById(null).
        if (mId != null && mId.equals(id)) {
            return this;
        }
        for (int i = 0, n = mChildren.size(); i < n; i++) {
            final Component found = mChildren.get(i).findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Component getParent() {
        return mParent;
    }

    public void addChild(Component child) {
        addChildAt(mChildren.size(), child);
    }

    /**
     * Inserts a child; the child is attached before its {@link #onAddedTo(Component)} runs, so
     * the hook may read the parent and add children of its own.
     */
    public void addChildAt(int index, Component child) {
        // A child has one parent: it leaves the old one first, which runs its onRemovedFrom.
        // Re-adding to this parent removes it too, so later children shift down one before the
        // index applies.
        if (child.mParent != null) {
            child.mParent.removeChild(child);
        }
        // An index past the end appends; a negative index makes ArrayList.add throw.
        mChildren.add(Math.min(index, mChildren.size()), child);
        child.mParent = this;
        child.onAddedTo(this);
    }

    /**
     * Adds a child just before the child that holds the reference (the reference itself or one
     * of its ancestors), so it is drawn below it. Appends when the reference is not found.
     */
    public void addChildBefore(Component reference, Component child) {
        final int index = indexOfBranch(reference);
        // A negative index means the reference is not in this subtree.
        addChildAt(index < 0 ? mChildren.size() : index, child);
    }

    /**
     * Adds a child just after the child that holds the reference (the reference itself or one of
     * its ancestors), so it is drawn above it. Appends when the reference is not found.
     */
    public void addChildAfter(Component reference, Component child) {
        final int index = indexOfBranch(reference);
        addChildAt(index < 0 ? mChildren.size() : index + 1, child);
    }

    private int indexOfBranch(Component descendant) {
        // Climbs until the ancestor that is a direct child of this component, or off the top of
        // the tree.
        while (descendant != null && descendant.mParent != this) {
            descendant = descendant.mParent;
        }
        return descendant == null ? -1 : mChildren.indexOf(descendant);
    }

    public void removeChild(Component child) {
        final int index = mChildren.indexOf(child);
        if (index >= 0) {
            removeChildAt(index);
        }
    }

    /**
     * @return The removed child, or null if the index is out of range.
     */
    public Component removeChildAt(int index) {
        if (index < 0 || index >= mChildren.size()) {
            return null;
        }
        final Component child = mChildren.remove(index);
        // The parent link is cleared before the hook, so the hook sees the child detached.
        child.mParent = null;
        child.onRemovedFrom(this);
        return child;
    }

    /**
     * Puts a new child in the place of an old one. If the old one is not a child, the new one is
     * added; replacing a child with itself keeps it where it is.
     */
    public void replaceChild(Component oldChild, Component newChild) {
        final int index = mChildren.indexOf(oldChild);
        if (index < 0) {
            addChild(newChild);
        } else if (oldChild != newChild) {
            // Removing first matters when the new component is already a child: with [A, B, C],
            // replacing A with C gives [C, B].
            removeChildAt(index);
            addChildAt(index, newChild);
        }
    }

    /**
     * Removes all descendants, deepest first, leaving this component without children.
     */
    public void clearAllDescendants() {
        // Going from the end keeps the indices still to visit valid as children are removed.
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            // Each subtree is emptied before it is detached, so the hooks run from the leaves up.
            mChildren.get(i).clearAllDescendants();
            removeChildAt(i);
        }
    }

    public Component getChild(int index) {
        return mChildren.get(index);
    }

    public int getNbrChildren() {
        return mChildren.size();
    }

    /**
     * Called right after this component has been added to a parent.
     */
    public void onAddedTo(Component parent) {
    }

    /**
     * Called right after this component has been removed from a parent.
     */
    public void onRemovedFrom(Component parent) {
    }

    /**
     * Lays out the children for the current size.
     */
    public void layoutComponents() {
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Takes the inner or the outer size of another component.
     */
    public void setSizeTo(Component other, boolean inner) {
        if (inner) {
            setSize(other.getInnerWidth(), other.getInnerHeight());
        } else {
            setSize(other.getWidth(), other.getHeight());
        }
    }

    /**
     * Takes the inner or the outer size of the parent, if there is one.
     */
    public void setSizeToParent(boolean inner) {
        if (mParent != null) {
            setSizeTo(mParent, inner);
        }
    }

    /** @return The width including padding. */
    public float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /** @return The height including padding. */
    public float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /** @return The width inside padding and margin. */
    public float getInnerWidth() {
        // Padding cancels out, leaving the set size minus the margin: width 100 with padding 10
        // and margin 5 on each side gives getWidth 120 and inner width 90.
        return getWidth() - mPadding.left - mPadding.right - mMargin.left - mMargin.right;
    }

    /** @return The height inside padding and margin. */
    public float getInnerHeight() {
        return getHeight() - mPadding.top - mPadding.bottom - mMargin.top - mMargin.bottom;
    }

    /**
     * Sets the position of the pivot point in the parent's child frame.
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Places the point (pivotX, pivotY) of this component, given as fractions of its box, at
     * (x, y). The pivot point itself is not changed.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // With the pivot at the centre and a width of 100, placing the top-left (0, 0) at x 0 sets
        // mX to 50.
        mX = x + (mPivotX - pivotX) * getWidth();
        mY = y + (mPivotY - pivotY) * getHeight();
    }

    public void move(float dx, float dy) {
        mX += dx;
        mY += dy;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /**
     * @return The x, in the parent's child frame, of the point at the given fraction of the box.
     */
    public float getX(float fraction) {
        return getX() + (fraction - mPivotX) * getWidth();
    }

    /**
     * @return The y, in the parent's child frame, of the point at the given fraction of the box.
     */
    public float getY(float fraction) {
        return getY() + (fraction - mPivotY) * getHeight();
    }

    // Not public: a subclass elsewhere declares a getLeft() of its own.
    float getLeft() {
        return getX(0);
    }

    public float getTop() {
        return getY(0);
    }

    public float getBottom() {
        return getY(1);
    }

    public float getInnerBottom() {
        return getBottom() - mPadding.bottom - mMargin.bottom;
    }

    /**
     * @return The x of the origin of the frame this component is placed in, in the frame of the
     *         root (the canvas, for a root drawn at 0, 0).
     */
    public float getOriginX() {
        // A child frame's origin is the parent's pivot point, so origins sum the positions of all
        // ancestors: a parent at x 30 under a root at x 10 gives a child origin of 40.
        return mParent == null ? 0 : mParent.getOriginX() + mParent.getX();
    }

    /**
     * @see #getOriginX()
     */
    public float getOriginY() {
        return mParent == null ? 0 : mParent.getOriginY() + mParent.getY();
    }

    public float getGlobalX() {
        return getOriginX();
    }

    public float getGlobalY() {
        return getOriginY();
    }

    /** @return The x of the top-left corner in the frame of the root. */
    public float getScreenX() {
        return getOriginX() + getX(0);
    }

    /** @return The y of the top-left corner in the frame of the root. */
    public float getScreenY() {
        return getOriginY() + getY(0);
    }

    /**
     * Sets the pivot point as fractions of the box. The position is kept, so the box moves.
     */
    public void setPivotPoint(float pivotX, float pivotY) {
        // With a width of 100, moving the pivot from 0.5 to 0 shifts the box 50 to the right.
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /** Same as {@link #setPivotPoint(float, float)}. */
    public void setPivotPosition(float pivotX, float pivotY) {
        setPivotPoint(pivotX, pivotY);
    }

    public float getPivotPointX() {
        return mPivotX;
    }

    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setPadding(float left, float top, float right, float bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMargin(float left, float top, float right, float bottom) {
        mMargin.set(left, top, right, bottom);
    }

    public void setMargin(RectF margin) {
        setMargin(margin.left, margin.top, margin.right, margin.bottom);
    }

    public void setMargin(Rect margin) {
        setMargin(margin.left, margin.top, margin.right, margin.bottom);
    }

    public void layout(Component target) {
        layout(target, mPivotX, mPivotY);
    }

    /**
     * Places the pivot point on the point (fx, fy) of the target's box.
     */
    public void layout(Component target, float fx, float fy) {
        layout(target, fx, fy, mPivotX, mPivotY);
    }

    /**
     * Places the point (px, py) of this box on the point (fx, fy) of the target's box. An axis
     * given as Float.MIN_VALUE (in fx or px, fy or py) is left as it is.
     */
    public void layout(Component target, float fx, float fy, float px, float py) {
        // The target's top-left is taken in the root frame, so the target may sit anywhere in the
        // same tree.
        place(target.getOriginX() + target.getX(0), target.getOriginY() + target.getY(0),
                target.getWidth(), target.getHeight(), fx, fy, px, py);
    }

    public void layoutInside(Component target) {
        layoutInside(target, mPivotX, mPivotY);
    }

    /**
     * Places the pivot point on the point (fx, fy) of the target's inner box.
     */
    public void layoutInside(Component target, float fx, float fy) {
        layoutInside(target, fx, fy, mPivotX, mPivotY);
    }

    /**
     * Places the point (px, py) of this box on the point (fx, fy) of the target's inner box.
     */
    public void layoutInside(Component target, float fx, float fy, float px, float py) {
        place(target.getOriginX() + target.getInnerLeft(), target.getOriginY() + target.getInnerTop(),
                target.getInnerWidth(), target.getInnerHeight(), fx, fy, px, py);
    }

    float getInnerLeft() {
        return getX(0) + mPadding.left + mMargin.left;
    }

    float getInnerTop() {
        return getY(0) + mPadding.top + mMargin.top;
    }

    /**
     * Places this component against a box given in the root frame.
     */
    private void place(float left, float top, float width, float height, float fx, float fy,
            float px, float py) {
        float x = getX();
        float y = getY();
        // Float.MIN_VALUE is the smallest positive float, not a negative one, so fractions such as
        // 0 or -1 are still placed.
        if (fx != Float.MIN_VALUE && px != Float.MIN_VALUE) {
            // Root frame to the parent's child frame, then from point px to the pivot. A target at
            // left 0 and width 200 with fx 0.5, an origin of 20, and this width 50 with pivot 0.5
            // and px 0 give x = 100 - 20 + 25 = 105.
            x = left + fx * width - getOriginX() + (mPivotX - px) * getWidth();
        }
        if (fy != Float.MIN_VALUE && py != Float.MIN_VALUE) {
            y = top + fy * height - getOriginY() + (mPivotY - py) * getHeight();
        }
        setPosition(x, y);
    }

    /**
     * Mirrors the layout for right-to-left: each child, and its subtree, is flipped horizontally
     * around the centre of this component, pivot included. A child that prevents mirroring keeps
     * its place and its subtree, and only learns that the layout is mirrored.
     */
    public void mirrorLayout() {
        mMirrored = true;
        // The centre of this box in its own child frame: with pivot 0 and width 100 it is 50.
        final float centre = (0.5f - mPivotX) * getWidth();
        for (int i = 0, n = mChildren.size(); i < n; i++) {
            final Component child = mChildren.get(i);
            if (child.mPreventLayoutMirroring) {
                child.mMirrored = true;
            } else {
                final float x = child.getX();
                // The child's pivot flips below and its own mirror turns around the flipped
                // centre; shifting the grandchildren first makes each end at its negated offset.
                // With pivot 0, width 100 and a grandchild at 30, the shift is -100 and the
                // grandchild ends at -30.
                final float shift = (2 * child.mPivotX - 1.0f) * child.getWidth();
                for (int j = 0, m = child.mChildren.size(); j < m; j++) {
                    final Component grandchild = child.mChildren.get(j);
                    if (!grandchild.mPreventLayoutMirroring) {
                        grandchild.move(shift, 0);
                    }
                }
                child.mPivotX = 1.0f - child.mPivotX;
                // x was read before the pivot flipped; the pivot point itself is mirrored across
                // the centre.
                child.setPosition(2 * centre - x, child.getY());
                child.mirrorLayout();
            }
        }
    }

    public boolean isMirrored() {
        return mMirrored;
    }

    public void setPreventLayoutMirroring(boolean prevent) {
        mPreventLayoutMirroring = prevent;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Sets the alpha of this component's own drawing.
     * @param alpha 0 = transparent, 255 = opaque.
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public int getAlpha() {
        return mPaint.getAlpha();
    }

    /**
     * Sets the alpha as a fraction; values outside 0..1 are clamped.
     */
    public void setAlphaf(float alpha) {
        // 0.5 gives Math.round(127.5) = 128.
        setAlpha(Math.round(255 * Math.max(0.0f, Math.min(1.0f, alpha))));
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    /**
     * Restricts drawing of this component and its children.
     * @param mode 2 clips to the rectangle; 0 removes the clip.
     * @param x Left of the rectangle, relative to the top-left of this component.
     * @param y Top of the rectangle, relative to the top-left of this component.
     */
    public void setClip(int mode, float x, float y, float width, float height) {
        mClipMode = mode;
        mClip.set(x, y, x + width, y + height);
    }

    public void setClip(float x, float y, float width, float height) {
        setClip(CLIP_RECT, x, y, width, height);
    }

    /**
     * Asks for a redraw; the request goes up to the root, which hands it to its view.
     */
    public void invalidate() {
        if (mParent != null) {
            mParent.invalidate();
        }
    }

    /**
     * @return A new bitmap of this component's size with the component drawn at its top-left.
     */
    public Bitmap createBitmap() {
        return createBitmap(null);
    }

    /**
     * Draws this component into the given bitmap when it has this component's size (cleared
     * first), else into a new one.
     */
    public Bitmap createBitmap(Bitmap reuse) {
        // The size is rounded to whole pixels; a size rounding to 0 makes Bitmap.createBitmap
        // throw when no matching bitmap is passed.
        final int width = Math.round(getWidth());
        final int height = Math.round(getHeight());
        Bitmap bitmap = reuse;
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            bitmap.eraseColor(0);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // These offsets make draw put the top-left at 0, 0: left = pivot * width - mX + mX - pivot
        // * width.
        draw(new Canvas(bitmap), mPivotX * getWidth() - mX, mPivotY * getHeight() - mY);
        return bitmap;
    }

    public void draw(Canvas canvas) {
        draw(canvas, 0.0f, 0.0f);
    }

    /**
     * Draws this component and its children.
     * @param parentX The x of the parent's child frame origin on the canvas.
     * @param parentY The y of the parent's child frame origin on the canvas.
     */
    public void draw(Canvas canvas, float parentX, float parentY) {
        if (!mVisible) {
            return;
        }
        final float x = parentX + mX;
        final float y = parentY + mY;
        final float left = x - mPivotX * getWidth();
        final float top = y - mPivotY * getHeight();
        // -1 marks that nothing was saved, so the canvas is restored only after a save.
        int saveCount = -1;
        if (mClipMode == CLIP_AUTO) {
            saveCount = canvas.save();
            final float innerLeft = left + mPadding.left + mMargin.left;
            final float innerTop = top + mPadding.top + mMargin.top;
            canvas.clipRect(innerLeft, innerTop, innerLeft + getInnerWidth(), innerTop + getInnerHeight());
        } else if (mClipMode == CLIP_RECT) {
            saveCount = canvas.save();
            canvas.clipRect(left + mClip.left, top + mClip.top, left + mClip.right, top + mClip.bottom);
        }
        // Own content gets the top-left plus padding; the margin only affects clipping and the
        // inner box.
        onDraw(canvas, left + mPadding.left, top + mPadding.top);
        // Children are placed from this component's pivot point, not from its top-left.
        drawChildren(canvas, x, y);
        // The clip is undone only after the children, so it bounds them too.
        if (saveCount >= 0) {
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Draws the children, whose frame origin is at (originX, originY) on the canvas.
     */
    protected void drawChildren(Canvas canvas, float originX, float originY) {
        for (int i = 0, n = mChildren.size(); i < n; i++) {
            mChildren.get(i).draw(canvas, originX, originY);
        }
    }

    /**
     * Draws the component's own content.
     * @param x The x of the content (top-left plus padding) on the canvas.
     * @param y The y of the content (top-left plus padding) on the canvas.
     */
    public void onDraw(Canvas canvas, float x, float y) {
    }

    /**
     * Hands a touch event, in root coordinates, to the visible subtree: the children drawn on top
     * come first, then this component.
     * @return true if a component consumed the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A hidden component and its whole subtree get no events.
        if (!mVisible) {
            return false;
        }
        // Reverse of drawing order, so the child on top sees the event first; the first consumer
        // ends the dispatch.
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            if (mChildren.get(i).dispatchTouchEvent(event)) {
                return true;
            }
        }
        return onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
