package com.sonyericsson.advancedwidget.weather.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sonyericsson.uicomponents.NinePatchImage;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A nine patch image cache.
 */
public class NinePatchCache {
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure, so a lookup
     * can miss even after a put.
     */
    private final HashMap<Integer, SoftReference<NinePatchBitmap>> mCache =
            new HashMap<Integer, SoftReference<NinePatchBitmap>>();

    public NinePatchCache() {
    }

    /**
     * Create and save (or retrieve if it is already saved) a nine patch bitmap.
     * @param res The resources.
     * @param id The image resource id of the nine patch image.
     * @return The cached nine patch bitmap.
     */
    public NinePatchBitmap load(Resources res, int id) {
        NinePatchBitmap bitmap;
        // A cleared soft reference also returns null here, which causes the bitmap to be decoded
        // again.
        bitmap = get(id);
        if (bitmap == null) {
            Rect padding = new Rect();
            // The decode fills the padding Rect, which is then stored with the bitmap.
            Bitmap b = NinePatchImage.decodeNinePatch(res, id, padding);
            bitmap = new NinePatchBitmap(b, padding);
            put(id, bitmap);
        }
        return bitmap;
    }

    public NinePatchBitmap get(int id) {
        SoftReference<NinePatchBitmap> ref = mCache.get(id);
        return ref != null ? ref.get() : null;
    }

    public void put(int id, NinePatchBitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot put a null Bitmap in cache.");
        }
        mCache.put(id, new SoftReference<NinePatchCache.NinePatchBitmap>(bitmap));
    }

    public NinePatchBitmap remove(int id) {
        SoftReference<NinePatchBitmap> ref = mCache.remove(id);
        return ref != null ? ref.get() : null;
    }

    public boolean contains(int id) {
        // This is true only while the bitmap is still reachable. A later get can still return
        // null.
        return get(id) != null;
    }

    /**
     * Clear the cache. Note that bitmaps that are still used will stay in memory. And new requests
     * for any bitmaps will load them from file again.
     */
    public void clear() {
        mCache.clear();
    }

    /**
     * The bitmap and padding are returned as is, not copied, so changing the padding Rect changes
     * the cached value.
     */
    public static class NinePatchBitmap {
        private final Bitmap mBitmap;
        private final Rect mPadding;

        public NinePatchBitmap(Bitmap bitmap, Rect padding) {
            mBitmap = bitmap;
            mPadding = padding;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Rect getPadding() {
            return mPadding;
        }
    }
}
