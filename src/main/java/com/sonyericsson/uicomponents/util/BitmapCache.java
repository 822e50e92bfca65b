/*
 * Keeps a process-wide cache of decoded resource bitmaps, keyed by resource id and held through
 * soft references so the garbage collector may reclaim them under memory pressure. A reclaimed
 * entry reads as absent, and load then decodes it again.
 */
package com.sonyericsson.uicomponents.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {

    private static HashMap<Integer, SoftReference<Bitmap>> sCache;

    static {
        sCache = new HashMap<Integer, SoftReference<Bitmap>>();
    }

    public static Bitmap load(Resources res, int resId) {
        return load(res, resId, true);
    }

    public static Bitmap load(Resources res, int resId, boolean autoCache) {
        // A miss covers both an absent key and a cleared reference. With autoCache false the
        // freshly decoded bitmap is returned but not stored.
        Bitmap bitmap = get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, resId);
            if (autoCache) {
                put(resId, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap get(int resId) {
        SoftReference<Bitmap> ref = sCache.get(resId);
        return ref != null ? ref.get() : null;
    }

    public static void put(int resId, Bitmap bitmap) {
        // Refusing null keeps a null from get meaning only a miss.
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot put a null Bitmap in cache.");
        }
        sCache.put(resId, new SoftReference<Bitmap>(bitmap));
    }

    public static Bitmap remove(int resId) {
        SoftReference<Bitmap> ref = sCache.remove(resId);
        // Returns null if the entry was absent or already reclaimed.
        return ref != null ? ref.get() : null;
    }

    public static boolean contains(int resId) {
        // False also when the key exists but its bitmap was reclaimed.
        return get(resId) != null;
    }

    public static void clear() {
        sCache.clear();
    }
}
