package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * <p>A particle is the basis unit in a ParticleSystem. The simplest type of
 * particle is plain texture Particle that simply draws a bitmap and is moved by
 * applying a variable acceleration.</p>
 */
public class Particle extends Component {

    // Velocity
    protected float mVx, mVy;

    // Acceleration
    protected float mAx, mAy;

    // Bitmap to draw
    protected Bitmap mBitmap;

    /**
     * Creates a new Particle with the specified texture.
     */
    public Particle(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Sets a new texture for this Particle.
     */
    public void setBitmap(Bitmap bitmap) {
        // The pivot point is saved and restored, so a change of size keeps the particle centered
        // where it was.
        float x = getX();
        float y = getY();

        mBitmap = bitmap;
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        } else {
            setSize(0, 0);
        }

        setPosition(x, y);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setFiltering(boolean filter) {
        mPaint.setFilterBitmap(filter);
    }

    public boolean isFiltering() {
        return mPaint.isFilterBitmap();
    }

    /**
     * Sets the acceleration of this particle. The acceleration is a constant that will
     * be applied at each particle update.
     */
    public void setAcceleration(float ax, float ay) {
        mAx = ax;
        mAy = ay;
    }

    /**
     * Sets the velocity of this particle. The velocity will be applied at each
     * particle update.
     */
    public void setVelocity(float vx, float vy) {
        mVx = vx;
        mVy = vy;
    }

    /**
     * <p>Sets the position of the pivot point of this Particle. Note that this
     * differs from standard Components, which place the top-left.</p>
     */
    public void setPosition(float centerX, float centerY) {
        // The stored mX/mY is the top-left corner; the pivot fractions of the size convert the
        // center point to it.
        mX = centerX - mPivotX * mWidth;
        mY = centerY - mPivotY * mHeight;
    }

    /**
     * <p>Sets the position for the specified pivot point of this Particle, where
     * (0, 0) means top-left. Note that this differs from standard Components,
     * which always place the top-left.</p>
     */
    public void setPosition(float posX, float posY, float pivotX, float pivotY) {
        // Moves the pivot point given by pivotX/pivotY to the position.
        mX = posX - pivotX * mWidth;
        mY = posY - pivotY * mHeight;
    }

    /**
     * <p>Translates the current X, Y position.</p>
     */
    public void move(float deltaX, float deltaY) {
        mX += deltaX;
        mY += deltaY;
    }

    /** @hide */
    public float getX() {
        return mX + mPivotX * mWidth;
    }

    /** @hide */
    public float getY() {
        return mY + mPivotY * mHeight;
    }

    /**
     * Each call is one step: acceleration is added to velocity, then velocity to position. The
     * time is ignored, so speed depends on how often it is called.
     */
    public void update(long currentTime) {
        // Apply acceleration to velocity
        mVx += mAx;
        mVy += mAy;

        // Apply velocity to position
        mX += mVx;
        mY += mVy;
    }

    /**
     * Draws straight at the top-left corner and skips the normal onDraw path and padding;
     * ParticleSystem calls this directly.
     */
    public void draw(Canvas canvas, float adjX, float adjY) {
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, mX + adjX, mY + adjY, mPaint);
    }

    public void onDraw(Canvas canvas, float adjX, float adjY) {
    }

    /** Variant of Particle where bitmap may be scaled */
    public static class Scaled extends Particle {
        private float mScalingX;
        private float mScalingY;

        /**
         * The super constructor runs setBitmap while scaling is still 0, so positioning during
         * construction ignores scale.
         */
        public Scaled(Bitmap bitmap) {
            super(bitmap);
        }

        public void setScaling(float scale) {
            setScaling(scale, scale);
        }

        public void setScaling(float scaX, float scaY) {
            mScalingX = scaX;
            mScalingY = scaY;
        }

        /**
         * <p>Set the scaled size of this Particle. The scaling will be done in relation
         * to the original image dimensions (so scaling twice will not accumulate).</p>
         */
        public void setScaledSize(float width, float height) {
            setScaling(1.0f, 1.0f);
            // getWidth() is not scaled in this class, so resetting to 1 does not change the
            // divisor; the factors are width/base width.
            setScaling(width / getWidth(), height / getHeight());
        }

        public float getScalingX() {
            return mScalingX;
        }

        public float getScalingY() {
            return mScalingY;
        }

        // Overrides to factor scaling into component positioning

        public void setPosition(float centerX, float centerY) {
            mX = centerX - mPivotX * mWidth * mScalingX;
            mY = centerY - mPivotY * mHeight * mScalingY;
        }

        public void setPosition(float posX, float posY, float pivotX, float pivotY) {
            mX = posX - pivotX * mWidth * mScalingX;
            mY = posY - pivotY * mHeight * mScalingY;
        }

        public void move(float deltaX, float deltaY) {
            mX += deltaX;
            mY += deltaY;
        }

        /** @hide */
        public float getX() {
            // Like the setPosition overrides, this includes scaling.
            return mX + mPivotX * mWidth * mScalingX;
        }

        /** @hide */
        public float getY() {
            return mY + mPivotY * mHeight * mScalingY;
        }

        public void draw(Canvas canvas, float adjX, float adjY) {
            // The scaling factors are applied to the drawn bitmap from its top-left corner.
            if (mBitmap != null) {
                canvas.save();
                canvas.translate(mX + adjX, mY + adjY);
                canvas.scale(mScalingX, mScalingY);
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
                canvas.restore();
            }
        }
    }
}
