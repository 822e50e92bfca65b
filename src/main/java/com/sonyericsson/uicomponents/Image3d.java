package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * <p>An image that can be rotated in 3-D around the X, Y and Z axes through its pivot point, for
 * instance to fold a plate out around its top edge (pivot 0.5, 0) or to spin it around its
 * centre. The rotated image is seen in perspective from a camera in front of it, at the distance
 * that android.graphics.Camera uses by default; as there, the Y axis points up and a positive Z
 * angle turns the image counter-clockwise.</p>
 * <p>With rotation disabled, or with all angles at 0, it draws like a plain {@link Image}.</p>
 */
public class Image3d extends Image {
    // Distance from the camera to the image plane, in pixels (8 inches at 72 pixels each)
    private static final float CAMERA_DISTANCE = 576.0f;

    /**
     * Reused by every rotated draw, so drawing allocates no array.
     */
    private final float[] mValues = new float[9];

    // Rotation in degrees around each axis
    private float mRotationX;
    private float mRotationY;
    private float mRotationZ;

    private boolean mRotationEnabled = true;

    public Image3d() {
        super();
    }

    public Image3d(Bitmap image) {
        super(image);
    }

    public Image3d(String id, Bitmap image) {
        super(id, image);
    }

    public Image3d(Resources res, int resId) {
        super(res, resId);
    }

    /**
     * Sets the rotation, in degrees, around the X, Y and Z axes through the pivot point.
     */
    public void setRotation(float xDegrees, float yDegrees, float zDegrees) {
        mRotationX = xDegrees;
        mRotationY = yDegrees;
        mRotationZ = zDegrees;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** @hide */
    public void onDraw(Canvas canvas, float adjX, float adjY) {
        // The plain Image path is used whenever there is nothing to draw or the rotation would
        // change nothing.
        if (mBitmap == null || !mRotationEnabled
                || (mRotationX == 0 && mRotationY == 0 && mRotationZ == 0)) {
            super.onDraw(canvas, adjX, adjY);
            return;
        }
        final double rx = Math.toRadians(mRotationX);
        final double ry = Math.toRadians(mRotationY);
        final double rz = Math.toRadians(mRotationZ);
        final float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
        final float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
        final float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
        // The first two columns of Rz * Ry * Rx: where the image's x and y axes end up. A point
        // (x, y) of the image is (x, -y, 0) in camera space, and x * col0 - y * col1 after the
        // rotation; its depth z then divides it by 1 + z / CAMERA_DISTANCE.
        final float x0 = cz * cy, y0 = sz * cy, z0 = -sy;
        final float x1 = cz * sy * sx - sz * cx, y1 = sz * sy * sx + cz * cx, z1 = cy * sx;
        final float[] v = mValues;
        // Row-major 3x3 matrix. Image and screen y point down but camera y points up, hence the
        // negated y terms. With only Z at 90°, v[1] is 1 and v[3] is -1, so image point (1, 0)
        // lands at (0, -1), which is up on the screen: counter-clockwise.
        v[0] = x0;
        v[1] = -x1;
        v[2] = 0;
        v[3] = -y0;
        v[4] = y1;
        v[5] = 0;
        // The bottom row makes w = 1 + z / 576, so a point turned 576 pixels away from the camera
        // is drawn at half size.
        v[6] = z0 / CAMERA_DISTANCE;
        v[7] = -z1 / CAMERA_DISTANCE;
        v[8] = 1;
        mMatrix.setValues(v);

        // The pivot point, relative to the content origin (adjX, adjY).
        final float pivotX = mPivotX * getWidth() - mPadding.left;
        final float pivotY = mPivotY * getHeight() - mPadding.top;
        // Order matters: the pre-translate puts the pivot at the origin before the rotation, the
        // post-translate moves it to its place on the canvas afterwards, and preScale scales the
        // bitmap pixels before both.
        mMatrix.preTranslate(-pivotX, -pivotY);
        mMatrix.postTranslate(adjX + pivotX, adjY + pivotY);
        mMatrix.preScale(mScalingX, mScalingY);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }
}
