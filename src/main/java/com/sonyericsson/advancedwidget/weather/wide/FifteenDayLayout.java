package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.velnenor.weatherservice.forecast.WeatherSet;

/**
 * Class that handles the layout of the 15-day forecast link at the bottom of the widget.
 */
public abstract class FifteenDayLayout extends Image3d {

    private final Context mContext;

    private final Container mContent;

    private final Image mBackPlate;

    private final Image mTopHighlight;

    private final Container mMessageContainer;

    private final WeatherLabel mMessageLabel;

    private final Image mLogo;

    private final Image mSettings;

    private final CachedNinePatchImage mDivider;

    private final Selection.SelectionItem mMessageButton;

    private final Selection.SelectionItem mSettingsButton;

    private int mContentWidth;

    private int mContentHeight;

    private boolean mSettingsShown;

    private int mTopColor;

    private int mBottomColor;

    /**
     * Creates a new FifteenDayLayout.
     *
     * @param id The component ID.
     * @param context The context.
     * @param selectionHandler The selection handler to use.
     */
    public FifteenDayLayout(String id, Context context, Selection selectionHandler) {
        // The id is set first because the selection items and children below are attached to this
        // component.
        setId(id);

        mContext = context;
        Resources res = context.getResources();
        mContent = new Container();
        mBackPlate = new Image(Id.BACK_PLATE);

        mTopHighlight = new Image(Id.FIFTEEN_DAY_HIGHLIGHT);
        mTopHighlight.setAlphaf(0.35f);

        mMessageContainer = new Container(Id.FIFTEEN_DAY_MESSAGE);
        mMessageLabel = new WeatherLabel(Id.FIFTEEN_DAY_PREFIX);
        mMessageLabel.setTextSize(res, R.dimen.w_text_medium_small);
        mLogo = new Image();

        mDivider = new CachedNinePatchImage();
        mSettings = new Image();

        mMessageButton = new Selection.SelectionItem(Id.FIFTEEN_DAY_LINK, mContext, selectionHandler) {
            @Override
            protected boolean isEnabled() {
                // The link's enabled state comes entirely from the subclass.
                return FifteenDayLayout.this.isButtonEnabled(Id.FIFTEEN_DAY_LINK);
            }

            @Override
            public void onActivate() {
                FifteenDayLayout.this.onButtonActivate(Id.FIFTEEN_DAY_LINK);
            }
        };

        mSettingsButton = new Selection.SelectionItem(Id.SETTINGS_BUTTON, mContext, selectionHandler) {
            @Override
            protected boolean isEnabled() {
                // The settings button is hidden in the network error state, so it is disabled
                // there no matter what the subclass reports.
                return isVisible() && FifteenDayLayout.this.isButtonEnabled(Id.SETTINGS_BUTTON);
            }

            @Override
            public void onActivate() {
                FifteenDayLayout.this.onButtonActivate(Id.SETTINGS_BUTTON);
            }
        };

        // Children are drawn in the order they are added, so the back plate goes first and the
        // divider goes last, on top.
        mContent.addChild(mBackPlate);
        mContent.addChild(mTopHighlight);
        mContent.addChild(mMessageContainer);
        mMessageContainer.addChild(mMessageLabel);
        mMessageContainer.addChild(mLogo);
        mContent.addChild(mSettings);
        mContent.addChild(mDivider);

        // The buttons are children of this component, not of mContent, so they stay interactive
        // and are not baked into the cached bitmap.
        addChild(mSettingsButton);
        addChild(mMessageButton);
    }

    @Override
    public void mirrorLayout() {
        super.mirrorLayout();
        mContent.mirrorLayout();
    }

    /**
     * Performs layout of the container component. The content of the container will be layed out
     * in {@link #recreate()}. Must be called before {@link #recreate()}.
     */
    public void layoutComponents() {
        // The content size is cached here and used by recreate(), so this method must run again
        // after any size change.
        mContentWidth = (int) getInnerWidth();
        mContentHeight = (int) getInnerHeight();

        // Cut the padding at the bottom, as it will be drawn in the bottom plate.
        Rect padding = Elements.getBackPlatePadding(mContext.getResources(),
                R.drawable.w_back_plate_bottom, null);
        // The bottom padding of the plate drawable is added to the content height and then set as
        // the bottom margin, so the plate's shadow edge extends into the bottom plate's area.
        mContent.setSize(mContentWidth, mContentHeight + padding.bottom);
        mContent.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);

        setMargin(0, 0, 0, padding.bottom);

        // Set positions and pivot points.
        mMessageContainer.setPivotPoint(0.0f, mMessageLabel.getCenterlinePivot());
        mMessageButton.setPivotPoint(0.0f, 0.5f);
        mSettings.setPivotPoint(1.0f, 0.5f);
        mSettingsButton.setPivotPoint(1.0f, 0.5f);
    }

    /**
     * Recreates the graphics of the 15-day link, with size and color depending on the current
     * state.
     *
     * @throws InterruptedException Thrown when the associated thread is interrupted.
     */
    public void recreate() throws InterruptedException {
        // Blends 84 of 255 (about a third) of the bottom color into the top color, so the top of
        // the plate is less saturated than the stored top color.
        int topColor = Elements.blendARGB(mTopColor, mBottomColor, 84);
        int bottomColor = mBottomColor;
        // Moves a further 204 of 255 (about 80 percent) toward the bottom color; this is the color
        // used at the top of the back plate.
        int topActionColor = Elements.blendARGB(topColor, bottomColor, 204);

        Resources res = mContext.getResources();

        // Generate backplate.
        Utils.checkInterrupt();
        mBackPlate.setBitmap(Elements.createBackPlate(res, R.drawable.w_back_plate_bottom, 0,
                mContentWidth, mContentHeight, 0.0f, topActionColor, 1.0f, bottomColor, null));

        // Layout highlight.
        Utils.checkInterrupt();
        mTopHighlight.setBitmap(BitmapUtils.decodeResource(res, R.drawable.w_plate_highlight_down));
        mTopHighlight.layoutInside(mContent, 0.5f, 0.0f, 0.5f, 0.0f);

        // Read logo. Special case for 160 dpi.
        Utils.checkInterrupt();
        Bitmap logo;
        // At 160 dpi the logo is decoded with the platform decoder, which scales by density; at
        // other densities the library decoder is used.
        if (BitmapUtils.getActualDensity() == 160) {
            logo = BitmapFactory.decodeResource(res, R.drawable.w_accuweather_logo);
        } else {
            logo = BitmapUtils.decodeResource(res, R.drawable.w_accuweather_logo, null);
        }
        mLogo.setBitmap(logo);
        mLogo.layout(mMessageContainer);

        float settingsWidth;
        // The padding on both sides of the settings icon is 2 percent of the content width, for
        // example 9.6 px for a width of 480.
        float settingsPadding = 0.02f * mContentWidth;
        Utils.checkInterrupt();
        if (mSettingsShown) {
            mSettings.setVisible(true);
            mDivider.setVisible(true);
            mSettingsButton.setVisible(true);

            Bitmap settingsBitmap = BitmapFactory.decodeResource(res, R.drawable.settings);
            mSettings.setBitmap(settingsBitmap);
            mSettings.setPadding(settingsPadding, 0, settingsPadding, 0);
            mSettings.layoutInside(mContent, mSettings.getPivotPointX(), 0.5f,
                    mSettings.getPivotPointX(), 0.5f);
            mDivider.setBitmap(res, R.drawable.w_plate_vertical_divider);
            // The divider is 90 percent of the content height, for example 72 px for a height of
            // 80.
            mDivider.setSize(mDivider.getWidth(), mContentHeight * 0.9f);

            mSettingsButton.setSize(mSettings.getWidth(), mContentHeight);
            mSettingsButton.layout(this, mSettingsButton.getPivotPointX(), 0.5f);

            // Scale down the text container to save some space for the settings icon.
            settingsWidth = mContentWidth - mSettings.getWidth();
        } else {
            mSettings.setVisible(false);
            mDivider.setVisible(false);
            mSettingsButton.setVisible(false);
            settingsWidth = mContentWidth;
        }
        mMessageContainer.setSize(settingsWidth, mContentHeight);

        // Calculate text scale factor and layout text.
        float textSize = Utils.getTextSizeToFit(mMessageLabel.getText(),
                res.getDimension(R.dimen.w_text_medium_small),
                res.getDimension(R.dimen.w_text_small),
                settingsWidth - mLogo.getWidth());
        // The fitted size is reduced by a further 10 percent, which leaves a margin beside the
        // logo.
        mMessageLabel.setTextSize(textSize * 0.9f);
        // In right-to-left layouts the label sits on the other side of the logo.
        if (BidiUtil.isRtlAlphabet(mContext)) {
            mMessageLabel.layout(mLogo, 1.05f, 0.855f, 0.0f, mMessageLabel.getBaselinePivot());
        } else {
            mMessageLabel.layout(mLogo, -0.05f, 0.855f, 1.0f, mMessageLabel.getBaselinePivot());
        }
        mMessageContainer.layoutChildren(0.5f, 0.5f, 0.5f, 0.5f);

        mMessageContainer.layoutInside(mContent, mMessageContainer.getPivotPointX(), 0.5f,
                mMessageContainer.getPivotPointX(), mMessageLabel.getCenterlinePivot());
        // Float.MIN_VALUE is passed for the vertical arguments of this layout call.
        mDivider.layout(mMessageContainer, mSettings.getPivotPointX(), Float.MIN_VALUE, 0.5f,
                Float.MIN_VALUE);

        mMessageButton.setSize(mMessageContainer.getWidth(), mMessageContainer.getHeight());
        mMessageButton.layout(this, mMessageButton.getPivotPointX(), 0.5f);

        Bitmap bitmap = getBitmap();

        // Re-use cached bitmap if possible.
        if (bitmap == null || bitmap.getHeight() != (int) mBackPlate.getHeight()
                || bitmap.getWidth() != (int) mBackPlate.getWidth()) {
            Utils.checkInterrupt();
            // The old bitmap is released before allocating, so both are never held at the same
            // time.
            mBitmap = null;
            bitmap = Bitmap.createBitmap((int) mBackPlate.getWidth(), (int) mBackPlate.getHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(0);
        }

        Utils.checkInterrupt();
        mContent.draw(new Canvas(bitmap), 0.0f, 0.0f);
        mBitmap = bitmap;

        // Source bitmaps are dropped once they have been drawn into mBitmap, to save memory; the
        // next recreate() loads them again.
        mBackPlate.setBitmap(null);
        mTopHighlight.setBitmap(null);
        mLogo.setBitmap(null);
    }

    /**
     * Release all contained drawables.
     */
    public void release() {
        mBitmap = null;
    }

    /**
     * Refreshes the state and message of the link and stores the given colors.
     *
     * @param weatherSetData The weather data. Not used.
     * @param topColor The top background color to use.
     * @param bottomColor The bottom background color to use.
     */
    public void refresh(WeatherSet weatherSetData, int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;

        mMessageLabel.setText(mContext.getResources(), R.string.fifteen_day_forecast);
        // In the data state the settings icon is shown.
        mSettingsShown = true;
    }

    /**
     * Changes the state of the link to no content.
     *
     * @param topColor The top background color.
     * @param bottomColor The bottom background color.
     */
    public void setSetupState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;

        // A null text leaves the label empty in the setup state, while settings stay available.
        mMessageLabel.setText(null);
        mSettingsShown = true;
    }

    /**
     * Changes the state of the link to a network error.
     *
     * @param topColor The top background color.
     * @param bottomColor The bottom background color.
     */
    public void setNetworkErrorState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;

        mMessageLabel.setText(null);
        // Settings are hidden in the error state, which also disables mSettingsButton.
        mSettingsShown = false;
    }

    /**
     * Used to tell the caller if a certain button is enabled or not
     *
     * @param id the id of the button
     * @return true if the button is enabled, otherwise false
     */
    public abstract boolean isButtonEnabled(String id);

    /**
     * Called to notify the caller that a button has been activated
     *
     * @param id the id of the button
     */
    public abstract void onButtonActivate(String id);
}
