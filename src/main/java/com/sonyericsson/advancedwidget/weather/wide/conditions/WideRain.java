/*
 * Builds a rain scene from two child layers, a WideFallingRain and a WideRunningDrops, and drives
 * both from one clock. onAddedTo creates the children, so it must run before onRecreate, onUpdate
 * or onRelease. onRecreate loads their bitmaps, and onUpdate moves both to the given time and
 * invalidates. The running-drops seed is the only saved state, and loadFromBundle must run before
 * onAddedTo for a restored seed to reach the drop layer, which then repeats the same drop layout.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

/**
 * Rain
 * Falling rain + running drops
 */
public class WideRain extends Component implements Scheduler.Task, Recreatable {

    private static final String BUNDLE_KEY_RUNNINGDROPS_SEED = "RunningDropsSeed";
    private static final int SEED_NOT_SET = -1;
    private static final int UPDATES_PER_SECOND = 30;

    private WideFallingRain mFallingRain;
    private WideRunningDrops mRunningDrops;
    private final Resources mRes;
    private final Scheduler mScheduler;
    private int mRunningDropsSeed = SEED_NOT_SET;

    public WideRain(Resources res, Scheduler scheduler) {
        mRes = res;
        mScheduler = scheduler;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);

        // nextInt(9999) + 1 lies in 1..9999, so a fresh seed can never equal SEED_NOT_SET; a seed
        // loaded from a bundle is kept as it is.
        if (mRunningDropsSeed == SEED_NOT_SET) {
            mRunningDropsSeed = new Random().nextInt(9999) + 1;
        }
        mFallingRain = new WideFallingRain(mRes, R.drawable.a_raindrop_blur, 240, 60);
        mFallingRain.setAngle(6, 9);
        mRunningDrops = new WideRunningDrops(mRes, 10, true, true, true, mRunningDropsSeed);
        addChild(mFallingRain);
        addChild(mRunningDrops);
    }

    @Override
    public void onDraw(Canvas canvas, float translationX, float translationY) {
        // Children draw themselves
    }

    @Override
    public void onRelease() {
        mFallingRain.onRelease();
        mRunningDrops.onRelease();
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        mFallingRain.onRecreate();
        Utils.checkInterrupt();
        mRunningDrops.onRecreate();
        // Moves both layers to animationTime at once, so the frames shown after reloading match
        // the clock instead of the start of the animation.
        update(animationTime);
    }

    private void update(long time) {
        mFallingRain.update(time);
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
