/*
 * Draws the clear-night scene: on attach it builds a seeded star field, which keeps clear of the
 * moon position, and a shooting star sized from the parent. The scheduler calls onUpdate, which
 * moves both children on and invalidates. onRelease drops the bitmaps and onRecreate loads them
 * again. The seed goes into the bundle, so loadFromBundle must run before onAddedTo for a saved
 * seed to reach WideStars. While the shooting star is visible, the scheduler runs at 30 updates
 * per second instead of 10.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Class that handles the stars and the shooting star for the clear night condition in the wide
 * view.
 */
public class WideClearNight extends Component implements Scheduler.Task, Recreatable {

    private static final String NAME = WideClearNight.class.getSimpleName();

    /**
     * Used to decode the shooting star bitmap, and its inverse is set as that star's scaling.
     */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private static final int UPDATES_PER_SECOND_NORMAL = 10; // 100 ms
    private static final int UPDATES_PER_SECOND_FAST = 30; // 33 ms

    private final Resources mRes;
    private final Scheduler mScheduler;

    private ShootingStar mShootingStar;

    private WideStars mStars;
    private final float mMoonPosX;
    private final float mMoonPosY;

    private int mSeed;
    private final boolean mIsComponentMirrored;

    /**
     * Main constructor.
     * @param res Resources to use.
     * @param scheduler Update scheduler.
     * @param moonPosX The X of the moon in the bg.
     * @param moonPosY The Y of the moon in the bg.
     * @param mirror If it is mirrored or not.
     */
    public WideClearNight(Resources res, Scheduler scheduler, float moonPosX, float moonPosY, boolean mirror) {
        mRes = res;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
        // -1 marks an unset seed. The seeds from generateSeed are all above 10000, so they never
        // clash with it.
        mSeed = -1;
        mIsComponentMirrored = mirror;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        if (mSeed == -1) {   // If the seed has not been set already (by loadFromBundle)
            mSeed = generateSeed();
        }
        mStars = new WideStars(mRes, mSeed);
        mStars.setBounds(0.02f, 0.02f, 0.96f, 0.96f);
        mStars.setNbrAnimatingStars(6, 7, 4);
        mStars.setupStaticStars(6, 7, 4, 0.8f, 1.0f);

        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        addChild(mStars);

        if(mIsComponentMirrored) {
            mStars.mirrorLayout();
        }

        // Initialize the shooting star
        float speed = 0.008f;
        // The velocity is a per-update step of 0.8% of the parent width, e.g. 3.84 px on a 480 px
        // parent, and the period is 1000 ms. The image stays null until onRecreate decodes it.
        mShootingStar = new ShootingStar(null, parent.getWidth(), parent.getHeight(), parent.getWidth() * speed, 1000f, mIsComponentMirrored);
        // Cancels the SCALE_FACTOR applied when the bitmap is decoded in onRecreate.
        float descaleFactor = 1f / SCALE_FACTOR;
        mShootingStar.setScaling(descaleFactor);
        addChild(mShootingStar);
    }

    /**
     * Picks one of the pre-selected seeds.
     * @return The seed.
     */
    private int generateSeed() {
        // Preferred seeds
        final int[] PREFERRED_SEEDS = new int[]{
                10003, 10011, 10044, 10045, 10048
        };

        // Backup seeds
        final int[] BACKUP_SEEDS = new int[]{
                10006, 10007, 10010, 10024, 10025, 10028, 10032, 10035, 10038, 10042, 10046, 10055, 10056
        };

        // Pick one of the lists and a seed from it at random
        Random random = new Random();
        int seed;
        // Each list is chosen half the time, so each preferred seed comes up with chance 1/10 and
        // each backup seed with chance 1/26.
        if (random.nextBoolean()) {
            seed = PREFERRED_SEEDS[random.nextInt(PREFERRED_SEEDS.length)];
        } else {
            seed = BACKUP_SEEDS[random.nextInt(BACKUP_SEEDS.length)];
        }
        return seed;
    }

    @Override
    public void onRelease() {
        // Leaves both children without bitmaps, so onRecreate must run before they can draw again.
        mStars.onRelease();
        mShootingStar.setBitmap(null);
    }

    @Override
    public void onRecreate(final long animationTime) throws InterruptedException {
        mStars.onRecreate(animationTime);
        Utils.checkInterrupt();
        mShootingStar.setBitmap(BitmapUtils.decodeResource(mRes, R.drawable.a_shooting_star,
                240, SCALE_FACTOR));
        // Places the stars and the shooting star for animationTime before the first frame is
        // drawn.
        update(animationTime);
    }

    protected void changeUpdateRate(boolean fast) {
        // Removes the pending task first so the new delay replaces it.
        mScheduler.unscheduleDelayedTask(this);
        if (fast) {
            mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND_FAST);
        } else {
            mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND_NORMAL);
        }
    }

    private void update(final long now) {
        mStars.update(now);
        mShootingStar.update(now);
    }

    @Override
    public boolean onUpdate(final long now) {
        update(now);
        invalidate();
        return true;
    }

    /**
     * Draws nothing itself; the stars and the shooting star added as children in onAddedTo hold
     * the graphics.
     */
    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        // The id lets loadFromBundle ignore a bundle saved by another condition.
        bundle.putString("AnimationId", NAME);
        bundle.putInt("AnimationSeed", mSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            String name = bundle.getString("AnimationId");
            if (NAME.equals(name)) {
                mSeed = bundle.getInt("AnimationSeed");
            }
        }
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND_NORMAL);

    }

    /**
     * A component which renders a shooting star.
     */
    private class ShootingStar extends Image3d {

        private final float mStartX;
        private final float mStartY;
        private final float mVelocity;
        private final float mPeriod;
        private final float mInvPeriod;
        private final Random mRandom;

        private final float mParentWidth;
        private final float mParentHeight;
        private final float mPhase;
        /**
         * -1 means no update has been seen yet. The first update stores an unshifted time, so with
         * a phase of 400 ms the first reset comes after 600 ms.
         */
        private long mLatestReset = -1;
        private float mDegree;

        public ShootingStar(Bitmap image, float parentWidth, float parentHeight, float velocity,
                float period, boolean mirror) {
            super(image);
            setFiltering(true);
            // Hidden and fully transparent until resetStarPosition picks a period in which to show
            // it.
            mVisible = false;
            setAlpha(0);
            mParentWidth = parentWidth;
            mParentHeight = parentHeight;
            if(mirror) {
                mStartX = mParentWidth * 0.05f;
            } else {
                mStartX = mParentWidth * -0.25f;
            }
            mStartY = mParentHeight * -0.44f;
            mVelocity = velocity;
            mPeriod = period;
            mInvPeriod = 1.0f / period;
            mRandom = new Random();
            // A random offset in [0, period) ms.
            mPhase = mPeriod * mRandom.nextFloat();
            setPosition(mStartX, mStartY);
        }

        private void resetStarPosition() {
            // A visible star is always hidden after one period, and a hidden star has a 1 in 8
            // chance of showing at each reset. At 1000 ms per period that gives roughly one
            // shooting star every nine seconds.
            if (mVisible) {
                mVisible = false;
                changeUpdateRate(false);
            } else {
                mVisible = mRandom.nextInt(8) == 0;
            }
            if (mVisible && mParent != null) {
                changeUpdateRate(true);
                // Randomize the start position of the star: X is shifted between 20% to the
                // left and 10% to the right of the parent width, Y between 5% up and 10% down
                // of the parent height.
                final float N = 0.3f;
                final float P = -0.2f;
                final float R = -0.05f;
                final float S = 0.15f;
                final float offsetX = (mRandom.nextFloat() * N + P) * mParentWidth;
                final float offsetY = (mRandom.nextFloat() * S + R) * mParentHeight;
                mX = mStartX + offsetX;
                mY = mStartY + offsetY;
                // The start angle is 5, 6 or 7 degrees below the horizontal.
                mDegree = 5 + mRandom.nextInt(3);
                setPosition(mX, mY);
            }
        }

        public final void update(long now) {
            if (mLatestReset == -1) {
                mLatestReset = now;
            }

            // Shift the time by the random phase.
            now += mPhase;

            if (mVisible) {
                updateTrajectory(now);
            }

            // The second test starts a new period when time goes backwards, so the elapsed
            // fraction never becomes negative.
            if (now - mLatestReset > mPeriod || now < mLatestReset) {
                resetStarPosition();
                mLatestReset = now;
            }
        }

        private void updateTrajectory(final long now) {
            // Fraction of the current period, from 0 to 1.
            final float time = (now - mLatestReset) * mInvPeriod;

            // Fades from 0 up to 195 at mid-period and back down to 0 at its end.
            int alpha = calculateAlpha(time);
            setAlpha(alpha);

            // Trajectory
            final double degreeRad = degreesToRadians(mDegree);
            // The step is fixed per update, not per millisecond. At the fast rate of 30 updates a
            // second, the star moves about 30 steps in one period.
            final float dx = (float) Math.cos(degreeRad) * mVelocity;
            final float dy = (float) Math.sin(degreeRad) * mVelocity;
            mX += dx;
            mY += dy;

            // Rotation
            setRotation(0, 0, -mDegree);
            setPosition(mX, mY);

            // Bends the path downward by 0.3 degrees at each update, about 9 degrees over a
            // fast-rate period.
            mDegree += 0.3f;
        }

        private float degreesToRadians(final float a) {
            return (float) (a * Math.PI / 180.0);
        }

        private int calculateAlpha(final float time) {
            // The sine of -π/2 + 2πt runs from -1 at t=0 to 1 at t=0.5. Scaling by 97.5 and adding
            // 97.5 maps this to the range 0..195.
            return (int) (Math.sin(-Math.PI / 2 + time * Math.PI * 2.0) * 97.5 + 97.5);
        }
    }
}
