/*
 * Decodes and scales bitmaps for an emulated density read from a resource instead of the screen's
 * own. setupDensityEmulation must run first: it stores that density and the ratio of the real
 * display density to it. Every decode folds the ratio into BitmapFactory.Options.inDensity, so the
 * decoder's density scaling sizes the result for the emulated density. All decodeResource
 * overloads funnel into the five-argument form, filling in the default bitmap density, a mirror
 * factor of 1 and per-thread reusable options.
 */
package com.sonyericsson.uicomponents.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.weather.R;

public class BitmapUtils {

    /**
     * The ratio of the display's densityDpi to the emulated density. It stays zero until
     * setupDensityEmulation runs.
     */
    private static float sDpiMultiplier;

    private static int sActualDensity;
    private static int sDefaultBitmapDensity;

    /**
     * Each thread gets one reusable Options object, so threads don't overwrite each other's
     * fields. Values set on it, such as inDensity, carry over between calls on the same thread.
     */
    private static final ThreadLocal<BitmapFactory.Options> THREADOPTIONS =
            new ThreadLocal<BitmapFactory.Options>() {
                @Override
                protected BitmapFactory.Options initialValue() {
                    return new BitmapFactory.Options();
                }
        };

    public static Bitmap createScaledBitmap(Bitmap src, float scaling) {
        // Each side is rounded. Example: 99x50 at scaling 1.5 gives 149x75.
        return Bitmap.createScaledBitmap(src,
                Math.round(src.getWidth() * scaling),
                Math.round(src.getHeight() * scaling),
                true);
    }

     public static Bitmap createMirroredBitmap(Bitmap src) {
         return Bitmap.createScaledBitmap(src,
                 src.getWidth() * -1,
                 src.getHeight(),
                 true);
    }

     public static float getWideScaleFactor() {
         // Returns 1.33 only when the emulated density is DENSITY_MEDIUM. Any other value,
         // including zero before setup, gives 0.66.
         if (sActualDensity == DisplayMetrics.DENSITY_MEDIUM) {
             return 1.33f;
         }
         return 0.66f;
     }

     public static final void setupDensityEmulation(Context context) {
         DisplayMetrics metrics = new DisplayMetrics();
         WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
         Display display = manager.getDefaultDisplay();
         display.getMetrics(metrics);
         int rawDensity = metrics.densityDpi;
         // The emulated density comes from an integer resource, not from the display.
         sActualDensity = context.getResources().getInteger(R.integer.density_scale_value);
         // Example: a 240 dpi display emulating 160 gives a multiplier of 1.5.
         sDpiMultiplier = rawDensity / (float)sActualDensity;
     }

     public final static float getActualDensity() {
         return sActualDensity;
     }

     public final static void setDefaultBitmapDensity(int density) {
         sDefaultBitmapDensity = density;
     }

     public final static float getDefaultScaling() {
         // Example: an emulated density of 160 with a default bitmap density of 240 gives about
         // 0.67.
         return sActualDensity / (float)sDefaultBitmapDensity;
     }

     public static int getDefaultBitmapDensity() {
         return sDefaultBitmapDensity;
     }

     public static Bitmap decodeResource(Resources res, int resId) {
         return decodeResource(res, resId, sDefaultBitmapDensity, null);
     }

     public static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options opts) {
         return decodeResource(res, resId, sDefaultBitmapDensity, opts);
     }

     public static Bitmap decodeResource(Resources res, int resId, float mirrorness) {
         // Density 0 makes the full form fall back to the default bitmap density.
         return decodeResource(res, resId, 0, mirrorness, null);
     }

     public static Bitmap decodeResource(Resources res,
                                         int resId,
                                         float mirrorness,
                                         BitmapFactory.Options opts) {
         return decodeResource(res, resId, 0, mirrorness, opts);
     }

     public static Bitmap decodeResource(Resources res, int resId, int bitmapDensity) {
         return decodeResource(res, resId, bitmapDensity, 1.0f, null);
     }

     public static Bitmap decodeResource(Resources res,
                                         int resId,
                                         int bitmapDensity,
                                         BitmapFactory.Options opts) {
         return decodeResource(res, resId, bitmapDensity, 1.0f, opts);
     }

     public static Bitmap decodeResource(Resources res,
                                         int resId,
                                         int bitmapDensity,
                                         float mirrorness) {
         return decodeResource(res, resId, bitmapDensity, mirrorness, null);
     }

     public static Bitmap decodeResource(Resources res,
                                         int resId,
                                         int bitmapDensity,
                                         float mirrorness,
                                         BitmapFactory.Options opts) {
         // Without caller options the thread's shared object is used, and the assignment below
         // overwrites its earlier inDensity.
         if (opts == null) {
             opts = THREADOPTIONS.get();
         }
        // The value is the source density times the multiplier, divided by mirrorness, then
        // rounded. Example: 240 × 1.5 / 1 gives 360, and mirrorness 2 gives 180. A smaller
        // inDensity makes the decoder scale the bitmap up more.
        opts.inDensity =
                Math.round((bitmapDensity > 0 ? bitmapDensity : sDefaultBitmapDensity)
                        * sDpiMultiplier / mirrorness);
        return BitmapFactory.decodeResource(res, resId, opts);
     }

     /**
      * Measures a resource without decoding pixels: inJustDecodeBounds leaves only outWidth and
      * outHeight, which are scaled by getDefaultScaling. Only right and bottom are written, so a
      * passed-in RectF keeps its left and top.
      */
     public static RectF getSize(Resources res, int resId, RectF size) {
         if (size == null) {
             size = new RectF();
         }
         BitmapFactory.Options options = THREADOPTIONS.get();
         options.inJustDecodeBounds = true;
         decodeResource(res, resId, options);
         size.right = options.outWidth * BitmapUtils.getDefaultScaling();
         size.bottom = options.outHeight * BitmapUtils.getDefaultScaling();
         // Cleared again because later decodes on this thread reuse the same options object.
         options.inJustDecodeBounds = false;
         return size;
     }
}
