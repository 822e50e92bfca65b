/*
 * Animates two particle systems of leaves drifting leftward across the wide weather background.
 * Regular leaves are recycled as they leave, while gust leaves stay hidden and parked until every
 * one of them is waiting, then launch together as a staggered burst. Calls must come in order:
 * setupLeaves before the component is added (onAddedTo creates that many children), then
 * onRecreate to give them bitmaps, then startAnimation to hand the component to the scheduler.
 * After that, onUpdate advances both systems. onRelease drops the bitmaps but keeps the children,
 * so onRecreate can refill them.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.ArrayList;

/**
 * The "Windy" visual presentation for the wide weather information background.
 */
public class WideWindy extends Component implements Scheduler.Task, Recreatable {

    /**
     * Only sets the first delay in startAnimation: 1000 / 30 gives 33 ms.
     */
    private static final int UPDATES_PER_SECOND = 30;
    /**
     * Passed to both ParticleSystem constructors.
     */
    private static final int INTERNAL_UPDATES_PER_SECOND = 30;

    /** The resources. */
    private final Resources mRes;

    /** The scheduler. */
    private final Scheduler mScheduler;

    /**
     * The particle container.
     */
    private ParticleSystem mLeaves;
    /**
     * The particle container.
     */
    private ParticleSystem mGustLeaves;

    /** The number of leaves visible. */
    private int mNbrLeaves;
    /** The number of gust leaves on a gust. */
    private int mNbrGustLeaves;

    /**
     * The gust of leaves that get blown with high speed.
     */
    public class GustLeaf extends Leaf {
        /**
         * Long.MAX_VALUE parks the leaf, because update never reaches it; onGustLeafReset replaces
         * it with a real time.
         */
        private long mStartTime;

        /**
         * This constructor exists for recreation purpose, {@link #setBitmap(Bitmap)} has to be set
         * afterwards.
         * @param bitmap The bitmap to draw.
         */
        public GustLeaf(final Bitmap bitmap) {
            super(bitmap);
        }

        /**
         * @param startTime The start time.
         */
        public void setStartTime(final long startTime) {
            mStartTime = startTime;
        }

        @Override
        public void reset(final long now) {
            // Order matters: mVisible must be false before onGustLeafReset runs. That method
            // schedules a gust only when every gust leaf is invisible, so this leaf would
            // otherwise block it.
            super.reset(now);
            setStartTime(Long.MAX_VALUE);
            mVisible = false;
            onGustLeafReset(now);
        }

        @Override
        public void update(final long now) {
            // A parked or not-yet-due leaf neither moves nor shows.
            if (now >= mStartTime) {
                mVisible = true;
                super.update(now);
            }
        }

    }

    /**
     * The single regular leaf.
     */
    public static class Leaf extends Particle {
        /**
         * Velocities are fractions of mParentSize per update. With a 400x100 parent, size is 200,
         * so MAX_VELOCITY_X gives 6 px per update.
         */
        private static final float MAX_VELOCITY_Y = 0.01f;
        private static final float MAX_VELOCITY_X = 0.03f;
        private static final float MIN_VELOCITY_X = 0.01f;
        private static final float MIN_VELOCITY_Y = 0.002f;
        private static final float MAX_ACCELERATION = 0.001f;
        private static final float MIN_ACCELERATION = 0.00005f;
        private static final float MIN_ROTATIONAL_VELOCITY = 1f;
        private static final float MAX_ROTATIONAL_VELOCITY = 10f;
        private static final float MIN_SCALING = 0.4f;
        private static final float MAX_SCALING = 1.0f;
        private static final float MIN_SCALE_VELOCITY = 0.0003f;
        private static final float MAX_SCALE_VELOCITY = 0.001f;

        private float mAcceleration;
        private float mVcx;
        private float mParentSize;
        private float mParentWidth;
        private float mParentHeight;
        private float mRx;
        private float mRy;
        private float mRz;
        private float mVrx;
        private float mVry;
        private float mVrz;
        private float mVscale;
        private float mAscale;
        private float mScaling;
        private Camera mCamera = new Camera();
        private Matrix mMatrix = new Matrix();
        private float mFarSide;

        /**
         * This constructor exists for recreation purpose, {@link #setBitmap(Bitmap)} has to be set
         * afterwards.
         * @param bitmap The bitmap to draw.
         */
        public Leaf(final Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void onAddedTo(final Component parent) {
            // A leaf whose mX drops below this line is reset. The line is parent.getX(0) minus a
            // fifth of the parent width, e.g. 80 px for a 400 px parent.
            mFarSide = parent.getX(0) - parent.getWidth() * 0.2f;
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());
            // Geometric mean of width and height, so speeds scale with the area: 400x100 gives
            // 200.
            mParentSize = (float)Math.sqrt(parent.getWidth() * parent.getHeight());
            mParentWidth = parent.getWidth();
            mParentHeight = parent.getHeight();
            // reset places the leaf at the right edge. layoutInside then scatters it randomly, so
            // the first leaves are spread out instead of all entering together.
            reset(0);
            layoutInside(parent, Utils.rnd() * 2, -1f + Utils.rnd() * 3);

            mVrx = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVry = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVrz = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            // Each rotation axis independently gets a random direction.
            if (Utils.rnd() < 0.5f) {
                mVrx = -mVrx;
            }
            if (Utils.rnd() < 0.5f) {
                mVry = -mVry;
            }
            if (Utils.rnd() < 0.5f) {
                mVrz = -mVrz;
            }

            mVscale = Utils.lerp(MIN_SCALE_VELOCITY, MAX_SCALE_VELOCITY, Utils.rnd());
        }

        /**
         * Resets this leaf setting a random sequence of properties.
         * @param now Current time, in milliseconds since boot.
         */
        public void reset(final long now) {
            float rndvx = Utils.rnd();
            float rndvy = Utils.rnd();
            float rndvcx = Utils.rnd();
            float startPos = Utils.rnd();
            // One random value picks a start scaling between 0.4 and 1.0, e.g. 0.5 gives 0.7.
            mScaling = MIN_SCALING + (MAX_SCALING - MIN_SCALING) * startPos;

            // mVx is always negative (leftward). Example: size 200 and rndvx 0.5 give -200 * (0.5
            // * 0.02 + 0.01) = -4.
            mVx = -mParentSize * (rndvx * (MAX_VELOCITY_X - MIN_VELOCITY_X) + MIN_VELOCITY_X);
            mVy = mParentSize * (MIN_VELOCITY_Y + (MAX_VELOCITY_Y - MIN_VELOCITY_Y) * rndvy);
            // mVcx is a steady leftward drift that update adds on top of the oscillating mVx.
            mVcx = -mParentSize * (rndvcx * (MAX_VELOCITY_X - MIN_VELOCITY_X) + MIN_VELOCITY_X);
            float x = mParentWidth * 0.5f * 1.3f;
            float halfHeight = mParentHeight * 0.5f;
            // y reuses rndvcx, so a leaf's starting height is tied to its drift speed. y spans
            // -half to +half the parent height.
            float y = -halfHeight + rndvcx * halfHeight * 2f;
            setPosition(x, y);
        }

        @Override
        public void update(final long now) {
            // Acceleration changes against the current velocity, so mVx swings back and forth like
            // a spring rather than settling. With mAcceleration 0.001, one swing takes about
            // 2π/√0.001 ≈ 199 updates. mAx is not cleared by reset, so the swing carries over.
            mAx -= mVx * mAcceleration * 1.0f;
            mVx += mAx;
            mX += mVx + mVcx;
            // The vertical swing uses a 1.5 factor, so it runs somewhat faster than the horizontal
            // one.
            mAy -= mVy * mAcceleration * 1.5f;
            mVy += mAy;
            mY += mVy;
            mRx += mVrx * 1.0f;
            mRy += mVry * 1.0f;
            mRz += mVrz * 1.0f;
            // The same spring-like rule makes the scaling pulse around its start value.
            mAscale -= mVscale * mAcceleration  * 1.2f;
            mVscale += mAscale;
            mScaling += mVscale;
            // For a GustLeaf this reset parks the leaf and may trigger the next gust.
            if (mX < mFarSide) {
                reset(now);
            }
        }

        @Override
        public void draw(final Canvas canvas, final float parentX, final float parentY) {
            if (isVisible() && mBitmap != null) {
                // Camera gives the rotation about the origin. The pre-translate by minus the
                // center makes it rotate about the bitmap center, and the post-translate moves it
                // to its position.
                mCamera.save();
                mCamera.rotateZ(mRz);
                mCamera.rotateY(mRy);
                mCamera.rotateX(mRx);
                mCamera.getMatrix(mMatrix);
                mCamera.restore();
                float cx = getWidth() * 0.5f;
                float cy = getHeight() * 0.5f;
                mMatrix.preTranslate(-cx, -cy);
                mMatrix.postTranslate(mX + parentX + cx, mY + parentY + cy);
                // preScale applies first to bitmap coordinates, so scaling happens before the
                // centered rotation.
                mMatrix.preScale(mScaling, mScaling);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }

    }

    /**
     * Constructor.
     *
     * @param res The resources.
     * @param scheduler The scheduler for animation.
     */
    public WideWindy(final Resources res, final Scheduler scheduler) {
        mRes = res;
        mScheduler = scheduler;
    }

    /**
     * Sets how many leaves there should be. Must be called before adding to container.
     *
     * @param nbrLeaves The number of leaves.
     * @param nbrGustLeaves The number gust of leaves on a gust.
     */
    public void setupLeaves(final int nbrLeaves, final int nbrGustLeaves) {
        mNbrLeaves = nbrLeaves;
        mNbrGustLeaves = nbrGustLeaves;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);
        mLeaves = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mLeaves);
        // Both systems are 10% wider than this component.
        mLeaves.setSize(getWidth() * 1.1f, getHeight());
        // Children exist only after setupLeaves. With counts of zero, the systems are empty.
        for (int i = 0; i < mNbrLeaves; ++i) {
            mLeaves.addChild(new Leaf(null));
        }

        mGustLeaves = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mGustLeaves);
        mGustLeaves.setSize(getWidth() * 1.1f, getHeight());
        for (int i = 0; i < mNbrGustLeaves; ++i) {
            mGustLeaves.addChild(new GustLeaf(null));
        }
    }

    @Override
    public void onRelease() {
        int nbr = mNbrLeaves;
        for (int i = 0; i < nbr; ++i) {
            mLeaves.getChild(i).setBitmap(null);
        }
        nbr = mNbrGustLeaves;
        for (int i = 0; i < nbr; ++i) {
            mGustLeaves.getChild(i).setBitmap(null);
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final float parentX, final float parentY) {
    }

    @Override
    public void onRecreate(final long animationTime) throws InterruptedException {
        Bitmap leaf1 = BitmapUtils.decodeResource(mRes, R.drawable.a_leaf_01);
        // Lets a cancelled recreation stop between the two decodes.
        Utils.checkInterrupt();
        Bitmap leaf2 = BitmapUtils.decodeResource(mRes, R.drawable.a_leaf_02);
        int i = 0;
        // The first half gets leaf1 and the rest leaf2. An odd count such as 5 gives 2 and 3.
        int count = mNbrLeaves / 2;
        for (; i < count; i++) {
            mLeaves.getChild(i).setBitmap(leaf1);
        }
        count = mNbrLeaves;
        for (; i < count; i++) {
            mLeaves.getChild(i).setBitmap(leaf2);
        }

        i = 0;
        count = mNbrGustLeaves / 2;
        for (; i < count; i++) {
            mGustLeaves.getChild(i).setBitmap(leaf1);
        }
        count = mNbrGustLeaves;
        for (; i < count; i++) {
            mGustLeaves.getChild(i).setBitmap(leaf2);
        }

        update(animationTime);
    }

    /**
     * @param now The current time, in milliseconds since boot.
     */
    private void update(final long now) {
        mLeaves.update(now);
        mGustLeaves.update(now);
    }

    @Override
    public boolean onUpdate(final long now) {
        update(now);
        invalidate();
        return true;
    }

    /**
     * Schedules a new gust once all gust leaves are waiting.
     *
     * @param now The current time, in milliseconds since boot.
     */
    public void onGustLeafReset(final long now) {
        // Counts leading invisible gust leaves and stops at the first visible one. nbr therefore
        // reaches the total only when every gust leaf is hidden.
        ArrayList<Component> gustLeaves = mGustLeaves.getChildren();
        int nbr = 0;
        for (Component c : gustLeaves) {
            if (c.isVisible()) {
                break;
            }
            nbr++;
        }
        if (nbr == mNbrGustLeaves) {
            int delay = 0;
            for (int i = 0; i < nbr; i++) {
                GustLeaf child = (GustLeaf) mGustLeaves.getChild(i);
                // Delays accumulate in steps of -50 to 250 ms, so start times mostly increase
                // along the list. A step of 0.5 gives +100 ms each, e.g. now+100, now+200, and so
                // on.
                delay += (int)(Utils.rnd() * 300.f - 50);
                child.setStartTime(now + delay);
            }
        }
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
    }

    @Override
    public void startAnimation() {
        // updateTask runs first, then the next run is scheduled 33 ms later.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }

}
