/*
 * Turns press, drag and fling gestures along one axis into a scalar position whose whole numbers
 * act as snap points. Drags move the position directly, with rubber-band resistance beyond [mMin,
 * mMax]. A fling starts FlingTask, which decelerates through FrictionDynamics and may hand off to
 * SnapTask, a spring through SpringDynamics that settles on a target. Both tasks are Scheduler
 * running tasks, so they advance only when someone calls update() on that scheduler. Listeners
 * hear every move, snap, fling and stop, synchronously on the calling thread.
 */
package com.sonyericsson.uicomponents.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class TouchController implements GestureDetector.GestureListener {

    public interface Listener {
        void onMove(float position, float velocity);

        void onSnap(float from, float to);

        void onFling(float position, float velocity);

        void onStop(float position);
    }

    public static final int DIRECTION_VERTICAL = 0;

    public static final int DIRECTION_HORIZONTAL = 1;

    private static final float DEFAULT_DPI = 240.0f;

    public static final float DRAGGING_SPEED = .003f;

    public static final float FLING_SPEED = .004f;

    public static final float FLING_ACCELERATION = 1.3f;

    public static final float FLING_FRICTION = 1.5f;

    public static final float FLING_VELOCITY_THRESHOLD = .5f;

    public static final float FLING_TO_SNAP_VELOCITY_THRESHOLD = 2.5f;

    public static final float SNAP_STIFFNESS = 150.0f;

    public static final float SNAP_DAMPING = 1.0f;

    public static final float SNAP_DISTANCE_TOLERANCE = .002f;

    public static final float SNAP_VELOCITY_TOLERANCE = .01f;

    public static final float RUBBER_BAND_SPEED_MULTIPLIER = .3f;

    public static final float RUBBER_BAND_LENGTH = 2f;

    public static final float RUBBER_BAND_FRICTION = 24.0f;

    public static final float RUBBER_BAND_STIFFNESS = 300.0f;

    public static final float RUBBER_BAND_DAMPING = .6f;

    protected Scheduler mScheduler;

    /**
     * DEFAULT_DPI divided by the screen density; at 480 dpi this is 0.5, so a pixel drag covers
     * the same physical distance. Only the dragging speed uses it.
     */
    protected float mDpiScaling;

    protected int mDirection;

    protected boolean mAutoSnappingEnabled;

    protected float mPosition;

    /**
     * Position change of the last move() call, measured per call rather than per unit of time.
     */
    protected float mVelocity;

    protected float mDraggingSpeed;

    protected float mFlingSpeed;

    protected float mFlingAcceleration;

    protected float mFlingFriction;

    protected float mFlingVelocityThreshold;

    protected float mFlingToSnapVelocityThreshold;

    protected float mSnapStiffness;

    protected float mSnapDamping;

    protected float mSnapDistanceTolerance;

    protected float mSnapVelocityTolerance;

    protected float mRubberbandSpeedMultiplier;

    protected float mRubberbandLength;

    protected float mRubberbandFriction;

    protected float mRubberbandStiffness;

    protected float mRubberbandDamping;

    protected float mMin;

    protected float mMax;

    /**
     * Rounded target of the most recent snap or moveTo.
     */
    protected int mCurrent;

    protected List<Listener> mListeners;

    protected boolean mPressed;

    protected FrictionDynamics mFlingDynamics;

    protected FlingTask mFlingTask;

    protected SpringDynamics mSnapDynamics;

    protected SnapTask mSnapTask;

    public TouchController() {
        this((Scheduler) null, DEFAULT_DPI);
    }

    public TouchController(Scheduler scheduler) {
        this(scheduler, DEFAULT_DPI);
    }

    public TouchController(Context context) {
        this(null, context);
    }

    public TouchController(float editedForDpi) {
        this(null, editedForDpi);
    }

    public TouchController(Scheduler scheduler, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Averages the two axes; xdpi 320 and ydpi 330 give 325.
        float editedForDpi = (metrics.ydpi + metrics.xdpi) / 2.0f;
        init(scheduler, editedForDpi);
    }

    public TouchController(Scheduler scheduler, float editedForDpi) {
        init(scheduler, editedForDpi);
    }

    protected void init(Scheduler scheduler, float editedForDpi) {
        if (scheduler != null) {
            mScheduler = scheduler;
        } else {
            mScheduler = new Scheduler();
        }
        
        // This must be set before setFlinging below, which multiplies the dragging speed by it.
        mDpiScaling = DEFAULT_DPI / editedForDpi;

        setDirection(DIRECTION_VERTICAL);
        setFlinging(1.0f, 1.0f, 1.0f);
        setSnapping(1.0f, 1.0f);
        setRubberband(1.0f, 1.0f);
        setFlingVelocityThreshold(FLING_VELOCITY_THRESHOLD);
        setFlingToSnapVelocityThreshold(FLING_TO_SNAP_VELOCITY_THRESHOLD);
        setSnapDistanceTolerance(SNAP_DISTANCE_TOLERANCE);
        setSnapVelocityTolerance(SNAP_VELOCITY_TOLERANCE);

        mListeners = new ArrayList<Listener>();

        mFlingDynamics = new FrictionDynamics(FLING_FRICTION);
        mFlingTask = new FlingTask();
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public void setAutoSnappingEnabled(boolean enabled) {
        mAutoSnappingEnabled = enabled;
    }

    public void setFlinging(float speedFactor, float accelerationFactor, float frictionFactor) {
        setDraggingSpeed(DRAGGING_SPEED * speedFactor * mDpiScaling);
        setFlingSpeed(FLING_SPEED * speedFactor);
        setFlingAcceleration(FLING_ACCELERATION * accelerationFactor);
        setFlingFriction(FLING_FRICTION * frictionFactor);
    }

    public void setSnapping(float velocityFactor, float dampingFactor) {
        setSnapStiffness(SNAP_STIFFNESS * velocityFactor);
        setSnapDamping(SNAP_DAMPING);
    }

    public void setRubberband(float hardness, float lengthFactor) {
        setRubberbandSpeedMultiplier(RUBBER_BAND_SPEED_MULTIPLIER * hardness);
        setRubberbandLength(RUBBER_BAND_LENGTH * lengthFactor);
        // Hardness 2 with length factor 1 gives speed multiplier 0.6, friction 48, stiffness 600
        // and damping 0.3: a stiffer, shorter stretch.
        setRubberbandFriction(RUBBER_BAND_FRICTION * hardness / lengthFactor);
        setRubberbandStiffness(RUBBER_BAND_STIFFNESS * hardness / lengthFactor);
        setRubberbandDamping(RUBBER_BAND_DAMPING * lengthFactor / hardness);
    }

    public void setDraggingSpeed(float speed) {
        mDraggingSpeed = speed;
    }

    public void setFlingSpeed(float speed) {
        mFlingSpeed = speed;
    }

    public void setFlingAcceleration(float acceleration) {
        mFlingAcceleration = acceleration;
    }

    public void setFlingFriction(float friction) {
        mFlingFriction = friction;
    }

    public void setFlingVelocityThreshold(float threshold) {
        mFlingVelocityThreshold = threshold;
    }

    public void setFlingToSnapVelocityThreshold(float threshold) {
        mFlingToSnapVelocityThreshold = threshold;
    }

    public void setSnapStiffness(float stiffness) {
        mSnapStiffness = stiffness;
    }

    public void setSnapDamping(float damping) {
        mSnapDamping = damping;
    }

    public void setSnapDistanceTolerance(float tolerance) {
        mSnapDistanceTolerance = tolerance;
    }

    public void setSnapVelocityTolerance(float tolerance) {
        mSnapVelocityTolerance = tolerance;
    }

    public void setRubberbandSpeedMultiplier(float speedMultiplier) {
        mRubberbandSpeedMultiplier = speedMultiplier;
    }

    public void setRubberbandLength(float length) {
        mRubberbandLength = length;
    }

    public void setRubberbandFriction(float friction) {
        mRubberbandFriction = friction;
    }

    public void setRubberbandStiffness(float stiffness) {
        mRubberbandStiffness = stiffness;
    }

    public void setRubberbandDamping(float damping) {
        mRubberbandDamping = damping;
    }

    public void setBounds(float min, float max) {
        mMin = min;
        mMax = max;
    }

    public int getCurrent() {
        return mCurrent;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    /**
     * Stops both animations without sending onStop to listeners.
     */
    public void halt() {
        mScheduler.unscheduleRunningTask(mFlingTask);
        mScheduler.unscheduleRunningTask(mSnapTask);
        mVelocity = 0.0f;
    }

    /**
     * Past a bound and moving further out, the step is damped. With mMin 0, mPosition 0.5, delta
     * -1 and multiplier 0.3, the result is -0.15; another -1 gives -0.45. An undamped target
     * beyond mMin minus mRubberbandLength is pinned there, so a delta of -3 from 0 lands at -2.
     * Movement back toward the bounds is never damped.
     */
    public void move(float deltaPosition) {
        float position = mPosition + deltaPosition;

        if (position < mMin && deltaPosition < 0.0f) {
            if (position < mMin - mRubberbandLength) {
                position = mMin - mRubberbandLength;
            } else {
                if (mPosition < mMin) {
                    position = mPosition + mRubberbandSpeedMultiplier * deltaPosition;
                } else {
                    position =
                            mMin + (position - mMin) * mRubberbandSpeedMultiplier;
                }
            }
        } else if (position > mMax && deltaPosition > 0.0f) {
            if (position > mMax + mRubberbandLength) {
                position = mMax + mRubberbandLength;
            } else {
                if (mPosition > mMax) {
                    position = mPosition + mRubberbandSpeedMultiplier * deltaPosition;
                } else {
                    position = mMax + (position - mMax) * mRubberbandSpeedMultiplier;
                }
            }
        }

        mVelocity = position - mPosition;

        mPosition = position;

        synchronized (mListeners) {
            int numberOfListeners = mListeners.size();
            for (int i = 0; i < numberOfListeners; ++i) {
                mListeners.get(i).onMove(mPosition, mVelocity);
            }
        }
    }

    public void moveTo(float position) {
        float deltaPosition = position - mPosition;
        move(deltaPosition);
        // Listeners already received the delta as velocity in onMove; the reset happens after they
        // are notified.
        mVelocity = 0.0f;
        // Taken from the requested position, even when the rubber band kept mPosition short of it.
        mCurrent = Math.round(position);
    }

    public void snapTo(float to) {
        snap(mPosition, to, 0.0f, mScheduler.getTime());
    }

    protected void snapToClosest() {
        snap(mPosition, Math.round(mPosition), 0.0f, mScheduler.getTime());
    }

    /**
     * When the start and the target both lie beyond the same bound, the softer rubber-band spring
     * pulls back to that bound; otherwise the normal snap spring is used.
     */
    protected void snap(float from, float to, float velocity, long time) {
        if (from < mMin && to <= mMin) {
            snap(from, mMin, velocity, time, true);
        } else if (from > mMax && to >= mMax) {
            snap(from, mMax, velocity, time, true);
        } else {
            snap(from, to, velocity, time, false);
        }
    }

    protected void snap(float from, float to, float initialVelocity, long time, boolean rubberband) {
        if (mPressed) {
        }

        // Clamping means snapToClosest from -0.7 with mMin 0 targets 0 rather than -1.
        to = clamp(to, mMin, mMax);

        mCurrent = Math.round(to);

        if (rubberband) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }

        mSnapDynamics.setPosition(from);
        mSnapDynamics.setVelocity(initialVelocity);
        mSnapDynamics.setTargetPosition(to);
        mSnapDynamics.start(time);
        
        // Snapping again while a snap is running reuses the already scheduled task with freshly
        // reset dynamics.
        mScheduler.scheduleRunningTask(mSnapTask);

        synchronized (mListeners) {
            int numberOfListeners = mListeners.size();
            for (int i = 0; i < numberOfListeners; ++i) {
                mListeners.get(i).onSnap(from, to);
            }
        }
    }

    /**
     * When min exceeds max, the min branch wins.
     */
    protected static float clamp(float value, float min, float max) {
        return value < min // Min boundary check
                ? min
                : (value > max // Max boundary check
                ? max
                : value); // Within bounds
    }

    public void onPress(float x, float y) {
        mPressed = true;
        mScheduler.unscheduleRunningTask(mFlingTask);
        mScheduler.unscheduleRunningTask(mSnapTask);
        mVelocity = 0.0f;
    }

    public void onRelease() {
        mPressed = false;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public void onClick(float x, float y) {
    }

    public void onDrag(float distanceX, float distanceY) {
        // Only the component along mDirection counts; motion on the other axis is ignored.
        float deltaPosition = -(mDirection == DIRECTION_VERTICAL ? distanceY : distanceX);
        move(deltaPosition * mDraggingSpeed);
    }

    public void onFling(float velocityX, float velocityY) {
        float velocity = mDirection == DIRECTION_VERTICAL ? velocityY : velocityX;
        // FlingTask uses only the per-step deltas, so the absolute position restarts at zero.
        mFlingDynamics.setPosition(0.0f);
        float sign = velocity < 0 ? -1 : 1;
        // Magnitude is scaled, then raised to mFlingAcceleration, and the sign is kept. Velocity
        // 1000 with speed 0.004 gives 4, and 4 to the power 1.3 is about 6.06.
        float initialVelocity = sign * (float) Math.pow(sign * velocity * mFlingSpeed,
                mFlingAcceleration);
        mFlingDynamics.setVelocity(-initialVelocity);
        mFlingDynamics.start(mScheduler.getTime());
        // Clears the direction left over from a previous fling before the first step.
        mFlingTask.reset();
        mScheduler.scheduleRunningTask(mFlingTask);

        synchronized (mListeners) {
            int numberOfListeners = mListeners.size();
            for (int i = 0; i < numberOfListeners; ++i) {
                mListeners.get(i).onFling(mPosition, -initialVelocity);
            }
        }
    }

    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Each step picks a friction by position, applies the friction delta through move(), then
     * either keeps flinging, hands off to a spring, or ends.
     */
    protected class FlingTask implements Scheduler.Task {

        protected static final int NONE = -1;

        protected static final int UP = 0;

        protected static final int DOWN = 1;

        /**
         * Doubles as an offset: UP (0) snaps to floor(position) and DOWN (1) to floor plus one. At
         * 2.4, a negative velocity targets 2 and a positive one targets 3.
         */
        protected int mSnapDirection = NONE;

        public void reset() {
            mSnapDirection = NONE;
        }

        public boolean onUpdate(long time) {
            boolean outOfBounds = mPosition < mMin || mPosition > mMax;
            if (outOfBounds) {
                // Beyond the bounds, the stronger rubber-band friction stops the overshoot
                // quickly.
                mFlingDynamics.setFriction(mRubberbandFriction);
            } else {
                mFlingDynamics.setFriction(mFlingFriction);
            }

            mFlingDynamics.update(time);
            move(mFlingDynamics.getDeltaPosition());

            float position = mPosition;
            float velocity = mFlingDynamics.getVelocity();
            float velocityMagnitude = Math.abs(velocity);

            // Decided on the first step only. A fling that is too slow at that point ends at once,
            // snapping when auto snapping is on or the position is out of bounds.
            if (mSnapDirection == NONE) { // Filter out fling velocities less than threshold
                if (velocityMagnitude > mFlingVelocityThreshold) {
                    mSnapDirection = velocity < 0.0f ? UP : DOWN;
                } else if (mAutoSnappingEnabled || outOfBounds) {
                    snapToClosest();
                    return false;
                } else {
                    return false;
                }
            }

            if (mAutoSnappingEnabled) {
                if (velocityMagnitude < mFlingToSnapVelocityThreshold) {
                    // The current velocity goes to the spring, so the hand-off keeps its speed
                    // instead of jolting.
                    snap(position, (float) Math.floor(position) + mSnapDirection, velocity, time);
                    return false;
                }
            } else {
                // Without auto snapping, a slow fling is pulled back only when it is out of
                // bounds; otherwise it coasts until it nearly stops.
                if (velocityMagnitude < mFlingToSnapVelocityThreshold && outOfBounds) {
                    snapToClosest();
                    return false;
                } else if (velocityMagnitude < mSnapVelocityTolerance) {
                    return false;
                }
            }

            return true;
        }
    }

    protected class SnapTask implements Scheduler.Task {

        public boolean onUpdate(long time) {
            mSnapDynamics.update(time);
            // Applying the difference through move() keeps listeners notified and mVelocity
            // current on every step.
            move(mSnapDynamics.getPosition() - mPosition);
            // At rest, velocity is zeroed and listeners get onStop. Returning false then removes
            // the task from the scheduler.
            if (mSnapDynamics.isAtRest(mSnapVelocityTolerance, mSnapDistanceTolerance)) {
                mVelocity = 0.0f;

                synchronized (mListeners) {
                    int numberOfListeners = mListeners.size();
                    for (int i = 0; i < numberOfListeners; ++i) {
                        mListeners.get(i).onStop(mPosition);
                    }
                }

                return false;
            }

            return true;
        }
    }
}
