package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

/**
 * The base parent Container for the weather widgets
 */
public class BaseLayout extends Container {

    /**
     * Fractions used for layout; margins and heights are ratios of the layout size, not pixels.
     */
    public static final float BACK_PLATE_GRADIENT_BOTTOM = 0.98f;

    public static final float BACK_PLATE_MARGIN = 0.02f;

    public static final float BACK_PLATE_OPACITY = 0.9f;

    /**
     * ARGB colors whose alpha sits in the high byte, so both defaults are partly transparent.
     */
    public static final int DEFAULT_TOP_COLOR = 0xbf464646;

    public static final int DEFAULT_BOTTOM_COLOR = 0x5f464646;

    public static final float BOTTOM_PLATE_HEIGHT_PORTRAIT = 0.3f;

    public static final float BOTTOM_PLATE_HEIGHT_LANDSCAPE = 0.35f;

    public static final float BOTTOM_PLATE_TEXT_OFFSET = 0.14f;

    public static final int SELECTION_INSET = 4;

    private Bitmap mImage;

    private int mTopColor;

    private int mBottomColor;

    private final Context mContext;

    private Container mContent;

    private Container mBottomPlateContent;

    private boolean mShowTime;

    protected final BackplateType mBackplateType;

    private int mBottomPlateColor;

    /**
     * Constructor, creates components
     * @param ctx the context
     */
    public BaseLayout(Context ctx) {
        this(ctx, BackplateType.SINGLE_PLATE);
    }

    /**
     * @param ctx the context
     * @param backplateType the backplateType
     */
    public BaseLayout(Context ctx, int backplateType) {
        // Children are added in painting order: back plate, content, bottom plate, then bottom
        // plate labels, so the labels draw over the plate.
        mBackplateType = new BackplateType(backplateType);
        mContext = ctx;
        Image backPlate = new Image("BackPlate");
        addChild(backPlate);
        mContent = new Container();
        addChild(mContent);
        Image bottomPlate = new Image("BottomPlate");
        addChild(bottomPlate);

        mBottomPlateContent = new Container();
        addChild(mBottomPlateContent);

        // Ids given here are what the getters look up later; renaming one breaks the matching
        // findById lookup.
        TimeLabel left = new TimeLabel("BottomPlateLeftLabel", mContext,
                R.dimen.w_text_small);
        mBottomPlateContent.addChild(left);
        WeatherLabel right = new WeatherLabel(
                "BottomPlateRightLabel", null, ctx.getResources(),
                R.dimen.w_text_small);
        mBottomPlateContent.addChild(right);
    }

    /**
     * Sets the Gradient colors
     * @param topColor the top color
     * @param bottomColor the bottom color
     */
    public void setBackPlateGradient(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
    }

    /**
     * Sets the background image
     * @param resId the resource id
     */
    public void setBackPlateImage(int resId) {
        setBackPlateImage(BitmapUtils.decodeResource(mContext.getResources(),
                resId));
    }

    /**
     * Sets the background image
     * @param bitmap the background image
     */
    public void setBackPlateImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    /**
     * Refresh the image to the currently set settings
     */
    public void refreshBackPlate() {
        //Scales the background image up to the height of the widget.
        if (mImage != null && mImage.getHeight() < (int) getInnerHeight()) {
            mImage = Bitmap.createScaledBitmap(mImage, mImage.getWidth(),
                    (int) getInnerHeight(), false);
        }
        // Uses the current backplate type and inner size, so call this after sizing and after any
        // setBackplateType change.
        Image backplate = (Image) findById("BackPlate");
        backplate.setBitmap(Elements.createBackPlate(mContext.getResources(),
                mBackplateType.getResourceId(), 0, (int) getInnerWidth(),
                (int) getInnerHeight(), 0, mTopColor, BACK_PLATE_GRADIENT_BOTTOM,
                mBottomColor, mImage, 0.5f, 0.5f, true, null));
    }

    /**
     * Sets the new bottom plate color
     * @param color the color to set
     */
    public void setBottomPlateColor(int color) {
        mBottomPlateColor = color;
    }

    /**
     * Refreshes bottom plate to use a new color.
     */
    public void refreshBottomPlate() {
        // Plate height is the inner height times the orientation ratio, e.g. 200 px in portrait
        // gives round(200 * 0.3) = 60 px.
        Resources res = mContext.getResources();
        Image plate = (Image) findById("BottomPlate");
        plate.setBitmap(Elements.createBottomPlate(
                res,
                (int) getInnerWidth(),
                Math.round((int) getInnerHeight() * getBottomPlateHeight(res)),
                mBottomPlateColor,
                null));
    }

    /**
     * Get the context
     * @return the context that was used when creating the BaseLayout
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the content container
     * @return the widget content container
     */
    public Container getContent() {
        return mContent;
    }

    /**
     * Gets the back plate image
     * @return the back plate image
     */
    public Image getBackPlate() {
        return (Image) findById("BackPlate");
    }

    /**
     * Gets the bottom plate image
     * @return the bottom plate image
     */
    public Image getBottomPlate() {
        return (Image) findById("BottomPlate");
    }

    /**
     * Gets the bottom Left Label
     * @return the bottom left Label
     */
    public TimeLabel getBottomLeftLabel() {
        return (TimeLabel) mBottomPlateContent.findById("BottomPlateLeftLabel");
    }

    /**
     * gets the bottom Right Label
     * @return the bottom right Label
     */
    public WeatherLabel getBottomRightLabel() {
        return (WeatherLabel) mBottomPlateContent
                .findById("BottomPlateRightLabel");
    }

    /**
     * Sets the type of backPlate
     * @param backplateType
     */
    public void setBackplateType(int backplateType) {
        mBackplateType.setType(backplateType);
    }

    public BackplateType getBackplateType() {
        return mBackplateType;
    }

    /**
     * Layouts components on the default values.
     */
    public void layoutComponents() {
        // Uses the full size here while the refresh methods use the inner size, so the bitmaps and
        // the layout boxes can differ by the padding.
        Resources res = mContext.getResources();
        int width = (int) getWidth();
        int height = (int) getHeight();
        Image backPlate = getBackPlate();
        backPlate.setSize(width, height);

        // A top plate is anchored to the bottom edge and a bottom plate to the top edge, so
        // stacked pieces meet at their shared edge; every other type is centered.
        switch (mBackplateType.getType()) {
            case BackplateType.TOP_PLATE:
                backPlate.setPivotPoint(0.5f, 1f);
                backPlate.layoutInside(this, 0.5f, 1f);
                break;

            case BackplateType.BOTTOM_PLATE:
                backPlate.setPivotPoint(0.5f, 0f);
                backPlate.layoutInside(this, 0.5f, 0f, 0.5f, 0f);
                break;

            default:
                backPlate.setPivotPoint(0.5f, 0.5f);
                backPlate.layoutInside(this);
                break;
        }

        // The bottom plate must be laid out after the back plate, since it is placed against the
        // back plate's bottom edge.
        Image bottomPlate = getBottomPlate();
        RectF bottomPlateMargin = Elements.getBottomPlatePadding(res, null);
        bottomPlate.setSize(width, Math.round(
                height * getBottomPlateHeight(res)));
        bottomPlate.setMargin(bottomPlateMargin);
        bottomPlate.setPivotPoint(0.5f, 1f);
        bottomPlate.layoutInside(backPlate, 0.5f, 1f, 0.5f, 1f);

        //Set the size of the bottomPlateContent to the inner size of the BottomPlate
        mBottomPlateContent.setSize(bottomPlate.getInnerWidth(),
                bottomPlate.getInnerHeight());
        //Layout the mBottomPlateContent inside the bottom plate
        mBottomPlateContent.setPivotPoint(0.5f, 1f);
        mBottomPlateContent.setPosition(bottomPlate.getX(), bottomPlate.getY());

        //Layout the bottom left label
        WeatherLabel leftLabel = getBottomLeftLabel();
        leftLabel.setPivotPoint(0f, 0.5f);
        // A fraction from resources shifting both labels vertically from the center line, e.g.
        // 0.05 puts them at 0.55 of the content height.
        float bottom_label_v_offset = res.getFraction(R.dimen.bottom_label_v_offset, 1, 0);
        leftLabel.layoutInside(mBottomPlateContent,
                BACK_PLATE_MARGIN, 0.5f + bottom_label_v_offset);
        //Layout the bottom right label
        WeatherLabel rightLabel = getBottomRightLabel();
        rightLabel.setPivotPoint(1f, 0.5f);
        rightLabel.layoutInside(mBottomPlateContent,
                1f - BACK_PLATE_MARGIN, 0.5f + bottom_label_v_offset);
    }

    /**
     * Changes the visibility for the time and sets it to the supplied
     * gmtOffset
     * @param enabled true to show the time on the bottom plate
     * @param gmtOffset the GMT offset for the time to display
     */
    public void showTime(boolean enabled, float gmtOffset) {
        // The flag is kept so updateTime knows whether to refresh; hiding clears the text instead
        // of the label visibility.
        mShowTime = enabled;
        TimeLabel time = getBottomLeftLabel();
        if (mShowTime) {
            time.setGmtOffset(gmtOffset);
            time.refresh();
        } else {
            //remove the current time
            time.setText(null);
        }
    }

    /**
     * Update the time on the bottom plate
     * @return true if the time was updated
     */
    public boolean updateTime() {
        // Returns false without touching the label while time display is off.
        return mShowTime ? getBottomLeftLabel().refresh() : false;
    }

    /**
     * Gets bottom plate height in current orientation.
     * @param res Resources
     * @return bottom plate height ratio.
     */
    public static float getBottomPlateHeight(Resources res) {
        // Only landscape uses the taller ratio; any other orientation value counts as portrait.
        return isLandscapeOrientation(res) ? BOTTOM_PLATE_HEIGHT_LANDSCAPE
                : BOTTOM_PLATE_HEIGHT_PORTRAIT;
    }

    /**
     * Checks current device orientation: whether it is landscape or not.
     * @param res Resources
     * @return true if device is in landscape orientation.
     */
    public static boolean isLandscapeOrientation(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
