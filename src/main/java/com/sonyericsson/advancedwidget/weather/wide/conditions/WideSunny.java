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

/**
 * The "Sunny" visual presentation for the wide weather information background.
 */
public class WideSunny extends Component implements Scheduler.Task, Recreatable {

    /**
     * Rate at which the scheduler calls onUpdate; the first update is delayed by 1000 / 10 = 100
     * ms.
     */
    private static final int UPDATES_PER_SECOND = 10;

    /**
     * Full-turn periods in milliseconds: the first rays spin once every 40 s, the second once
     * every 60 s.
     */
    private static final int RAYS_1_ROTATION_PERIOD = 40000;
    private static final int RAYS_2_ROTATION_PERIOD = 60000;

    /**
     * Both alpha pulses repeat every 4 s, so the two ray layers stay in phase.
     */
    private static final int RAYS_1_ALPHA_PERIOD = 4000;
    /**
     * Alpha of the first rays swings between 0.8 - 0.2 = 0.6 and 0.8 + 0.2 = 1.0.
     */
    private static final float RAYS_1_ALPHA_AMPLITUDE = 0.2f;

    private static final int RAYS_2_ALPHA_PERIOD = 4000;
    /**
     * Alpha of the second rays swings between 0.5 - 0.5 = 0 and 0.5 + 0.5 = 1.0.
     */
    private static final float RAYS_2_ALPHA_AMPLITUDE = 0.5f;

    /**
     * The resources.
     */
    private final Resources mRes;

    /**
     * The scheduler.
     */
    private final Scheduler mScheduler;

    /**
     * The X-position of the sun image relative to the widget's origin.
     */
    private final float mSunPosX;
    /**
     * The Y-position of the sun image relative to the widget's origin.
     */
    private final float mSunPosY;

    private Image3d mRays1;

    private Image3d mRays2;

    /**
     * @param res The resources.
     * @param scheduler The scheduler.
     * @param sunX The X-position of the sun image relative to the widget's origin.
     * @param sunY The Y-position of the sun image relative to the widget's origin.
     */
    public WideSunny(final Resources res, final Scheduler scheduler,
            final float sunX, final float sunY) {
        mRes = res;
        mScheduler = scheduler;
        mSunPosX = sunX;
        mSunPosY = sunY;
    }

    @Override
    public void onAddedTo(final Component parent) {
        setSizeToParent(true);

        Container sun = new Container();
        addChild(sun);

        mRays1 = new Image3d();
        sun.addChild(mRays1);

        mRays2 = new Image3d();
        sun.addChild(mRays2);

        // Children are created before layout so the sun container is laid out with both ray images
        // inside it.
        sun.layout(this, mSunPosX, mSunPosY);
    }

    @Override
    public void onRelease() {
        mRays1.setBitmap(null);
        mRays2.setBitmap(null);
    }

    @Override
    public void onDraw(final Canvas canvas, final float parentX, final float parentY) {
    }

    @Override
    public void onRecreate(final long animationTime) throws InterruptedException {
        // Decoding the bitmaps is the slow step, so the interrupt check sits between the two
        // decodes.
        Bitmap bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_1);
        mRays1.setBitmap(bitmap);
        mRays1.setScaling(1.5f);

        Utils.checkInterrupt();

        bitmap = BitmapUtils.decodeResource(mRes, R.drawable.a_sunny_rays_2);
        mRays2.setBitmap(bitmap);
        mRays2.setScaling(1.5f);

        // Applies the pose for the current time at once, so recreated rays don't show a default
        // rotation until the next tick.
        update(animationTime);
    }

    /**
     * This method exists separately in order to trigger updates when a widget has been recreated.
     *
     * @param now The current time, in milliseconds since boot.
     */
    private void update(final long now) {
        // Negative angle, so the rays turn the opposite way to positive Z rotation; at now = 10000
        // the first rays are at -90 degrees.
        mRays1.setRotation(0f, 0f, -now / (float) RAYS_1_ROTATION_PERIOD * 360f);
        mRays2.setRotation(0f, 0f, -now / (float) RAYS_2_ROTATION_PERIOD * 360f);

        float alpha = (float)(Math.cos(now / (float) RAYS_1_ALPHA_PERIOD * Math.PI * 2)
                * RAYS_1_ALPHA_AMPLITUDE);
        mRays1.setAlphaf(0.8f + alpha);

        alpha = (float)(Math.cos(now / (float) RAYS_2_ALPHA_PERIOD * Math.PI * 2)
                * RAYS_2_ALPHA_AMPLITUDE);
        // Subtracted rather than added, so the second rays fade out while the first brighten, and
        // the other way round.
        mRays2.setAlphaf(0.5f - alpha);
    }

    @Override
    public boolean onUpdate(final long now) {
        update(now);
        invalidate();
        return true;
    }

    @Override
    public Bundle saveToBundle() {
        return null;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
    }

    @Override
    public void startAnimation() {
        // Updates the task once right away, then queues the periodic run.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this, 1000L / UPDATES_PER_SECOND);
    }

}
