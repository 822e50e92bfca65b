/*
 * Animates a mostly sunny scene: a rotating, pulsing ray image in a container laid out at the sun
 * position, and three drifting clouds. onAddedTo builds the ray image and, using a Random seeded
 * from mSeed, the cloud starting phases. onRecreate decodes bitmaps into the ray image and into
 * the clouds by child index, and onRelease clears them. Each scheduled onUpdate rotates and fades
 * the rays and advances the clouds, and the seed is carried through saveToBundle and
 * loadFromBundle.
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

/**
 * Mostly sunny component with rotating sun rays and drifting clouds.
 */
public class WideMostlySunny extends Component implements Scheduler.Task, Recreatable {

    private static final int SEED_NOT_SET = -1;

    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();

    private static final int UPDATES_PER_SECOND = 20;

    private static final float RAYS_1_ALPHA_AMPLITUDE = 0.20f;
    private static final int RAYS_1_ALPHA_PERIOD = 4000;
    private static final int RAYS_1_ROTATION_PERIOD = 40000;

    private final Resources mRes;
    private int mSeed = SEED_NOT_SET;
    private final Scheduler mScheduler;

    private final float mSunPosX;
    private final float mSunPosY;

    private Image3d mRays1;

    private Container mAnimatingClouds;

    /**
     * WideMostlySunny constructor.
     *
     * @param res The resources.
     * @param scheduler The scheduler.
     * @param sunPosX The sun position x.
     * @param sunPosY The sun position y.
     */
    public WideMostlySunny(final Resources res, final Scheduler scheduler, final float sunPosX,
            final float sunPosY) {

        mRes = res;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);

        final Container sun = new Container();
        addChild(sun);

        mRays1 = new Image3d();
        sun.addChild(mRays1);

        sun.layout(this, mSunPosX, mSunPosY);

        // A seed is drawn only if none was restored, in 1..999, so it never equals SEED_NOT_SET.
        if (mSeed == SEED_NOT_SET) {
            Random r = new Random();
            mSeed = r.nextInt(999) + 1;
        }
        final Random random = new Random(mSeed);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        float posX = parent.getWidth() * 0.5f;
        float posY = parent.getHeight() * 0.58f;
        float vX = parent.getWidth() * -0.47f;
        float vY = 0.1f * vX;
        // timeOffset fills the same argument slot as the period in WideHazySunshine: 33000, 28000
        // and 25000 for the three clouds. Each cloud's start is a random fraction of it, so a draw
        // of 0.5 gives 16500 for the first cloud.
        long timeOffset = 33000;

        final WideCloudy.AnimatedCloud c1 = new WideCloudy.AnimatedCloud(mRes, null, posX, posY,
                vX, vY, timeOffset, (long) (random.nextFloat() * timeOffset));

        posX = parent.getWidth() * 0.31f;
        posY = parent.getHeight() * 0.55f;
        vX = parent.getWidth() * -0.5f;
        vY = 0.2f * vX;
        timeOffset = 28000;

        final WideCloudy.AnimatedCloud c2 = new WideCloudy.AnimatedCloud(mRes, null, posX, posY,
                vX, vY, timeOffset, (long) (random.nextFloat() * timeOffset));

        posX = parent.getWidth() * 0.03f;
        posY = parent.getHeight() * 0.37f;
        vX = parent.getWidth() * -0.45f;
        vY = 0.3f * vX;
        timeOffset = 25000;

        final WideCloudy.AnimatedCloud c3 = new WideCloudy.AnimatedCloud(mRes, null, posX, posY,
                vX, vY, timeOffset, (long) (random.nextFloat() * timeOffset));

        // The reciprocal of the SCALE_FACTOR that onRecreate passes when decoding the cloud
        // bitmaps.
        final float scaling = 1.0f / SCALE_FACTOR;
        c1.setScaling(scaling);
        c2.setScaling(scaling);
        c3.setScaling(scaling);

        // All three clouds get the same resize factor of 0.8.
        c1.setResizefactor(0.8);
        c2.setResizefactor(0.8);
        c3.setResizefactor(0.8);

        // Child order 0, 1, 2 has to match the bitmaps that onRecreate assigns by index.
        mAnimatingClouds.addChild(c1);
        mAnimatingClouds.addChild(c2);
        mAnimatingClouds.addChild(c3);
    }

    @Override
    public void onRelease() {
        mRays1.setBitmap(null);

        final int num = mAnimatingClouds.getNbrChildren();
        for (int i = 0; i < num; i++) {
            final WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
            c.setBitmap(null);
        }
    }

    @Override
    public void onRecreate(final long timestamp) throws InterruptedException {

        Bitmap b = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_1);
        mRays1.setBitmap(b);
        // The ray scaling of 1.5 is set together with the bitmap here, not in onAddedTo.
        mRays1.setScaling(1.5f);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.a_cloudy_cloud_02, SCALE_FACTOR);
        WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(0);
        c.setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.a_partly_sunny_05, SCALE_FACTOR);
        c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(1);
        c.setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.a_light_cloud_05, SCALE_FACTOR);
        c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(2);
        c.setBitmap(b);

        update(timestamp);
    }

    @Override
    public void onDraw(final Canvas canvas, final float parentScaleX, final float parentScaleY) {
        // Component does not render anything.
    }

    private void update(final long timestamp) {

        // The angle is -t / 40000 * 360 degrees, one full turn every 40 s; for example, t = 10000
        // gives -90.
        mRays1.setRotation(0f, 0f, -timestamp
                / (float)RAYS_1_ROTATION_PERIOD * 360.0f);
        // Alpha is 0.8 + 0.2cos(2πt / 4000), with a 4 s period and a range of 0.6..1.0. At t =
        // 1000 it is 0.8, and at t = 2000 it is 0.6.
        final float alpha = (float)(RAYS_1_ALPHA_AMPLITUDE *
                Math.cos(timestamp / (float)RAYS_1_ALPHA_PERIOD * Math.PI * 2.0));
        mRays1.setAlphaf(0.8f + alpha);

        // Clouds advance only while the component has a parent.
        if (mParent != null) {
            int num = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < num; i++) {
                WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud) mAnimatingClouds.getChild(i);
                c.update(timestamp);
            }
        }
    }

    @Override
    public boolean onUpdate(final long timestamp) {
        update(timestamp);
        invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        final Bundle b = new Bundle();
        b.putInt("AnimationSeed", mSeed);
        return b;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        // Any non-null bundle is accepted. A missing key gives SEED_NOT_SET, so onAddedTo draws a
        // fresh seed.
        if (bundle != null) {
            mSeed = bundle.getInt("AnimationSeed", SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        // 1000 / 20 = 50 ms between updates.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this,
                1000L / UPDATES_PER_SECOND);
    }
}
