package com.sonyericsson.advancedwidget.weather.wide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.NinePatchImage;

/**
 * Retains functionality for creating UI elements used for this widget.
 */
public class Elements {

    /**
     * One filter is shared by every caller, so it must not be changed.
     */
    private static  LightingColorFilter sHighlightFilter = new LightingColorFilter(0xFFFFFF, 0x4F4F4F);

    private Elements() {

    }

    /**
     * Provides an objects that can be used by Images to render a light source
     * on the front plates.
     *
     * @return An immutable LightingColorFilter for highlighting.
     */
    public static LightingColorFilter getHighlightFilter() {
        return sHighlightFilter;
    }

    /**
     * Creates a back plate with a centered image.
     *
     * @param res A resources instance.
     * @param resOverlayId Overlay (border and shadow) bitmap resource id.
     * @param resMaskId Mask (background) bitmap resource id.
     * @param contentWidth The width of the content area (not including overlays).
     * @param contentHeight The height of the content area (not including overlays).
     * @param resImageId The image resource id.
     * @param imageX The x position of the image, relative to the size of the content area (0..1).
     * @param imageY The y position of the image, relative to the size of the content area (0..1).
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return A new Bitmap.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            int resImageId, float imageX, float imageY, Rect outPadding) {
        // Colors of 0 mean the gradient step is skipped and only the image is drawn.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                0, 0, 0, 0, resImageId, imageX, imageY, outPadding);
    }

    /**
     * Creates a back plate with a color gradient.
     *
     * @param res A resources instance.
     * @param resOverlayId Overlay (border and shadow) bitmap resource id.
     * @param resMaskId Mask (background) bitmap resource id.
     * @param contentWidth The width of the content area (not including overlays).
     * @param contentHeight The height of the content area (not including overlays).
     * @param posColor1 The position of the first color, relative to the size of the content area (0..1).
     * @param color1 The first color in AARRGGBB format.
     * @param posColor2 The position of the second color, relative to the size of the content area (0..1).
     * @param color2 The second color in AARRGGBB format.
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return A new Bitmap.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2, Rect outPadding) {
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                posColor1, color1, posColor2, color2, null, 0.5f, 0.5f, outPadding);
    }

    /**
     * Creates a back plate with a color gradient and a centered image.
     *
     * @param res A resources instance.
     * @param resOverlayId Overlay (border and shadow) bitmap resource id.
     * @param resMaskId Mask (background) bitmap resource id.
     * @param contentWidth The width of the content area (not including overlays).
     * @param contentHeight The height of the content area (not including overlays).
     * @param posColor1 The position of the first color, relative to the size of the content area (0..1).
     * @param color1 The first color in AARRGGBB format.
     * @param posColor2 The position of the second color, relative to the size of the content area (0..1).
     * @param color2 The second color in AARRGGBB format.
     * @param resImageId (Optional) A image resource to be used as foreground.
     * @param imageX The x position of the image, relative to the size of the content area (0..1).
     * @param imageY The y position of the image, relative to the size of the content area (0..1).
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return A new Bitmap.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2,
            int resImageId, float imageX, float imageY, Rect outPadding) {
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight,
                posColor1, color1, posColor2, color2,
                (resImageId != 0) ? Utils.decodeResource(res, resImageId) : null,
                imageX, imageY, outPadding);
    }

    /**
     * Creates a back plate with a color gradient and a centered image.
     *
     * @param res A resources instance.
     * @param resOverlayId Overlay (border and shadow) bitmap resource id.
     * @param resMaskId Mask (background) bitmap resource id.
     * @param contentWidth The width of the content area (not including overlays).
     * @param contentHeight The height of the content area (not including overlays).
     * @param posColor1 The position of the first color, relative to the size of the content area (0..1).
     * @param color1 The first color in AARRGGBB format.
     * @param posColor2 The position of the second color, relative to the size of the content area (0..1).
     * @param color2 The second color in AARRGGBB format.
     * @param image A image to be used as foreground.
     * @param imageX The x position of the image, relative to the size of the content area (0..1).
     * @param imageY The y position of the image, relative to the size of the content area (0..1).
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return A new Bitmap.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth, int contentHeight,
            float posColor1, int color1, float posColor2, int color2,
            Bitmap image, float imageX, float imageY, Rect outPadding) {
        NinePatchImage overlayImage = new CachedNinePatchImage(res, resOverlayId);
        overlayImage.setContentSize(contentWidth, contentHeight);
        // The overlay is drawn at the origin, covering the whole result, padding included.
        overlayImage.setPosition(0, 0, 0, 0);
        Rect shadowPadding = overlayImage.getNinePatchPadding();

        // The content area sits inside the overlay's 9-patch padding. For example, padding
        // 10,8,12,14 with content 100x50 gives content at 10..110 by 8..58 and a bitmap of 122x72.
        final int left   = shadowPadding.left;
        final int top    = shadowPadding.top;
        final int right  = left + contentWidth;
        final int bottom = top + contentHeight;
        final int width  = right + shadowPadding.right;
        final int height = bottom + shadowPadding.bottom;

        // Result surface
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Mask paint
        Paint paint = new Paint();
        NinePatchImage gradientMaskImage = null;
        // resMaskId only switches the mask on; the mask drawn is always
        // w_back_plate_gradient_mask, whatever nonzero id is passed.
        if (resMaskId != 0) {
            // Setup gradient mask
            gradientMaskImage = new CachedNinePatchImage(res, R.drawable.w_back_plate_gradient_mask);
            gradientMaskImage.setContentSize(contentWidth, contentHeight);
            gradientMaskImage.setPosition(left, top, 0, 0);
            gradientMaskImage.draw(canvas);
            // With SRC_IN, what is drawn next keeps only where the mask already has alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // The gradient is skipped only when both colors are 0.
        if ((color1 != 0) || (color2 != 0)) {
            // Draw color gradient
            int y1 = top + Math.round(contentHeight * posColor1);
            // Gradient positions are measured from the content top, so they include the top padding.
            int y2 = top + Math.round(contentHeight * posColor2);
            LinearGradient gradient = new LinearGradient(0, y1, 0, y2, color1, color2, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Draw image
        if (image != null) {
            if (gradientMaskImage != null) {
                // Use gradient as alpha for the image-surface
                // Create a intermediate surface for the image
                float x = contentWidth * imageX - image.getWidth() * 0.5f;
                float y = contentHeight * imageY - image.getHeight() * 0.5f;
                // The mask is clipped to the image's area, so the image only gets mask alpha
                // inside its own bounds.
                gradientMaskImage.setClip(x, y, image.getWidth(), image.getHeight());
                Bitmap temp = gradientMaskImage.createBitmap();
                Canvas tempCanvas = new Canvas(temp);

                // The same paint is used here, so the SRC_IN xfermode (and the gradient shader, if
                // one was set) apply to the image as well.
                tempCanvas.drawBitmap(image, x, y, paint);
                // The temp surface is in content coordinates, so it is shifted by left and top.
                canvas.drawBitmap(temp, left, top, null);
            } else {
                canvas.drawBitmap(image, left + contentWidth * imageX - image.getWidth() * 0.5f,
                        top + contentHeight * imageY - image.getHeight() * 0.5f, null);
            }
        }

        // Draw Border/shadow
        overlayImage.draw(canvas);

        if (outPadding != null) {
            // shadowPadding is copied, so the cached padding cannot be changed through outPadding.
            outPadding.set(shadowPadding);
        }
        return result;
    }

    /**
     * Returns the padding that will be used for the bitmap created by the
     * createBackPlate methods with the specified overlay bitmap resource id.
     *
     * @param res A resources instance.
     * @param resOverlayId Overlay (border and shadow) bitmap resource id.
     * @param outPadding (Optional) Returns the padding for the bitmap.
     * @return The padding rect
     */
    public static Rect getBackPlatePadding(Resources res, int resOverlayId, Rect outPadding) {
        NinePatchImage image = new CachedNinePatchImage(res, resOverlayId);
        if (outPadding == null) {
            outPadding = new Rect();
        }
        // Only the padding is read; the plate is never drawn.
        image.getNinePatchPadding(outPadding);
        return outPadding;
    }

    /**
     * Creates a acrylic plate that is transparent and shows an image from the back layer.
     *
     * @param res A resources instance.
     * @param contentWidth The width of the content area (not including overlays).
     * @param contentHeight The height of the content area (not including overlays).
     * @param color The color of the plate.
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return A new Bitmap.
     */
    public static Bitmap createBottomPlate(Resources res, int contentWidth, int contentHeight, int color, Rect outPadding) {
        Bitmap highlight = Utils.decodeResource(res, R.drawable.w_plate_highlight_up);

        NinePatchImage bottomBar =  new CachedNinePatchImage(res, R.drawable.w_plate_time);
        bottomBar.setContentSize(contentWidth, contentHeight);
        // With the pivot at 0,0, draw positions below give the top-left corner.
        bottomBar.setPivotPosition(0, 0);
        Bitmap result = Bitmap.createBitmap(Math.round(bottomBar.getWidth()),
                                            Math.round(bottomBar.getHeight()) + highlight.getHeight(),
                                            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint colorizePaint = bottomBar.getPaint();
        // LightingColorFilter(color, 0) multiplies each channel by the plate color and adds
        // nothing. This changes the bar's own paint.
        colorizePaint.setColorFilter(new LightingColorFilter(color, 0));
        // The bar is moved down by the highlight's height, and the highlight is drawn on top from
        // y = 0. The bitmap is sized to the bar plus that offset, so the whole bar fits.
        bottomBar.draw(canvas, 0, highlight.getHeight());

        // Draw highlight
        canvas.drawBitmap(highlight, 0, 0, null);

        if (outPadding != null) {
            // The top padding equals the highlight height, which is the same offset the bar is
            // drawn at.
            outPadding.set(0, highlight.getHeight(), 0, 0);
        }
        return result;
    }

    /**
     * Get the padding for this bottom plate without creating the actual plate with all
     * its bitmap operations.
     * @param res A resources instance.
     * @param outPadding (Optional) Returns the padding for the bitmap. Not modified if null.
     * @return The padding
     */
    public static Rect getBottomPlatePadding(Resources res, Rect outPadding) {
        // This must decode the same highlight resource as createBottomPlate so both give the same
        // padding.
        Bitmap highlight = Utils.decodeResource(res, R.drawable.w_plate_highlight_up);
        if (outPadding != null) {
            outPadding.set(0, highlight.getHeight(), 0, 0);
        } else {
            outPadding = new Rect(0, highlight.getHeight(), 0, 0);
        }
        return outPadding;
    }

    /**
     * Retrieves the default weather image based on current weather conditions.
     *
     * @param res The Resources.
     * @param weatherIndex The current weather index.
     * @return A bitmap.
     */
    public static Bitmap getForecastImage(Resources res, int weatherIndex) {
        int resId = 0;
        switch (weatherIndex) {
            case 1:     // Sunny
            case 30:    // Hot
                resId = R.drawable.w_state_sunny;
                break;

            case 2: // Mostly Sunny
                resId = R.drawable.w_state_mostly_sunny;
                break;

            case 3: // Partly Sunny
            case 4: // Intermittent Clouds
                resId = R.drawable.w_state_partly_cloudy;
                break;

            case 5: // Hazy Sunshine
                resId = R.drawable.w_state_haze;
                break;

            case 6: // Mostly Cloudy
                resId = R.drawable.w_state_mostly_cloudy;
                break;

            case 7: // Cloudy
            case 8: // Dreary (Overcast)
                resId = R.drawable.w_state_cloudy;
                break;

            case 11: // Fog
                resId = R.drawable.w_state_fog;
                break;

            case 12: // Showers
            case 39: // Partly Cloudy with Showers
                resId = R.drawable.w_state_showers;
                break;

            case 13: // Mostly Cloudy w/ Showers
                resId = R.drawable.w_state_rain;
                break;

            case 14: // Partly Sunny w/ Showers
                resId = R.drawable.w_state_sunny_rain;
                break;

            case 15: // T-Storms
            case 16: // Mostly Cloudy w/ T-Storms
            case 17: // Partly Sunny w/ T-Storms
                resId = R.drawable.w_state_thunder;
                break;

            case 18: // Rain
                resId = R.drawable.w_state_rain_heavy;
                break;

            case 19: // Flurries
            case 20: // Mostly Cloudy w/ Flurries
            case 21: // Partly Sunny w/ Flurries
            case 43: // Mostly Cloudy w/ Flurries
            case 44: // Mostly Cloudy w/ Snow
                resId = R.drawable.w_state_flurries;
                break;

            case 22: // Snow
            case 23: // Mostly Cloudy w/ Snow
                resId = R.drawable.w_state_snow;
                break;

            case 24: // Ice
            case 31: // Cold
                resId = R.drawable.w_state_ice_cold;
                break;

            case 25: // Sleet
            case 26: // Freezing Rain
            case 29: // Rain and Snow
                resId = R.drawable.w_state_sleet;
                break;

            case 32: // Windy
                resId = R.drawable.w_state_windy;
                break;

            // NIGHT
            case 33: // Clear
                resId = R.drawable.w_state_moon;
                break;

            case 34: // Mostly Clear
            case 35: // Partly Cloudy
            case 36: // Intermittent Clouds
                resId = R.drawable.w_state_partly_cloudy_night;
                break;

            case 37: // Hazy Moonlight
                resId = R.drawable.w_state_haze_night;
                break;

            case 38: // Mostly Cloudy
                resId = R.drawable.w_state_mostly_cloudy_night;
                break;

            case 40: // Mostly Cloudy w/ Showers
                resId = R.drawable.w_state_rain_night;
                break;

            case 41: // Partly Cloudy w/ T-Storms
            case 42: // Mostly Cloudy w/ T-Storms
                resId = R.drawable.w_state_thunder_night;
                break;

            default:
                break;
        }

        // Any index not listed, including 9, 10, 27 and 28, falls back to the logo image.
        return (resId != 0) ? Utils.decodeResource(res, resId) : Utils.decodeResource(res, R.drawable.w_accuweather_logo);
    }

    /**
     * Creates a bitmap with the specified ARGB color tint for the image.
     *
     * @param bitmap The source bitmap.
     * @param color The ARGB color to blend in. (Alpha sets the opacity.)
     * @return A bitmap with the specified tint.
     */
    public static Bitmap createColorizedBitmap(Bitmap bitmap, int color) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // color's top byte becomes the paint opacity, and its RGB part tints each channel through
        // the filter.
        p.setAlpha(color >>> 24);
        p.setColorFilter(new LightingColorFilter(color, 0));
        new Canvas(newBitmap).drawBitmap(bitmap, 0, 0, p);
        return newBitmap;
    }

    /**
     * Interpolates between two ARGB colors. Returns the first color unchanged
     * when both colors are equal.
     *
     * @param color1 The first color.
     * @param color2 The second color.
     * @param alpha The interpolation (0 - 256).
     * @return The color with the same ARGB format.
     */
    public static int blendARGB(int color1, int color2, int alpha) {
        // If the colors are equal, the blend would give the same value, so the math is skipped.
        if (color1 != color2) {
            // The weights sum to 256, and >> 8 divides by it. With alpha 128, red 0 and 255 give
            // (0*128 + 255*128) >> 8 = 127.
            int inverse = 256 - alpha;
            // >>> keeps the alpha byte positive; with >>, a color whose top bit is set would give
            // a negative alpha.
            int a = (((color1>>>24)    * inverse) + ((color2>>>24)    * alpha)) >> 8;
            int r = ((((color1>>16)&255) * inverse) + (((color2>>16)&255) * alpha)) >> 8;
            int g = ((((color1>>8 )&255) * inverse) + (((color2>>8 )&255) * alpha)) >> 8;
            int b = ((((color1)    &255) * inverse) + (((color2)    &255) * alpha)) >> 8;
            color1 = (a<<24) | (r<<16) | (g<<8) | b;
        }
        return color1;
    }
}
