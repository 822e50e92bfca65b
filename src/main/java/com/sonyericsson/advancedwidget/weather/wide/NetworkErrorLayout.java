/*
 * Builds the no-connection screen. The constructor sets fixed gradient and bottom plate colors,
 * creates an error image and a no-connection label, and adds both to the base layout's content
 * container. layoutComponents runs the base layout and then positions both pieces. recreate loads
 * the placeholder back plate, refreshes both plates and loads the error graphic, shrinking it if
 * needed. release drops the back plate image and the error bitmap, so recreate must run again
 * before they can be shown.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

public class NetworkErrorLayout extends BaseLayout {
    private static final int TOP_COLOR = 0xE674A2BF;

    private static final int BOTTOM_COLOR = 0xE603405A;

    private static final int PLATE_COLOR = 0x00005784;

    private final Image mErrorImage;

    private final WeatherLabel mErrorMessage;


    public NetworkErrorLayout(Context context) {
        // Uses backplate type 0, which gives the rectangular shape.
        this(context, 0);
    }

    /**
     * Constructs a NetworkErrorLayout object
     * @param context used for resources
     * @param backplateType 0 -> rectangular shape, other -> non-rectangular shape
     */
    public NetworkErrorLayout(Context context, int backplateType) {
        super(context, backplateType);

        setBackPlateGradient(TOP_COLOR, BOTTOM_COLOR);
        setBottomPlateColor(PLATE_COLOR);

        mErrorImage = new Image();
        mErrorMessage = new WeatherLabel(getContext().getResources(),
                R.string.no_connection, R.dimen.w_text_medium);

        getContent().addChild(mErrorImage);
        getContent().addChild(mErrorMessage);

    }

    /**
     * Shows the city name in the base layout's bottom-right label.
     */
    public void setCity(String city) {
        getBottomRightLabel().setText(city);
    }

    /**
     * Place the child pieces
     */
    @Override
    public void layoutComponents() {
        super.layoutComponents();

        // Placed slightly above the vertical center.
        mErrorImage.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.48f);

        mErrorMessage.layoutInside(this, 0.5f, 0.5f);
    }

    /**
     * Recreate content populated in layout
     */
    public void recreate() {
        // Does nothing while the inner height is zero or less, so this only takes effect once the
        // layout has been given a size.
        if (getInnerHeight() > 0) {
            setBackPlateImage(R.drawable.a_no_network_connection_placeholder);
            refreshBackPlate();

            // Refresh the bottom plate as well.
            refreshBottomPlate();

            // Load and size graphic.
            Bitmap errorImb = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.a_no_network_connection_error_shape);
            // Caps the graphic at 90% of the inner height; for example, an inner height of 200
            // gives a 180 limit.
            float maxHeight = getInnerHeight() * 0.90f;

            // If too big, scale down
            if (errorImb.getHeight() > maxHeight) {
                // Scales by the height ratio only, so with a 180 limit a 240-pixel-tall bitmap
                // gets scale 0.75. A bitmap that already fits is used unscaled.
                float scale = maxHeight / errorImb.getHeight();
                errorImb = BitmapUtils.createScaledBitmap(errorImb, scale);
            }

            mErrorImage.setBitmap(errorImb);
        }
    }

    /**
     * Release content bitmaps
     */
    public void release() {
        setBackPlateImage(null);
        mErrorImage.setBitmap(null);
    }
}
