package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * A component which displays the error icon and text replacing the status component.
 */
public class NetworkErrorStatus extends Component {

    private final WeatherLabel mLabel;
    private final Image mIcon;
    private Context mContext;

    /**
     * Creates a instance of the component.
     *
     * @param id The ID
     * @param context Application context
     */
    public NetworkErrorStatus(final String id, final Context context) {
        super(id);
        mContext = context;

        Resources res = context.getResources();

        mIcon = new Image();
        addChild(mIcon);

        // The label starts with no text; setText fills it in later.
        mLabel = new WeatherLabel(null, null, res, R.dimen.w_text_small);
        addChild(mLabel);
    }

    /**
     * Returns the text.
     *
     * @return The text
     */
    public String getText() {
        return mLabel.getText();
    }

    /**
     * Sets the text.
     *
     * @param text The text to set
     */
    public void setText(final String text) {
        mLabel.setText(text);
    }

    /**
     * Sets the text.
     *
     * @param res Application resources object
     * @param id Id of the wanted text resource
     */
    public void setText(final Resources res, final int id) {
        setText(res.getString(id));
    }

    @Override
    public void layoutComponents() {
        // The icon is decoded again on each layout, and the component takes the icon's size.
        mIcon.setBitmap(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.a_no_network_connection_error_shape_small));
        setSize(mIcon.getWidth(), mIcon.getHeight());
        // The icon is pinned to the left edge and centred vertically.
        mIcon.layoutInside(this, 0.0f, 0.5f, 0.0f, 0.5f);
        mLabel.setPivotPoint(0.0f, 0.5f);
        // The label's left-centre is placed at the icon's right-centre, so the text starts right
        // after the icon, aligned on the icon's vertical centre.
        mLabel.layoutInside(
                mIcon,
                1.0f, 0.5f,
                0.0f, mLabel.getCenterlinePivot());

        // Shifts the label right by 15% of the icon width to leave a gap after the icon.
        mLabel.move(mIcon.getWidth() * 0.15f, 0.0f);
    }
}
