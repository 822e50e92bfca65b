package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * An icon with a text label to its right; the component is sized to the icon alone.
 */
public class ErrorStatus extends Component {

    private final Image mIcon;

    private final WeatherLabel mLabel;

    private Context mContext;

    /**
     * creates a new ErrorStatus
     * @param id the id for the error status
     * @param context the context
     */
    public ErrorStatus(String id, Context context) {
        super(id);
        mContext = context;
        Resources res = context.getResources();
        mIcon = new Image();
        addChild(mIcon);
        mLabel = new WeatherLabel(null, null, res, R.dimen.w_text_small);
        addChild(mLabel);

    }

    /**
     * get the text for the error
     * @return text
     */
    public String getText() {
        return mLabel.getText();
    }

    /**
     * sets the text for the error
     * @param txt text
     */
    public void setText(String txt) {
        mLabel.setText(txt);
    }

    /**
     * sets the text from the string resource resId;
     * @param res Resources
     * @param resId resource id of string that should be used.
     */
    public void setText(Resources res, int resId) {
        setText(res.getString(resId));
    }

    /**
     * Layouts the components according to the icon size;
     * @param iconId the id to the icon that should be used.
     */
    public void layoutComponents(int iconId) {
        // Decodes the icon on every call; this must run before setSize, since the size comes from
        // the icon.
        mIcon.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), iconId));
        setSize(mIcon.getWidth(), mIcon.getHeight());
        mIcon.layoutInside(this, 0f, 0.5f, 0f, 0.5f);

        mLabel.setPivotPoint(0f, 0.5f);
        // The label starts at the icon's right edge and is centered on it vertically, then pushed
        // right by 15% of the icon width, e.g. 6 px for a 40 px icon.
        mLabel.layoutInside(mIcon, 1f, 0.5f, 0f, mLabel.getCenterlinePivot());
        mLabel.move(mIcon.getWidth() * 0.15f, 0f);
    }

}
