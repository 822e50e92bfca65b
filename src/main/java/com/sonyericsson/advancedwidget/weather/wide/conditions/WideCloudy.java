package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * The class that renders the clouds for the cloudy condition in the wide view.
 */
public class WideCloudy extends Component implements Scheduler.Task, Recreatable {

    private static final int UPDATES_PER_SECOND = 20;

    private final Resources mRes;
    private final Scheduler mScheduler;

    private Container mAnimatingClouds;

    /**
     * -1 marks an unset seed. Generated seeds are 1 to 999, so they never collide with it.
     */
    private final static int SEED_NOT_SET = -1;
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private int mSeed = SEED_NOT_SET;

    /**
     * Main constructor.
     * @param resources Resources to use.
     * @param scheduler Main update scheduler.
     */
    public WideCloudy(Resources resources, Scheduler scheduler) {
        mRes = resources;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // A seed from loadFromBundle is kept, and a new one is only drawn when none was restored.
        if (mSeed == SEED_NOT_SET) {
            mSeed = new Random().nextInt(999) + 1;
        }

        // A Random built from the seed gives the same phases after a restore, and so the same
        // cloud layout.
        Random random = new Random(mSeed);

        // Initialize the clouds
        float startX, startY, distX, distY, randomPeriod;
        long period, phase;


        // -- First pair of clouds
        startX = parent.getWidth() * 0.65f;
        startY = parent.getHeight() * 0.50f;
        distX = parent.getWidth() * -0.6f;
        // distY is tied to distX, so each pair drifts left and slightly upward along a fixed
        // slope.
        distY = distX * 0.25f;
        period = 32000L;
        randomPeriod = random.nextFloat();
        phase = (long)(period * randomPeriod);
        // One cloud
        AnimatedCloud cloud11 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);
        // Another cloud which is situated midway after the first
        phase = ( (period >> 1) + phase ) % period;
        AnimatedCloud cloud12 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);

        // Second pair of clouds
        startX = parent.getWidth() * 0.24f;
        startY = parent.getHeight() * 0.45f;
        distX = parent.getWidth() * -0.55f;
        distY = distX * 0.30f;
        period = 28000L;
        randomPeriod = random.nextFloat();
        phase = (long)(period * randomPeriod);
        // One cloud
        AnimatedCloud cloud21 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);
        // Another cloud which is situated midway after the first
        phase = ( (period >> 1) + phase ) % period;
        AnimatedCloud cloud22 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);

        // Third pair of clouds
        startX = parent.getWidth() * -0.13f;
        startY = parent.getHeight() * 0.55f;
        distX = parent.getWidth() * -0.52f;
        distY = distX * 0.35f;
        period = 24000L;
        randomPeriod = random.nextFloat();
        phase = (long)(period * randomPeriod);
        // One cloud
        AnimatedCloud cloud31 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);
        // Another cloud which is situated midway after the first
        phase = ( (period >> 1) + phase ) % period;
        AnimatedCloud cloud32 = new AnimatedCloud(mRes, null, startX, startY, distX, distY, period, phase);

        // This undoes SCALE_FACTOR, which onRecreate uses when decoding the bitmaps.
        float descaleFactor = 1f / SCALE_FACTOR;
        // Setting the scale factor to the correct size
        cloud11.setScaling(descaleFactor);
        cloud12.setScaling(descaleFactor);
        cloud21.setScaling(descaleFactor);
        cloud22.setScaling(descaleFactor);
        cloud31.setScaling(descaleFactor);
        cloud32.setScaling(descaleFactor);

        // The order of the children matters, because onRecreate hands out bitmaps by child index
        // in this same order.
        mAnimatingClouds.addChild(cloud11);
        mAnimatingClouds.addChild(cloud12);
        mAnimatingClouds.addChild(cloud21);
        mAnimatingClouds.addChild(cloud22);
        mAnimatingClouds.addChild(cloud31);
        mAnimatingClouds.addChild(cloud32);

    }

    @Override
    public void onRelease() {
        // The children stay and only their bitmaps are dropped. onRecreate sets them again by
        // index.
        final int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            ((AnimatedCloud) mAnimatingClouds.getChild(i)).setBitmap(null);
        }
    }

    @Override
    public void onRecreate(final long animationTime) throws InterruptedException {
        Bitmap bitmap;
        int i = 0;

        // Child 0 gets cloud_03 and child 1 gets cloud_01. Pairs two and three share cloud_04 and
        // cloud_02.
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_03,
                SCALE_FACTOR);
        // Checking between decodes lets an interrupted recreation stop early.
        Utils.checkInterrupt();
        Bitmap bitmap2 = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_01,
                240, SCALE_FACTOR);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap2);

        Utils.checkInterrupt();
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_04,
                SCALE_FACTOR);
        Utils.checkInterrupt();
        bitmap2 = BitmapUtils.decodeResource(mRes,
                R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap2);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap2);

        // This updates already sized and correctly located graphics.
        update(animationTime);
    }

    private boolean update(final long now) {
        // With no parent, nothing is moved, false is returned, and onUpdate skips invalidate.
        if (mParent != null) {
            final int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                // Update one cloud at the time.
                ((AnimatedCloud) mAnimatingClouds.getChild(i)).update(now);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onUpdate(final long now) {
        if (update(now)) {
            invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
    }

    @Override
    public Bundle saveToBundle() {
        Bundle b = new Bundle();
        b.putInt("AnimationSeed", mSeed);
        return b;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            // A bundle without the key gives SEED_NOT_SET, so onAddedTo draws a fresh seed.
            mSeed = bundle.getInt("AnimationSeed", SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }


    /**
     * Component which controls the animation of one cloud.
     */
    protected static class AnimatedCloud extends Image {
        private final Resources mRes;
        private final float mStartX;
        private final float mStartY;
        private float mOffsetX;

        /**
         * The distance in X direction between start and final destination.
         */
        private final float mDistanceX;
        /**
         * The distance in Y direction between start and final destination.
         */
        private final float mDistanceY;
        /**
         * The number of milliseconds the cloud takes to go from the start position to the end
         * position.
         */
        private final long mPeriodLength;
        private final long mPhase;
        // Used for detecting when the cloud has been through one period.
        private long mPeriod;
        private double mResizefactor;

        public AnimatedCloud(Resources res, Bitmap image, float startX, float startY, float distX, float distY, long period, long phase) {
            super(image);
            mRes = res;
            mStartX = startX;
            mStartY = startY;
            mDistanceX = distX;
            mDistanceY = distY;
            mPeriodLength = period;
            mPhase = phase;
            // Centered pivot for the resizing of the cloud
            setPivotPoint(0.5f, 0.5f);

            setPosition(startX, startY);

            setFiltering(true);
            mResizefactor = 1.0f;
        }

        public final void update(long now) {
            final long phasedTime = now + mPhase;
            // Offsets the phase so that the clouds start with the proper phase when the animation
            // is first started.
            final long period = phasedTime / mPeriodLength;
            // cunumber is the number of milliseconds into the current period.
            final long cunumber = phasedTime % mPeriodLength;
            // update the period
            if (period != mPeriod && mParent != null) {
                mPeriod = period;
                // Randomize the position after some time
                // Average shift is 10% to the left and then a random shift 20% that can go in
                // both directions.
                mOffsetX = (((now - cunumber) % 1499) / 1499.0f
                        * 0.2f - 0.1f) * mParent.getWidth();
            }
            // time is in [0, 1).
            final float time = (float) cunumber / mPeriodLength;

            final int alpha = calculateAlpha(time);
            setAlpha(alpha);

            final float x = mStartX + mOffsetX + mDistanceX * time;
            final float y = mStartY + mDistanceY * time;
            setPosition(x, y);
            //Scale the cloud size according to the screen size
            float scaleCloudSize = mRes.getFraction(R.fraction.scale_weather_graphics, 1, 0);

            //resize the cloud during the animation.
            final float stepSize = 1.0f;
            // At time 0 the scale is scaleCloudSize. At the midpoint, with mResizefactor 1, it is
            // scaleCloudSize / SCALE_FACTOR, so the cloud grows or shrinks toward mid-path and
            // back.
            setScaling(stepSize / SCALE_FACTOR *
                    (SCALE_FACTOR + (float) Math.sin(Math.PI*time*mResizefactor) * (stepSize - SCALE_FACTOR)) * scaleCloudSize);
        }

        private static int calculateAlpha(final float time) {
            // Times outside [0, 1] give full transparency.
            if (time < 0 || time > 1) {
                return 0;
            }
            // The cloud fades in over the first quarter, for example time 0.1 gives 102. It fades
            // out over the last quarter, for example time 0.9 gives about 149.
            if (time < 0.25f) {
                return (int) (255 * time * 4);
            }
            if (time > 0.75f) {
                return (int) (255 * Math.sin(Math.PI / 2 * (1 - time) * 4));
            }
            return 255;
        }

        public void setResizefactor(double resizefactor) {
            mResizefactor = resizefactor;
        }
    }
}
