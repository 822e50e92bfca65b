/*
 * Animates a hazy night scene made of a star field, a colourised haze background and three clouds
 * drifting left. onAddedTo builds the children and fixes their geometry. onRecreate then loads
 * their bitmaps and applies the current time, and onRelease drops the bitmaps again. The random
 * seeds for stars and cloud timing are kept in fields and can be saved to and loaded from a
 * Bundle, so a recreated scene looks the same. startAnimation hands the component to the
 * scheduler, which calls onUpdate to move the stars and clouds.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Hazy night weather condition.
 */
public class HazyNight extends Component
        implements Scheduler.Task, Recreatable {

    /** Animation id.
     */
    private static final String NAME = HazyNight.class.getSimpleName();
    /** Scale factor for bitmap loading. */
    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    /**
     * These are the Bundle keys under which saveToBundle stores the two seeds and loadFromBundle
     * reads them back.
     */
    private static final String BUNDLE_STARS_SEED = "StarsSeed";
    private static final String BUNDLE_CLOUDS_SEED = "CloudsSeed";

    private static final int UPDATES_PER_SECOND = 10;

    /**
     * This value marks a seed that is still unchosen. Neither generator can produce it:
     * generateSeed picks from its fixed lists and the clouds seed is drawn from 1 to 999.
     */
    private static final int SEED_NOT_SET = -1;
    private int mStarsSeed = SEED_NOT_SET;
    private int mCloudsSeed = SEED_NOT_SET;

    private WideStars mStars;

    private Image mBigHaze;
    private Container mAnimatingClouds;
    private final Resources mRes;
    private final Scheduler mScheduler;
    private final float mMoonPosX;
    private final float mMoonPosY;
    private float mCloud1X;
    private float mCloud2X;
    private float mCloud3X;

    /**
     * Constructor.
     *
     * @param resources   android resources
     * @param scheduler   schedules updates
     * @param moonPosX    x position of moon to exclude stars drawing under it
     * @param moonPosY    y position of moon to exclude stars drawing under it
     */
    public HazyNight(final Resources resources, final Scheduler scheduler,
                     final float moonPosX, final float moonPosY) {
        super();
        mRes = resources;
        mScheduler = scheduler;

        mMoonPosX = moonPosX;
        mMoonPosY = moonPosY;
    }

    /**
     * Sets up the stars, the background and the clouds when added to the parent.
     *
     * @param parent The parent component.
     *
     */
    @Override
    public void onAddedTo(final Component parent) {
        super.onAddedTo(parent);

        // Seeds are chosen only when unset, so values set earlier by loadFromBundle take effect;
        // they must be loaded before this method runs.
        setSizeToParent(true);

        // Set up stars.
        if (mStarsSeed == SEED_NOT_SET) {
            mStarsSeed = generateSeed();
        }
        if (mCloudsSeed == SEED_NOT_SET) {
            final Random r = new Random();
            mCloudsSeed = r.nextInt(999) + 1;
        }


        mStars = new WideStars(mRes, mStarsSeed);
        // The stars are confined to a box inset by 2% on each side. The position given in the
        // constructor is marked as an empty area so that no stars are placed under the moon.
        mStars.setBounds(0.02f, 0.02f, 0.96f, 0.96f);
        mStars.setupStaticStars(7, 7, 0, 0.3f, 0.60f);

        mStars.setPlacementEmptyArea(mMoonPosX, mMoonPosY);

        addChild(mStars);

        // Set up background.
        mBigHaze = new Image();
        addChild(mBigHaze);

        // In a mirrored parent the clouds start further left, at -20%, -10% and 0% of the width
        // instead of 45%, 35% and 25%, and the star layout is mirrored as well.
        if (parent.isMirrored()) {
            mCloud1X = -0.20f;
            mCloud2X = -0.10f;
            mCloud3X = 0f;

            mStars.mirrorLayout();
        } else {
            mCloud1X = 0.45f;
            mCloud2X = 0.35f;
            mCloud3X = 0.25f;
        }

        // Set up animation for the clouds.
        final Random cloudsRandom = new Random(mCloudsSeed);
        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);


        // The cloud geometry is taken from the parent's size at the moment the component is added.
        // For example, with a width of 1000 and no mirroring, cloud 1 starts at x=450 and moves by
        // -300 in x and -15 in y over 26000 ms, starting from an offset between 0 and 26000 ms.
        float startPosX = parent.getWidth() * mCloud1X;
        float startPosY = parent.getHeight() * 0.17f;
        float distX = parent.getWidth() * -0.3f;
        float distY = distX * 0.05f;

        long duration = 26000;
        long offset = (long) (duration * cloudsRandom.nextFloat());

        WideCloudy.AnimatedCloud cloud1 = new WideCloudy.AnimatedCloud(mRes, null,
                startPosX, startPosY, distX, distY, duration, offset);

        startPosX = parent.getWidth() * mCloud2X;
        startPosY = parent.getHeight() * 0.21f;
        distX = parent.getWidth() * -0.35f;
        distY = distX * 0.10f;

        duration = 23000;
        offset = (long) (duration * cloudsRandom.nextFloat());

        WideCloudy.AnimatedCloud cloud2 = new WideCloudy.AnimatedCloud(mRes, null,
                startPosX, startPosY, distX, distY, duration, offset);

        startPosX = parent.getWidth() * mCloud3X;
        startPosY = parent.getHeight() * 0.23f;
        distX = parent.getWidth() * -0.37f;
        distY = distX * 0.2f;

        duration = 20000;
        offset = (long) (duration * cloudsRandom.nextFloat());

        WideCloudy.AnimatedCloud cloud3 = new WideCloudy.AnimatedCloud(mRes, null,
                startPosX, startPosY, distX, distY, duration, offset);

        // The clouds are drawn at the inverse of the factor their bitmaps are decoded with in
        // onRecreate; a factor of 0.5 gives a scaling of 2.
        final float descaleFactor = 1 / (SCALE_FACTOR);

        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);

        // Clouds must be added in this order, because onRecreate sets their bitmaps by child index
        // 0, 1 and 2.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
    }

    /**
     * Generate a reasonably good seed.
     * @return a seed for the stars
     */
    private int generateSeed() {
        final int[] PREFERRED_SEEDS = {10001, 10024, 10034, 10038, 10045, 10046};

        final int[] BACKUP_SEEDS = {10003, 10006, 10007, 10011, 10017, 10019, 10023, 10028, 10030,
                10033, 10037, 10039, 10041, 10042, 10043, 10047, 10048, 10049};

        final Random random = new Random();

        //50% preferred, 50% others
        if (random.nextBoolean()) {
            final int random1 = random.nextInt(PREFERRED_SEEDS.length);
            return PREFERRED_SEEDS[random1];
        } else {
            final int random2 = random.nextInt(BACKUP_SEEDS.length);
            return BACKUP_SEEDS[random2];
        }
    }

    @Override
    public void onRelease() {
        // Only bitmaps are dropped here; the children stay in place so that onRecreate can fill
        // them again. This requires onAddedTo to have run.
        mStars.onRelease();
        mBigHaze.setBitmap(null);
        for (int i = 0, l = mAnimatingClouds.getNbrChildren(); i < l; i++) {
            ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i)).setBitmap(null);
        }
    }

    @Override
    public void onRecreate(final long time) throws InterruptedException {
        // Load the stars.
        mStars.onRecreate(time);

        // The interrupt is checked between bitmap decodes so that a cancelled recreation stops
        // early and throws InterruptedException.
        Utils.checkInterrupt();

        Bitmap bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.hazy_sunshine_cloud01, 240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(0)).setBitmap(bitmap);

        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.hazy_sunshine_cloud02, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(1)).setBitmap(bitmap);

        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes,
                R.drawable.hazy_sunshine_cloud03, 240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(2)).setBitmap(bitmap);

        // Background haze.
        final int skyColor = Color.argb(255, 187, 187, 187);
        Utils.checkInterrupt();
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_haze_night_bg, 160);
        Utils.checkInterrupt();
        bitmap = Elements.createColorizedBitmap(bitmap, skyColor);

        // Scale up the background if it is smaller than the component.
        boolean needScaling = false;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The haze background is stretched in each dimension where it is smaller than the
        // component, and a dimension that is already large enough is kept. For example, a 300x200
        // bitmap on a 480x160 component becomes 480x200.
        if (bitmap.getWidth() < getWidth()) {
            needScaling = true;
            w = (int) getWidth();
        }
        if (bitmap.getHeight() < getHeight()) {
            needScaling = true;
            h = (int) getHeight();
        }

        if (needScaling) {
            Utils.checkInterrupt();
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        mBigHaze.setBitmap(bitmap);

        // Stars and clouds are placed at the requested time before the first draw.
        update(time);
    }

    private boolean update(final long time) {
        boolean redraw = false;
        // Positions are updated and a redraw is requested only while the component has a parent.
        if (mParent != null) {

            mStars.update(time);
            for (int i = 0, l = mAnimatingClouds.getNbrChildren(); i < l; i++) {
                ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i)).update(time);
            }
            redraw = true;
        }
        return redraw;
    }

    @Override
    public boolean onUpdate(final long time) {
        if (update(time)) {
            invalidate();
        }
        // True is returned on every update, whether or not anything was redrawn.
        return true;
    }

    @Override
    public void onDraw(final Canvas canvas, final float cx, final float cy) {

    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        // The delay is 1000 / UPDATES_PER_SECOND, which is 100 ms.
        mScheduler.scheduleDelayedTask(this,
                1000L / UPDATES_PER_SECOND);
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle b = new Bundle();
        b.putString("AnimationId", NAME);
        b.putInt(BUNDLE_STARS_SEED, mStarsSeed);
        b.putInt(BUNDLE_CLOUDS_SEED, mCloudsSeed);
        return b;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        if (bundle != null) {
            final String animationId = bundle.getString("AnimationId");
            // A bundle saved by a different animation id is ignored. A missing key yields
            // SEED_NOT_SET, so onAddedTo then generates a new seed.
            if (NAME.equals(animationId)) {
                mStarsSeed = bundle.getInt(BUNDLE_STARS_SEED, SEED_NOT_SET);
                mCloudsSeed = bundle.getInt(BUNDLE_CLOUDS_SEED, SEED_NOT_SET);
            }
        }
    }
}
