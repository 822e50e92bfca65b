package com.sonyericsson.advancedwidget.weather.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.velnenor.weatherservice.utils.Constants;

/**
 * This class contains helper methods for decorative back plates etc.
 */
public class Elements {
    /**
     * The filter multiplies by white and adds 0x4f to each channel, so every color is lifted by
     * the same fixed amount and saturates at 255.
     */
    private static LightingColorFilter sHighlightFilter = new LightingColorFilter(0xffffff, 0x4f4f4f);

    private Elements() {
    }

    /**
     * Retrieve a color filter for highlights.
     * @return The lighting color filter.
     */
    public static LightingColorFilter getHighlightFilter() {
        return sHighlightFilter;
    }

    /**
     * Create a back plate background image {@link Bitmap}.
     * @param res The resources.
     * @param resOverlayId The nine patch overlay resource id.
     * @param resMaskId The mask resource id.
     * @param contentWidth The width of the content of the plate.
     * @param contentHeight The height of the content of the plate.
     * @param resImageId The image resource id.
     * @param imagePositionX The horizontal position of the image.
     * @param imagePositionY The vertical position of the image.
     * @param fullCover Set to true to scale the image to fill the plate.
     * @param padding Return value, set to the padding of the content.
     * @return A back plate image that can be used as a background.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth,
            int contentHeight, int resImageId, float imagePositionX, float imagePositionY, boolean fullCover,
            Rect padding) {
        // Both gradient colors are passed as 0, so the gradient step is skipped and only the image
        // and the overlay are drawn.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight, 0, 0, 0, 0, resImageId,
                imagePositionX, imagePositionY, fullCover, padding);
    }

    /**
     * Create a back plate background image {@link Bitmap}.
     * @param res The resources.
     * @param resOverlayId The nine patch overlay resource id.
     * @param resMaskId The mask resource id.
     * @param contentWidth The width of the content of the plate.
     * @param contentHeight The height of the content of the plate.
     * @param gradientPositionA The position where the first color will be at full strength.
     * @param argbColorA The top color.
     * @param gradientPositionB The position where the second color will be at full strength.
     * @param argbColorB The bottom color.
     * @param padding Return value, set to the padding of the content.
     * @return A back plate image that can be used as a background.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth,
            int contentHeight, float gradientPositionA, int argbColorA, float gradientPositionB, int argbColorB,
            Rect padding) {
        // With no image, the image position and fullCover values passed here have no effect.
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight, gradientPositionA,
                argbColorA, gradientPositionB, argbColorB, null, 0.5f, 0.5f, false, padding);
    }

    /**
     * Create a back plate background image {@link Bitmap}.
     * @param res The resources.
     * @param resOverlayId The nine patch overlay resource id.
     * @param resMaskId The mask resource id.
     * @param contentWidth The width of the content of the plate.
     * @param contentHeight The height of the content of the plate.
     * @param gradientPositionA The position where the first color will be at full strength.
     * @param argbColorA The top color.
     * @param gradientPositionB The position where the second color will be at full strength.
     * @param argbColorB The bottom color.
     * @param resImageId The image resource id.
     * @param imagePositionX The horizontal position of the image.
     * @param imagePositionY The vertical position of the image.
     * @param fullCover Set to true to scale the image to fill the plate.
     * @param padding Return value, set to the padding of the content.
     * @return A back plate image that can be used as a background.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth,
            int contentHeight, float gradientPositionA, int argbColorA, float gradientPositionB, int argbColorB,
            int resImageId, float imagePositionX, float imagePositionY, boolean fullCover, Rect padding) {
        Bitmap image = null;
        // A resource id of 0 means no image, and the plate is then built from the gradient and
        // overlay alone.
        if (resImageId != 0) {
            image = BitmapUtils.decodeResource(res, resImageId);
        }
        return createBackPlate(res, resOverlayId, resMaskId, contentWidth, contentHeight, gradientPositionA,
                argbColorA, gradientPositionB, argbColorB, image, imagePositionX, imagePositionY, fullCover, padding);
    }

    /**
     * Create a back plate background image {@link Bitmap}.
     * @param res The resources.
     * @param resOverlayId The nine patch overlay resource id.
     * @param resMaskId The mask resource id.
     * @param contentWidth The width of the content of the plate.
     * @param contentHeight The height of the content of the plate.
     * @param gradientPositionA The position where the first color will be at full strength.
     * @param argbColorA The top color.
     * @param gradientPositionB The position where the second color will be at full strength.
     * @param argbColorB The bottom color.
     * @param image The image.
     * @param imagePositionX The horizontal position of the image.
     * @param imagePositionY The vertical position of the image.
     * @param fullCover Set to true to scale the image to fill the plate.
     * @param padding Return value, set to the padding of the content.
     * @return A back plate image that can be used as a background.
     */
    public static Bitmap createBackPlate(Resources res, int resOverlayId, int resMaskId, int contentWidth,
            int contentHeight, float gradientPositionA, int argbColorA, float gradientPositionB, int argbColorB,
            Bitmap image, float imagePositionX, float imagePositionY, boolean fullCover, Rect padding) {
        // The overlay is positioned at the origin because it covers the whole bitmap, with its
        // border around the content area.
        NinePatchImage overlayImage = new CachedNinePatchImage(res, resOverlayId);
        overlayImage.setContentSize(contentWidth, contentHeight);
        overlayImage.setPosition(0.0f, 0.0f, 0.0f, 0.0f);

        // The nine patch padding sets where the content goes; the bitmap is the content size plus
        // this border on every side.
        Rect border = overlayImage.getNinePatchPadding();
        int paddingLeft = border.left;
        int paddingTop = border.top;
        int paddingRight = paddingLeft + contentWidth;
        int paddingBottom = paddingTop + contentHeight;

        // Example: border left 10 and right 12 with contentWidth 100 gives a bitmap width of 122
        // and content from x 10 to 110.
        int width = paddingRight + border.right;
        int height = paddingBottom + border.bottom;

        Bitmap backPlate = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backPlate);
        Paint paint = new Paint();
        NinePatchImage maskImage = null;
        // The mask id is used only as a flag; the drawable drawn is always the fixed gradient mask
        // resource.
        if (resMaskId != 0) {
            maskImage = new CachedNinePatchImage(res, R.drawable.w_back_plate_gradient_mask);
            maskImage.setContentSize(contentWidth, contentHeight);
            maskImage.setPosition(paddingLeft, paddingTop, 0.0f, 0.0f);
            maskImage.draw(canvas);
            // With SRC_IN, the gradient and image drawn with this paint keep only the pixels the
            // mask covered, so the mask must be drawn first.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // Two fully transparent colors (both 0) mean no gradient should be drawn.
        if (argbColorA != 0 || argbColorB != 0) {
            int startY, stopY;
            // The gradient positions are fractions of the content height, measured from the
            // content top. Example: top padding 10, contentHeight 200 with positions 0.25 and
            // 0.75 gives a gradient from y 60 to y 160, and CLAMP holds the end colors beyond them.
            startY = paddingTop + Math.round(contentHeight * gradientPositionA);
            stopY = paddingTop + Math.round(contentHeight * gradientPositionB);

            LinearGradient gradient = new LinearGradient(0.0f, startY, 0.0f, stopY, argbColorA, argbColorB,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawRect(paddingLeft, paddingTop, paddingRight, paddingBottom, paint);
        }
        if (image != null) {
            Image below = new Image(image);
            // Each axis is stretched only when it is shorter than the content, so the image can
            // end up with a different aspect ratio. An image that is already larger is left as it
            // is.
            if (fullCover) {
                if (below.getWidth() < contentWidth) {
                    below.setScaledSize(contentWidth, below.getHeight());
                }
                if (below.getHeight() < contentHeight) {
                    below.setScaledSize(below.getWidth(), contentHeight);
                }
            }

            if (maskImage != null) {
                // The position values are fractions of the content size and mark the center of the
                // image. Example: contentWidth 100, position 0.5 and image width 40 give left 30.
                float left = (contentWidth * imagePositionX) - (below.getWidth() * 0.5f);
                float top = (contentHeight * imagePositionY) - (below.getHeight() * 0.5f);
                // The mask is cut to the area the image covers, so the image is blended only
                // against the matching part of the mask.
                maskImage.setClip(2, left, top, below.getWidth(), below.getHeight());

                Bitmap belowBitmap = maskImage.createBitmap();
                Canvas belowCanvas = new Canvas(belowBitmap);
                // The image reuses the SRC_IN paint, so only the pixels inside the mask bitmap
                // survive.
                below.setPaint(paint);
                below.draw(belowCanvas, contentWidth * imagePositionX, contentHeight * imagePositionY);
                // The masked result is in content coordinates, so it is offset by the left and top
                // padding.
                canvas.drawBitmap(belowBitmap, paddingLeft, paddingTop, null);
            } else {
                // The previous clip is saved so the overlay drawn afterwards can still cover the
                // border outside the content area.
                canvas.save();
                canvas.clipRect(paddingLeft, paddingTop, paddingRight, paddingBottom);
                below.draw(canvas, paddingLeft + (contentWidth * imagePositionX),
                        paddingTop + (contentHeight * imagePositionY));
                canvas.restore();
            }
        }
        // The overlay is drawn last so that it sits on top of the gradient and the image.
        overlayImage.draw(canvas);
        if (padding != null) {
            padding.set(border);
        }
        return backPlate;
    }

    /**
     * Get the padding of a plate.
     * @param res The resources.
     * @param resOverlayId The overlay resource id.
     * @param padding Return value, set to the padding.
     * @return The padding.
     */
    public static Rect getBackPlatePadding(Resources res, int resOverlayId, Rect padding) {
        NinePatchImage overlayImage = new CachedNinePatchImage(res, resOverlayId);
        // Callers may pass null to get a newly allocated Rect; otherwise the given Rect is filled
        // and returned.
        if (padding == null) {
            padding = new Rect();
        }
        overlayImage.getNinePatchPadding(padding);
        return padding;
    }

    public static Bitmap createBottomPlate(Resources res, int width, int height, int color, Rect padding) {
        Bitmap backPlate = null;
        // For a zero or negative size no bitmap is made, and null is returned with padding left
        // unchanged.
        if (width > 0 && height > 0) {
            Bitmap highlight = BitmapUtils.decodeResource(res, R.drawable.w_plate_highlight_up);
            // The highlight is stretched to the plate width only; its height stays the same.
            highlight = Bitmap.createScaledBitmap(highlight, width, highlight.getHeight(), true);

            NinePatchImage plate = new CachedNinePatchImage(res, R.drawable.w_plate_time);
            plate.setContentSize(width, height);
            plate.setPivotPoint(0, 0);

            // The plate is drawn below the highlight strip, so the bitmap is the plate height plus
            // the strip's, and the whole plate fits.
            backPlate = Bitmap.createBitmap(Math.round(plate.getWidth()),
                    Math.round(plate.getHeight()) + highlight.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backPlate);

            Paint paint = plate.getPaint();
            // The color multiplies the plate's channels and adds nothing, which tints the plate. A
            // white color leaves it unchanged.
            paint.setColorFilter(new LightingColorFilter(color, 0));
            plate.draw(canvas, 0.0f, highlight.getHeight());
            canvas.drawBitmap(highlight, 0.0f, 0.0f, null);

            if (padding != null) {
                // The top padding equals the highlight height so content starts below the
                // highlight strip.
                padding.set(0, highlight.getHeight(), 0, 0);
            }
        }
        return backPlate;
    }

    public static RectF getBottomPlatePadding(Resources res, RectF padding) {
        // This relies on getSize returning a Rect whose height is the highlight height; the result
        // is then reused as a top-only padding.
        padding = BitmapUtils.getSize(res, R.drawable.w_plate_highlight_up, padding);
        padding.set(0.0f, padding.bottom - padding.top, 0.0f, 0.0f);
        return padding;
    }

    public static Bitmap getForecastImage(Resources res, int condition) {
        return getForecastImage(res, condition, null);
    }

    public static Bitmap getForecastImage(Resources res, int condition, BitmapFactory.Options opt) {
        return getForecastImage(res, condition, 1.0f, opt);
    }

    public static Bitmap getForecastImage(Resources res, int condition, float scale) {
        return getForecastImage(res, condition, scale, null);
    }

    public static Bitmap getForecastImage(Resources res, int condition, float scale, BitmapFactory.Options opt) {
        Bitmap image = null;
        int resourceId = 0;
        boolean checkForMultipleDpis = false;
        // Unknown condition codes leave resourceId at 0, so null is returned.
        switch (condition) {
        case 1:
        case 30:
            resourceId = R.drawable.w_state_sunny;
            break;
        case 2:
            resourceId = R.drawable.w_state_mostly_sunny;
            break;
        case 3:
        case 4:
            resourceId = R.drawable.w_state_partly_cloudy;
            break;
        case 6:
            resourceId = R.drawable.w_state_mostly_cloudy;
            break;
        case 7:
        case 8:
            resourceId = R.drawable.w_state_cloudy;
            break;
        case 5:
            resourceId = R.drawable.w_state_haze;
            break;
        case 11:
            resourceId = R.drawable.w_state_fog;
            break;
        case 12:
        case 39:
            resourceId = R.drawable.w_state_showers;
            break;
        case 13:
            resourceId = R.drawable.w_state_rain;
            break;
        case 40:
            resourceId = R.drawable.w_state_rain_night;
            break;
        case 14:
            resourceId = R.drawable.w_state_sunny_rain;
            break;
        case 18:
            resourceId = R.drawable.w_state_rain_heavy;
            break;
        case 15:
        case 16:
        case 17:
            resourceId = R.drawable.w_state_thunder;
            break;
        case 41:
        case 42:
            resourceId = R.drawable.w_state_thunder_night;
            break;
        case 32:
            resourceId = R.drawable.w_state_windy;
            break;
        case 19:
        case 20:
        case 21:
        case 43:
        case 44:
            resourceId = R.drawable.w_state_flurries;
            break;
        case 29:
        case 25:
        case 26:
            resourceId = R.drawable.w_state_sleet;
            break;
        case 24:
        case 31:
            resourceId = R.drawable.w_state_ice_cold;
            break;
        case 22:
        case 23:
            resourceId = R.drawable.w_state_snow;
            break;
        case 33:
            resourceId = R.drawable.w_state_moon;
            break;
        case 34:
        case 35:
        case 36:
            resourceId = R.drawable.w_state_partly_cloudy_night;
            break;
        case 37:
            resourceId = R.drawable.w_state_haze_night;
            break;
        case 38:
            resourceId = R.drawable.w_state_mostly_cloudy_night;
            break;
        // The codes near Integer.MAX_VALUE are app-defined states, not weather conditions. Only
        // the two no-network codes take the decode path with multiple densities.
        case Constants.CONDITION_NETWORK_ERROR_NIGHT:
            checkForMultipleDpis = true;
            resourceId = R.drawable.weather_no_network_night_small;
            break;
        case Constants.CONDITION_NETWORK_ERROR_DAY:
            checkForMultipleDpis = true;
            resourceId = R.drawable.weather_no_network_day_small;
            break;
        case Constants.CONDITION_SETUP_NIGHT:
            resourceId = R.drawable.weather_setup_night_small;
            break;
        case Constants.CONDITION_SETUP_DAY:
            resourceId = R.drawable.weather_setup_day_small;
            break;
        default:
            break;
        }
        if (resourceId != 0) {
            if (checkForMultipleDpis) {
                // This decodes through the platform's density handling and then applies the scale
                // by hand. The scaled size is truncated, so a very small scale can give a width of
                // 0.
                image = BitmapFactory.decodeResource(res, resourceId);
                if (scale != 1.0f) {
                    image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale),
                            (int) (image.getHeight() * scale), true);
                }
            } else {
                image = BitmapUtils.decodeResource(res, resourceId, scale, opt);
            }
        }
        return image;
    }

    public static Bitmap createColorizedBitmap(Bitmap source, int color) {
        Bitmap colorized = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // The alpha of the color is applied through the paint, because the lighting filter
        // multiplies only the RGB channels.
        p.setAlpha(color >>> 24);
        p.setColorFilter(new LightingColorFilter(color, 0));
        Canvas canvas = new Canvas(colorized);
        canvas.drawBitmap(source, 0.0f, 0.0f, p);
        return colorized;
    }

    /**
     * Blend two ARGB colors together.
     * @param a First color.
     * @param b Second color.
     * @param factor From 0 to 255.
     * @return The blended color.
     */
    public static int blendARGB(int a, int b, int factor) {
        // Equal colors are returned as they are, without any arithmetic.
        if (a != b) {
            // The weights add up to 256, so the shift by 8 divides by the total. Factor 0 returns
            // a exactly, but factor 255 gives b only at 255/256 weight, about 1/256 short of b.
            int fact1 = 256 - factor;
            // The alpha uses an unsigned shift so that colors with alpha 0x80 or more are not
            // sign-extended.
            int alpha = ((a >>> 24) * fact1 + (b >>> 24) * factor) >> 8;
            int red = (((a >> 16) & 0xFF) * fact1 + ((b >> 16) & 0xFF) * factor) >> 8;
            int green = (((a >> 8) & 0xFF) * fact1 + ((b >> 8) & 0xFF) * factor) >> 8;
            int blue = ((a & 0xFF) * fact1 + (b & 0xFF) * factor) >> 8;
            a = alpha << 24 | red << 16 | green << 8 | blue;
        }
        return a;
    }

}
