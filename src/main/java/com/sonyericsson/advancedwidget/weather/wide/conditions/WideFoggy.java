/*
 * Animates a wide fog scene: a container holds two fog layers whose alpha pulses, a still tree
 * image, and two fog layers that also slide sideways, each at a fixed child index. onAddedTo
 * builds that child list with a Random seeded from mSeed, onRecreate decodes bitmaps into those
 * indexes, and onRelease drops them again. Each scheduled onUpdate passes the timestamp to every
 * animated layer. The seed is carried through saveToBundle and loadFromBundle, so loadFromBundle
 * must run before onAddedTo for a saved seed to shape the layers.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BiDiImage;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.Random;

public class WideFoggy extends Component implements Scheduler.Task, Recreatable {

    private static final String NAME = WideFoggy.class.getSimpleName();
    private static final float FRONT_FOG_VERICAL_OFFSET = 0.2f;
    private static final float FRONT_TREE_HORISONTAL_OFFSET = 0.25f;
    private static final int SEED_NOT_SET = -1;

    private static final int UPDATES_PER_SECOND = 12;

    private final Scheduler mScheduler;
    private final Resources mRes;
    private int mSeed = SEED_NOT_SET;

    private Container mContainer;
    private final Context mContext;
    private boolean mIsComponentMirrored;

    /**
     * Constructor for {@link WideFoggy}
     * @param context The context
     * @param res The resources
     * @param scheduler The scheduler
     * @param isComponentMirrored Tells if this component is mirrored
     */
    public WideFoggy(final Context context, final Resources res, final Scheduler scheduler,
            final boolean isComponentMirrored) {
        mContext = context;
        mRes = res;
        mScheduler = scheduler;
        mIsComponentMirrored = isComponentMirrored;
    }

    @Override
    public void onAddedTo(final Component parent) {

        // A seed is drawn only when none was restored; nextInt(9999) + 1 gives 1..9999, so a drawn
        // seed never equals SEED_NOT_SET. Each value later taken from random repeats for the same
        // seed.
        if (mSeed == SEED_NOT_SET) {
            Random r = new Random();
            mSeed = r.nextInt(9999) + 1;
        }
        Random random = new Random(mSeed);

        setSizeToParent(true);

        // Child order is what onRecreate, onRelease and update rely on: 0 and 1 are FogLayer, 2 is
        // the plain tree Image, and 3 and 4 are MovingFog. Adding or reordering a child shifts
        // every index they cast.
        mContainer = new Container();
        addChild(mContainer);
        mContainer.setSizeToParent(true);

        // With highAlpha 0.2 and lowAlpha 0.4, this layer pulses between alpha 0.2 and 0.4 over a
        // period of 8 to 16 seconds (see FogLayer.onAddedTo).
        Image f = new FogLayer(mContext, random, 0.2f, 0.4f, 8000);
        f.setPosition(0, getHeight() * FRONT_FOG_VERICAL_OFFSET);
        f.setScaling(3, 1.5f);
        mContainer.addChild(f);

        f = new FogLayer(mContext, random, 0.0f, 1.0f, 8000);
        f.setPosition(getWidth() * 0.11f, getHeight() * -0.1f);
        f.setScaling(1.5f, 2f);
        mContainer.addChild(f);

        // A plain Image with no animation. onRecreate gives it the tree bitmap at index 2, and
        // update skips it.
        f = new Image();
        mContainer.addChild(f);
        f.setPosition(getWidth() * 0.25f, 0);

        // Both moving layers pulse between alpha 0 and 1 and sway by a distance based on width,
        // whose sign follows the parent's mirroring.
        f = new MovingFog(mContext, random, 0.0f, 1.0f, 12000, parent.isMirrored());
        f.setPosition(getWidth() * FRONT_TREE_HORISONTAL_OFFSET, getHeight() * 0.2f);
        f.setScaling(2f, 2f);
        mContainer.addChild(f);

        f = new MovingFog(mContext, random, 0.0f, 1.0f, 12000, parent.isMirrored());
        f.setPosition(getWidth() * FRONT_TREE_HORISONTAL_OFFSET, getHeight() * 0.2f);
        f.setScaling(3f, 2f);
        mContainer.addChild(f);

        if (mIsComponentMirrored) {
            mirrorLayout();
        }

    }

    @Override
    public void onRelease() {

        // Every child is an Image subtype, so one loop clears all five bitmaps; onRecreate has to
        // refill them before they are drawn again.
        int numChildren = mContainer.getNbrChildren();
        for (int i = 0; i < numChildren; i++) {
            ((Image)mContainer.getChild(i)).setBitmap(null);
        }
    }

    @Override
    public void onRecreate(final long timestamp) throws InterruptedException {

        // Utils.checkInterrupt sits between the decodes, so an interrupt is checked after each
        // bitmap and not only once at the end.
        Bitmap b = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_tree_front);
        ((Image)mContainer.getChild(2)).setBitmap(b);
        Utils.checkInterrupt();

        // One decoded bitmap is shared by back fog layer 0 and moving layer 3.
        b = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_01, 240, 1.5f);
        ((Image)mContainer.getChild(0)).setBitmap(b);
        ((Image)mContainer.getChild(3)).setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_07, 240, 2.5f);
        ((Image)mContainer.getChild(1)).setBitmap(b);
        Utils.checkInterrupt();

        b = BitmapUtils.decodeResource(mRes, R.drawable.a_fog_08, 240);
        ((Image)mContainer.getChild(4)).setBitmap(b);

        // Applies the current alpha and offset right away, so the reloaded layers do not keep
        // stale values until the next scheduled update.
        update(timestamp);
    }

    private void update(final long timestamp) {
        // The null and count checks stop the casts from running before onAddedTo has built all
        // five children. Index 2 is left out because the tree does not animate.
        if (mContainer != null && mContainer.getNbrChildren() >= 5) {
            ((FogLayer)mContainer.getChild(0)).update(timestamp);
            ((FogLayer)mContainer.getChild(1)).update(timestamp);
            ((MovingFog)mContainer.getChild(3)).update(timestamp);
            ((MovingFog)mContainer.getChild(4)).update(timestamp);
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

    @Override
    public Bundle saveToBundle() {
        Bundle b = new Bundle();
        b.putString("AnimationId", NAME);
        b.putInt("AnimationSeed", mSeed);
        return b;
    }

    @Override
    public void loadFromBundle(final Bundle bundle) {
        // Only a bundle tagged with this class's simple name is used, so a seed saved by another
        // animation is ignored. A missing seed key gives SEED_NOT_SET, and onAddedTo then draws a
        // fresh seed.
        if (bundle != null && NAME.equals(bundle.get("AnimationId"))) {

            mSeed = bundle.getInt("AnimationSeed", SEED_NOT_SET);
        }
    }

    @Override
    public void startAnimation() {
        // The delay is 1000 / 12 = 83 ms under integer division, roughly 12 updates per second.
        mScheduler.updateTask(this);
        mScheduler.scheduleDelayedTask(this,
                1000L / UPDATES_PER_SECOND);
    }

    /**
     * Basic fog image that changes its alpha to create a pulsing fog effect.
     */
    private class FogLayer extends BiDiImage {

        private final float mTopAlpha;
        private final float mBottomAlpha;
        private final float mAnimationSpeed;

        /**
         * Half of the signed alpha range. It is negative when mBottomAlpha exceeds mTopAlpha, as
         * it does for every layer built in WideFoggy.onAddedTo.
         */
        private float mAmplitude;

        protected final Random mRandom;
        /**
         * Also read by MovingFog, so its sway keeps in step with this pulse.
         */
        protected float mAngularFrequency;

        /**
         * Constructor to create {@link FogLayer} instance.
         * @param context The context
         * @param random The random generator
         * @param highAlpha The top alpha
         * @param lowAlpha The bottom alpha
         * @param animationSpeed The animation speed
         */
        public FogLayer(final Context context, final Random random, final float highAlpha,
                final float lowAlpha, final float animationSpeed) {
            super(context);
            mTopAlpha = highAlpha;
            mBottomAlpha = lowAlpha;
            mRandom = random;
            mAnimationSpeed = animationSpeed;
        }

        @Override
        public void onAddedTo(final Component parent) {
            // Angular frequency is 2π divided by a period between animationSpeed and twice that;
            // with 8000 the pulse repeats every 8 to 16 s. The value comes from the shared Random,
            // so it repeats for the same seed.
            mAmplitude = (mTopAlpha - mBottomAlpha) / 2f;
            mAngularFrequency = (float)(2 * Math.PI)
                    / (mAnimationSpeed + mRandom.nextFloat() * mAnimationSpeed);
        }

        public void update(final long timestamp) {
            // When cos is 1 this gives mTopAlpha, and when cos is -1 it gives mBottomAlpha.
            // Example with top 0 and bottom 1: the amplitude is -0.5, so alpha = 0.5 - 0.5cos(tω),
            // running from 0 up to 1 and back.
            float alpha = mTopAlpha - mAmplitude
                    + mAmplitude * (float)Math.cos(timestamp * mAngularFrequency);

            // A negative result is clamped to 0 before it reaches setAlphaf.
            if (alpha > 0) {
                setAlphaf(alpha);
            } else {
                setAlphaf(0);
            }
        }
    }

    /**
     * Fog layer that also sways horizontally back and forth.
     */
    private class MovingFog extends FogLayer {

        private float mDirection;
        private float mPeriodDistance;
        private float mOffsetX;

        public MovingFog(final Context context, final Random random, final float highAlpha,
                final float lowAlpha, final float animationSpeed, final boolean mirror) {
            super(context, random, highAlpha, lowAlpha, animationSpeed);
            mDirection = mirror ? -1.0f : 1.0f;
        }

        @Override
        public void onAddedTo(final Component parent) {
            super.onAddedTo(parent);
            // The sway distance is 25% to 50% of the parent's width and is negated when mirrored.
            // Here the parent is the container, which is sized to this component.
            mPeriodDistance = mDirection * parent.getWidth()
                    * (0.25f + mRandom.nextFloat() * 0.25f);
        }

        @Override
        public void update(final long timestamp) {
            super.update(timestamp);

            // The modulo binds to the product, so x = (t * 0.5 * ω) mod π runs from 0 to π once
            // per pulse period. sin(π/2 + x) = cos(x) moves the offset from +distance to
            // -distance, and then it snaps back. The snap falls where cos(tω) = 1, when alpha is
            // at mTopAlpha. That value is 0 for both moving layers, so the jump happens while the
            // layer is invisible.
            mOffsetX = mPeriodDistance * (float)Math.sin(Math.PI / 2
                    + timestamp * 0.5f * mAngularFrequency % Math.PI);
        }

        @Override
        public void draw(final Canvas canvas, final float x, final float y) {
            // Only the drawing is shifted; the position stored by setPosition stays as
            // WideFoggy.onAddedTo set it.
            super.draw(canvas, x + mOffsetX, y);
        }
    }
}
