package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.util.Random;

/**
 * Component that draws twinkling stars in the sky.
 */
public class WideStars extends Component implements Recreatable {
    /**
     * If true the user can tap to randomize the star positions.
     */
    private static final boolean TAP_TO_RANDOMIZE = false;

    /**
     * The default radius of the empty area where the moon/sun is.
     */
    private static final float DEFAULT_MOON_VOID_RADIUS = 0.12f;

    private final Resources mRes;

    private ParticleSystem mAnimatingStars;

    private Container mStaticStars;

    private RectF mRect;

    private int mNumAnimatingSmallStars;

    private int mNumAnimatingMediumStars;

    private int mNumAnimatingLargeStars;

    private int mNumStaticSmallStars;

    private int mNumStaticMediumStars;

    private int mNumStaticLargeStars;

    private float mMinAlphaStaticStars;

    private float mMaxAlphaStaticStars;

    private float mMoonVoidPositionX;

    private float mMoonVoidPositionY;

    private float mMoonVoidRadius;

    private long mRandomSeed;

    /**
     * Constructor.
     *
     * @param res
     *            alternative context for resources
     * @param randomSeed
     *            random seed to determine star positions
     */
    public WideStars(Resources res, long randomSeed) {
        mRes = res;
        mRandomSeed = randomSeed;
        // Set default values
        mMoonVoidRadius = DEFAULT_MOON_VOID_RADIUS;
        mRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Sets the number of twinkling stars.
     *
     * @param small
     *            number of small stars
     * @param medium
     *            number of medium sized stars
     * @param large
     *            number of large stars
     */
    public void setNbrAnimatingStars(int small, int medium, int large) {
        mNumAnimatingLargeStars = large;
        mNumAnimatingMediumStars = medium;
        mNumAnimatingSmallStars = small;
    }

    /**
     * Sets the parameters for static stars.
     *
     * @param small
     *            number of small stars
     * @param medium
     *            number of medium sized stars
     * @param large
     *            number of large stars
     * @param minAlpha
     *            min alpha
     * @param maxAlpha
     *            max alpha
     */
    public void setupStaticStars(int small, int medium, int large, float minAlpha, float maxAlpha) {
        mNumStaticLargeStars = large;
        mNumStaticMediumStars = medium;
        mNumStaticSmallStars = small;
        mMinAlphaStaticStars = minAlpha;
        mMaxAlphaStaticStars = maxAlpha;
    }

    /**
     * Sets where on the screen there should not be any stars. The placement is relative to the size
     * of this component.
     *
     * @param xRel
     *            horizontal relative position of the empty area
     * @param yRel
     *            vertical relative position of the empty area
     * @param radiusRel
     *            radius relative to the width of the component
     */
    public void setPlacementEmptyArea(float xRel, float yRel, float radiusRel) {
        setPlacementEmptyArea(xRel, yRel);
        mMoonVoidRadius = radiusRel;
    }

    /**
     * Sets where on the screen there should not be any stars. The placement is relative to the size
     * of this component.
     *
     * @param xRel
     *            horizontal relative position of the empty area
     * @param yRel
     *            vertical relative position of the empty area
     */
    public void setPlacementEmptyArea(float xRel, float yRel) {
        mMoonVoidPositionX = xRel;
        mMoonVoidPositionY = yRel;
    }

    /**
     * Sets the bounds to where stars can be placed. The bounds are relative to the size of this
     * component.
     *
     * @param leftRel
     *            left position of bounds
     * @param topRel
     *            top position of bounds
     * @param widthRel
     *            width of bounds
     * @param heightRel
     *            height of bounds
     */
    public void setBounds(float leftRel, float topRel, float widthRel, float heightRel) {
        mRect = new RectF(leftRel, topRel, leftRel + widthRel, topRel + heightRel);
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        // A seeded generator makes star positions and twinkle parameters repeat for the same seed.
        // The order of draws below is part of that result.
        Random randomGenerator = new Random(mRandomSeed);
        mAnimatingStars = new ParticleSystem();
        addChild(mAnimatingStars);
        // Static stars are kept in a plain container and never updated
        mStaticStars = new Container();
        addChild(mStaticStars);

        // This temporary container only marks the empty area's position in this component's
        // coordinates. It is removed at the end.
        Container moonPlaceholder = new Container();
        addChild(moonPlaceholder);
        moonPlaceholder.layoutInside(this, mMoonVoidPositionX, mMoonVoidPositionY);
        // The radius is squared once for comparing squared distances; with radius 0.12 and width
        // 400 the limit is 48 * 48 = 2304.
        float moonVoidRadS = mMoonVoidRadius * getWidth() * mMoonVoidRadius * getWidth();

        for (int i = 0; i < mNumAnimatingSmallStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        for (int i = 0; i < mNumAnimatingMediumStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        for (int i = 0; i < mNumAnimatingLargeStars; i++) {
            mAnimatingStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        // Stars are positioned only after all are added, because each TwinklingStar draws its
        // twinkle values from the shared generator in onAddedTo.
        for (int i = mAnimatingStars.getNbrChildren() - 1; i >= 0; i--) {
            Component star = mAnimatingStars.getChild(i);
            float xRel;
            float yRel;
            float dx;
            float dy;
            // Avoid the empty area where the moon is placed
            do {
                xRel = mRect.left + randomGenerator.nextFloat() * (mRect.right - mRect.left);
                yRel = mRect.top + randomGenerator.nextFloat() * (mRect.bottom - mRect.top);
                star.layoutInside(this, xRel, yRel);
                dx = star.getX() - moonPlaceholder.getX();
                dy = star.getY() - moonPlaceholder.getY();
            } while ((dx * dx + dy * dy) < moonVoidRadS);
        }

        for (int i = 0; i < mNumStaticSmallStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        for (int i = 0; i < mNumStaticMediumStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        for (int i = 0; i < mNumStaticLargeStars; i++) {
            mStaticStars.addChild(new TwinklingStar(null, randomGenerator));
        }
        for (int i = mStaticStars.getNbrChildren() - 1; i >= 0; i--) {
            Component star = mStaticStars.getChild(i);
            float xRel;
            float yRel;
            float dx;
            float dy;
            // Avoid the empty area where the moon is placed
            do {
                xRel = mRect.left + randomGenerator.nextFloat() * (mRect.right - mRect.left);
                yRel = mRect.top + randomGenerator.nextFloat() * (mRect.bottom - mRect.top);
                star.layoutInside(this, xRel, yRel);
                dx = star.getX() - moonPlaceholder.getX();
                dy = star.getY() - moonPlaceholder.getY();
            } while ((dx * dx + dy * dy) < moonVoidRadS);
        }
        // A quite random approach to vary alpha of static stars
        randomGenerator = new Random(mRandomSeed);
        for (int i = mStaticStars.getNbrChildren() - 1; i >= 0; i--) {
            // These alphas are applied once here, because static stars are never updated.
            float alpha = Utils.lerp(mMinAlphaStaticStars, mMaxAlphaStaticStars,
                    randomGenerator.nextFloat());
            mStaticStars.getChild(i).setAlphaf(alpha);
        }
        removeChild(moonPlaceholder);
    }

    public boolean update(long animationTime) {
        mAnimatingStars.update(animationTime);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float px, float py) {
        // No drawing here
    }

    @Override
    public void onRelease() {
        for (int i = mAnimatingStars.getNbrChildren() - 1; i >= 0; i--) {
            ((TwinklingStar)mAnimatingStars.getChild(i)).setBitmap(null);
        }
        for (int i = mStaticStars.getNbrChildren() - 1; i >= 0; i--) {
            ((TwinklingStar)mStaticStars.getChild(i)).setBitmap(null);
        }
    }

    @Override
    public void onRecreate(long animationTime) throws InterruptedException {
        final Bitmap largeStar = BitmapUtils.decodeResource(mRes, R.drawable.a_star_01, 240);
        Utils.checkInterrupt();
        final Bitmap mediumStar = BitmapUtils.decodeResource(mRes, R.drawable.a_star_02, 240);
        Utils.checkInterrupt();
        // The small star is the medium bitmap scaled to 70%.
        final Bitmap smallStar = BitmapUtils.createScaledBitmap(mediumStar, 0.7f);
        // The index offsets follow the order in which stars were added: small, then medium, then
        // large. Each list must keep that order.
        for (int i = 0; i < mNumAnimatingSmallStars; i++) {
            ((TwinklingStar)mAnimatingStars.getChild(i)).setBitmap(smallStar);
        }
        for (int i = 0; i < mNumAnimatingMediumStars; i++) {
            ((TwinklingStar)mAnimatingStars.getChild(i + mNumAnimatingSmallStars))
                    .setBitmap(mediumStar);
        }
        for (int i = 0; i < mNumAnimatingLargeStars; i++) {
            ((TwinklingStar)mAnimatingStars.getChild(i + mNumAnimatingSmallStars
                    + mNumAnimatingMediumStars)).setBitmap(largeStar);
        }
        for (int i = 0; i < mNumStaticSmallStars; i++) {
            ((TwinklingStar)mStaticStars.getChild(i)).setBitmap(smallStar);
        }
        for (int i = 0; i < mNumStaticMediumStars; i++) {
            ((TwinklingStar)mStaticStars.getChild(i + mNumStaticSmallStars)).setBitmap(mediumStar);
        }
        for (int i = 0; i < mNumStaticLargeStars; i++) {
            ((TwinklingStar)mStaticStars.getChild(i + mNumStaticSmallStars + mNumStaticMediumStars))
                    .setBitmap(largeStar);
        }
    }

    @Override
    public void startAnimation() {
    }

    @Override
    public Bundle saveToBundle() {
        // No saving needed yet
        return null;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        // No loading needed yet
    }

    /**
     * Draws a twinkling star.
     */
    protected static class TwinklingStar extends Particle {
        private static final float MIN_PERIOD = 1.0f;

        private static final float MAX_PERIOD = 2.0f;

        private static final float MIN_AMPLITUDE_FACTOR = 1.0f;

        private static final float MAX_AMPLITUDE_FACTOR = 3.0f;

        private static final float MIN_ALPHA_FADE = 0.3f;

        private static final float MAX_ALPHA_FADE = 0.7f;

        private static final float MIN_TOP_ALPHA = 0.5f;

        private static final float MAX_TOP_ALPHA = 1.0f;

        private static final float MIN_BOTTOM_ALPHA = 0.2f;

        private final Random mRandom;

        private float mPhase;

        private float mInvPeriod;

        private float mTopAlpha;

        private float mAmplitude;

        private float mBottomAlpha;

        /**
         * Constructor.
         *
         * @param bitmap
         *            bitmap
         * @param random
         *            random generator for intial values
         */
        public TwinklingStar(Bitmap bitmap, Random random) {
            super(bitmap);
            mRandom = random;
        }

        @Override
        public void onAddedTo(Component parent) {
            // A random phase keeps the stars from twinkling in step.
            mPhase = mRandom.nextFloat() * 2.0f * (float)Math.PI;
            mTopAlpha = Utils.lerp(MIN_TOP_ALPHA, MAX_TOP_ALPHA, mRandom.nextFloat());
            mBottomAlpha =
                    mTopAlpha
                            - Utils.lerp(MIN_ALPHA_FADE, MAX_ALPHA_FADE, mRandom.nextFloat());
            // The low alpha is held at 0.2 or more; a top of 0.5 minus a fade of 0.7 would
            // otherwise reach -0.2.
            if (mBottomAlpha < MIN_BOTTOM_ALPHA) {
                mBottomAlpha = MIN_BOTTOM_ALPHA;
            }
            float ampFactor = Utils.lerp(MIN_AMPLITUDE_FACTOR, MAX_AMPLITUDE_FACTOR,
                    mRandom.nextFloat());
            // The amplitude can be up to three times the top-to-bottom span, so the sine spends
            // part of each cycle below mBottomAlpha and is clipped there. The star then rests dim
            // between flashes.
            mAmplitude = (mTopAlpha - mBottomAlpha) * ampFactor;
            // This is radians per millisecond. The period is ampFactor times 1 to 2 s, so with
            // ampFactor 2 and lerp 1.5 a cycle lasts 3000 ms.
            mInvPeriod = (2.0f * (float)Math.PI)
                    / (1000.0f
                            * ampFactor
                            * Utils.lerp(MIN_PERIOD, MAX_PERIOD, mRandom.nextFloat()));
        }

        @Override
        public final void update(long milliSeconds) {
            // The sine is centred at top minus amplitude, so its peak is exactly mTopAlpha.
            float alpha = mTopAlpha - mAmplitude + mAmplitude
                    * (float)Math.sin(mPhase + milliSeconds * mInvPeriod);
            if (alpha < mBottomAlpha) {
                alpha = mBottomAlpha;
            }
            setAlphaf(alpha);
        }
    }
}
