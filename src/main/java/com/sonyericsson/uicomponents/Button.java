package com.sonyericsson.uicomponents;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * <p>An invisible rectangular touch target. A touch down inside the button (enlarged by the touch
 * padding) presses it, and a touch up inside it afterwards clicks it. The coordinates given to the
 * callbacks are relative to the top-left of the button.</p>
 * <p>With a touch slop of 0 or more, moving farther than the slop from the touch down cancels the
 * press; with a negative slop the pressed state follows whether the pointer is inside.</p>
 */
public abstract class Button extends Component {
    /** Touch slop meaning no movement limit. */
    private static final int TOUCH_SLOP_WHOLE_BUTTON = -1;

    private int mTouchSlop;
    private float mPadLeft, mPadTop, mPadRight, mPadBottom;
    private boolean mPressed;
    /**
     * True from a touch down inside the button until the up, a cancel, or a move past the slop;
     * later events of the gesture are ignored once it is false.
     */
    private boolean mActive;
    /**
     * Root coordinates of the touch down, used for the slop test.
     */
    private float mDownX, mDownY;
    private boolean mSkipReleaseOnClick;

    public Button(int touchSlop) {
        this(0, 0, touchSlop);
    }

    public Button(float width, float height) {
        this(width, height, TOUCH_SLOP_WHOLE_BUTTON);
    }

    /**
     * Creates a button that uses the system's scaled touch slop.
     */
    public Button(Context context) {
        this(context, 0, 0);
    }

    public Button(Context context, float width, float height) {
        this(width, height, ViewConfiguration.get(context).getScaledTouchSlop());
    }

    private Button(float width, float height, int touchSlop) {
        super();
        mWidth = width;
        mHeight = height;
        mTouchSlop = touchSlop;
    }

    public void setTouchSlop(int touchSlop) {
        mTouchSlop = touchSlop;
    }

    public void setTouchPadding(float padding) {
        setTouchPadding(padding, padding, padding, padding);
    }

    /**
     * Enlarges the area that takes touches.
     */
    public void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * When set, a touch up inside the button clicks it even if the touch down was not seen, and
     * a click does not call {@link #onRelease(float, float)}.
     */
    public void setSkipReleaseOnClick(boolean skip) {
        mSkipReleaseOnClick = skip;
    }

    public void setPressed(boolean pressed) {
        setPressed(0, 0, pressed);
    }

    /**
     * Changes the pressed state; onPress or onRelease is called only when the state changes.
     */
    public void setPressed(float x, float y, boolean pressed) {
        if (pressed != mPressed) {
            mPressed = pressed;
            if (pressed) {
                onPress(x, y);
            } else {
                onRelease(x, y);
            }
        }
    }

    public boolean isPressed() {
        return mPressed;
    }

    /**
     * @param x The x in root coordinates.
     * @param y The y in root coordinates.
     * @return true if the point is inside the button or its touch padding, edges included.
     */
    public boolean containsTouch(float x, float y) {
        final float left = getScreenX();
        final float top = getScreenY();
        return x >= left - mPadLeft && y >= top - mPadTop
                && x <= left + getWidth() + mPadRight && y <= top + getHeight() + mPadBottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final float relX = x - getScreenX();
        final float relY = y - getScreenY();
        // While active, every event of the gesture is reported as consumed, even one that changes
        // nothing.
        boolean consumed = mActive;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the touch area leaves the button inactive for the whole gesture.
                mActive = containsTouch(x, y);
                consumed = mActive;
                if (mActive) {
                    mDownX = x;
                    mDownY = y;
                    setPressed(relX, relY, true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mActive) {
                    if (mTouchSlop >= 0) {
                        final float dx = x - mDownX;
                        final float dy = y - mDownY;
                        // Squared distances avoid a square root: with slop 8, a move of 6 and 6
                        // gives 72 > 64 and cancels. A slop of 0 cancels on any movement.
                        if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
                            // Once cancelled, moving back inside does not press the button again.
                            mActive = false;
                            setPressed(relX, relY, false);
                        }
                    } else {
                        // The button stays active here, so an up outside it ends the gesture
                        // without a click.
                        setPressed(relX, relY, containsTouch(x, y));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // With skip set, an up inside clicks even when the down was outside or the press
                // was cancelled; mPressed is then false, so no release follows.
                if (mActive || mSkipReleaseOnClick) {
                    mActive = false;
                    final boolean wasPressed = mPressed;
                    final boolean click = containsTouch(x, y);
                    // Cleared directly, so onRelease runs at most once and after onClick.
                    mPressed = false;
                    if (click) {
                        onClick(relX, relY);
                        consumed = true;
                    }
                    if (wasPressed && !(click && mSkipReleaseOnClick)) {
                        onRelease(relX, relY);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mActive) {
                    mActive = false;
                    setPressed(relX, relY, false);
                }
                break;

            default:
                break;
        }
        return consumed;
    }

    /**
     * Called when the button becomes pressed.
     */
    public void onPress(float x, float y) {
    }

    /**
     * Called when the button stops being pressed, whether or not it is clicked.
     */
    public void onRelease(float x, float y) {
    }

    /**
     * Called when a press ends with the pointer inside the button.
     */
    public abstract void onClick(float x, float y);
}
