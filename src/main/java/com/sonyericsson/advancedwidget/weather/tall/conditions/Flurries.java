/*
 * Animates six snowflakes that each fall, drift sideways, spin and fade over a fixed lifetime,
 * then restart with new random values. The constructor creates the flakes hidden and unattached.
 * The first update attaches them and staggers their start times across the cycle. Each update
 * after that derives every flake's alpha, rotation, scale and position from its age since
 * mStartTime. SnowFlake.reset rolls new values whenever a flake's age passes SNOW_DURATION.
 */
package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image3d;

/**
 * The flurries weather type.
 */
public class Flurries extends WeatherComponent {
    /**
     * The lifetime of one flake cycle in clock units. FADE_DURATION is the length of both the
     * fade-in at the start and the fade-out at the end.
     */
    private static final int SNOW_DURATION = 2000;
    private static final int FADE_DURATION = 666;
    private SnowFlake[] mSnowFlake = new SnowFlake[6];
    private boolean mInitialized;
    private float mParentHeight;
    private float mParentWidth;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public Flurries(Context context, Component parent) {
        final Resources res = context.getResources();
        mParentHeight = parent.getHeight();
        mParentWidth = parent.getWidth();

        mSnowFlake[0] = new SnowFlake("Flurries1",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_1), mParentWidth);
        mSnowFlake[0].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[0].setAlpha(0);
        mSnowFlake[1] = new SnowFlake("Flurries2",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_2), mParentWidth);
        mSnowFlake[1].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[1].setAlpha(0);
        mSnowFlake[2] = new SnowFlake("Flurries3",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_3), mParentWidth);
        mSnowFlake[2].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[2].setAlpha(0);
        mSnowFlake[3] = new SnowFlake("Flurries4",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_4), mParentWidth);
        mSnowFlake[3].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[3].setAlpha(0);
        mSnowFlake[4] = new SnowFlake("Flurries5",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_5), mParentWidth);
        mSnowFlake[4].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[4].setAlpha(0);
        mSnowFlake[5] = new SnowFlake("Flurries6",
                Utils.loadScaledBitmap(res, R.drawable.snowflake_6), mParentWidth);
        mSnowFlake[5].setPosition(0, -(parent.getHeight() * .233f));
        mSnowFlake[5].setAlpha(0);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();

        // The staggered start needs the current clock time, so attaching and first resetting the
        // flakes wait until the first update. The offsets are (no*2000)/6 in integer math: 0, 333,
        // 666, 1000, 1333 and 1666.
        if (!mInitialized) {
            mInitialized = true;
            for (int no = 0; no < 6; no++) {
                final SnowFlake current = mSnowFlake[no];
                addChild(current);
                current.reset(time - (no * SNOW_DURATION / 6));
            }
        }

        final float startYPos = -(mParentHeight / 2.8f) * Utils.getCurrentScaleFactor();
        final float endYPos = (mParentHeight / 4.5f) * Utils.getCurrentScaleFactor();
        final float xOffset = ((mParentWidth / 3.0f) * Utils.getCurrentScaleFactor());

        for (int no = 0; no < 6; no++) {
            final SnowFlake current = mSnowFlake[no];
            long currentTime = time - current.mStartTime;
            // Any overshoot past SNOW_DURATION is dropped: the new cycle starts at the current
            // time, so the age becomes 0 and the alpha 0.
            if (currentTime > SNOW_DURATION) {
                current.reset(time);
                // Just calculate as if it started at the current time.
                currentTime = time - current.mStartTime;
            }
            // Handle alpha
            if (currentTime < FADE_DURATION) {
                // The fade uses integer math on long values; an age of 333 gives 255*333/666 =
                // 127. The fade-out mirrors this and reaches 0 at age 2000. Ages from 666 through
                // 1334 are fully opaque.
                current.setAlpha((int)(255 * currentTime / FADE_DURATION));
            } else if (currentTime > (SNOW_DURATION - FADE_DURATION)) {
                current.setAlpha((int)(255 * (SNOW_DURATION - currentTime) / FADE_DURATION));
            } else {
                current.setAlpha(255);
            }
            final float normalizedTime = (float)(currentTime) / SNOW_DURATION;

            // Handle rotation
            current.setRotation(current.mXRotation * normalizedTime,
                    current.mYRotation * normalizedTime,
                    current.mZRotation * normalizedTime);
            // mSize stays fixed within a cycle, so this only changes after reset.
            current.setScaling(current.mSize);
            // The flake drifts from mStartX by up to xOffset times its direction over the
            // lifetime.
            final float xPos = current.mStartX
                    + (xOffset * current.mDirection * normalizedTime);
            // The y travels from startYPos by endYPos in total. With a parent height of 430 and
            // scale 1, it goes from -153.6 to -58.0.
            final float yPos = startYPos + (endYPos * normalizedTime);
            current.setPosition(xPos, yPos);
        }
    }

    /**
     * Holds one flake's random animation parameters; the outer update reads its public fields
     * directly each frame.
     */
    private static class SnowFlake extends Image3d {
        public long mStartTime;
        public float mXRotation;
        public float mYRotation;
        public float mZRotation;
        public float mSize;
        public float mDirection;
        public float mStartX;
        private final float mParentWidth;

        public SnowFlake(String name, Bitmap bitmap, float parentWidth) {
            super(name, bitmap);
            mParentWidth = parentWidth;
        }

        /**
         * Reset the snow flake to a randomized position.
         * Used when the snowflake reaches the end of it's animation.
         * @param time The current time
         */
        public void reset(long time) {
            final float scale = Utils.getCurrentScaleFactor();
            mStartTime = time;

            // Ranges: X rotation [0.3, 36.3), Y rotation [0.3, 54.3), Z rotation (-269, 1]. The
            // outer update scales each by the flake's age fraction.
            mXRotation = ((float)Math.random()) * 0.4f * 90f + 0.3f;
            mYRotation = ((float)Math.random()) * 0.6f * 90f + 0.3f;
            mZRotation = ((float)Math.random()) * 3f * -90f + 1f;

            // Scale lies in [0.1, 0.1 + 0.4*scale).
            mSize = 0.1f + ((float)Math.random()) * 0.4f * scale;
            // The start x is uniform in ±parentWidth/2.667, scaled by the current factor.
            mStartX = (((float)Math.random()) * 2 - 1f) * (mParentWidth / 2.667f) * scale;
            // The direction takes the sign opposite to mStartX with a random size in [0, 1), so a
            // flake starting at x = 50 drifts back toward 0. A start exactly at 0 counts as
            // negative and drifts positive.
            mDirection = -1 * (float)((mStartX > 0) ?  1 : -1) * ((float)Math.random());
        }
    }
}
