package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>An image drawn from a 9-patch bitmap, stretched to the size of the component. The 9-patch
 * padding marks the content area: {@link #setContentSize(float, float)} sizes the image so that
 * the area inside the padding gets the given size.</p>
 * <p>A bitmap without a 9-patch chunk is simply stretched and has no padding.</p>
 */
public class NinePatchImage extends Image {
    // Set from setBitmap, which Image's constructor calls before the fields of this class would
    // be initialised, so these have no initialisers.
    private NinePatch mNinePatch;
    private Rect mNinePatchPadding;

    private final RectF mDrawRect = new RectF();

    public NinePatchImage() {
        this((String) null, (Bitmap) null, (Rect) null);
    }

    public NinePatchImage(String id) {
        this(id, (Bitmap) null, (Rect) null);
    }

    public NinePatchImage(Bitmap ninePatch) {
        this(null, ninePatch, (Rect) null);
    }

    public NinePatchImage(String id, Bitmap ninePatch) {
        this(id, ninePatch, (Rect) null);
    }

    /**
     * @param ninePatchPadding The padding to use instead of the one in the bitmap, or null.
     */
    public NinePatchImage(String id, Bitmap ninePatch, Rect ninePatchPadding) {
        // The bitmap is set here rather than through Image's constructor, so the 9-patch fields
        // are written after this class's initialisers have run.
        super(id);
        init(id, ninePatch, ninePatchPadding);
    }

    public NinePatchImage(Resources res, int resId) {
        this(null, res, resId);
    }

    public NinePatchImage(String id, Resources res, int resId) {
        // The padding is not read out here; setBitmap takes it from the chunk.
        this(id, decodeNinePatch(res, resId, null));
    }

    /**
     * Decodes a 9-patch resource, keeping its chunk.
     * @param outPadding If not null, set to the 9-patch padding.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding) {
        final Bitmap bitmap = BitmapUtils.decodeResource(res, resId);
        if (outPadding != null) {
            // A bitmap that failed to decode leaves all padding at 0.
            readPadding(bitmap != null ? bitmap.getNinePatchChunk() : null, outPadding);
        }
        return bitmap;
    }

    /**
     * Reads the padding from a 9-patch chunk (left, right, top, bottom as 32-bit integers from
     * byte 12 on), or sets it to 0 when there is no chunk.
     */
    private static Rect readPadding(byte[] chunk, Rect outPadding) {
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            // The chunk's integers are read in the platform's native byte order.
            final ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
            // Rect.set takes left, top, right, bottom, so the offsets are read as 12, 20, 16, 24.
            outPadding.set(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16), buffer.getInt(24));
        } else {
            outPadding.set(0, 0, 0, 0);
        }
        return outPadding;
    }

    /**
     * Sets the id, the bitmap and its padding; the size becomes the bitmap's size.
     * @param ninePatchPadding The padding, kept as given; null takes it from the bitmap.
     */
    protected void init(String id, Bitmap ninePatch, Rect ninePatchPadding) {
        mId = id;
        setBitmap(ninePatch);
        // A given padding replaces the one that setBitmap read. A later setBitmap call reads it
        // from the bitmap again.
        if (ninePatchPadding != null) {
            // The caller's Rect is kept as it is, so later changes to it change this padding too.
            mNinePatchPadding = ninePatchPadding;
        }
    }

    @Override
    public void setBitmap(Bitmap ninePatch) {
        super.setBitmap(ninePatch);
        final byte[] chunk = ninePatch != null ? ninePatch.getNinePatchChunk() : null;
        mNinePatch = (chunk != null && NinePatch.isNinePatchChunk(chunk))
                ? new NinePatch(ninePatch, chunk) : null;
        // A new Rect each time, so a padding Rect handed to init is never overwritten.
        mNinePatchPadding = readPadding(chunk, new Rect());
    }

    /**
     * Sizes the image so that the area inside the 9-patch padding is width x height.
     */
    public void setContentSize(float width, float height) {
        final Rect padding = mNinePatchPadding;
        // For example, padding 10 left and 12 right around a content width of 100 gives a width of
        // 122.
        setSize(width + padding.left + padding.right, height + padding.top + padding.bottom);
    }

    public Rect getNinePatchPadding() {
        // This is the Rect in use, not a copy: changing it changes what setContentSize adds.
        return mNinePatchPadding;
    }

    public Rect getNinePatchPadding(Rect outPadding) {
        outPadding.set(mNinePatchPadding);
        return outPadding;
    }

    /** @hide */
    public void onDraw(Canvas canvas, float adjX, float adjY) {
        if (mBitmap != null) {
            // The whole component box is filled. The padding only matters to setContentSize.
            mDrawRect.set(adjX, adjY, adjX + mWidth, adjY + mHeight);
            if (mNinePatch != null) {
                // The paint is set on every draw, so colour and alpha changes take effect.
                mNinePatch.setPaint(mPaint);
                mNinePatch.draw(canvas, mDrawRect);
            } else {
                // Without a chunk, the whole bitmap is stretched to the box.
                canvas.drawBitmap(mBitmap, null, mDrawRect, mPaint);
            }
        }
    }
}
