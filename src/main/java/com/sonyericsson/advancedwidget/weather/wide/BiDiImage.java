package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.uicomponents.Image;

/**
 * <p>
 * Image that is affected by the Bidi setting
 * </p>
 * <p>
 * This needs a different constructor!
 * </p>
 */
public class BiDiImage extends Image {

    /**
     * A single matrix is reused for every mirroring done by this image.
     */
    private final Matrix matrix;

    private boolean mMirrored;

    /**
     * Constructor.
     *
     * @param context The Context.
     */
    public BiDiImage(Context context) {
        super();

        matrix = new Matrix();
        init(context);
    }

    /**
     * Constructor.
     *
     * @param res The resources.
     * @param resId The ID.
     * @param context The Context.
     */
    public BiDiImage(Resources res, int resId, Context context) {
        super(res, resId);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param res The resources.
     * @param resId The res ID.
     * @param options The Bitmap options.
     * @param context The Context.
     */
    public BiDiImage(Resources res, int resId, BitmapFactory.Options options, Context context) {
        super(res, resId, options);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param bitmap The bitmap.
     * @param context The Context.
     */
    public BiDiImage(Bitmap bitmap, Context context) {
        super(bitmap);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param id The ID.
     * @param context The Context.
     */
    public BiDiImage(String id, Context context) {
        super(id);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param id The ID.
     * @param res The Resources.
     * @param resId The Res ID.
     * @param context The Context.
     */
    public BiDiImage(String id, Resources res, int resId, Context context) {
        super(id, res, resId);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param id The ID.
     * @param res the Resources.
     * @param resId The Res ID.
     * @param options The Options.
     * @param context The Context.
     */
    public BiDiImage(String id, Resources res, int resId, BitmapFactory.Options options, Context context) {
        super(id, res, resId, options);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Constructor.
     *
     * @param id The ID.
     * @param bitmap The bitmap.
     * @param context The Context.
     */
    public BiDiImage(String id, Bitmap bitmap, Context context) {
        super(id, bitmap);
        matrix = new Matrix();

        init(context);
    }

    /**
     * Every constructor calls this after the matrix is set, because setBitmap needs it when
     * mirroring.
     */
    private void init(Context context) {
        // Under an RTL alphabet the bitmap set by the superclass constructor is put through
        // setBitmap again so it gets mirrored. Superclass constructors run before mMirrored is
        // true, so those bitmaps are not mirrored then.
        if (BidiUtil.isRtlAlphabet(context)) {
            mMirrored = true;
            setBitmap(mBitmap);
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // While mirrored, every bitmap set later is flipped as well, so callers always pass in the
        // unflipped image.
        if (mMirrored) {
            super.setBitmap(mirrorImage(bitmap));
        } else {
            super.setBitmap(bitmap);
        }
    }

    /**
     * Returns a new bitmap flipped on the x axis by scale(-1, 1); a null input gives null.
     */
    private Bitmap mirrorImage(Bitmap bitmap) {
        Bitmap src = null;
        if (bitmap != null) {
            matrix.setScale(-1, 1);
            src = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return src;
    }
}
