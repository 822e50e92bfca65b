package com.sonyericsson.uicomponents;

/**
 * A component that only groups other components; it draws nothing itself.
 */
public class Container extends Component {

    public Container() {
        super();
    }

    public Container(String id) {
        super(id);
    }

    public Container(float width, float height) {
        super();
        mWidth = width;
        mHeight = height;
    }

    /**
     * Clips the drawing of this container and its children to its inner box.
     */
    public void setAutoClipping() {
        mClipMode = CLIP_AUTO;
    }

    /**
     * Moves all children together so that the point (px, py) of the box around them lands on the
     * point (fx, fy) of this container's inner box.
     */
    public void layoutChildren(float fx, float fy, float px, float py) {
        final int n = mChildren.size();
        if (n == 0) {
            return;
        }
        // The box starts inverted so the first child sets every edge; the empty case returned
        // above, so the loop always leaves a real box.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            final Component child = mChildren.get(i);
            left = Math.min(left, child.getX(0));
            top = Math.min(top, child.getY(0));
            right = Math.max(right, child.getX(1));
            bottom = Math.max(bottom, child.getY(1));
        }
        // The inner box in the children's frame, whose origin is this container's pivot point.
        final float targetX = getInnerLeft() - getX() + fx * getInnerWidth();
        final float targetY = getInnerTop() - getY() + fy * getInnerHeight();
        // For example, children spanning x 10 to 50 with px 0.5 give an anchor at 30; with targetX
        // 100, every child moves by dx = 70.
        final float dx = targetX - (left + px * (right - left));
        final float dy = targetY - (top + py * (bottom - top));
        // All children get the same offset, so their positions relative to each other stay as they
        // are.
        for (int i = 0; i < n; i++) {
            mChildren.get(i).move(dx, dy);
        }
    }

    /**
     * @return The given fraction of the inner width, in pixels.
     */
    public float toPixelDistanceX(float fraction) {
        // Only the X axis: fraction 0.25 of an inner width of 200 gives 50.
        return fraction * getInnerWidth();
    }
}
