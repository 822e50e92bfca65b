package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private final static boolean DEBUG_PRINT = false;

    /**
     * The xorshift state is seeded from uptime. It must stay non-zero, because a zero state stays
     * zero forever.
     */
    private static long sRnd = SystemClock.uptimeMillis();

    private static BitmapFactory.Options sOptions = new BitmapFactory.Options();

    private static int sBitmapDensity = 0;

    private static int sScreenDensity = 0;

    /**
     * Last result of getScaleFactor; it is 0 until that method runs, and the loadScaled and
     * rescale helpers use it.
     */
    private static float mCurrentScale;

    private static int bitmapMemory = 0;

    /**
     * The patterns follow android.text.format.DateFormat: "kk" is the 24-hour hour and "AA" is the
     * AM/PM marker.
     */
    private static final String TIME_24HOURFORMAT = new String(new char[] {
            'k', 'k', ':', 'm', 'm'
    });

    private static final String TIME_12HOURFORMAT = new String(new char[] {
            'h', ':', 'm', 'm', ' ', 'A', 'A'
    });

    /**
     * @param context Context for file access
     * @param bitmap The bitmap to save to disk
     */
    public static void saveBitmap(Context context, Bitmap bitmap) {
        saveBitmap(context, bitmap, "saved");
    }

    /**
     * @param context Context for file access
     * @param bitmap The bitmap to save to disk
     * @param filePrefix String to prepend the filename
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String filePrefix) {
        // getExternalCacheDir can return null, and then the file is resolved against a relative
        // path.
        File tmpFolder = context.getExternalCacheDir();
        String fileName = filePrefix + System.currentTimeMillis() + ".png";
        File file = new File(tmpFolder, fileName);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (FileNotFoundException e) {
            Log.w(TAG, "Unable to create file: " + fileName);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Get text size for the maximum size that an string fits into maximum width
     * of desired text size rounded down.
     * @param message Message to be fit to rectangle
     * @param defaulttextsize Maximum desired text size
     * @param minsize Minimum accepted text size
     * @param maxwidth Maximum width for text
     * @return Font size to use
     */
    public static float getTextSizeToFit(String message, float defaulttextsize, float minsize,
            float maxwidth) {
        Paint paint = new Paint();
        float mintextsize = minsize;
        float textsize = defaulttextsize;

        // Steps down 1 unit at a time. For example, with a default of 20 and a minimum of 12 it
        // tries 20, 19, and so on down to 13, and then returns 12 even if that still does not fit.
        while (textsize > mintextsize) {
            paint.setTextSize(textsize);

            if (paint.measureText(message) <= maxwidth) {
                return textsize;
            }
            textsize -= 1;
        }
        return mintextsize;
    }

    public static String getDegreeString(int temperature) {
        StringBuilder builder = new StringBuilder();
        builder.append(temperature);
        builder.append(getDegreeSign());
        return builder.toString();
    }

    public static String getCenteredDegreeString(int temperature) {
        StringBuilder builder = new StringBuilder();
        // The two leading spaces balance the trailing degree sign, so the number sits near the
        // middle when the text is centered.
        builder.append("  "); // in front, for centering
        builder.append(temperature);
        builder.append(getDegreeSign());
        return builder.toString();
    }

    public static String getDegreeSign() {
        // 0xb0 is the Unicode degree sign.
        return Character.toString((char)0xb0);
    }

    public static Bitmap createScaledBitmap(Bitmap original, float scale) {
        return Bitmap.createScaledBitmap(original,
                Math.round(original.getWidth() * scale),
                Math.round(original.getHeight() * scale),
                true);
    }

    public static Bitmap createMirroredBitmap(Bitmap original) {
        // A negative width is used here to get a horizontally mirrored bitmap.
        return Bitmap.createScaledBitmap(original, original.getWidth() * -1, original.getHeight(),
                true);
    }

    public static void setBitmapDensity(int density) {
        sBitmapDensity = density;
    }

    public static void setScreenDensity(int density) {
        sScreenDensity = density;
    }

    /**
     * Get scale for wide sized widget.
     * @return Multiplier that resulting in bigger size for wide widget
     */
    public static float getWideScaleFactor() {
        float scale = 1.0f;
        // Uses 2.0 at the default density (160) and 1.33 at any other density.
        if (sScreenDensity == DisplayMetrics.DENSITY_DEFAULT) {
            scale = 2.0f;
        } else {
            scale = 1.33f;
        }
        return scale;
    }

    /**
     * @return Screen density
     */
    public static int getScreenDensity() {
        return sScreenDensity;
    }

    public static Bitmap decodeResource(Resources res, int bitmapId) {
        return decodeResource(res, bitmapId, null);
    }

    public static Bitmap decodeResource(Resources res, int bitmapId, BitmapFactory.Options options) {
        if (options == null) {
            // When no options are passed, a single shared Options object is changed and reused, so
            // these calls are not thread-safe.
            options = sOptions;
        }
        // With inDensity and inTargetDensity both at 0, the decoder's own density scaling applies.
        options.inDensity = sBitmapDensity;
        options.inTargetDensity = sScreenDensity;
        return BitmapFactory.decodeResource(res, bitmapId, options);
    }

    public static Bitmap decodeResource(Resources res, int bitmapId, float density) {
        return decodeResource(res, bitmapId, density, null);
    }

    public static Bitmap decodeResource(Resources res, int bitmapId, float density,
            BitmapFactory.Options options) {
        int bitmapDensity = sBitmapDensity;

        // Reverse the density to get proper results
        sBitmapDensity = Math.round(sBitmapDensity / density);

        Bitmap bitmap = decodeResource(res, bitmapId, options);

        sBitmapDensity = bitmapDensity;
        return bitmap;
    }

    /**
     * Get a random float value from [0.0, 1.0)
     * @return Random from last seed
     */
    public final static float rnd() {
        // The shifts 21, 35 and 4 make up a 64-bit xorshift step.
        sRnd ^= sRnd << 21;
        sRnd ^= sRnd >>> 35;
        sRnd ^= sRnd << 4;

        /* [0, MAX] -> [0.0, 1.0) */
        return (sRnd & Long.MAX_VALUE) * 1.0842022e-19f;
    }

    /**
     * Linear interpolation from start to end
     * @param start Range start
     * @param end Range end
     * @param t Percentage from start to end
     * @return Interpolated value
     */
    public final static float lerp(float start, float end, float t) {
        // t is not clamped; values outside [0, 1] extrapolate past the ends.
        return start + (end - start) * t;
    }

    /**
     * @param min Minimum value
     * @param value Value make sure is within limits. x in [min, max]
     * @param max Maximum value
     * @return Clamped value
     */
    private final static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Gets a scale factor to resize the view to fit its dimensions
     * @param res Resources used to find wanted normal size
     * @param limitWidth Width that we wan't to fit inside
     * @param limitHeight Height that we wan't to fit inside
     * @return Value to use as scale factor so the view fits inside the limits
     */

    public static float getScaleFactor(Resources res, int limitWidth, int limitHeight) {
        float resScale = 1.0f;

        // The scale drops below 1 only when a limit is smaller than the backplate size. The
        // smaller of the two ratios wins, so the view keeps its proportions. For example, limits
        // of 200x300 against a 400x400 backplate give 0.5.
        if (limitWidth < res.getInteger(R.integer.backplate_normal_width)) {
            resScale = (float)limitWidth / res.getInteger(R.integer.backplate_normal_width);
        }

        if (limitHeight < res.getInteger(R.integer.backplate_normal_height)) {
            float scaleHeight = (float)limitHeight / res.getInteger(R.integer.backplate_normal_height);
            if (scaleHeight < resScale) {
                resScale = scaleHeight;
            }
        }
        mCurrentScale = resScale;

        return resScale;
    }

    public static float getCurrentScaleFactor() {
        return mCurrentScale;
    }

    /**
     * Loads bitmap with current scale factor. Alternative to directly calling loadScaledBitmapIfNeeded
     * @param res Resources to load Drawable asset from
     * @param id Resource id of the drawable
     * @return Bitmap that is scaled to fit current limits
     * @see Utils#loadScaledBitmapIfNeeded(Resources, int, float, float)
     */
    public static Bitmap loadScaledBitmap(Resources res, int id) {
        return loadScaledBitmapIfNeeded(res, id, mCurrentScale, mCurrentScale);
    }

    /**
     * Rescales an already loaded bitmap with the current scale factor.
     * Alternative to directly calling rescaleBitmapIfNeeded.
     * @param bitmap Bitmap to be scaled
     * @return Bitmap scaled (without retaining the original bitmap proportions)
     * @see Utils#rescaleBitmapIfNeeded(Bitmap, float, float)
     */
    public static Bitmap rescaleBitmap(Bitmap bitmap) {
        return rescaleBitmapIfNeeded(bitmap, mCurrentScale, mCurrentScale);
    }

    /**
     * Load an image from the given resources, scaled down (without retaining original proportion)
     * @param res Resources to load Drawable asset from
     * @param id Resource id of the drawable
     * @param scaleWidth Target scale factor for width. 1 or higher won't do scaling
     * @param scaleHeight Target scale factor for height. 1 or higher won't do scaling
     * @return Bitmap that is scaled to fit the limits
     */
    public static Bitmap loadScaledBitmapIfNeeded(Resources res, int id,
            float scaleWidth, float scaleHeight) {
        // This decodes without the density overrides used by decodeResource above.
        Bitmap image = BitmapFactory.decodeResource(res, id);

        return scaleBitmapIfNeeded(image, scaleWidth, scaleHeight);
    }

    /**
     * Rescale an image, scaled down (without retaining original proportion)
     * @param image Image to be scaled
     * @param scaleWidth Target scale factor for width. 1 or higher won't do scaling
     * @param scaleHeight Target scale factor for height. 1 or higher won't do scaling
     * @return Bitmap scaled (without retaining the original bitmap proportions)
     */
    public static Bitmap rescaleBitmapIfNeeded(Bitmap image, float scaleWidth, float scaleHeight) {
        return scaleBitmapIfNeeded(image, scaleWidth, scaleHeight);
    }


    /**
     * Scales the bitmap down (without retaining the original bitmap proportions)
     * Does not scale (returns the same bitmap) if no scaling needed.
     * @param image Image to be scaled
     * @param scaleWidth Target scale factor for width. 1 or higher won't do scaling
     * @param scaleHeight Target scale factor for height. 1 or higher won't do scaling
     * @return Bitmap scaled (without retaining the original bitmap proportions)
     */
    private static Bitmap scaleBitmapIfNeeded(Bitmap image, float scaleWidth,
                float scaleHeight) {
        // Shrinks only. If either factor is below 1, both axes are scaled, so a factor above 1 can
        // then enlarge that axis. Sizes are truncated toward zero.
        if (scaleWidth < 1.0f || scaleHeight < 1.0f) {
            // Scale the original bitmap to match the scaled view...
            image = Bitmap.createScaledBitmap(image,
                    (int)(image.getWidth() * scaleWidth), (int)(image.getHeight() * scaleHeight),
                    true);
        }
        return image;
    }

    public static void resetMemoryCounter() {
        bitmapMemory = 0;
    }

    /**
     * Returns time text, e.g Mon 12:34 (the time can be
     * either 12 or 24 hour format depending on the system setting).
     * @param context The context/service to get the Resources and text for
     * @param calendar Time to use
     * @return Weekday and time text, or an empty string if context is null
     */
    public static CharSequence getTimeText(Context context, Calendar calendar) {
        String label = "";
        if (context != null) {
            if (calendar == null) {
                // A null calendar falls back to the current time.
                calendar = Calendar.getInstance();
            }
            String timeFormat = TIME_12HOURFORMAT;
            if (DateFormat.is24HourFormat(context)) {
                timeFormat = TIME_24HOURFORMAT;
            }
            label = getWeekday(context.getResources(), calendar)
                    + " "
                    + DateFormat.format(timeFormat, calendar).toString();
        }
        return label;
    }

    private static String getWeekday(final Resources res, final Calendar calendar) {
        StringBuilder weekday = new StringBuilder();

        if (calendar != null) {
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    weekday.append(res.getString(R.string.weekdays_mon));
                    break;

                case Calendar.TUESDAY:
                    weekday.append(res.getString(R.string.weekdays_tue));
                    break;

                case Calendar.WEDNESDAY:
                    weekday.append(res.getString(R.string.weekdays_wed));
                    break;

                case Calendar.THURSDAY:
                    weekday.append(res.getString(R.string.weekdays_thu));
                    break;

                case Calendar.FRIDAY:
                    weekday.append(res.getString(R.string.weekdays_fri));
                    break;

                case Calendar.SATURDAY:
                    weekday.append(res.getString(R.string.weekdays_sat));
                    break;

                // Sunday, and any other day value, falls to this branch.
                default:
                    weekday.append(res.getString(R.string.weekdays_sun));
            }
        }
        return weekday.toString();
    }
}
