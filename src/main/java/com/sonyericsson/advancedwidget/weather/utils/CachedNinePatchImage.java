package com.sonyericsson.advancedwidget.weather.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sonyericsson.uicomponents.NinePatchImage;

/**
 * Handles loading of Nine Patch image and has a cache set for those.
 */
public class CachedNinePatchImage extends NinePatchImage {

    /**
     * Cache of nine patch images from this library.
     */
    protected static final NinePatchCache sNinePatchCache = new NinePatchCache();

    /**
     * Initializes the image with a null bitmap.
     */
    public CachedNinePatchImage() {
        super();
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param id id to load
     */
    public CachedNinePatchImage(String id) {
        super(id);
    }

    /**
     * Initializes and sets the bitmap for this image.
     * @param bitmap Bitmap to load
     */
    public CachedNinePatchImage(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Initializes the image with the provided bitmap and the same id, but will not cache it.
     * @param id id set for bitmap (for comparisons)
     * @param bitmap bitmap to be used
     */
    public CachedNinePatchImage(String id, Bitmap bitmap) {
        super(id, bitmap);
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param res Resources to load file from.
     * @param id Resource ID of bitmap to load.
     */
    public CachedNinePatchImage(Resources res, int id) {
        // A null filepath means the image is identified only by resource id.
        this(null, res, id);
    }

    /**
     * Initializes filepaths and such for the image, but does not load.
     * @param filepath Path to where bitmap is.
     * @param res Resources to load file from.
     * @param id Resource ID of bitmap to load.
     */
    public CachedNinePatchImage(String filepath, Resources res, int id) {
        // The superclass starts with no bitmap; the cached bitmap and its padding are installed by
        // init right after.
        super(filepath, (Bitmap)null);
        // Shared static cache, so images of the same resource id reuse one bitmap; any other
        // holder is affected by changes to it.
        NinePatchCache.NinePatchBitmap npb = sNinePatchCache.load(res, id);
        init(filepath, npb.getBitmap(), npb.getPadding());
    }

    /**
     * Initializes the image with the provided bitmap and path, but will not cache it.
     * @param filepath associated with this bitmap (for comparisons)
     * @param bitmap bitmap to be used
     * @param ninePatchPadding padding to be used with this. Nulls means this is not handled (null bitmap)
     */
    public CachedNinePatchImage(String filepath, Bitmap bitmap, Rect ninePatchPadding) {
        super(filepath, bitmap, ninePatchPadding);
    }

    /**
     * Keeps the current mId while swapping in the cached bitmap and padding for the new resource.
     */
    public void setBitmap(Resources res, int id) {
        NinePatchCache.NinePatchBitmap npb = sNinePatchCache.load(res, id);
        init(mId, npb.getBitmap(), npb.getPadding());
    }

}
