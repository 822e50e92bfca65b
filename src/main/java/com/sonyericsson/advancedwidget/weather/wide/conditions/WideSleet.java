/*
 * Builds a sleet scene from three child layers sharing one clock: a falling rain layer, a second
 * falling layer drawn with a bigger drop bitmap, and a running-drops layer. onAddedTo creates all
 * three, so it must run before onRecreate, onUpdate or onRelease. onRecreate loads their bitmaps
 * in turn and brings them to the current time, and onUpdate advances each and invalidates. The
 * running-drops seed is the only saved state, and it must be loaded before onAddedTo to take
 * effect.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Sleet
 * Falling rain + falling wet snow + running drops
 */
public class WideSleet extends Component implements Recreatable, Scheduler.Task {


    private static final String BUNDLE_KEY_RUNNINGDROPS_SEED = "RunningDropsSeed";
    private static final int SEED_NOT_SET = -1;
    private static final int UPDATES_PER_SECOND = 30;

    private final Resources mRes;
    private final Scheduler mScheduler;
    private WideRunningDrops mRunningDrops;
    private WideFallingRain mFallingRain;
    private WideFallingRain mFallingWetSnow;
    private int mRunningDropsSeed = SEED_NOT_SET;

    public WideSleet(Resources res, Scheduler scheduler) {
        mRes = res;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        if (mRunningDropsSeed == SEED_NOT_SET) {
            // nextInt(9999) + 1 lies in 1..9999, so a fresh seed never equals SEED_NOT_SET; a
            // loaded seed is kept.
            mRunningDropsSeed = new Random().nextInt(9999) + 1;
        }
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 30);
        mFallingRain.setAngle(6, 9);
        // The wet-snow layer is a second WideFallingRain using the a_raindrop_big drawable, with
        // half the rain's last argument and the same angle.
        mFallingWetSnow = new WideFallingRain(mRes, R.drawable.a_raindrop_big, 240, 15);
        mFallingWetSnow.setAngle(6, 9);
        // Big drops are off, so the drop layer builds 4 bitmap variants: medium and small, each
        // plain and mirrored.
        mRunningDrops = new WideRunningDrops(mRes, 3, true, true, false, mRunningDropsSeed);
        addChild(mFallingRain);
        addChild(mFallingWetSnow);
        addChild(mRunningDrops);
    }

    @Override
    public void onRelease() {
        mFallingRain.onRelease();
        mFallingWetSnow.onRelease();
        mRunningDrops.onRelease();
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        mFallingRain.onRecreate();
        Utils.checkInterrupt();
        mFallingWetSnow.onRecreate();
        Utils.checkInterrupt();
        mRunningDrops.onRecreate();
        // Moves all three layers to animationTime at once, so the first frames after reloading
        // match the clock.
        update(animationTime);
    }

    private void update(long time) {
        mFallingRain.update(time);
        mFallingWetSnow.update(time);
        mRunningDrops.update(time);
    }

    @Override
    public boolean onUpdate(long time) {
        update(time);
        invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_RUNNINGDROPS_SEED, mRunningDropsSeed);
        return bundle;
    }

    @Override
    public void loadFromBundle(Bundle state) {
        if (state != null) {
            mRunningDropsSeed = state.getInt(BUNDLE_KEY_RUNNINGDROPS_SEED, SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        mScheduler.updateTask(this);
        // Integer division gives a delay of 1000 / 30 = 33 ms.
        mScheduler.scheduleDelayedTask(this, 1000 / UPDATES_PER_SECOND);
    }
}
