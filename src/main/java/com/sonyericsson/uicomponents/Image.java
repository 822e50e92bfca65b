package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * <p>A basic image component, link with a bitmap or bitmap resource. If no bitmap
 * is specified, the component will not draw anything but translation and scaling
 * can still be applied. Images may be scaled arbitrarily.</p>
 * <p>Image dimensions are updated according to the bitmap's dimensions. Reading the
 * size of the component returns the scaled size (the opposite of what a class
 * extending Component would do).</p>
 * <p>The rendering quality can be tuned by setting an image as "filtering" or not.
 * Filtering makes the image look smoother at the expense of worse performance and
 * should be disabled (setFiltering(false)) whenever possible.</p>
 */
public class Image extends Component {
    protected Bitmap mBitmap;

    // Scaling for drawable
    protected float mScalingX;
    protected float mScalingY;

    // Matrix used for transformations; saved here instead of creating new temporary
    // instances when drawing the image
    protected final Matrix mMatrix;

    public Image() {
        this(null, (Bitmap) null);
    }

    public Image(String id) {
        this(id, (Bitmap) null);
    }

    public Image(Bitmap image) {
        this(null, image);
    }

    public Image(Resources res, int resId) {
        this(null, res, resId);
    }

    public Image(String id, Resources res, int resId) {
        this(id, BitmapUtils.decodeResource(res, resId));
    }

    /** @see BitmapFactory.Options */
    public Image(Resources res, int resId, BitmapFactory.Options options) {
        this(null, res, resId, options);
    }

    /** @see BitmapFactory.Options */
    public Image(String id, Resources res, int resId, BitmapFactory.Options options) {
        this(id, BitmapUtils.decodeResource(res, resId, options));
    }

    public Image(String id, Bitmap image) {
        super(id);

        // setScaling runs after setBitmap, so the setSize call inside setBitmap sees scaling still
        // at its default of 0.
        setBitmap(image);

        setScaling(1.0f, 1.0f);

        // The matrix is created last in the constructor, so an overridden setBitmap or setSize
        // must not use it.
        mMatrix = new Matrix();
    }

    public void setBitmap(Bitmap bitmap) {
        // Only resize if we have/had an image to begin with
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        } else if (mBitmap != null) {
            setSize(0, 0);
        }
        mBitmap = bitmap;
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

    public void setScaling(float scale) {
        setScaling(scale, scale);
    }

    public void setScaling(float scaX, float scaY) {
        mScalingX = scaX;
        mScalingY = scaY;
    }

    /**
     * <p>Set the scaled size of this Image. The scaling will be done in relation
     * to the original image dimensions (so scaling twice will not accumulate).</p>
     */
    public void setScaledSize(float width, float height) {
        setScaling(1.0f, 1.0f);
        // The unit scaling must be reset first so getWidth()/getHeight() return the unscaled size;
        // without it the new factors would multiply the old ones. A zero-sized image divides by
        // zero, giving infinite or NaN scaling.
        setScaling(width / getWidth(), height / getHeight());
    }

    public float getScalingX() {
        return mScalingX;
    }

    public float getScalingY() {
        return mScalingY;
    }

    /**
     * Returns the SCALED width of this image.
     */
    public float getWidth() {
        // Scaling only affects the reported size; the base size stays the bitmap's pixel size.
        return super.getWidth() * mScalingX;
    }

    /**
     * Returns the SCALED height of this image.
     */
    public float getHeight() {
        return super.getHeight() * mScalingY;
    }

    /** @hide */
    public void onDraw(Canvas canvas, float adjX, float adjY) {
        if (mBitmap != null) {
            // Exact unit scaling takes the cheaper direct draw and leaves the shared matrix
            // untouched.
            if (mScalingX == 1.0f && mScalingY == 1.0f) {
                canvas.drawBitmap(mBitmap, adjX, adjY, mPaint);
            } else {
                mMatrix.setScale(mScalingX, mScalingY);
                // Placed at the same position as the unscaled path above.
                mMatrix.postTranslate(adjX, adjY);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }
    }
}
