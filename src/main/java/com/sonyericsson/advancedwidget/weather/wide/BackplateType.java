/*
 * Holds a mutable back-plate position code (single, top, center or bottom plate) and maps the
 * current code to the drawable used to draw that plate.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import com.sonyericsson.advancedwidget.weather.R;

public class BackplateType {

    /**
     * The four codes run from 0 to 3; the constructor and setType store any int unchecked.
     */
    public static final int SINGLE_PLATE = 0;

    public static final int TOP_PLATE = 1;

    public static final int CENTER_PLATE = 2;

    public static final int BOTTOM_PLATE = 3;

    private int mType;

    public BackplateType(int type) {
        mType = type;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getResourceId() {
        int result;
        switch (mType) {
            case SINGLE_PLATE:
                result = R.drawable.w_back_plate;
                break;

            case TOP_PLATE:
                result = R.drawable.w_back_plate_top;
                break;

            case BOTTOM_PLATE:
                result = R.drawable.w_back_plate_bottom;
                break;

            // Any code outside the four constants falls through to the center-plate drawable, so
            // an unknown value still yields a valid resource id.
            case CENTER_PLATE:
            default:
                result = R.drawable.w_back_plate_center;
                break;
        }
        return result;
    }
}
