/*
 * Renders today's day and night forecast side by side as one cached bitmap shown by this 3D image
 * component. An offscreen container holds the back plate, a night background, two half-width
 * plates, a highlight and two TodayLayout panels. layoutComponents must run before recreate,
 * because recreate and refreshBackPlate read the content size it caches. refresh and the state
 * setters push data into the panels and store gradient colors. recreate then builds each child
 * bitmap, composites them into mBitmap and drops the child bitmaps. Subclasses decide whether the
 * full-size selection button is enabled and what it does.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BiDiImage;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.velnenor.weatherservice.forecast.WeatherSet;
import com.velnenor.weatherservice.utils.Constants;

/**
 * Component that shows today's day and night forecast side by side on a
 * back plate.
 */
public abstract class DayNightLayout extends Image3d {

    /**
     * Forecast icons are shrunk so they fit within 90% of a panel's width and height.
     */
    private static final float MAX_ICON_WIDTH = 0.9f;

    private static final float MAX_ICON_HEIGHT = 0.9f;

    /**
     * Equals Integer.MIN_VALUE; refresh uses it as the temperature when no forecast entry exists.
     */
    public static final int NOT_SET = 0x80000000;

    private final Context mContext;

    /**
     * Never added as a child of this component; it is only drawn into the bitmap in recreate and
     * mirrored in mirrorLayout.
     */
    private final Container mContent;

    private final CachedNinePatchImage mDayPlate;

    private final CachedNinePatchImage mNightPlate;

    private final Image mBottomHighlight;

    private final Image mBackPlate;

    private final BiDiImage mNightBackground;

    private final TodayLayout mDay;

    private final TodayLayout mNight;

    private final Selection.SelectionItem mButton;

    private int mTopColor;

    private int mBottomColor;

    /**
     * Cached by layoutComponents; refreshBackPlate and recreate size their bitmaps from these
     * values.
     */
    private int mContentWidth;

    private int mContentHeight;

    /**
     * Allocated on first use and reused; createBackPlate fills it with the nine-patch padding.
     */
    private Rect mOutPadding;

    private final BackplateType mBackplateType;

    /**
     * @param id
     * @param context
     * @param selection
     */
    public DayNightLayout(String id, Context context, Selection selection) {
        // Defaults to the single-plate back plate.
        this(id, context, BackplateType.SINGLE_PLATE, selection);
    }

    /**
     * @param id
     * @param context
     * @param backplateType
     * @param selection
     */
    public DayNightLayout(String id, Context context, int backplateType,
            Selection selection) {
        setId(id);
        mContext = context;
        mBackplateType = new BackplateType(backplateType);
        mContent = new Container();
        mNightBackground = new BiDiImage(mContext);
        mBackPlate = new Image("BackPlate");

        mDayPlate = new CachedNinePatchImage();
        mDayPlate.setPreventLayoutMirroring(true);

        mNightPlate = new CachedNinePatchImage();
        mNightPlate.setPreventLayoutMirroring(true);

        mBottomHighlight = new Image();
        mBottomHighlight.setAlphaf(0.75f);

        mDay = new TodayLayout("DayNightPlateDay", TodayLayout.MODE_DAY);
        mNight = new TodayLayout("DayNightPlateNight", TodayLayout.MODE_NIGHT);

        // Both overrides pass the fixed id "DayNightLink" to the subclass's abstract callbacks.
        mButton = new Selection.SelectionItem("DayNightLink", mContext, selection) {

            @Override
            protected boolean isEnabled() {
                return DayNightLayout.this.isButtonEnabled("DayNightLink");
            }

            @Override
            public void onActivate() {
                DayNightLayout.this.onButtonActivate("DayNightLink");
            }
        };

        mContent.addChild(mBackPlate);
        mContent.addChild(mNightBackground);
        mContent.addChild(mDayPlate);
        mContent.addChild(mNightPlate);
        mContent.addChild(mBottomHighlight);
        mContent.addChild(mDay);
        mContent.addChild(mNight);

        // The button is the only direct child, so it receives selection while the content is shown
        // through the composited bitmap.
        addChild(mButton);
    }

    /**
     * Sets the type of backPlate
     * @param backplateType
     */
    public void setBackplateType(int backplateType) {
        mBackplateType.setType(backplateType);
    }

    /**
     * Layout the components for the current content size.
     */
    public void layoutComponents() {
        // Stored for recreate; recreate needs these values, so this method must run first.
        mContentWidth = (int) getInnerWidth();
        mContentHeight = (int) getInnerHeight();
        float halfWidth = mContentWidth * 0.5f;
        mContent.setSizeTo(this, true);
        mContent.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);

        mDayPlate.setSize(halfWidth, mContentHeight);
        mNightPlate.setSize(halfWidth, mContentHeight);
        // The night background is first clipped to a half-width rectangle at its origin. recreate
        // moves this clip to the far end when the image is mirrored.
        mNightBackground.setClip(2, 0, 0,
                halfWidth, mContentHeight);

        // Margins are 2% of the inner width; for example, 400 px gives 8 px on each panel.
        float margins = getInnerWidth() * BaseLayout.BACK_PLATE_MARGIN;
        mDay.setSize(halfWidth, mContentHeight);
        mDay.setMargin(margins);
        mDay.layoutComponents();

        mNight.setSize(halfWidth, mContentHeight);
        mNight.setMargin(margins);
        mNight.layoutComponents();

        mBackPlate.setPivotPoint(0.5f, 0);
        mBackPlate.layoutInside(mContent, 0.5f, 0);

        // The day plate is pinned to the top-left corner and the night plate to the top-right, so
        // each covers one half.
        mDayPlate.setPivotPoint(0, 0);
        mDayPlate.layoutInside(mContent, 0, 0);
        mNightPlate.setPivotPoint(1, 0);
        mNightPlate.layoutInside(mContent, 1, 0);

        mBottomHighlight.layoutInside(mContent, 0.5f, 1, 0.5f, 1);
        // Each panel is centred vertically against its own side of the content.
        mDay.layoutInside(mContent, 0f, 0.5f, 0f, 0.5f);
        mNight.layoutInside(mContent, 1f, 0.5f, 1f, 0.5f);

        mNightBackground.setPivotPoint(0f, 0f);
        // The night background's top-left corner sits at the content's horizontal midpoint, so it
        // covers the right half.
        mNightBackground.layoutInside(mContent, 0.5f, 0f);

        mButton.setSize(mContentWidth, mContentHeight);
        mButton.layout(this, 0.5f, 0.5f);
    }

    /**
     * @see Component#mirrorLayout()
     */
    @Override
    public void mirrorLayout() {
        super.mirrorLayout();
        // mContent is not a child of this component, so it has to be mirrored explicitly.
        mContent.mirrorLayout();
    }

    /**
     * Refreshes data for today container
     * @param forecast day and night forecasts.
     * @param topColor background top color.
     * @param bottomColor background bottom color.
     */
    public void refresh(WeatherSet forecast, int topColor, int bottomColor) {
        // Colors are only stored here; they take effect when refreshBackPlate or recreate runs.
        mTopColor = topColor;
        mBottomColor = bottomColor;
        // If the first forecast entry is missing, both panels show NOT_SET temperatures and
        // condition -1.
        int dayTemp = NOT_SET;
        int nightTemp = NOT_SET;
        int dayCondition = -1;
        int nightCondition = -1;

        if (forecast.getForecastCondition(0) != null) {
            dayTemp = forecast.getForecastCondition(0).getHighTemperature();
            nightTemp = forecast.getForecastCondition(0).getLowTemperature();
            dayCondition = forecast.getForecastCondition(0).getDayWeatherType();
            nightCondition = forecast.getForecastCondition(0)
                    .getNightWeatherType();
        }

        TodayLayout day = (TodayLayout) mContent
                .findById("DayNightPlateDay");
        // With forecast data the panels show their titles and temperatures.
        day.refresh(dayCondition, dayTemp, true);
        TodayLayout night = (TodayLayout) mContent
                .findById("DayNightPlateNight");
        night.refresh(nightCondition, nightTemp, true);
    }

    /**
     * Sets network state
     * @param topColor background top color.
     * @param bottomColor background bottom color.
     */
    public void setNetworkErrorState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        TodayLayout day = (TodayLayout) mContent
                .findById("DayNightPlateDay");
        // In error and setup states the temperature is 0 and the labels are hidden, so only the
        // condition icon appears.
        day.refresh(Constants.CONDITION_NETWORK_ERROR_DAY, 0, false);
        TodayLayout night = (TodayLayout) mContent
                .findById("DayNightPlateNight");
        night.refresh(Constants.CONDITION_NETWORK_ERROR_NIGHT, 0, false);
    }

    /**
     * Sets setup state
     * @param topColor background top color.
     * @param bottomColor background bottom color.
     */
    public void setSetupState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        TodayLayout day = (TodayLayout) mContent
                .findById("DayNightPlateDay");
        day.refresh(Constants.CONDITION_SETUP_DAY, 0, false);
        TodayLayout night = (TodayLayout) mContent
                .findById("DayNightPlateNight");
        night.refresh(Constants.CONDITION_SETUP_NIGHT, 0, false);
    }

    /**
     * Update the gradient colors.
     * @param topColor the new top color.
     * @param bottomColor the new bottom color.
     */
    public void setBackPlateGradient(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
    }

    /**
     * Refreshes back plate elements.
     * @return Back plate nine-patch padding (outPadding)
     */
    public Rect refreshBackPlate() {
        // The gradient's bottom color is a blend of the two stored colors. The bottom-plate type
        // passes 204 as the blend argument, and every other type passes 102.
        int bottomColor;
        if (mBackplateType.getType() == BackplateType.BOTTOM_PLATE) {
            bottomColor = Elements.blendARGB(
                    mTopColor, mBottomColor, 204);
        } else {
            bottomColor = Elements.blendARGB(
                    mTopColor, mBottomColor, 102);
        }
        if (mOutPadding == null) {
            mOutPadding = new Rect();
        }
        // The gradient runs to position 1f, and the padding of the chosen drawable is written into
        // mOutPadding.
        mBackPlate.setBitmap(Elements.createBackPlate(
                mContext.getResources(), mBackplateType.getResourceId(),
                0, mContentWidth, mContentHeight, 0,
                mTopColor, 1f, bottomColor, mOutPadding));
        return mOutPadding;
    }

    /**
     * Recreates the components saved bitmaps
     * @throws InterruptedException if interrupted
     */
    public void recreate() throws InterruptedException {
        Resources res = mContext.getResources();
        float halfWidth = mContentWidth * 0.5f;
        // Interrupt checks sit between costly steps so that a cancelled rebuild stops early.
        Utils.checkInterrupt();

        refreshBackPlate();
        RectF size = BitmapUtils.getSize(res, R.drawable.w_state_night_bg, null);

        // The scale grows until the night image covers both half the width and the full height.
        // For example, a 200x150 image with a 300 px half width and 180 px height gives 301/200 =
        // 1.505 for width and 181/150 ≈ 1.207 for height, so 1.505 is kept. The scale never falls
        // below 1, and a zero size skips division.
        float scaling = 1f;
        if (size.width() > 0 && halfWidth > size.width()) {
            scaling = (1f + halfWidth) / size.width();
        }
        if (size.height() > 0 && mContentHeight > size.height()) {
            float heightScale = (1f + mContentHeight) / size.height();
            if (heightScale > scaling) {
                scaling = heightScale;
            }
        }
        Utils.checkInterrupt();
        mNightBackground.setBitmap(BitmapUtils
                .decodeResource(res, R.drawable.w_state_night_bg, scaling));
        // When mirrored, clip the opposite end of the night background.
        if (mNightBackground.isMirrored()) {
            // When mirrored, the clip keeps the last halfWidth pixels of the image instead of the
            // first.
            mNightBackground.setClip(2,
                    mNightBackground.getWidth() - halfWidth, 0,
                    mNightBackground.getWidth(), mContentHeight);
        }
        // Only the center plate gets a new highlight, stretched to the content width at its own
        // height. For other types the highlight keeps whatever bitmap it already holds.
        if (mBackplateType.getType() == BackplateType.CENTER_PLATE) {
            Utils.checkInterrupt();
            Bitmap bitmap = BitmapUtils.decodeResource(res,
                    R.drawable.w_plate_highlight_up);
            mBottomHighlight.setBitmap(Bitmap.createScaledBitmap(bitmap,
                    mContentWidth, bitmap.getHeight(), true));
        }

        mDayPlate.setBitmap(res, R.drawable.w_plate_today_day);
        // The size is set again after setBitmap, so the nine-patch fills exactly half the width.
        mDayPlate.setSize(halfWidth, mContentHeight);
        mNightPlate.setBitmap(res, R.drawable.w_plate_today_night);
        mNightPlate.setSize(halfWidth, mContentHeight);

        mDay.recreate();
        mNight.recreate();
        // An existing composite of matching size is cleared to transparent and reused. Otherwise
        // mBitmap is nulled before a new ARGB_8888 bitmap is allocated.
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.getHeight() != (int) mBackPlate.getHeight()
                || bitmap.getWidth() != (int) mBackPlate.getWidth()) {
            Utils.checkInterrupt();
            mBitmap = null;
            bitmap = Bitmap.createBitmap((int) mBackPlate.getWidth(),
                    (int) mBackPlate.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(0);
        }
        Utils.checkInterrupt();
        mContent.draw(new Canvas(bitmap), 0f, 0f);
        mBitmap = bitmap;
        // After compositing, the source bitmaps are dropped, so the next recreate must reload
        // them. Only mBitmap stays in memory.
        mBackPlate.setBitmap(null);
        mNightBackground.setBitmap(null);
        mDayPlate.setBitmap(null);
        mNightPlate.setBitmap(null);
        mDay.release();
        mNight.release();
    }

    /**
     * Releases saved bitmap.
     */
    public void release() {
        // Drops the composite; recreate must run again before anything shows.
        mBitmap = null;
    }

    public BackplateType getBackplateType() {
        return mBackplateType;
    }

    /**
     * Called with "DayNightLink" to decide whether the button reacts.
     */
    public abstract boolean isButtonEnabled(String id);

    public abstract void onButtonActivate(String id);

    /**
     * Container for the Today's component representing current weather.
     */
    protected class TodayLayout extends Container {

        /**
         * The mode only chooses the title string: "today" for day, "tonight" for night.
         */
        protected static final int MODE_DAY = 0;

        protected static final int MODE_NIGHT = 1;

        /**
         * The sentinel marks the icon scale as stale, so the next recreate measures the icon
         * again.
         */
        private static final float SCALING_NOT_SET = -1f;

        private Image mIcon;

        private WeatherLabel mTitle;

        private final int mMode;

        private WeatherLabel mTemp;

        private float mIconScaling = SCALING_NOT_SET;

        /**
         * Starts at 0, so the first refresh with a non-zero condition also resets the scale.
         */
        private int mCondition;

        /**
         * Creates new today container.
         * @param mode day or night mode
         * @param width the width
         * @param height the height
         */
        public TodayLayout(int mode, float width, float height) {
            super(width, height);
            mMode = mode;
            init();
        }

        /**
         * Creates new today container.
         * @param id
         * @param mode day or night mode
         */
        public TodayLayout(String id, int mode) {
            super(id);
            mMode = mode;
            init();
        }

        /**
         * Creates the icon, title and temperature components.
         */
        private void init() {
            Resources res = mContext.getResources();
            mIcon = new Image();
            mTitle = new WeatherLabel();
            mTitle.setTextSize(res, R.dimen.w_text_medium);
            mTemp = new WeatherLabel();
            mTemp.setTextSize(res, R.dimen.w_text_medium_large);
            addChild(mIcon);
            addChild(mTitle);
            addChild(mTemp);
        }

        /**
         * Layouts the title, temperature and icon.
         */
        public void layoutComponents() {
            // The title sits top-left and the temperature top-right, both pivoted on their text
            // topline.
            mTitle.setPivotPoint(0f, mTitle.getToplinePivot());
            mTitle.layoutInside(this,
                    0f, 0f);
            mTemp.setPivotPoint(1f, mTemp.getToplinePivot());
            mTemp.layoutInside(this,
                    1f, 0f);

            mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
            // The panel size may have changed, so the icon scale is recomputed on the next
            // recreate.
            mIconScaling = SCALING_NOT_SET;
        }

        /**
         * Populates components with data.
         * @param cond weather condition.
         * @param temp temperature.
         * @param showLabels show labels and temperature.
         */
        public void refresh(int cond, int temp, boolean showLabels) {
            Resources res = mContext.getResources();
            if (mMode == MODE_DAY) {
                mTitle.setText(res.getString(R.string.today));
            } else {
                mTitle.setText(res.getString(R.string.tonight));
            }
            // Text is set even when the labels are then hidden.
            mTemp.setText(Utils.getDegreeString(temp));

            if (showLabels) {
                mTitle.setVisible(true);
                mTemp.setVisible(true);
            } else {
                mTitle.setVisible(false);
                mTemp.setVisible(false);
            }
            // An unchanged condition keeps the cached scale and skips measuring again.
            if (mCondition != cond) {
                mCondition = cond;
                mIconScaling = SCALING_NOT_SET;
            }
        }

        /**
         * Stores associated graphics elements as <code>Bitmap</code>s.
         */
        public void recreate() {
            Resources res = mContext.getResources();
            if (mIconScaling == SCALING_NOT_SET) {
                // inJustDecodeBounds makes the decode fill in only the dimensions, not pixel data.
                // For example, a 200x200 icon at default scale 1.5 becomes 300x300. In a 250x200
                // panel the limits are 225x180, so the scale is min(180/300, 225/300) = 0.6.
                BitmapFactory.Options outSize = new BitmapFactory.Options();
                outSize.inJustDecodeBounds = true;
                Elements.getForecastImage(res, mCondition, outSize);
                float scale = BitmapUtils.getDefaultScaling();
                float height = outSize.outHeight * scale;
                float width = outSize.outWidth * scale;
                float maxHeight = getHeight() * MAX_ICON_HEIGHT;
                float maxWidth = getWidth() * MAX_ICON_WIDTH;
                if (height > maxHeight || width > maxWidth) {
                    mIconScaling = Math.min(maxHeight / height, maxWidth / width);
                } else {
                    mIconScaling = 1f;
                }
            }
            mIcon.setBitmap(Elements.getForecastImage(
                    mContext.getResources(), mCondition, mIconScaling));
        }

        /**
         * Releases saved bitmaps
         */
        public void release() {
            // Only the icon holds a bitmap; the labels are left as they are.
            mIcon.setBitmap(null);
        }
    }
}
