/*
 * Builds the setup screen from a fixed back-plate picture, a hidden bottom plate and a centered
 * message label, with setCity writing into the bottom-right label.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;

/**
 * The Setup Layout.
 *
 */
public class SetupLayout extends BaseLayout {

    private static final int PLATE_COLOR = 0x314E5D;

    /**
     * Constructor.
     * @param context The context.
     */
    public SetupLayout(Context context) {
        super(context);

        Bitmap backPlate = Utils.decodeResource(context.getResources(), R.drawable.a_setup);
        setBackPlateImage(backPlate);
        setBottomPlateColor(PLATE_COLOR);
    }

    public void setCity(String city) {
        getBottomRightLabel().setText(city);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // Both plates are refreshed after the base attach step. The bottom plate is built with
        // PLATE_COLOR and then hidden, so only the back plate and the message show.
        refreshBackPlate();
        refreshBottomPlate();
        getBottomPlate().setVisible(false);
        final Resources res = getContext().getResources();

        WeatherLabel setupMessage = new WeatherLabel(res, R.string.tap_to_see);
        getContent().addChild(setupMessage);
        setupMessage.setTextSize(res, R.dimen.w_text_medium);
        // The text size is set first, and the label is then centered at 0.5, 0.5 of this layout.
        setupMessage.layoutInside(this, 0.5f, 0.5f);
    }

}
