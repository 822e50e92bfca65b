package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Particle;
import com.sonyericsson.uicomponents.ParticleSystem;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * A rain animation, customizable for degrees and velocity.
 */
public class WideFallingRain extends Component {

    private static final int INTERNAL_UPDATES_PER_SECOND = 30;
    private static final int DEFAULT_MIN_ANGLE = 6;
    private static final int DEFAULT_MAX_ANGLE = 9;
    private static final float DEFAULT_MIN_VELOCITY = 0.14f;
    private static final float DEFAULT_MAX_VELOCITY = 0.21f;
    private static final float DEFAULT_MIN_ALPHA = 0.4f;
    private static final float DEFAULT_MAX_ALPHA = 0.6f;
    private final int mResId;
    private final Resources mRes;
    private final int mNrOfDrops;
    private int mMinAngle;
    private int mMaxAngle;
    private Bitmap mRainMinDegrees;
    private Bitmap mRainMidDegrees;
    private Bitmap mRainMaxDegrees;
    private ParticleSystem mRainDrops;
    private float mMinVelocity;
    private float mMaxVelocity;
    private float mMinAlpha;
    private float mMaxAlpha;
	private int mBitmapDensity;

	/**
     * @param res The resources used for creating graphics.
     * @param rainResId The resource id for the rain
     * @param rainBitmapDensity The bitmap density of the rain resource
     * @param nbrOfDrops The number of drops to render
     */
    public WideFallingRain(Resources res, int rainResId, int rainBitmapDensity, int nbrOfDrops) {
        mRes = res;
        mResId = rainResId;
        mBitmapDensity = rainBitmapDensity;
        mNrOfDrops = nbrOfDrops;
        setAngle(DEFAULT_MIN_ANGLE, DEFAULT_MAX_ANGLE);
        setAlpha(DEFAULT_MIN_ALPHA, DEFAULT_MAX_ALPHA);
        setVelocity(DEFAULT_MIN_VELOCITY, DEFAULT_MAX_VELOCITY);
    }

    public void setAngle(int minAngle, int maxAngle) {
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
    }

    public void setVelocity(float minVelocity, float maxVelocity) {
        mMinVelocity = minVelocity;
        mMaxVelocity = maxVelocity;
    }

    public void setAlpha(float minAlpha, float maxAlpha) {
        mMinAlpha = minAlpha;
        mMaxAlpha = maxAlpha;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        mRainDrops = new ParticleSystem(INTERNAL_UPDATES_PER_SECOND);
        addChild(mRainDrops);
        //make the rain-particles start outside of the draw area
        //so that we won't get an empty rain window...
        mRainDrops.setSize(getWidth() * 1.1f, getHeight());
        for (int i = 0; i < mNrOfDrops; i++) {
            mRainDrops.addChild(new RainDrop(null,
                    mMinAngle, mMaxAngle,
                    mMinVelocity, mMaxVelocity,
                    mMinAlpha, mMaxAlpha));
        }
    }

    /**
     * This assumes onAddedTo has created exactly mNrOfDrops children.
     */
    public void onRelease() {
        for (int i = 0; i < mNrOfDrops; i++) {
            mRainDrops.getChild(i).setBitmap(null);
        }
        mRainMinDegrees = null;
        mRainMidDegrees = null;
        mRainMaxDegrees = null;
    }

    /**
     * @throws InterruptedException If the thread is interrupted.
     */
    public void onRecreate() throws InterruptedException {
        Bitmap b = BitmapUtils.decodeResource(mRes, mResId, mBitmapDensity);
        Matrix matrix = new Matrix();

        // The rotation is negative, so a larger angle tilts the bitmap the other way. Three
        // pre-rotated bitmaps are shared by all drops instead of rotating each one.
        matrix.setRotate(-mMinAngle);
        Utils.checkInterrupt();
        mRainMinDegrees = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

        // The midpoint angle with the defaults is (6 + 9) / 2 = 7.5 degrees.
        matrix.setRotate(-(mMaxAngle + mMinAngle) / 2f);
        Utils.checkInterrupt();
        mRainMidDegrees = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

        matrix.setRotate(-mMaxAngle);
        Utils.checkInterrupt();
        mRainMaxDegrees = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

        // Drops keep null bitmaps until this call supplies the rotated images.
        for (int i = 0; i < mNrOfDrops; i++) {
            ((RainDrop) mRainDrops.getChild(i)).updateImage();
        }
    }

    /**
     * This method is solely responsible for updating the animation.
     *
     * @param now The current animation time
     * @return true to redraw
     */
    public boolean update(long now) {
        // Always reports that a redraw is needed.
        mRainDrops.update(now);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas, float parentX, float parentY) {
    }

    /**
     * A single falling rain drop particle
     */
    public class RainDrop extends Particle {
        private static final int DEFAULT_ANGLE = 90;
        private final int mMinAngle;
        private final int mMaxAngle;
        private float mParentSize;
        private float mOffsetX;
        private float mOffsetY;
        private float mBottom;
        private float mRadians;
        private float mDegree;
        private int mRange;
        private final float mMinVelocity;
        private final float mMaxVelocity;
        private final float mMinAlpha;
        private final float mMaxAlpha;

        /**
         * Creates a new rain particle.
         *
         * @param image The initial image to use
         * @param minAngle The angle in degrees for the start of the nominal angle of fall
         * @param maxAngle The angle in degrees for the end of the nominal angle of fall
         * @param minVelocity The minimum velocity relative to the parent size
         * @param maxVelocity The maximum velocity relative to the parent size
         * @param minAlpha The minimum alpha
         * @param maxAlpha The maximum alpha
         */
        public RainDrop(Bitmap image, int minAngle, int maxAngle, float minVelocity, float
                maxVelocity, float minAlpha, float maxAlpha) {
            super(image);

            mMinAngle = minAngle;
            mMaxAngle = maxAngle;
            mRange = mMaxAngle - mMinAngle;

            mMinVelocity = minVelocity;
            mMaxVelocity = maxVelocity;

            mMinAlpha = minAlpha;
            mMaxAlpha = maxAlpha;
        }

        @SuppressWarnings("hiding")
        @Override
        public void onAddedTo(Component parent) {
            mOffsetX = parent.getWidth() * 0.5f;
            mOffsetY = parent.getHeight() * 0.5f;
            mBottom = parent.getY(1.0f);
            // Velocity is scaled by the geometric mean of width and height. For example, 400x100
            // gives 200, so the defaults move a drop 28 to 42 px per update.
            mParentSize = (float) Math.sqrt(parent.getWidth() * parent.getHeight());
            setAlphaf(Utils.lerp(mMinAlpha, mMaxAlpha, Utils.rnd()));
            // Adding 90 turns the tilt into a fall direction near straight down. The defaults give
            // 96 to 99 degrees.
            mDegree = mMinAngle + DEFAULT_ANGLE + Utils.rnd() * mRange;
            mRadians = degreesToRadians(mDegree);
            layoutInside(parent, Utils.rnd(), Utils.rnd());
            reset();
            // This may set a null bitmap when the drop is added before onRecreate has run.
            updateImage();
        }

        /**
         * Positions the drop somewhere above the viewport
         */
        private final void reset() {
            final float relRnd0 = Utils.rnd();
            final float relRnd1 = Utils.rnd();
            // x falls in [-offsetX, offsetX]. y falls in [-3*offsetY, -offsetY], so the drop
            // starts above the view.
            setPosition(-mOffsetX + mOffsetX * relRnd1 * 2f,
                    -mOffsetY - mOffsetY * relRnd0 * 2f);
            // relRnd0 also sets the start height, so drops that start higher fall faster.
            final float vel = mParentSize * (mMinVelocity +
                    (mMaxVelocity - mMinVelocity) * relRnd0);
            // Past 90 degrees the cosine is negative, so -vel makes vx positive and the drop
            // drifts right. vy is positive, so the drop moves down.
            mVx = (float) Math.cos(mRadians) * -vel;
            mVy = (float) Math.sin(mRadians) * vel;
        }

        /**
         * Should be called if the images have changed,
         * sets the image based on the angle of the drop
         */
        public void updateImage() {
            // The tilt range is split into thirds. With the defaults, the breakpoints are 98 and
            // 97 degrees.
            final float breakPointAngle1 = mMaxAngle + DEFAULT_ANGLE - mRange / 3f;
            final float breakPointAngle2 = mMinAngle + DEFAULT_ANGLE + mRange / 3f;
            Bitmap imageToUse;
            if (mDegree > breakPointAngle1) {
                imageToUse = mRainMaxDegrees;
            } else if (mDegree > breakPointAngle2) {
                imageToUse = mRainMidDegrees;
            } else {
                imageToUse = mRainMinDegrees;
            }
            setBitmap(imageToUse);
        }

        private float degreesToRadians(float degrees) {
            return (float) (degrees * Math.PI / 180.0);
        }

        /**
         * Updates the particle based on a timestamp
         *
         * @param timestamp The timestamp to use
         */
        @Override
        public final void update(long timestamp) {
            // The drop moves one velocity step per call, and the timestamp is not used. Speed
            // therefore depends on how often update runs.
            mX += mVx;
            mY += mVy;
            // Once below the parent's bottom, the drop is sent back above the view with a new
            // speed.
            if (mY > mBottom) {
                reset();
            }
        }
    }
}
