package com.sonyericsson.uicomponents;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Class for clickable rectangular buttons.
 */
public abstract class RectangleButton extends Rectangle {
	protected boolean mPressed;
	protected int mTouchSlop2;
	protected boolean mActive;
	protected float mPadTop;
	protected float mPadBottom;
	protected float mPadLeft;
	protected float mPadRight;
	protected float mPressedX;
	protected float mPressedY;

	/**
	 * Create a button with zero width and height.
	 */
	public RectangleButton() {
		this(0, 0, -1);
	}

	/**
	 * Create a button with zero width and height.
	 *
	 * @param touchSlop Maximum number of pixels the pointer can move before
	 *            it's not considered valid anymore.
	 */
	public RectangleButton(int touchSlop) {
		this(0, 0, touchSlop);
	}

	/**
	 * Create a button with the given width and height.
	 *
	 * @param width The width of the button.
	 * @param height The height of the button.
	 */
	public RectangleButton(float width, float height) {
		this(width, height, -1);
	}

	/**
	 * Create a button with the given width and height.
	 *
	 * @param width The width of the button.
	 * @param height The height of the button.
	 * @param touchSlop Maximum number of pixels the pointer can move before
	 *            it's not considered valid anymore.
	 */
	public RectangleButton(float width, float height, int touchSlop) {
		super(width, height);
		// A negative slop is kept as-is to mean "no slop limit"; otherwise it is squared so moves
		// can be compared against dx*dx + dy*dy without a square root, e.g. a slop of 8 gives 64.
		mTouchSlop2 = (touchSlop < 0 ? touchSlop : touchSlop * touchSlop);
	}

	/**
	 * Set padding around this component for registering touch events.
	 *
	 * @param padding The padding to add.
	 */
	public void setTouchPadding(float padding) {
		setTouchPadding(padding, padding, padding, padding);
	}

	/**
	 * Set padding around this component for registering touch events.
	 *
	 * @param left The left padding in pixels.
	 * @param top The top padding in pixels.
	 * @param right The right padding in pixels.
	 * @param bottom The bottom padding in pixels.
	 */
	public void setTouchPadding(float left, float top, float right,
			float bottom) {
		mPadLeft = left;
		mPadTop = top;
		mPadRight = right;
		mPadBottom = bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		// Callback coordinates are relative to the button's screen position.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mActive = containsTouch(x, y);
			if (mActive) {
				mPressedX = x;
				mPressedY = y;
				setPressed(x - mScreenX, y - mScreenY, true);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mActive) {
				// Cleared directly instead of through setPressed, so onRelease below runs exactly
				// once and always after onClick.
				mPressed = false;
				if (containsTouch(x, y)) {
					onClick(x - mScreenX, y - mScreenY);
				}
				onRelease(x - mScreenX, y - mScreenY);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mActive) {
				// With a slop set, leaving the slop circle around the down point cancels the
				// gesture for good, so a later UP gives no click. Without one, the pressed state
				// simply follows whether the pointer is inside the padded bounds.
				if (mTouchSlop2 >= 0) {
					final float dx = x - mPressedX;
					final float dy = y - mPressedY;
					if (dx * dx + dy * dy > mTouchSlop2) {
						mActive = false;
						setPressed(x - mScreenX, y - mScreenY, false);
					}
				} else {
					setPressed(x - mScreenX, y - mScreenY, containsTouch(x, y));
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mActive) {
				setPressed(x - mScreenX, y - mScreenY, false);
			}
			break;

		default:
			break;
		}

		// Returning false after the gesture is cancelled or misses the button lets the caller pass
		// the remaining events on.
		return mActive;
	}

	/**
	 * Sets the button to pressed.
	 *
	 * @param x The x-coordinate where the button was pressed.
	 * @param y The y-coordinate where the button was pressed.
	 * @param pressed Set to true if the button is pressed or to false if
	 *            released.
	 */
	public void setPressed(float x, float y, boolean pressed) {
		// Repeated calls with the same state are ignored, so onPress and onRelease fire only when
		// the state changes.
		if (pressed != mPressed) {
			mPressed = pressed;
			if (pressed) {
				onPress(x, y);
			} else {
				onRelease(x, y);
			}
		}
	}

	/**
	 * Checks if the button is pressed or not
	 *
	 * @return <code>true</code> if the button is pressed,
	 *         <code>false</code> otherwise
	 */
	public boolean isPressed() {
		return mPressed;
	}

	/**
	 * Called when the button is pressed.
	 *
	 * @param x The x-coordinate where the button was pressed.
	 * @param y The y-coordinate where the button was pressed.
	 */
	public void onPress(float x, float y) {
	}

	/**
	 * Called when the button is pressed and the button is clicked.
	 *
	 * @param x The x-coordinate where the button was pressed.
	 * @param y The y-coordinate where the button was pressed.
	 */
	public abstract void onClick(float x, float y);

	/**
	 * Called when the button is released, whether or not the button is clicked.
	 *
	 * @param x The x-coordinate where the button was released.
	 * @param y The y-coordinate where the button was released.
	 */
	public void onRelease(float x, float y) {
	}

	/**
	 * @param x The x-coordinate where the button was touched.
	 * @param y The y-coordinate where the button was touched.
	 * @return true if the touch event hit the button, including its touch
	 *         padding
	 */
	public boolean containsTouch(float x, float y) {
		// Padding extends the hit area beyond the drawn bounds; the edges count as inside.
		final float l = mScreenX - mPadLeft;
		final float t = mScreenY - mPadTop;
		final float r = mScreenX + getWidth() + mPadRight;
		final float b = mScreenY + getHeight() + mPadBottom;
		return x >= l && y >= t && x <= r && y <= b;
	}

	@Override
	public void draw(Canvas canvas, float parentX, float parentY) {
		// containsTouch and the coordinates passed to the callbacks depend on these screen
		// offsets, so touches are only hit-tested correctly once the button has been drawn at
		// least once.
		mScreenX = (int) (getLeft() + parentX);
		mScreenY = (int) (getTop() + parentY);
		super.draw(canvas, parentX, parentY);
	}
}
