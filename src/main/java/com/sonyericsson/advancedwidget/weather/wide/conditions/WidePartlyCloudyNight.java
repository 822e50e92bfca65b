/*
 * Builds a night scene of partly cloudy weather: two layers of static stars and five clouds that
 * drift across the parent, all sized to the parent. onAddedTo lays out the children from two
 * seeds. loadFromBundle can supply those seeds beforehand and saveToBundle stores them, so a
 * restored scene gets the same stars and cloud timing. onRecreate decodes the cloud bitmaps and
 * hands them to the clouds in the order they were added, and onRelease drops them again. Once
 * startAnimation registers with the scheduler, each onUpdate moves every cloud to the given time
 * and invalidates.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WidePartlyCloudyNight extends Component implements Scheduler.Task, Recreatable {

    private static final String NAME = WidePartlyCloudyNight.class.getSimpleName();

    private static final String BUNDLE_STARS_SEED = "StarsSeed";

    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";

    /**
     * Marks a seed as not yet chosen; both kinds of generated seed are positive, so this value
     * only appears before onAddedTo or after loading a bundle that lacks the key.
     */
    private static final int SEED_NOT_SET = -1;

    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private static final int UPDATES_PER_SECOND = 20;

    private final Resources mRes;

    private final Scheduler mScheduler;

    private WideStars mStars;

    private WideStars mStars2;

    private Container mAnimatingClouds;

    private final float mMoonPosX;

    private final float mMoonPosY;

    /**
     * Selects the star layout that mStars gets; it is saved and loaded so a restored scene shows
     * the same stars.
     */
    private int mStarsSeed = SEED_NOT_SET;

    /**
     * Seeds the Random that picks each cloud's start offset, so the same seed reproduces the same
     * cloud phases.
     */
    private int mCloudsSeed = SEED_NOT_SET;

    /**
     * Create a new forecast partly cloudy night
     * 
     * @param res for creating elements
     * @param scheduler that manages animations
     * @param moonPosX Position of the moon
     * @param moonPosY Position of the moon
     */
    public WidePartlyCloudyNight(Resources res, Scheduler scheduler,
            float moonPosX, float moonPosY) {
        mRes = res;
        mScheduler = scheduler;
        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);

        setSizeToParent(true);

        // Create Stars
        if (mStarsSeed == SEED_NOT_SET) {
            mStarsSeed = generateSeed();
        }
        if (mCloudsSeed == SEED_NOT_SET) {
            Random r = new Random();
            // nextInt(999) + 1 yields 1 to 999, so a fresh seed can never equal SEED_NOT_SET.
            mCloudsSeed = r.nextInt(999) + 1;
        }
        // Both seeds are settled by this point, so loadFromBundle must run before the component is
        // added for saved seeds to take effect.
        mStars = new WideStars(mRes, mStarsSeed);
        mStars.setupStaticStars(5, 5, 1, 0.5f, 0.8f);
        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars.setBounds(0.02f, 0.02f, 0.96f, 0.40f);

        // The second star layer always uses the same fixed seed, so only mStars varies between
        // scenes, and this layer's seed is not saved.
        mStars2 = new WideStars(mRes, 10019);
        mStars2.setupStaticStars(2, 2, 0, 0.4f, 0.7f);
        mStars2.setPlacementEmptyArea(mMoonPosX, mMoonPosY);
        mStars2.setBounds(0.00f, 0.4f, 0.4f, 0.4f);

        addChild(mStars);
        addChild(mStars2);

        // Mirroring happens only when the parent reports a mirrored layout, and only after both
        // star layers are added.
        if (parent.isMirrored()) {
            mStars.mirrorLayout();
            mStars2.mirrorLayout();
        }

        // Create clouds
        Random cloudsRandom = new Random(mCloudsSeed);
        WideCloudy.AnimatedCloud cloud1;
        WideCloudy.AnimatedCloud cloud2;
        WideCloudy.AnimatedCloud cloud3;
        WideCloudy.AnimatedCloud cloud4;
        WideCloudy.AnimatedCloud cloud5;

        float startPosX;
        float startPosY;
        float distanceX;
        float distanceY;
        float startTimeFactor;
        long period;

        // All clouds live in one container so that onRelease, onRecreate and update can walk them
        // by index.
        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // Positions and travel distances are fractions of the parent size, and each vertical drift
        // is a fraction of the horizontal one; for an 800 by 200 parent, cloud1 starts at (400,
        // 70) and moves by (-360, -18) over its period.
        startPosX = 0.50f * parent.getWidth();
        startPosY = 0.35f * parent.getHeight();
        distanceX = -0.45f * parent.getWidth();
        distanceY = distanceX * 0.05f;
        period = 33000;
        // Draws from cloudsRandom in a fixed order, one draw per cloud, so reordering these blocks
        // changes which offset each cloud gets; a factor of 0.5 on a 33000 ms period starts the
        // cloud 16500 ms into its path.
        startTimeFactor = cloudsRandom.nextFloat();
        cloud1 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = -0.20f * parent.getWidth();
        startPosY = 0.20f * parent.getHeight();
        distanceX = -0.39f * parent.getWidth();
        distanceY = distanceX * 0.1f;
        period = 29000;
        startTimeFactor = cloudsRandom.nextFloat();
        cloud2 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = 0.37f * parent.getWidth();
        startPosY = 0.25f * parent.getHeight();
        distanceX = -0.34f * parent.getWidth();
        distanceY = distanceX * 0.15f;
        period = 26000;
        startTimeFactor = cloudsRandom.nextFloat();
        cloud3 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = 0.24f * parent.getWidth();
        startPosY = 0.55f * parent.getHeight();
        distanceX = -0.31f * parent.getWidth();
        distanceY = distanceX * 0.25f;
        period = 24000;
        startTimeFactor = cloudsRandom.nextFloat();
        cloud4 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = 0.03f * parent.getWidth();
        startPosY = 0.37f * parent.getHeight();
        distanceX = -0.30f * parent.getWidth();
        distanceY = distanceX * 0.2f;
        period = 23000;
        startTimeFactor = cloudsRandom.nextFloat();
        cloud5 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        // Inverse of the SCALE_FACTOR passed to decodeResource in onRecreate, so a factor of 0.5
        // gives each cloud a scaling of 2.
        float descaleFactor = 1 / SCALE_FACTOR;
        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);
        cloud4.setScaling(descaleFactor);
        cloud5.setScaling(descaleFactor);

        cloud1.setResizefactor(0.8d);
        cloud2.setResizefactor(0.8d);
        cloud3.setResizefactor(0.8d);
        cloud4.setResizefactor(0.8d);
        cloud5.setResizefactor(0.8d);

        // The add order fixes the child indexes that onRecreate uses to hand out bitmaps, from
        // index 0 for cloud1 to index 4 for cloud5.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);
        mAnimatingClouds.addChild(cloud5);
    }

    /**
     * Pick a random star seed, taken from the preferred seeds half of the time
     * and from the backup seeds otherwise.
     *
     * @return A random seed to use for generating stars.
     */
    private int generateSeed() {
        final int[] PREFERRED_SEEDS = {10010, 10019, 10024, 10028, 10044};
        final int[] BACKUP_SEEDS = {10003, 10005, 10007, 10015, 10016, 10017, 10020, 10022, 10023,
                10030, 10031, 10036, 10039, 10040, 10041};
        int seed;
        Random random = new Random();

        // An unseeded Random is used, so each call can return a different seed; repeatability
        // comes only from keeping the result in mStarsSeed.
        if (random.nextBoolean()) {
            seed = PREFERRED_SEEDS[random.nextInt(PREFERRED_SEEDS.length)];
        } else {
            seed = BACKUP_SEEDS[random.nextInt(BACKUP_SEEDS.length)];
        }

        return seed;
    }

    @Override
    public void onRelease() {
        // Only bitmaps are released; the star and cloud children stay in place so onRecreate can
        // refill them, which needs onAddedTo to have run first.
        mStars.onRelease();
        mStars2.onRelease();

        int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            // Every child of mAnimatingClouds is cast to AnimatedCloud, which holds because
            // onAddedTo adds nothing else to it.
            WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        // Interrupt checks sit between the steps so that a cancelled recreation stops before the
        // next costly decode.
        mStars.onRecreate(animationTime);
        Utils.checkInterrupt();
        mStars2.onRecreate(animationTime);
        final int CLOUD_COLOUR = 0xFF999999;
        int i = 0;

        Bitmap cloudBitmap;
        Utils.checkInterrupt();
        // Each bitmap goes to the next cloud index in add order, so the first two decoded images
        // go to cloud1 and cloud2; only these two are colorized.
        cloudBitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        Utils.checkInterrupt();
        cloudBitmap = Elements.createColorizedBitmap(cloudBitmap, CLOUD_COLOUR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBitmap);
        Utils.checkInterrupt();

        cloudBitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_01,
                240, SCALE_FACTOR);
        Utils.checkInterrupt();
        cloudBitmap = Elements.createColorizedBitmap(cloudBitmap, CLOUD_COLOUR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBitmap);
        Utils.checkInterrupt();

        cloudBitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_05, 240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBitmap);
        Utils.checkInterrupt();

        cloudBitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_01, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBitmap);
        Utils.checkInterrupt();

        cloudBitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.a_mostly_cloudy_night_cloud_02, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(cloudBitmap);

        // Moves the clouds to animationTime at once, so the first frame after recreation already
        // shows them in place.
        update(animationTime);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        /* Do nothing */
    }

    /**
     * Update animations
     * 
     * @param now the current time
     */
    private void update(long now) {
        // Clouds are only advanced while the component has a parent.
        if (mParent != null) {

            int nbrChildren = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
                cloud.update(now);
            }
        }
    }

    @Override
    public boolean onUpdate(long now) {
        update(now);
        invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        // Tags the bundle with this class's simple name so that loadFromBundle ignores a bundle
        // saved by another animation.
        bundle.putString("AnimationId", NAME);
        bundle.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        bundle.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            final String name = bundle.getString("AnimationId");
            if (NAME.equals(name)) {
                // A missing key falls back to SEED_NOT_SET, which makes onAddedTo generate a fresh
                // seed.
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }

    @Override
    public void startAnimation() {
        // Needs a non-null scheduler; the task is registered, and its first run is requested 50 ms
        // later.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 50);
    }

}
