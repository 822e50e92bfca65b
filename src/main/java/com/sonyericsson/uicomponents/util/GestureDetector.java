/*
 * Turns MotionEvents into press, click, long-press, drag, fling and release callbacks through a
 * small state machine. A down enters PRESSED and schedules a long-press check on a Handler. Moving
 * past the touch slop switches to DRAGGING and cancels that check. An up from PRESSED is a click,
 * and an up from DRAGGING is a fling with the tracked velocity. Every gesture ends in
 * handleTouchEnd, which recycles the tracker and reports onRelease. Downs during a gesture are
 * ignored, and any pointer's up ends it.
 */
package com.sonyericsson.uicomponents.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class GestureDetector {

    /**
     * The slop is stored squared so it can be compared with squared distance without a square
     * root.
     */
    protected int mTouchSlop2;
    protected long mLongPressDelay;

    protected float mStartX;
    protected float mStartY;
    protected float mLastX;
    protected float mLastY;
    protected VelocityTracker mVelocityTracker;
    protected GestureListener mGestureListener;
    protected TouchState mState;
    protected Handler mHandler;

    /**
     * Fires only if the touch is still an undragged press. The state becomes LONG_PRESSED only
     * when the listener returns true, and then a later up gives neither a click nor a fling.
     */
    protected final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState == TouchState.PRESSED) {
                if (mGestureListener.onLongPress(mStartX, mStartY)) {
                    mState = TouchState.LONG_PRESSED;
                }
            }
        }
    };

    public static interface GestureListener {
        void onPress(float x, float y);
        void onClick(float x, float y);
        boolean onLongPress(float x, float y);
        void onFling(float xVelocity, float yVelocity);
        void onRelease();
        void onDrag(float px, float py);
    }

    public static class GestureAdapter implements GestureListener {
        /**
         * Long press returns false, so an unhandled long press still allows a click or a drag.
         */
        @Override public boolean onLongPress(float x, float y) {return false;}
        @Override public void onRelease() {}
        @Override public void onClick(float x, float y) {}
        @Override public void onPress(float x, float y) {}
        @Override public void onFling(float xVelocity, float yVelocity) {}
        @Override public void onDrag(float px, float py) {}
    }

    protected enum TouchState {
        RELEASED, PRESSED, LONG_PRESSED, DRAGGING;
    }

    public GestureDetector(int touchSlop, long longPressDelay, GestureListener listener) {
        init(touchSlop, longPressDelay, listener);
    }

    public GestureDetector(Context context, GestureListener listener) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int longPressDelay = ViewConfiguration.getLongPressTimeout();
        init(touchSlop, longPressDelay, listener);
    }

    protected void init(int touchSlop, long longPressDelay, GestureListener listener) {
        mGestureListener = listener;
        mTouchSlop2 = touchSlop * touchSlop;
        mLongPressDelay = longPressDelay;
        mState = TouchState.RELEASED;
        // new Handler() binds to the calling thread's Looper, so init needs a Looper thread, and
        // the long-press check then runs on that thread.
        mHandler = new Handler();
    }

    public void cancelLongPress() {
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    public void cancelTouch() {
        // Ends like a cancel event: no click or fling, only onRelease.
        handleTouchEnd();
    }

    public boolean isDragging() {
        return mState == TouchState.DRAGGING;
    }

    public float getLatestX() {
        return mLastX;
    }

    public float getLatestY() {
        return mLastY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Strips the pointer-index bits so pointer actions match the constants, which rewrites the
        // caller's event. True is returned for every action.
        event.setAction(event.getAction() & MotionEvent.ACTION_MASK);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleTouchUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd();
                break;
        }
        return true;
    }

    protected void handleTouchDown(MotionEvent event) {
        // Ignored while a gesture is active, so a second pointer's down doesn't restart it.
        if (mState == TouchState.RELEASED) {
            final float x = event.getX();
            final float y = event.getY();
            mStartX = x;
            mLastX = x;
            mStartY = y;
            mLastY = y;
            mGestureListener.onPress(x, y);
            // A tracker is obtained for each gesture and recycled in handleTouchEnd.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            mState = TouchState.PRESSED;
            mHandler.postDelayed(mLongPressRunnable, mLongPressDelay);
        }
    }

    protected void handleTouchMove(MotionEvent event) {
        if (mState != TouchState.RELEASED) {
            mVelocityTracker.addMovement(event);

            final float x = event.getX();
            final float y = event.getY();
            if (mState == TouchState.PRESSED) {
                final float dx = x - mStartX;
                final float dy = y - mStartY;
                // Example: slop 8 gives 64. A move of 6 by 6 gives 72, which starts a drag.
                if (dx * dx + dy * dy > mTouchSlop2) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                    mState = TouchState.DRAGGING;
                }
            }
            if (mState == TouchState.DRAGGING) {
                // Measured from the previous event, so movement made inside the slop isn't
                // reported as drag.
                final float dx = x - mLastX;
                final float dy = y - mLastY;
                mGestureListener.onDrag(dx, dy);
            }
            mLastX = x;
            mLastY = y;
        }
    }

    protected void handleTouchUp(MotionEvent event) {
        if (mState != TouchState.RELEASED) {
            if (mState == TouchState.PRESSED) {
                mGestureListener.onClick(mStartX, mStartY);
            } else if (mState == TouchState.DRAGGING) {
                mVelocityTracker.addMovement(event);
                // A unit of 1000 gives pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                final float vx = mVelocityTracker.getXVelocity();
                final float vy = mVelocityTracker.getYVelocity();
                mGestureListener.onFling(vx, vy);
            }
            handleTouchEnd();
        }
    }

    protected void handleTouchEnd() {
        if (mState != TouchState.RELEASED) {
            // Removes the long-press check for every way a gesture ends, including cancel, click
            // and long press.
            mHandler.removeCallbacks(mLongPressRunnable);
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mState = TouchState.RELEASED;
            mGestureListener.onRelease();
        }
    }
}
