package com.sonyericsson.advancedwidget.weather.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.sonyericsson.uicomponents.Image;

/**
 * Mirrors icons if running in a r2l locale. Make sure the icons looks good mirrored.
 */
public class BiDiImage extends Image {

    /**
     * Reused for every mirror; setScale replaces its contents each time, so no state carries over
     * between calls.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Set once in init and never cleared, so every later setBitmap call on this instance mirrors
     * its input.
     */
    private boolean mMirrored;

    /**
     * Initializes the image with a null bitmap.
     * @param context Context for getting resources.
     */
    public BiDiImage(Context context) {
        init(context);
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param res Resources to load bitmap from.
     * @param id Resource ID of bitmap to load.
     * @param context Context for getting resources.
     */
    public BiDiImage(Resources res, int id, Context context) {
        // The super constructor runs before init, so any bitmap it sets is stored unmirrored until
        // init re-sets it.
        super(res, id);
        init(context);
    }

    /**
     * Initializes, loads and saves bitmap, lazy caching.
     * @param res Resources to load bitmap from.
     * @param id Resource ID of bitmap to load.
     * @param options Options to use when loading the image.
     * @param context Context for getting resources.
     */
    public BiDiImage(Resources res, int id, BitmapFactory.Options options, Context context) {
        super(res, id, options);
        init(context);
    }

    /**
     * Initializes and sets the bitmap for this image.
     * @param bitmap Bitmap to load
     * @param context Context for getting resources.
     */
    public BiDiImage(Bitmap bitmap, Context context) {
        super(bitmap);
        init(context);
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param filepath Path to where bitmap is.
     * @param context Context for getting resources.
     */
    public BiDiImage(String filepath, Context context) {
        super(filepath);
        init(context);
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param filepath Path to where bitmap is.
     * @param res Resources to load file from.
     * @param id Resource ID of bitmap to load.
     * @param context Context for getting resources.
     */
    public BiDiImage(String filepath, Resources res, int id, Context context) {
        super(filepath, res, id);
        init(context);
    }

    /**
     * Initializes, loads and saves bitmap, lazy caching.
     * @param filepath Path to where bitmap is.
     * @param res Resources to load bitmap from.
     * @param id Resource ID of bitmap to load.
     * @param options Options to use when loading the image.
     * @param context Context for getting resources.
     */
    public BiDiImage(String filepath, Resources res, int id, BitmapFactory.Options options, Context context) {
        super(filepath, res, id, options);
        init(context);
    }

    /**
     * Initializes and sets the bitmap for this image.
     * @param filepath Path to where bitmap is.
     * @param bitmap Bitmap to load
     * @param context Context for getting resources.
     */
    public BiDiImage(String filepath, Bitmap bitmap, Context context) {
        super(filepath, bitmap);
        init(context);
    }

    private void init(Context context) {
        // The direction is read once at construction; a locale change afterwards does not
        // re-mirror an existing image.
        if (BidiUtil.isRtlAlphabet(context)) {
            mMirrored = true;
            // Re-applies the current bitmap through the override so one already set by the super
            // constructor gets flipped; a null bitmap stays null.
            setBitmap(mBitmap);
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Mirroring happens on every call, so passing an already mirrored bitmap flips it back.
        if (mMirrored) {
            super.setBitmap(mirrorImage(bitmap));
        } else {
            super.setBitmap(bitmap);
        }
    }

    private Bitmap mirrorImage(Bitmap bmp) {
        Bitmap mirror = null;
        if (bmp != null) {
            // A scale of -1 on x flips horizontally; createBitmap handles the translation back
            // into positive coordinates.
            matrix.setScale(-1.0f, 1.0f);
            mirror = Bitmap.createBitmap(bmp, 0, 0,
                                         bmp.getWidth(), bmp.getHeight(),
                                         matrix, false);
        }
        return mirror;
    }

}
