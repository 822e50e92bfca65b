package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.Scheduler;

/**
 * An image of a "blur circle" that can be rotated to as a "loading spinner". Normally not visible,
 * but by calling {@link #show(Scheduler)} the image is faded in and rotated, and by calling
 * {@link #hide(Scheduler)} it is hidden again.
 */
public class LoadingIndicator extends Image3d {
    /**
     * The time to wait before animating the indicator in.
     */
    private static final int ANIMATION_DELAY = 100;

    /**
     * The update interval.
     */
    private static final int ANIMATION_INTERVAL = 33;

    /**
     * The task of rotating the image.
     */
    private Scheduler.Task mUpdateTask;

    /**
     * The animation to start the indicator.
     */
    private Animation mStartAnim;

    /**
     * Lock to guarantee we don't schedule the tasks more than once for the class.
     */
    private final Object mLock = new Object();

    /**
     * Creates a new loading indicator with resources from the specified resource.
     *
     * @param resources The resources to load images from.
     * @param imageResId Resource ID of bitmap to use.
     */
    public LoadingIndicator(Resources resources, int imageResId) {
        super(resources, imageResId);
        init();
    }

    /**
     * Creates a new loading indicator with image from the specified bitmap.
     *
     * @param bitmap The image to display.
     */
    public LoadingIndicator(Bitmap bitmap) {
        super(bitmap);
        init();
    }

    private void init() {
        mUpdateTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long now) {
                LoadingIndicator.this.update(now);
                // Returning true keeps the task scheduled until hide() removes it.
                return true;
            }
        };
        // Fades in over 1000 ms by using the animation's normalized time directly as alpha.
        mStartAnim = new Animation(1000) {
            @Override
            public void onUpdate(float time, float intervalTime) {
                LoadingIndicator.this.setAlphaf(time);
            }
        };
        setVisible(false);
        setFiltering(true);
    }

    /**
     * Shows and animates the image.
     *
     * @param scheduler The scheduler to use.
     */
    public void show(Scheduler scheduler) {
        synchronized (mLock) {
            // The fade-in is started only when the indicator is hidden and no fade is pending, so
            // repeated show() calls do not restart it.
            if (!isVisible() && !scheduler.containsDelayedTask(mStartAnim)) {
                setAlphaf(0.0f);
                setVisible(true);
                scheduler.scheduleDelayedTask(mStartAnim, ANIMATION_DELAY, ANIMATION_INTERVAL);
            }
            // The rotation task is checked separately, so it is scheduled exactly once even if it
            // was removed on its own.
            if (!scheduler.containsDelayedTask(mUpdateTask)) {
                scheduler.scheduleDelayedTask(mUpdateTask, ANIMATION_DELAY, ANIMATION_INTERVAL);
            }
        }
    }

    /**
     * Hides and stops animating the image.
     *
     * @param scheduler The scheduler managing animation.
     */
    public void hide(Scheduler scheduler) {
        synchronized (mLock) {
            // Both tasks are removed under the lock, so a concurrent show() cannot leave a task
            // scheduled on its own.
            scheduler.unscheduleTask(mUpdateTask);
            scheduler.unscheduleTask(mStartAnim);
            if (isVisible()) {
                setVisible(false);
            }
        }
    }

    /**
     * updates the transform of the bitmap based on the current time.
     *
     * @param now the current time.
     */
    public void update(long now) {
        if (isVisible()) {
            // Spins at 0.3 degrees per ms, which is 300 degrees per second, clockwise because of
            // the negative sign; for example, now = 1500 gives -90.
            setRotation(0, 0, -((now * 0.3f) % 360));
        }
    }
}
