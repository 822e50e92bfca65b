/*
 * Draws a bitmap as a Component, optionally scaled and rotated in 3D. Its width and height are the
 * bitmap size plus padding, multiplied by the scaling, and the positioning and drawing in
 * Component use those values. onDraw draws the bitmap straight at the offset when there is no
 * rotation, both scalings are 1 and no Camera exists. Otherwise it builds a Matrix from the Camera
 * rotation, the centring translations and the scale.
 */
package com.sonyericsson.advancedwidget.weather.uicomponent;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class Image extends Component {

    protected Bitmap image;

    private Matrix mMatrix;

    protected float mScalingX;
    protected float mScalingY;
    private float mRotation;

    private Camera mCamera;
    private float mXAxisRotation;
    private float mYAxisRotation;
    private float mZAxisRotation;

    public Image(Bitmap image) {
        this(image, null);
    }

    public Image(Bitmap image, String id) {
        this.image = image;
        mMatrix = new Matrix();
        setId(id);
        setScaling(1.0f, 1.0f);
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setFiltering(boolean filter) {
        mPaint.setFilterBitmap(filter);
    }

    public boolean isFiltering() {
        return mPaint.isFilterBitmap();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setScaling(float scale) {
        setScaling(scale, scale);
    }
    
    public void setScaling(float scaleX, float scaleY) {
        mScalingX = scaleX;
        mScalingY = scaleY;
    }

    /**
     * Sets the component to match the supplied size.
     * @param width
     * @param height
     */
    public void setScaledSize(float width, float height) {
        // With scaling at 1, getWidth returns the unscaled size, so the new scale is the target
        // divided by the natural size. For example, a 40-pixel bitmap with no padding and a target
        // of 100 gets 2.5. Without this reset, a previous scale of 2 would give 1.25.
        setScaling(1f, 1f); // Will return 'normal' size
        setScaling(width / getWidth(), height / getHeight());
    }

    public float getScalingX() {
        return mScalingX;
    }

    public float getScalingY() {
        return mScalingY;
    }

    @Override
    public float getWidth() {
        float width = 0;
        try {
            // Padding is scaled along with the bitmap. Any exception, such as a null bitmap, is
            // printed and leaves the width at 0.
            width = (image.getWidth() + mPadding.left + mPadding.right) * mScalingX;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

    @Override
    public float getHeight() {
        return (image.getHeight() + mPadding.top + mPadding.bottom) * mScalingY;
    }
    
    public void setRotation(float xAxisRotation, float yAxisRotation, float zAxisRotation) {
        // The Camera is created on the first call and kept. From then on, onDraw always takes the
        // matrix path, even when all angles are 0.
        if (mCamera == null) {
            mCamera = new Camera();
        }
        mXAxisRotation = xAxisRotation;
        mYAxisRotation = yAxisRotation;
        mZAxisRotation = zAxisRotation;
    }
    
    public float getXAxisRotation() {
        return mXAxisRotation;
    }

    public float getYAxisRotation() {
        return mYAxisRotation;
    }

    public float getZAxisRotation() {
        return mZAxisRotation;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mRotation != 0 || mScalingX != 1f || mScalingY != 1f || mCamera != null) {
            mMatrix.reset(); // Reset matrix

            // The camera rotates about the origin, so preTranslate moves the centre to the origin
            // and postTranslate moves it back, plus the draw offset. For example, with a width of
            // 40, a height of 20 and an offset of (10, 5), the pre-translation is (-20, -10) and
            // the post-translation is (30, 15).
            if (mZAxisRotation != 0 || mXAxisRotation != 0 || mYAxisRotation != 0) {
                // Do camera rotation
                mCamera.save();
                mCamera.rotateZ(mZAxisRotation);
                mCamera.rotateY(mYAxisRotation);
                mCamera.rotateX(mXAxisRotation);
                mCamera.getMatrix(mMatrix); // Get matrix from Camera
                mCamera.restore();
                // Prepare bitmap for rotation and move back to position
                mMatrix.preTranslate(-getWidth() / 2f, -getHeight() / 2f);
                mMatrix.postTranslate(getWidth() / 2f + x, getHeight() / 2f + y);
            } else {
                mMatrix.postTranslate(x, y);
            }
            
            if (mScalingX != 1f || mScalingY != 1f) {
                // preScale applies the scale to the bitmap before the rotation and translation.
                mMatrix.preScale(mScalingX, mScalingY);
            }
            
            // Without a rotation the matrix holds the scale and the translation to x and y.
            canvas.drawBitmap(image, mMatrix, mPaint);
        } else {
            // Fast path: this draws at the offset without any matrix work.
            canvas.drawBitmap(image, x, y, mPaint);
        }
    }
}
