package com.sonyericsson.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 3-D rotation of Image3d and 9-patch sizing and drawing of NinePatchImage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    @Test
    public void image3dRotatesAroundItsPivotPoint() {
        // Left half red, right half blue.
        Bitmap source = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        // Blue is drawn first over the whole bitmap; the clip then limits red to the left 10
        // columns.
        canvas.drawColor(BLUE);
        canvas.clipRect(0, 0, 10, 10);
        canvas.drawColor(RED);
        Image3d image = new Image3d(source);
        // The 20 x 10 image centred at 30, 30 covers [20, 40) x [25, 35) of the 60 x 60 render.
        image.setPosition(30, 30);

        // Around the centre: the box [20, 40) x [25, 35) stays, with the halves swapped.
        image.setRotation(0, 0, 180);
        Bitmap bitmap = render(image);
        assertEquals(BLUE, bitmap.getPixel(22, 30));
        assertEquals(RED, bitmap.getPixel(37, 30));

        // Around the top-left corner at (30, 30): the image turns over to [10, 30) x [20, 30).
        image.setPivotPoint(0, 0);
        bitmap = render(image);
        assertEquals(0, bitmap.getPixel(35, 35));
        assertEquals(BLUE, bitmap.getPixel(12, 25));
        assertEquals(RED, bitmap.getPixel(27, 25));

        // Folded around its top edge at y 20, to 60 degrees: half as high.
        image.setPivotPoint(0.5f, 0);
        // With the pivot on the top edge, the position is that edge, so the image hangs down from
        // y 20.
        image.setPosition(30, 20);
        // cos 60° is 0.5, so the 10-high image shows about 5 pixels high, [20, 25); row 27 stays
        // empty.
        image.setRotation(60, 0, 0);
        bitmap = render(image);
        assertEquals(RED, bitmap.getPixel(25, 23));
        assertEquals(0, bitmap.getPixel(25, 27));

        image.setRotationEnabled(false);
        bitmap = render(image);
        // With rotation off, the flat image covers [20, 40) x [20, 30) again, red on the left.
        assertEquals(RED, bitmap.getPixel(25, 28));
        assertEquals(BLUE, bitmap.getPixel(35, 28));
    }

    @Test
    public void ninePatchImageSizesByContentAndDrawsLikeTheFramework() {
        // A widget view made by an earlier test leaves its emulated density set for the process;
        // this decodes at the framework's.
        BitmapUtils.setDefaultBitmapDensity(0);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Rect padding = new Rect();
        // The padding comes from the 9-patch's own content area and must equal the framework
        // drawable's padding.
        Bitmap ninePatch = NinePatchImage.decodeNinePatch(res, R.drawable.focus_highlight, padding);
        Drawable drawable = res.getDrawable(R.drawable.focus_highlight, null);
        Rect expected = new Rect();
        assertTrue(drawable.getPadding(expected));
        assertEquals(expected, padding);

        NinePatchImage image = new NinePatchImage(ninePatch);
        assertEquals(padding, image.getNinePatchPadding());
        image.setContentSize(40, 30);
        // The content size excludes the padding, so the full width is 40 plus the left and right
        // padding.
        assertEquals(40 + padding.left + padding.right, image.getWidth(), 0);
        assertEquals(30 + padding.top + padding.bottom, image.getHeight(), 0);

        Bitmap bitmap = image.createBitmap();
        Bitmap framework = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(framework));
        // Pixel for pixel, not only the size.
        assertTrue(framework.sameAs(bitmap));
    }

    private static Bitmap render(Component root) {
        // A fixed 60 x 60 canvas, so the positions in each test are absolute pixels in it.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
