package com.sonyericsson.uicomponents;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewConfiguration;

import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * <p>A button that uses one image when untouched and a different image when pressed.</p>
 * <p>The button provides improved touch feedback, by keeping the button in a "pressed"
 * state not only for touches on the button but also touches near it. Clicks that are outside
 * the button but close enough will also be dispatched. This is achieved by enlarging the
 * "actual" touch area.</p>
 * <p>The amount that can be used for touch is defined by a TouchSlop, controlled by the
 * setTouchSlop() method. Buttons created with a Context use the system's scaled touch slop
 * from ViewConfiguration, the others use TOUCH_SLOP_WHOLE_BUTTON. The setTouchSlop()
 * can also be used to set the actual slop value directly.</p>
 * <p>Buttons generally only dispatch clicks when a touch event is unpressed over the button,
 * but for this check to succeed the button must also have "seen" the touchdown. Some components
 * (like the Scroller) may block the touchdown from reaching the button, which will cause the
 * button not to receive the touchup. The setSkipReleaseOnClick() method may be used to remedy
 * this by allowing a click "touchup" to be dispatched either with or without a prior "touchdown".</p>
 */
public abstract class ImageButton extends Image {
    /**
     * Passed to the button as the slop value; this class gives it no meaning of its own.
     */
    public static final int TOUCH_SLOP_WHOLE_BUTTON = -1;

    // Local button with overridden behavior
    protected Button mButton;

    // Bitmaps for release and pressed states
    protected Bitmap mReleasedImage;
    protected Bitmap mPressedImage;

    public ImageButton() {
        this((Bitmap) null, (Bitmap) null);
    }

    public ImageButton(Bitmap image) {
        this(image, image);
    }

    public ImageButton(Bitmap releasedImage, Bitmap pressedImage) {
        // The released image sets the initial size before the button exists, so setSize skips the
        // null mButton here.
        super(releasedImage);

        // createButton() reads getWidth()/getHeight() and runs while subclass fields are not yet
        // initialized.
        mButton = createButton();
        addChild(mButton);

        // Run after "addChild" since this triggers a size update
        setStateBitmaps(releasedImage, pressedImage);

        setTouchSlop(TOUCH_SLOP_WHOLE_BUTTON);
    }

    /** @see BitmapFactory.Options */
    public ImageButton(Resources res, int id, BitmapFactory.Options o) {
        this(res, id, id, o);
    }

    /** @see BitmapFactory.Options */
    public ImageButton(Resources res, int releaseId, int pressedId, BitmapFactory.Options o) {
        // Only the released image goes through BitmapUtils; the pressed image is decoded with
        // BitmapFactory directly.
        this(BitmapUtils.decodeResource(res, releaseId, o), BitmapFactory.decodeResource(res, pressedId, o));
    }

    public ImageButton(Context context) {
        this(context, (Bitmap) null, (Bitmap) null);
    }

    public ImageButton(Context context, Bitmap image) {
        this(context, image, image);
    }

    public ImageButton(Context context, Bitmap releasedImage, Bitmap pressedImage) {
        super(releasedImage);

        mButton = createButton();
        addChild(mButton);

        // Run after "addChild" since this triggers a size update
        setStateBitmaps(releasedImage, pressedImage);

        // Touch slop comes from the system configuration here, instead of TOUCH_SLOP_WHOLE_BUTTON.
        setTouchSlop(ViewConfiguration.get(context).getScaledTouchSlop());
    }

    /** @see BitmapFactory.Options */
    public ImageButton(Context context, Resources res, int id, BitmapFactory.Options o) {
        this(context, res, id, id, o);
    }

    /** @see BitmapFactory.Options */
    public ImageButton(Context context, Resources res, int releaseId, int pressedId, BitmapFactory.Options o) {
        // As in the resource constructor above, the two states are decoded through different
        // helpers.
        this(context, BitmapUtils.decodeResource(res, releaseId, o), BitmapFactory.decodeResource(res, pressedId, o));
    }

    /** Use the same image for all states. Equal to setStateBitmaps(image, image); */
    public void setStateBitmaps(Bitmap image) {
        setStateBitmaps(image, image);
    }

    public void setStateBitmaps(Bitmap releasedImage, Bitmap pressedImage) {
        mReleasedImage = releasedImage;
        mPressedImage = pressedImage;
        // Shows the bitmap for the current pressed state at once, so changing the bitmaps while
        // pressed takes effect immediately.
        updateImage();
    }

    public Bitmap getPressedBitmap() {
        return mPressedImage;
    }

    public Bitmap getReleasedBitmap() {
        return mReleasedImage;
    }

    protected void updateImage() {
        // Switching bitmaps also resizes the image and button to the new bitmap, so released and
        // pressed images of different sizes change the touch area.
        setBitmap(isPressed() ? mPressedImage : mReleasedImage);
    }

    /**
     * Normally, once a touchDown is received, the Image will receive
     * a touchUp even if the latter drifts outside its bounds or if another component requests it.
     * In some cases, this is not the desired behaviour. For instance, this lack of info means
     * that a Scroller must block all touchDown's, lest it receive a stray release later.<br>
     * Setting this flag on allows a click to be dispatched even if the corresponding touchDown
     * is unknown.
     */
    public void setSkipReleaseOnClick(boolean skipAction) {
        mButton.setSkipReleaseOnClick(skipAction);
    }

    /**
     * Sets the slop outside the button that still dispatches touch events.
     */
    public void setTouchSlop(int touchSlop) {
        mButton.setTouchSlop(touchSlop);
    }

    public void setTouchPadding(float touchPad) {
        mButton.setTouchPadding(touchPad);
    }

    public void setTouchPadding(float touchPadLeft, float touchPadTop, float touchPadRight, float touchPadBottom) {
        mButton.setTouchPadding(touchPadLeft, touchPadTop, touchPadRight, touchPadBottom);
    }

    /**
     * Pressed state belongs only to the inner button; this component keeps no copy.
     */
    public void setPressed(boolean pressed) {
        mButton.setPressed(pressed);
    }

    public void setPressed(float x, float y, boolean pressed) {
        mButton.setPressed(x, y, pressed);
    }

    public boolean isPressed() {
        return mButton.isPressed();
    }

    public boolean containsTouch(float x, float y) {
        return mButton.containsTouch(x, y);
    }

    /**
     * Press and release callbacks from the button only swap the bitmap; subclasses overriding them
     * should call super to keep the visual state.
     */
    public void onPress(float x, float y) {
        updateImage();
    }

    public void onRelease(float x, float y) {
        updateImage();
    }

    public abstract void onClick(float x, float y);

    public Button getButton() {
        return mButton;
    }

    /** @hide */
    public void setSize(float width, float height) {
        // Keeps the button bounds equal to the image's unscaled size; scaling is not passed on.
        super.setSize(width, height);

        // Resize button too
        if (mButton != null) {
            mButton.setSize(width, height);
        }
    }

    protected Button createButton() {
        // The anonymous button forwards its callbacks to this instance, so subclasses can override
        // onPress, onRelease and onClick here.
        return new Button(getWidth(), getHeight()) {

            public void onPress(float x, float y) {
                ImageButton.this.onPress(x, y);
            }

            public void onRelease(float x, float y) {
                ImageButton.this.onRelease(x, y);
            }

            public void onClick(float x, float y) {
                ImageButton.this.onClick(x, y);
            }

        };
    }
}
