/*
 * Builds a night scene of stars and six drifting clouds as child components sized to the parent.
 * onAddedTo settles both seeds and creates the children with positions and phases but no bitmaps.
 * onRecreate later decodes and tints the cloud bitmaps and hands them out by child index, and
 * onRelease clears them again. The scheduler drives onUpdate, which moves stars and clouds while
 * the component is attached. Seeds are saved to and loaded from a Bundle, so loadFromBundle must
 * run before onAddedTo for a restored scene to match, and onAddedTo must run before onRecreate,
 * onRelease or any update.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.conditions.WideCloudy.AnimatedCloud;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Cloudy night sky with stars and drifting clouds
 */
public class WideCloudyNight extends Component implements Scheduler.Task, Recreatable {
    /**
     * Sets the scheduling delay in startAnimation: 1000 / 20 gives 50 ms.
     */
    private static final int UPDATES_PER_SECOND = 20;
    /**
     * Stored under "AnimationId" so loadFromBundle can ignore bundles saved by other animations.
     */
    private static final String NAME = WideCloudyNight.class.getSimpleName();
    private static final String BUNDLE_STARS_SEED = "StarsSeed";
    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";
    /**
     * Real seeds are never -1: cloud seeds fall in 1..999 and star seeds come from the fixed
     * tables. This lets -1 mark "not yet chosen" and serve as the default for missing bundle keys.
     */
    private static final int SEED_NOT_SET = -1;

    /**
     * Cloud bitmaps are decoded with this factor, and the clouds are drawn at its inverse.
     */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private final Resources mRes;
    private final Scheduler mScheduler;
    /**
     * Passed to the stars as an area to keep empty.
     */
    private final float mMoonPosX;
    private final float mMoonPosY;
    private WideStars mStars;
    private Container mAnimatingClouds;
    private int mStarsSeed = SEED_NOT_SET;
    private int mCloudsSeed = SEED_NOT_SET;

    /**
     * @param res Resources use to get graphics
     * @param scheduler The scheduler used to schedule the update task.
     * @param moonPosX Where the moon is positioned (used for doing placement)
     * @param moonPosY Where the moon is positioned
     */
    public WideCloudyNight(Resources res, Scheduler scheduler, float moonPosX, float moonPosY) {
        mRes = res;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        setSizeToParent(true);

        // Seeds restored by loadFromBundle are kept, so a recreated scene gets the same stars and
        // cloud phases.
        if (mStarsSeed == SEED_NOT_SET) {
            mStarsSeed = generateSeed();
        }
        if (mCloudsSeed == SEED_NOT_SET) {
            Random r = new Random();
            // nextInt(999) gives 0..998, so the seed lies in 1..999 and never equals SEED_NOT_SET.
            mCloudsSeed = r.nextInt(999) + 1;
        }

        //Create and add stars
        mStars = new WideStars(mRes, mStarsSeed);
        mStars.setupStaticStars(5, 5, 0, 0.3f, 0.6f);
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars.setBounds(0.02f, 0.02f, 0.65f, 0.30f);

        addChild(mStars);

        // Stars are mirrored only when the parent is mirrored.
        if (parent.isMirrored()) {
            mStars.mirrorLayout();
        }

        // A seeded generator makes the three random phases below repeat for the same cloud seed.
        Random cloudsRandom = new Random(mCloudsSeed);
        //Create and add clouds
        float startPosX;
        float startPosY;

        float distanceX;
        float distanceY;

        long period;
        long phase;
        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);
        // Positions and travel are fractions of the parent size, so the parent must already be
        // sized. For example, with a width of 400, startPosX is 252, distanceX is -256 and
        // distanceY is -56.32.
        startPosX = parent.getWidth() * 0.63f;
        startPosY = parent.getHeight() * 0.58f;
        distanceX = parent.getWidth() * -0.64f;
        distanceY = distanceX * 0.22f;
        period = 32000L;
        // nextFloat lies in [0,1), so the phase lies in [0, period).
        phase = (long) (period * cloudsRandom.nextFloat()); //random phase to avoid sync
        AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);
        // The second cloud of each pair follows the same path, half a period apart. For example,
        // with a period of 32000 and a phase of 20000, it gets (16000 + 20000) % 32000 = 4000.
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);

        //middle big cloud
        startPosX = parent.getWidth() * 0.24f;
        startPosY = parent.getHeight() * 0.55f;
        distanceX = parent.getWidth() * -0.57f;
        distanceY = distanceX * 0.33f;
        period = 28000L;
        phase = (long) (period * cloudsRandom.nextFloat());
        AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud4 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);

        //left (offscreen) cloud
        startPosX = parent.getWidth() * -0.15f;
        startPosY = parent.getHeight() * 0.57f;
        distanceX = parent.getWidth() * -0.53f;
        distanceY = distanceX * 0.33f;
        period = 24000L;
        phase = (long) (period * cloudsRandom.nextFloat());
        AnimatedCloud cloud5 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);
        phase = (period / 2 + phase) % period;
        AnimatedCloud cloud6 = new WideCloudy.AnimatedCloud(
                mRes, null, startPosX, startPosY, distanceX, distanceY, period, phase);

        //undo the wide scale factor the cloud bitmaps are decoded with
        float descaleFactor = 1.0f / SCALE_FACTOR;
        // Each of the six clouds gets the same inverse scale.
        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);
        cloud4.setScaling(descaleFactor);
        cloud5.setScaling(descaleFactor);
        cloud6.setScaling(descaleFactor);

        // The order of addChild matters, because onRecreate assigns bitmaps by child index 0..5.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);
        mAnimatingClouds.addChild(cloud5);
        mAnimatingClouds.addChild(cloud6);
    }

    /**
     * A coin flip picks the preferred table, or else the backup table, and then a uniform entry
     * from it. Each preferred seed therefore has a chance of 1/12, and each backup seed 1/26.
     */
    private int generateSeed() {
        int[] PREFERRED_SEEDS = {10000, 10003, 10006, 10019, 10022, 10023};
        int[] BACKUP_SEEDS = {10001, 10007, 10013, 10015, 10024, 10028, 10030, 10031, 10033, 10034,
                10037, 10038, 10039};

        Random random = new Random();
        if (random.nextBoolean()) {
            int i = random.nextInt(PREFERRED_SEEDS.length);
            return PREFERRED_SEEDS[i];
        }
        int i = random.nextInt(BACKUP_SEEDS.length);
        return BACKUP_SEEDS[i];
    }

    /**
     * Only the bitmaps are dropped. The cloud children stay in place, so onRecreate can refill
     * them by index.
     */
    @Override
    public void onRelease() {
        mStars.onRelease();
        final int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    /**
     * Interrupts are checked before each decode and tint, so a cancelled recreation stops between
     * the costly steps.
     */
    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        mStars.onRecreate(animationTime);

        int i = 0;
        Bitmap cloudBig;
        Bitmap cloudMedium;

        //Big over city scape cloud
        int cloudColor = 0xFF999999;
        Utils.checkInterrupt();
        cloudBig = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        Utils.checkInterrupt();
        cloudMedium = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_01, 240,
                SCALE_FACTOR);
        Utils.checkInterrupt();
        // Both of the first clouds are tinted opaque grey. The tinted bitmaps replace the decoded
        // ones, and they go to children 0 and 1.
        cloudBig = Elements.createColorizedBitmap(cloudBig, cloudColor);
        Utils.checkInterrupt();
        cloudMedium = Elements.createColorizedBitmap(cloudMedium, cloudColor);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBig);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudMedium);

        //White moon clouds
        Utils.checkInterrupt();
        // Children 2 to 5 get these two bitmaps in the order big, medium, medium, big. Each
        // half-period pair therefore shows one cloud of each size.
        cloudBig = BitmapUtils.decodeResource(mRes, R.drawable.a_mostly_cloudy_night_cloud_01,
                SCALE_FACTOR);
        Utils.checkInterrupt();
        cloudMedium = BitmapUtils.decodeResource(mRes, R.drawable.a_mostly_cloudy_night_cloud_02,
                SCALE_FACTOR);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBig);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudMedium);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudMedium);
        ((AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBig);

        // Positions the stars and clouds for the current time, so the new bitmaps appear in place
        // at once.
        update(animationTime);
    }

    /**
     * Reports a change only while the component is attached. With no parent, nothing moves and no
     * redraw is asked for.
     */
    private boolean update(long now) {
        boolean needsRedraw = false;
        if (mParent != null) {
            mStars.update(now);

            final int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                AnimatedCloud cloud = (AnimatedCloud)mAnimatingClouds.getChild(i);
                cloud.update(now);
            }
            needsRedraw = true;
        }
        return needsRedraw;
    }

    /**
     * Invalidates only when update reports movement.
     */
    @Override
    public boolean onUpdate(long now) {
        if (update(now)) {
            invalidate();
        }
        return true;
    }

    /**
     * The stars and clouds are child components and draw themselves.
     */
    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
        //nothing to render, all is handled by child components
    }

    /**
     * Only the animation name and the two seeds are saved. Positions can be rebuilt from the
     * seeds.
     */
    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("AnimationId", NAME);
        bundle.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        bundle.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            String name = bundle.getString("AnimationId");
            // A bundle from another animation leaves the current seeds untouched.
            if (NAME.equals(name)) {
                // Missing keys give SEED_NOT_SET, so onAddedTo generates a fresh seed.
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }

    /**
     * Hands this task to the scheduler and then schedules it 50 ms later, which is 1000 /
     * UPDATES_PER_SECOND.
     */
    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }
}
