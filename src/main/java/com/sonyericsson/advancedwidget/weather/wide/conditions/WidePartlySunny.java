/*
 * Builds a partly sunny scene: a sun container holding a ray image whose opacity pulses, plus four
 * clouds drifting across the parent. onAddedTo lays everything out from one seed, which
 * saveToBundle and loadFromBundle carry across restores. onRecreate decodes bitmaps into the ray
 * image and the clouds, and onRelease drops them. update can run from this component's own
 * scheduler through startAnimation and onUpdate, or be called by an owner when the component is
 * built without a scheduler, as WidePartlySunnyShowers does.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WidePartlySunny extends Component implements Scheduler.Task, Recreatable {

    /**
     * Public id of the ray image, so an owning component can find it with findById and insert its
     * own children next to it.
     */
    public static final String ANIMATION_RAYS_ID = "Rays";

    private static final int SEED_NOT_SET = -1;

    private Image3d mRays1;

    private Container mAnimatingClouds;

    /**
     * Seeds the Random that picks cloud start offsets; it is stored in the bundle so a restored
     * scene reproduces the same cloud phases.
     */
    private int mSeed = SEED_NOT_SET;

    private final Resources mRes;

    private final Scheduler mScheduler;

    private final float mSunPosX;

    private final float mSunPosY;

    private static final int UPDATES_PER_SECOND = 20;

    /**
     * Rays complete one brightness cycle every 4000 ms.
     */
    private static final int RAYS_1_ALPHA_PERIOD = 4000;

    /**
     * Swing of the ray alpha around 1 minus this amplitude, so alpha ranges from 0.2 to 1.0.
     */
    private static final float RAYS_1_ALPHA_AMPLITUDE = 0.40f;

    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    /**
     * Create a new forecast partly sunny
     *
     * @param res for creating elements
     * @param scheduler that manages animations
     * @param sunPosX Position of the sun
     * @param sunPosY Position of the sun
     */
    public WidePartlySunny(Resources res, Scheduler scheduler,
            float sunPosX, float sunPosY) {
        mRes = res;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    /**
     * Create a partly sunny component without its own scheduler
     *
     * @param res for creating elements
     * @param sunPosX Position of the sun
     * @param sunPosY Position of the sun
     */
    public WidePartlySunny(Resources res, float sunPosX, float sunPosY) {
        // The owner must call update on a component built this way, and startAnimation cannot be
        // used because no scheduler is held.
        this(res, null, sunPosX, sunPosY);
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        Container sun = new Container();
        addChild(sun);

        mRays1 = new Image3d();
        mRays1.setId(ANIMATION_RAYS_ID);
        sun.addChild(mRays1);
        // Places the sun container at the given sun position relative to this component.
        sun.layout(this, mSunPosX, mSunPosY);

        if (mSeed == SEED_NOT_SET) {
            Random r = new Random();
            // Gives 1 to 999, so a generated seed never equals SEED_NOT_SET.
            mSeed = r.nextInt(999) + 1;
        }
        Random random = new Random(mSeed);
        WideCloudy.AnimatedCloud cloud1;
        WideCloudy.AnimatedCloud cloud2;
        WideCloudy.AnimatedCloud cloud3;
        WideCloudy.AnimatedCloud cloud4;

        float startPosX;
        float startPosY;
        float distanceX;
        float distanceY;
        float startTimeFactor;
        long period;

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // Cloud geometry is in fractions of the parent size; on an 800 by 200 parent, cloud1
        // starts at (360, 80) and travels by (-320, -32) per 33000 ms period.
        startPosX = 0.45f * parent.getWidth();
        startPosY = 0.40f * parent.getHeight();
        distanceX = -0.40f * parent.getWidth();
        distanceY = distanceX * 0.1f;
        period = 33000;
        // One draw per cloud in fixed order; with the same mSeed each cloud gets the same start
        // offset, between 0 and its period.
        startTimeFactor = random.nextFloat();
        cloud1 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = 0.03f * parent.getWidth();
        startPosY = 0.35f * parent.getHeight();
        distanceX = -0.47f * parent.getWidth();
        distanceY = distanceX * 0.05f;
        period = 30000;
        startTimeFactor = random.nextFloat();
        cloud2 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = 0.25f * parent.getWidth();
        startPosY = 0.50f * parent.getHeight();
        distanceX = -0.55f * parent.getWidth();
        distanceY = distanceX * 0.2f;
        period = 28000;
        startTimeFactor = random.nextFloat();
        cloud3 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        startPosX = -0.19f * parent.getWidth();
        startPosY = 0.45f * parent.getHeight();
        distanceX = -0.40f * parent.getWidth();
        distanceY = distanceX * 0.25f;
        period = 24000;
        startTimeFactor = random.nextFloat();
        cloud4 =
                new WideCloudy.AnimatedCloud(mRes, null,
                        startPosX, startPosY, distanceX, distanceY,
                        period, (long) (period * startTimeFactor));

        // Inverse of the SCALE_FACTOR passed to decodeResource for the clouds in onRecreate.
        float descaleFactor = 1 / SCALE_FACTOR;
        cloud1.setScaling(descaleFactor);
        cloud2.setScaling(descaleFactor);
        cloud3.setScaling(descaleFactor);
        cloud4.setScaling(descaleFactor);

        cloud1.setResizefactor(0.8d);
        cloud2.setResizefactor(0.8d);
        cloud3.setResizefactor(0.8d);
        cloud4.setResizefactor(0.8d);

        // Add order sets the indexes onRecreate uses, so index 0 receives the first decoded cloud
        // bitmap.
        mAnimatingClouds.addChild(cloud1);
        mAnimatingClouds.addChild(cloud2);
        mAnimatingClouds.addChild(cloud3);
        mAnimatingClouds.addChild(cloud4);
    }

    @Override
    public void onRelease() {
        // Only bitmaps are dropped; the children remain so that onRecreate can refill them.
        mRays1.setBitmap(null);

        int nbrChildren = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            WideCloudy.AnimatedCloud cloud = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
            cloud.setBitmap(null);
        }
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        Bitmap bitmap;
        int i = 0;

        // Rays are decoded at their own fixed scale rather than SCALE_FACTOR, and no inverse
        // scaling is set on them.
        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_1,
                1.5f);
        mRays1.setBitmap(bitmap);
        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes,
            R.drawable.a_cloudy_cloud_03, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);
        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes,
            R.drawable.a_cloudy_cloud_01, 240, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);
        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes,
            R.drawable.a_partly_sunny_05, SCALE_FACTOR);
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);

        bitmap = BitmapUtils.decodeResource(mRes,
            R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);
        Utils.checkInterrupt();
        ((WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i++)).setBitmap(bitmap);

        // Without a scheduler the owner calls update itself after recreating, so the update is
        // skipped here.
        if (mScheduler != null) {
            update(animationTime);
        }
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        /* Do nothing */
    }

    public void update(long now) {
        // Alpha follows 0.6 + 0.4 cos(2π now / 4000): it is 1.0 at now = 0, 0.2 at 2000 ms and 1.0
        // again at 4000 ms.
        float alpha = (float) (RAYS_1_ALPHA_AMPLITUDE
                * Math.cos(now / (float) RAYS_1_ALPHA_PERIOD * Math.PI * 2));
        mRays1.setAlphaf((1 - RAYS_1_ALPHA_AMPLITUDE) + alpha);

        // Ray alpha updates even when detached, but the clouds only move while a parent is set.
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
        Bundle b = new Bundle();
        // Only the seed is saved, under a key with no class tag, so any bundle holding
        // AnimationSeed is accepted on load.
        b.putInt("AnimationSeed", mSeed);
        return b;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            // Must run before onAddedTo to take effect; a missing key resets the seed to
            // SEED_NOT_SET, so a new seed is generated.
            mSeed = bundle.getInt("AnimationSeed", SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        // Needs an instance built with the four-argument constructor, because mScheduler is null
        // otherwise.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 50);
    }

}
