package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sonyericsson.uicomponents.NinePatchImage;

/**
 * Extends {@link NinePatchImage} to provide a version that loads
 * its 9-patch resources through a shared cache.
 *
 */
public class CachedNinePatchImage extends NinePatchImage {

    /**
     * Shared cache of decoded 9-patches.
     */
    protected static final NinePatchCache sNinePatchCache = new NinePatchCache();

    /**
     * Constructor.
     */
    public CachedNinePatchImage() {
        // These constructors skip the cache and pass straight to NinePatchImage.
        super();
    }

    /**
     * Constructor that calls super(id)
     * @param id An identifier (tag) for this image and its bitmap; should be unique.
     */
    public CachedNinePatchImage(String id) {
        super(id);
    }

    /**
     * Constructor that calls super(bitmap)
     * @param ninePatchBitmap The 9-patch.
     */
    public CachedNinePatchImage(Bitmap ninePatchBitmap) {
        super(ninePatchBitmap);
    }

    /**
     * Constructor that calls super(id, ninePatchBitmap)
     * @param id An identifier (tag) for this image and its bitmap; should be unique.
     * @param ninePatchBitmap The 9-patch.
     */
    public CachedNinePatchImage(String id, Bitmap ninePatchBitmap) {
        super(id, ninePatchBitmap);
    }

    /**
     * Constructor that calls {@link #CachedNinePatchImage(String id, Resources res, int resId)}
     * @param res A Resources instance.
     * @param resId The resource id of the 9-patch.
     */
    public CachedNinePatchImage(Resources res, int resId) {
        this(null, res, resId);
    }

    /**
     * Constructor that loads the 9-patch from the cache.
     * @param id An identifier (tag) for this image and its bitmap; should be unique.
     * @param res A Resources instance.
     * @param resId The resource id of the 9-patch.
     */
    public CachedNinePatchImage(String id, Resources res, int resId) {
        // The superclass gets no bitmap, so it decodes nothing; the decoded 9-patch and its
        // padding come from the shared cache through init.
        super(id, null);

        // Overlays with the same resId share one decoded bitmap and padding for as long as the
        // cache keeps them.
        NinePatchCache.NinePatchBitmap cache = sNinePatchCache.load(res, resId);
        init(id, cache.getBitmap(), cache.getPadding());
    }

    /**
     * Constructor that calls super(id, ninePatchBitmap, ninePatchPadding)
     * @param id An identifier (tag) for this image and its bitmap; should be unique.
     * @param ninePatchBitmap The 9-patch.
     * @param ninePatchPadding The 9-patch padding.
     */
    public CachedNinePatchImage(String id, Bitmap ninePatchBitmap, Rect ninePatchPadding) {
        super(id, ninePatchBitmap, ninePatchPadding);
    }
}
