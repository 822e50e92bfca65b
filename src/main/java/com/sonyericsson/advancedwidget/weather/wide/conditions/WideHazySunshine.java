/*
 * Animates a hazy sun: four faint reflections circle small ellipses around a container set near
 * the sun position, while two clouds drift across. onAddedTo builds the reflections and clouds,
 * takes mirrored or normal offsets from the parent, and seeds the cloud phases from mSeed.
 * onRecreate decodes the bitmaps and onRelease drops them. Each scheduled onUpdate recomputes
 * reflection positions and alpha and advances the clouds, and the seed is kept through
 * saveToBundle and loadFromBundle.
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
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WideHazySunshine extends Component implements Scheduler.Task, Recreatable {

    private static final int SEED_NOT_SET = -1;

    private static final float SCALE_FACTOR = BitmapUtils.getWideScaleFactor();
    private static final int UPDATES_PER_SECOND = 10;

    private final Resources mRes;
    private int mSeed = SEED_NOT_SET;
    private final Scheduler mScheduler;

    private final float mSunPosX;
    private final float mSunPosY;

    private Container mHazySunCenter;
    private Container mAnimatingClouds;

    private Image mSunreflect1;
    private Image mSunreflect2;
    private Image mSunreflect3;
    private Image mSunreflect4;

    private float mCloud1X;
    private float mCloud2X;
    private float mReflect1X;
    private float mReflect2X;
    private float mReflect3X;
    private float mReflect4X;

    /**
     * Phase added inside the alpha formula: π when not mirrored and 0 when mirrored. This changes
     * the brightness curve from |sin| to |cos| of the half angle, shifting its peaks by half a
     * cycle.
     */
    private float mLRMaxPos;

    /**
     * WideHazySunshine constructor.
     *
     * @param res The resources.
     * @param scheduler The scheduler.
     * @param sunPosX The sun position x.
     * @param sunPosY The sun position y.
     */
    public WideHazySunshine(final Resources res, final Scheduler scheduler, final float sunPosX,
            final float sunPosY) {

        mRes = res;
        mScheduler = scheduler;
        mSunPosX = sunPosX;
        mSunPosY = sunPosY;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);
        // Used only for the first reflection placement; every later placement uses the scheduler's
        // timestamp.
        long now = System.currentTimeMillis();

        mHazySunCenter = new Container();
        addChild(mHazySunCenter);
        // The reflection center is shifted by +0.023 in x and -0.02 in y from the sun position,
        // and all reflection positions are relative to it.
        mHazySunCenter.layoutInside(this, mSunPosX + 0.023f, mSunPosY - 0.02f);

        // Mirroring flips the sign of each reflection's horizontal offset and changes the cloud
        // start points, so 0.45 and 0.07 of the width become -0.2 and 0.4.
        if (parent.isMirrored()) {
            mReflect1X = 0.3f;
            mReflect2X = 0.22f;
            mReflect3X = 0.15f;
            mReflect4X = -0.18f;
            mCloud1X = -0.2f;
            mCloud2X = 0.4f;
            mLRMaxPos = 0f;
        } else {
            mReflect1X = -0.3f;
            mReflect2X = -0.22f;
            mReflect3X = -0.15f;
            mReflect4X = 0.18f;
            mCloud1X = 0.45f;
            mCloud2X = 0.07f;
            mLRMaxPos = (float)Math.PI;
        }

        // Reflections 1 to 3 shrink from 0.8 to 0.4 and ride smaller ellipses, while reflection 4
        // at 0.5 sits on the opposite side of its orbit.
        mSunreflect1 = new Image();
        mSunreflect1.setScaling(0.8f);
        mSunreflect1.setFiltering(true);

        mSunreflect2 = new Image();
        mSunreflect2.setScaling(0.6f);
        mSunreflect2.setFiltering(true);

        mSunreflect3 = new Image();
        mSunreflect3.setScaling(0.4f);
        mSunreflect3.setFiltering(true);

        mSunreflect4 = new Image();
        mSunreflect4.setScaling(0.5f);
        mSunreflect4.setFiltering(true);

        // They are added in reverse order, so mSunreflect1 ends up as the last child of
        // mHazySunCenter.
        mHazySunCenter.addChild(mSunreflect4);
        mHazySunCenter.addChild(mSunreflect3);
        mHazySunCenter.addChild(mSunreflect2);
        mHazySunCenter.addChild(mSunreflect1);

        setReflectionPositions(now);

        // A seed is drawn only if none was restored, in 1..999, so it never equals SEED_NOT_SET.
        if (mSeed == SEED_NOT_SET) {
            Random r = new Random();
            mSeed = r.nextInt(999) + 1;
        }
        Random random = new Random(mSeed);

        mAnimatingClouds = new Container();
        addChild(mAnimatingClouds);
        mAnimatingClouds.setSizeToParent(true);

        // Cloud 1 starts at mCloud1X of the width and 20% down the height, with vX = -0.4 * width
        // and vY = 0.05 * vX. It gets a 26000 period and a random fraction of it as its start,
        // which repeats for a given seed.
        float posX = parent.getWidth() * mCloud1X;
        float posY = parent.getHeight() * 0.2f;
        float vX = parent.getWidth() * -0.4f;
        float vY = 0.05f * vX;
        long period = 26000;

        WideCloudy.AnimatedCloud c1 = new WideCloudy.AnimatedCloud(mRes, null, posX, posY, vX, vY,
                period, (long)(period * random.nextFloat()));

        posX = parent.getWidth() * mCloud2X;
        posY = parent.getHeight() * 0.28f;
        vX = parent.getWidth() * -0.47f;
        vY = 0.2f * vX;
        period = 23000;

        WideCloudy.AnimatedCloud c2 = new WideCloudy.AnimatedCloud(mRes, null, posX, posY, vX, vY,
                period, (long)(period * random.nextFloat()));

        // The reciprocal of the SCALE_FACTOR that onRecreate passes when decoding the cloud
        // bitmaps.
        float scaling = 1.0f / SCALE_FACTOR;
        c1.setScaling(scaling);
        c2.setScaling(scaling);

        mAnimatingClouds.addChild(c1);
        mAnimatingClouds.addChild(c2);
    }

    @Override
    public void onRelease() {
        mSunreflect1.setBitmap(null);
        mSunreflect2.setBitmap(null);
        mSunreflect3.setBitmap(null);
        mSunreflect4.setBitmap(null);

        // Cloud bitmaps are cleared only while a parent is set, while the reflection bitmaps above
        // are always cleared.
        if (mParent != null) {
            int num = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < num; i++) {
                WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
                c.setBitmap(null);
            }
        }
    }

    @Override
    public void onRecreate(final long timestamp) throws InterruptedException {

        // One decoded bitmap is shared by all four reflections, which differ only in scaling and
        // position.
        Bitmap b = BitmapUtils.decodeResource(mRes, R.drawable.a_sunreflect_01, 240);
        mSunreflect1.setBitmap(b);
        mSunreflect2.setBitmap(b);
        mSunreflect3.setBitmap(b);
        mSunreflect4.setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud01, 160, SCALE_FACTOR);
        WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(0);
        c.setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.hazy_sunshine_cloud03, 160, SCALE_FACTOR);
        c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(1);
        c.setBitmap(b);

        // Applies the current positions at once, so the reloaded images do not wait for the next
        // tick.
        update(timestamp);
    }

    private void update(final long timestamp) {

        setReflectionPositions(timestamp);

        // Clouds advance only while the component has a parent.
        if (mParent != null) {
            int num = mAnimatingClouds.getNbrChildren();
            for (int i = 0; i < num; i++) {
                WideCloudy.AnimatedCloud c = (WideCloudy.AnimatedCloud)mAnimatingClouds.getChild(i);
                c.update(timestamp);
            }
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final float parentScaleX, final float parentScaleY) {
        // Component does not render anything.
    }

    @Override
    public boolean onUpdate(final long timestamp) {
        update(timestamp);
        invalidate();
        return true;
    }

    void setReflectionPositions(final long timestamp) {
        // Reflections circle on small ellipses scaled by the component width.
        final float mult = getWidth();

        // timeNorm grows by 0.00035 rad per ms, so one orbit takes 2π / 0.00035 ≈ 17950 ms, about
        // 18 s.
        double timeNorm = timestamp * 0.00035d;

        // Alpha stays within 0.25..0.9 and is shared by all four reflections. With the half angle
        // inside |cos|, it has the same period as the orbit. At t = 0 and not mirrored, cos(0.5(π
        // - 0.2)) ≈ 0.100, giving alpha ≈ 0.315; mirrored, cos(-0.1) ≈ 0.995, giving ≈ 0.897.
        float alpha = 0.25f + 0.65f * Math.abs(
                (float)Math.cos(0.50d * (mLRMaxPos - 0.20d + timeNorm)));

        // Reflections 1 to 3 share the phase π - 0.2, and their radii keep a 3:1 ratio of x to y
        // (0.076 : 0.0253). At t = 0 and not mirrored: x = (-0.3 + 0.076cos(π - 0.2))w ≈ -0.3745w
        // and y = (0.06 + 0.0253sin(π - 0.2))w ≈ 0.065w, relative to mHazySunCenter.
        mSunreflect1.setPosition((mReflect1X +
                (float)(0.0760d * Math.cos(Math.PI - 0.2d + timeNorm))) * mult,
                (0.060f + (float)(0.0253d * Math.sin(Math.PI - 0.2d + timeNorm))) * mult);
        mSunreflect1.setAlphaf(alpha);

        mSunreflect2.setPosition((mReflect2X +
                (float)(0.0540d * Math.cos(Math.PI - 0.2d + timeNorm))) * mult,
                (0.044f + (float)(0.0180d * Math.sin(Math.PI - 0.2d + timeNorm))) * mult);
        mSunreflect2.setAlphaf(alpha);

        mSunreflect3.setPosition((mReflect3X +
                (float)(0.0400d * Math.cos(Math.PI - 0.2d + timeNorm))) * mult,
                (0.030f + (float)(0.0133d * Math.sin(Math.PI - 0.2d + timeNorm))) * mult);
        mSunreflect3.setAlphaf(alpha);

        // The phase timeNorm - 0.2 differs by π from the others, so reflection 4 always sits at
        // the opposite point of its ellipse.
        mSunreflect4.setPosition((mReflect4X +
                (float)(0.0560d * Math.cos(timeNorm - 0.2d))) * mult,
                (-0.036f + (float)(0.0187d * Math.sin(timeNorm - 0.2d))) * mult);
        mSunreflect4.setAlphaf(alpha);
    }

    @Override
    public Bundle saveToBundle() {
        Bundle b = new Bundle();
        // Only the seed is saved, with no animation id.
        b.putInt("AnimationSeed", mSeed);
        return b;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        // Any non-null bundle is accepted. A missing key gives SEED_NOT_SET, so onAddedTo draws a
        // new seed; this has to happen before onAddedTo to take effect.
        if (bundle != null) {
            mSeed = bundle.getInt("AnimationSeed", SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        // 1000 / 10 = 100 ms between updates.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this,
                1000L / UPDATES_PER_SECOND);
    }

}
