package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sonyericsson.uicomponents.NinePatchImage;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * This cache data used by NinePatchImage
 *
 */
public class NinePatchCache {

    /**
     * Class which contain the bitmap and padding of application nine-patch.
     */
    public static class NinePatchBitmap {
        private final Bitmap mBitmap;
        private final Rect mPadding;

        /**
         * Constructor.
         * @param bitmap Bitmap, not null.
         * @param padding Padding, not null.
         */
        public NinePatchBitmap(Bitmap bitmap, Rect padding) {
            mBitmap = bitmap;
            mPadding = padding;
        }

        /**
         * Return the bitmap.
         * @return The bitmap.
         */
        public Bitmap getBitmap() {
            return mBitmap;
        }

        /**
         * Return the padding.
         * @return The padding.
         */
        public Rect getPadding() {
            return mPadding;
        }
    }

    // Soft references let the GC reclaim cached bitmaps when memory runs low.
    private final HashMap<Integer, SoftReference<NinePatchBitmap>> mCache = new HashMap<Integer, SoftReference<NinePatchBitmap>>();

    /**
     * Return cached nine-patch NinePatchBitmap or create and cache it if it isn't cached allready.
     * @param res The resource holder.
     * @param id The resource id.
     * @return The bitmap and style data.
     */
    public NinePatchBitmap load(Resources res, int id) {
        // A miss covers both a resId never loaded and an entry the GC has cleared; in both cases
        // the 9-patch is decoded again and stored again.
        NinePatchBitmap ninePatch = get(id);
        if (ninePatch == null) {
            Rect padding = new Rect();
            // The padding is filled in by the decode and kept with the bitmap, so later hits need
            // no decode.
            Bitmap bitmap = NinePatchImage.decodeNinePatch(res, id, padding);
            ninePatch = new NinePatchBitmap(bitmap, padding);
            put(id, ninePatch);
        }
        return ninePatch;
    }

    /**
     * Return cached nine-patch NinePatchBitmap.
     * @param id Resource id/
     * @return The style data and bitmap or null.
     */
    public NinePatchBitmap get(int id) {
        NinePatchBitmap ninePatch = null;
        SoftReference<NinePatchBitmap> ref = mCache.get(id);
        if (ref != null) {
            // A reference that is still present may already have been cleared, in which case this
            // gives null.
            ninePatch = ref.get();
        }

        return ninePatch;
    }

    /**
     * Adds a nine-patch bitmap to the cache with padding.
     *
     * @param id Resource id
     * @param ninePatch The nine-patch object with bitmap and style data.
     */
    public void put(int id, NinePatchBitmap ninePatch) {
        if (ninePatch != null) {
            // An existing entry for the same id is replaced.
            mCache.put(id, new SoftReference<NinePatchBitmap>(ninePatch));
        } else {
          throw new IllegalArgumentException("Cannot put a null Bitmap in cache.");
        }
    }

    /**
     * Remove a specified cached nine-patch from NinePatch cache. Typically when you're
     * done with it and want to release the data.
     *
     * @param id Resource id.
     * @return The styleData or null
     */
    public NinePatchBitmap remove(int id) {
        // This may return null even when the id was mapped, if the GC had already cleared the
        // entry.
        SoftReference<NinePatchBitmap> ref = mCache.remove(id);
        NinePatchBitmap existing = null;
        if (ref != null) {
            existing = ref.get();
        }
        return existing;
    }

    /**
     * If data is not cached already or has been purged from cache this returns false.
     * @param id Resource id
     * @return true if this data is cached.
     */
    public boolean contains(int id) {
        // The answer can become false at any time after it is given, because the GC may clear the
        // entry.
        return get(id) != null;
    }

    /**
     * Clear the cache.
     */
    public void clear() {
        mCache.clear();
    }
}
