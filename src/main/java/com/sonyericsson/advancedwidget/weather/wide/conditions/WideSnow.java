/*
 * Animates two layers of falling snow: one particle system of blobs drawn from a single snowflake
 * image at three scales, and one of flakes that spin in 3D. The counts set through setupSnowBlobs
 * and setupSnowFlakes are read in onAddedTo to create the particles. onRecreate and onRelease then
 * find those particles by index using the same counts. onUpdate advances both systems and requests
 * a redraw. A particle that falls past its bottom limit is reset above the top, so the snow keeps
 * looping.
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

/**
 * Component that displays animated falling snow.
 */
public class WideSnow extends Component implements Scheduler.Task, Recreatable {
    /**
     * Updates per seconds for the scheduler.
     */
    private static final int UPDATES_PER_SECOND = 30;

    /**
     * Updates per seconds for internal animation.
     */
    private static final int INTERNAL_UPDATES_PER_SECOND = 30;

    /**
     * Used only in onRecreate to decode the snow bitmaps.
     */
    private final Resources mRes;

    /**
     * startAnimation registers this component with this scheduler as a task.
     */
    private final Scheduler mScheduler;

    /**
     * Blob children are added in the order small, medium, large, and onRecreate relies on this
     * order to choose each blob's bitmap. These counts must not change after the component is
     * added, or the index ranges used by onRecreate and onRelease no longer match the children.
     */
    private int mNbrSmallBlobs;

    private int mNbrMediumBlobs;

    private int mNbrLargeBlobs;

    /**
     * Passed to every SnowBlob, where it multiplies the vertical speed by 1.7.
     */
    private boolean mHeavyBlobs;

    /**
     * The first half of the flakes (rounded down) gets one flake image and the rest get the other.
     */
    private int mNbrFlakes;

    private boolean mHeavyFlakes;

    /**
     * Created in onAddedTo, so onRecreate and onRelease dereference null if they run before the
     * component is added.
     */
    private ParticleSystem mSnowBlobs;

    private ParticleSystem mSnowFlakes;

    /**
     * Constructor.
     *
     * @param res
     *            alternative context for resources
     * @param scheduler
     *            The animation scheduler.
     */
    public WideSnow(Resources res, Scheduler scheduler) {
        mRes = res;
        mScheduler = scheduler;
    }

    /**
     * Sets the number of snow blobs.
     *
     * @param nbrSmall
     *            Number of small snow blobs.
     * @param nbrMedium
     *            Number of medium sized snow blobs.
     * @param nbrLarge
     *            Number of large snow blobs.
     * @param heavy
     *            TRUE if the snow should fall more heavily.
     */
    public void setupSnowBlobs(int nbrSmall, int nbrMedium, int nbrLarge, boolean heavy) {
        // Stored values take effect only at the next onAddedTo.
        mNbrSmallBlobs = nbrSmall;
        mNbrMediumBlobs = nbrMedium;
        mNbrLargeBlobs = nbrLarge;
        mHeavyBlobs = heavy;
    }

    /**
     * Sets the number of snow flakes.
     *
     * @param nbrFlakes
     *            Number of snow flakes.
     * @param heavy
     *            TRUE if the snow flakes should fall more heavily.
     */
    public void setupSnowFlakes(int nbrFlakes, boolean heavy) {
        mNbrFlakes = nbrFlakes;
        mHeavyFlakes = heavy;
    }

    @Override
    public void onAddedTo(Component parent) {
        // Sizing to the parent must come first, because the child systems below are sized from
        // getWidth and getHeight.
        setSizeToParent(true);
        mSnowBlobs = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mSnowBlobs);
        // The systems are 10% wider than this component; for example, a width of 400 gives 440.
        mSnowBlobs.setSize(getWidth() * 1.1f, getHeight());
        mSnowFlakes = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mSnowFlakes);
        mSnowFlakes.setSize(getWidth() * 1.1f, getHeight());
        // All three loops create identical blobs. Their sizes differ only through the bitmaps that
        // onRecreate assigns by index.
        for (int i = 0; i < mNbrSmallBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }
        for (int i = 0; i < mNbrMediumBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }
        for (int i = 0; i < mNbrLargeBlobs; i++) {
            mSnowBlobs.addChild(new SnowBlob(null, mHeavyBlobs));
        }
        for (int i = 0; i < mNbrFlakes; i++) {
            mSnowFlakes.addChild(new SnowFlake(null, mHeavyFlakes));
        }
    }

    @Override
    public void onRelease() {
        // Clears bitmap references over the same index ranges that onRecreate filled.
        final int nbrSnowBlobs = mNbrSmallBlobs + mNbrMediumBlobs + mNbrLargeBlobs;
        for (int i = 0; i < nbrSnowBlobs; i++) {
            mSnowBlobs.getChild(i).setBitmap(null);
        }
        for (int i = 0; i < mNbrFlakes; i++) {
            mSnowFlakes.getChild(i).setBitmap(null);
        }
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        // Each interrupt check between decoding and scaling steps lets a cancelled recreation stop
        // through InterruptedException before it does more work.
        final Bitmap large = BitmapUtils.decodeResource(mRes, R.drawable.a_snowflake, 240);
        Utils.checkInterrupt();
        // Medium is 0.6 of large and small is 0.8 of medium, so small is 0.48 of large; for
        // example, 100 px gives 60 px and then 48 px.
        final Bitmap medium = BitmapUtils.createScaledBitmap(large, 0.6f);
        Utils.checkInterrupt();
        final Bitmap small = BitmapUtils.createScaledBitmap(medium, 0.8f);
        // i carries over from one loop to the next while n accumulates. With 3 small, 2 medium and
        // 1 large blob, indices 0–2 get small, 3–4 get medium and 5 gets large.
        int i = 0;
        int n = mNbrSmallBlobs;
        for (; i < n; i++) {
            mSnowBlobs.getChild(i).setBitmap(small);
        }
        n += mNbrMediumBlobs;
        for (; i < n; i++) {
            mSnowBlobs.getChild(i).setBitmap(medium);
        }
        n += mNbrLargeBlobs;
        for (; i < n; i++) {
            mSnowBlobs.getChild(i).setBitmap(large);
        }
        Utils.checkInterrupt();
        final Bitmap flake1 = BitmapUtils.decodeResource(mRes, R.drawable.a_flake01);
        Utils.checkInterrupt();
        final Bitmap flake2 = BitmapUtils.decodeResource(mRes, R.drawable.a_flake02);
        i = 0;
        // This uses integer division: with 5 flakes, indices 0–1 get flake1 and 2–4 get flake2.
        n = mNbrFlakes / 2;
        for (; i < n; i++) {
            mSnowFlakes.getChild(i).setBitmap(flake1);
        }
        n = mNbrFlakes;
        for (; i < n; i++) {
            mSnowFlakes.getChild(i).setBitmap(flake2);
        }
        // Advances both systems to animationTime right after the bitmaps are set.
        update(animationTime);
    }

    private void update(long now) {
        mSnowBlobs.update(now);
        mSnowFlakes.update(now);
    }

    /**
     * Advances both systems, invalidates and returns true on every call.
     */
    @Override
    public boolean onUpdate(long now) {
        update(now);
        invalidate();
        return true;
    }

    /**
     * Draws nothing itself; the snow comes from the two child particle systems.
     */
    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        // 1000 / 30 in integer arithmetic gives a 33 ms delay.
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }

    @Override
    public Bundle saveToBundle() {
        // No state is kept, so there is nothing to save.
        return null;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
    }

    /**
     * Particle for a blob of snow.
     */
    public static class SnowBlob extends Particle {

        /**
         * Range for each blob's random sway stiffness, used in update.
         */
        private static final float MIN_ACCELERATION = 0.001f;

        private static final float MAX_ACCELERATION = 0.02f;

        /**
         * Velocity ranges are fractions of the square root of the parent's area, so speed scales
         * with the size of the area.
         */
        private static final float MIN_VELOCITY_X = 0.001f;

        private static final float MAX_VELOCITY_X = 0.004f;

        private static final float MIN_VELOCITY_Y = 0.006f;

        private static final float MAX_VELOCITY_Y = 0.013f;

        /**
         * Only drawn alphas below 0.85 are applied; the rest keep the particle's default.
         */
        private static final float MIN_ALPHA = 0.7f;

        private static final float MAX_ALPHA = 1.0f;

        private float mAcceleration;

        /**
         * A y-value past which update moves the blob back above the top.
         */
        private float mBottom;

        private float mParentWidth;

        private float mParentHeight;

        private final boolean mHeavy;

        /**
         * Constructor.
         *
         * @param bitmap
         *            bitmap
         * @param heavy
         *            heavy snow fall
         */
        public SnowBlob(Bitmap bitmap, boolean heavy) {
            super(bitmap);
            mHeavy = heavy;
        }

        @Override
        public void onAddedTo(Component parent) {
            mBottom = parent.getY(1.0f);
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());
            mParentWidth = parent.getWidth();
            mParentHeight = parent.getHeight();
            // For a 440×200 parent, size is about 296.6. That gives mVy between about 1.78 and
            // 3.86 per update (×1.7 if heavy) and mVx between about −0.30 and −1.19.
            final float size = (float)Math.sqrt(parent.getWidth() * parent.getHeight());
            mVx = size * Utils.lerp(-MIN_VELOCITY_X, -MAX_VELOCITY_X, Utils.rnd());
            mVy = size * Utils.lerp(MIN_VELOCITY_Y, MAX_VELOCITY_Y, Utils.rnd());
            if (mHeavy) {
                mVy *= 1.7f;
            }
            final float alpha = Utils.lerp(MIN_ALPHA, MAX_ALPHA, Utils.rnd());
            if (alpha < 0.85f) {
                setAlphaf(alpha);
            }
            // reset sets up the start position above the area, then layoutInside moves the blob to
            // a random relative spot, so the initial blobs are spread over the area.
            reset();
            layoutInside(parent, Utils.rnd(), Utils.rnd());
        }

        /*
         * Initializes or resets this particle to a new blob.
         */
        public final void reset() {
            // x is uniform across ±half the parent width. y lies 1.0 to 1.2 half-heights above the
            // centre; for a height of 200, that is −100 to −120. mAx and mVx are not reset here.
            final float parentWidth = mParentWidth * 0.5f;
            final float parentHeight = mParentHeight * 0.5f;
            setPosition(-parentWidth + Utils.rnd() * parentWidth * 2.0f,
                    -parentHeight * (1.0f + Utils.rnd() * 0.2f));
        }

        @Override
        public final void update(long milliseconds) {
            // mAx accumulates against mVx, so mVx swings back and forth with a period of about
            // 2π/√a calls. For a from 0.001 to 0.02, that is roughly 199 to 44 updates. Each call
            // moves by a fixed step and ignores the timestamp.
            mAx -= mVx * mAcceleration;
            mVx += mAx;
            mX += mVx;
            mY += mVy;
            if (mY > mBottom) {
                reset();
            }
        }
    }

    /**
     * Particle for a snow flake.
     */
    public static class SnowFlake extends Particle {

        private static final float MIN_ACCELERATION = 0.00005f;

        private static final float MAX_ACCELERATION = 0.001f;

        private static final float MIN_VELOCITY_X = 0.001f;

        private static final float MAX_VELOCITY_X = 0.015f;

        private static final float MIN_VELOCITY_Y = 0.004f;

        private static final float MAX_VELOCITY_Y = 0.020f;

        private static final float MIN_ROTATIONAL_VELOCITY = 1.0f;

        private static final float MAX_ROTATIONAL_VELOCITY = 4.0f;

        private static final float MIN_SCALING = 0.7f;

        private static final float MAX_SCALING = 2.0f;

        private float mAcceleration;

        private float mBottom;

        /**
         * Rotation angles in degrees for Camera, increased on every update without wrapping.
         */
        private float mRx;

        private float mRy;

        private float mRz;

        private float mVrx;

        private float mVry;

        private float mVrz;

        private float mScaling;

        private float mParentSize;

        private float mParentWidth;

        private float mParentHeight;

        private final boolean mHeavy;

        /**
         * Reused by every draw call; the camera's state is saved and restored around each use.
         */
        private Camera mCamera;

        private Matrix mMatrix;

        /**
         * Constructor.
         *
         * @param bitmap
         *            bitmap
         * @param heavy
         *            heavy snow fall
         */
        public SnowFlake(Bitmap bitmap, boolean heavy) {
            super(bitmap);
            mHeavy = heavy;
            mCamera = new Camera();
            mMatrix = new Matrix();
        }

        @Override
        public void onAddedTo(Component parent) {
            // Flakes reset only once they pass 20% of the parent height beyond the parent's
            // getY(1.0f).
            mBottom = parent.getY(1.0f) + parent.getHeight() * 0.2f;
            mAcceleration = Utils.lerp(MIN_ACCELERATION, MAX_ACCELERATION, Utils.rnd());
            mParentSize = (float)Math.sqrt(parent.getWidth() * parent.getHeight());
            mParentWidth = parent.getWidth();
            mParentHeight = parent.getHeight();
            reset();
            layoutInside(getParent(), Utils.rnd(), Utils.rnd());
            mVrx = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            mVry = Utils.lerp(MIN_ROTATIONAL_VELOCITY, MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            // z spins at 2 to 8 degrees per update, twice the x and y range. Each axis gets a
            // random sign, and heavy flakes halve all three.
            mVrz = Utils.lerp(2.0f * MIN_ROTATIONAL_VELOCITY, 2.0f * MAX_ROTATIONAL_VELOCITY, Utils.rnd());
            if (Utils.rnd() < 0.5f) {
                mVrx = -mVrx;
            }
            if (Utils.rnd() < 0.5f) {
                mVry = -mVry;
            }
            if (Utils.rnd() < 0.5f) {
                mVrz = -mVrz;
            }
            if (mHeavy) {
                mVrx *= 0.5f;
                mVry *= 0.5f;
                mVrz *= 0.5f;
            }
        }

        /*
         * Resets this particle to a new snow flake.
         */
        public final void reset() {
            // sz2 sets both the fall speed and the drift direction. Below 0.5 the flake falls more
            // slowly and mVx turns positive; otherwise it falls faster and keeps a negative mVx.
            final float sz1 = Utils.rnd();
            final float sz2 = Utils.rnd();
            final float px = Utils.rnd();
            final float py = Utils.rnd();
            mScaling = Utils.lerp(MIN_SCALING, MAX_SCALING, Utils.rnd());
            if (mHeavy) {
                // Heavy flakes drift at 0.3 of the normal range and fall at 1.25 × lerp(0.008,
                // 0.020), which is 0.01 to 0.025 of the parent size.
                mVx = mParentSize * Utils.lerp(-MIN_VELOCITY_X, -MAX_VELOCITY_X, sz1) * 0.3f;
                mVy = mParentSize * Utils.lerp(2.0f * MIN_VELOCITY_Y, MAX_VELOCITY_Y, sz2) * 1.25f;
            } else {
                mVx = mParentSize * Utils.lerp(-MIN_VELOCITY_X, -MAX_VELOCITY_X, sz1);
                mVy = mParentSize * Utils.lerp(MIN_VELOCITY_Y, MAX_VELOCITY_Y, sz2);
            }
            if (sz2 < 0.5f) {
                mVx = -mVx;
            }
            final float parentWidth = mParentWidth * 0.5f;
            final float parentHeight = mParentHeight * 0.5f;
            // Starts 1.3 to 1.4 half-heights above the centre, higher than blobs do.
            setPosition(-parentWidth + px * parentWidth * 2.0f, -parentHeight * (1.3f + 0.1f * py));
        }

        @Override
        public final void update(long milliseconds) {
            // This is the same sway as for blobs, plus a fixed rotation step per call.
            mAx -= mVx * mAcceleration;
            mVx += mAx;
            mX += mVx;
            mY += mVy;

            mRx += mVrx;
            mRy += mVry;
            mRz += mVrz;
            if (mY > mBottom) {
                reset();
            }
        }

        @Override
        public void draw(Canvas canvas, float px, float py) {
            // The bitmap is null from onRelease until onRecreate assigns one.
            if (mBitmap == null) {
                return;
            }
            // The camera's rotation becomes the matrix. preScale acts first on bitmap coordinates,
            // then the shift by minus half of the unscaled size, then the rotation, and finally
            // the move to mX + px + w21, mY + py + h21.
            mCamera.save();
            mCamera.rotateZ(mRz);
            mCamera.rotateY(mRy);
            mCamera.rotateX(mRx);
            mCamera.getMatrix(mMatrix);
            mCamera.restore();
            final float w21 = getWidth() * 0.5f;
            final float h21 = getHeight() * 0.5f;
            mMatrix.preTranslate(-w21, -h21);
            mMatrix.postTranslate(mX + px + w21, mY + py + h21);
            mMatrix.preScale(mScaling, mScaling);
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }
}
