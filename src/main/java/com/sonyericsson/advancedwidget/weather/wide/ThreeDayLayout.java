/*
 * Draws a three-day forecast strip as one flattened image with three buttons on top. The content
 * (back plate, tinted overlay, two dividers and three WeekDayLayout columns) lives in a separate
 * container that is not added as a child here. recreate renders that container into the inherited
 * mBitmap and then drops the source bitmaps. The expected order is: layoutComponents to fix the
 * size; then refresh, setSetupState or setNetworkErrorState to store data and colours; then
 * recreate to build the image. Subclasses decide, by button id string, which buttons are enabled
 * and what activation does.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.advancedwidget.weather.wide.Selection.SelectionItem;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Image3d;
import com.velnenor.weatherservice.forecast.WeatherSet;
import com.velnenor.weatherservice.utils.Constants;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public abstract class ThreeDayLayout extends Image3d {
    private final Context mContext;
    private final Container mContent;
    private final Image mBackPlate;
    private final CachedNinePatchImage mOverlay;
    private final CachedNinePatchImage mLeftDivider;
    private final CachedNinePatchImage mRightDivider;
    private final List<WeekDayLayout> mWeekDayLayouts;
    private final List<SelectionItem> mButtons;
    /**
     * Inner size captured by layoutComponents; recreate builds nothing while either value is 0.
     */
    private int mContentWidth;
    private int mContentHeight;
    /**
     * Colours from the last refresh or state call; recreate blends them for the back plate and
     * derives the overlay tint from them.
     */
    private int mTopColor;
    private int mBottomColor;

    public ThreeDayLayout(String id, final Context context, final Selection selection) {
        setId(id);
        // mContext must be set before the WeekDayLayouts and buttons below are built, because
        // their initializers read it.
        mContext = context;
        mContent = new Container();
        mBackPlate = new Image("BackPlate");
        mOverlay = new CachedNinePatchImage("ThreeDayOverlay");
        mLeftDivider = new CachedNinePatchImage();
        mRightDivider = new CachedNinePatchImage();

        mWeekDayLayouts = Arrays.asList(new WeekDayLayout[] {
                new WeekDayLayout("ThreeDayPlate1"),
                new WeekDayLayout("ThreeDayPlate2"),
                new WeekDayLayout("ThreeDayPlate3")
        });

        // Each anonymous button forwards isEnabled and onActivate to the abstract methods with its
        // own id string, so one subclass handles all three buttons.
        mButtons = Arrays.asList(new SelectionItem[] {
                new SelectionItem("ThreeDayLink1", mContext, selection) {
                    @Override
                    protected boolean isEnabled() {
                        return isButtonEnabled("ThreeDayLink1");
                    }

                    @Override
                    public void onActivate() {
                        onButtonActivate("ThreeDayLink1");
                    }

                },
                new SelectionItem("ThreeDayLink2", mContext, selection) {
                    @Override
                    protected boolean isEnabled() {
                        return isButtonEnabled("ThreeDayLink2");
                    }

                    @Override
                    public void onActivate() {
                        onButtonActivate("ThreeDayLink2");
                    }
                },
                new SelectionItem("ThreeDayLink3", mContext, selection) {
                    @Override
                    protected boolean isEnabled() {
                        return isButtonEnabled("ThreeDayLink3");
                    }

                    @Override
                    public void onActivate() {
                        onButtonActivate("ThreeDayLink3");
                    }
                }
        });

        mContent.addChild(mBackPlate);
        mContent.addChild(mOverlay);
        mContent.addChild(mLeftDivider);
        mContent.addChild(mRightDivider);

        for (WeekDayLayout weekDay: mWeekDayLayouts) {
            mContent.addChild(weekDay);
        }

        // Buttons are children of this component itself, not of mContent, so they are laid out
        // against this component while mContent only feeds the snapshot.
        for (Button b: mButtons) {
            addChild(b);
        }
    }

    /**
     * mContent is not a child, so it has to be mirrored explicitly as well.
     */
    @Override
    public void mirrorLayout() {
        super.mirrorLayout();
        mContent.mirrorLayout();
    }

    /**
     * Splits the inner area into three equal columns: dividers sit at 1/3 and 2/3, and column i is
     * centred at pivot (1+2i)/6, which gives 1/6, 1/2 and 5/6. With a 300-wide inner area, each
     * column and button is 100 wide and the margin is 6.
     */
    public void layoutComponents() {
        mContentWidth = (int) getInnerWidth();
        mContentHeight = (int) getInnerHeight();
        mContent.setSize(mContentWidth, mContentHeight);
        mContent.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);
        mLeftDivider.layoutInside(mContent, 1f/3f, 0.5f, 0.5f, 0.5f);
        mRightDivider.layoutInside(mContent, 2f/3f, 0.5f, 0.5f, 0.5f);
        float margin = getInnerWidth() * 0.02f;
        float w = mContentWidth/3f;
        float h = mContentHeight;
        for (int i = 0, nrOfWeekDays = mWeekDayLayouts.size(); i < nrOfWeekDays; i++) {
            WeekDayLayout weekDay = mWeekDayLayouts.get(i);
            float pivot = (1f+2*i)/6f;

            weekDay.setSize(w, h);
            weekDay.setMargin(margin);
            weekDay.layoutComponents();
            weekDay.layoutInside(mContent, pivot, 0.5f, 0.5f, 0.5f);

            // Each button gets the same size and pivot as its column, so the three touch areas
            // line up with the three columns.
            Button button = mButtons.get(i);
            button.setSize(w, h);
            button.layout(this, pivot, 0.5f);
        }
    }

    /**
     * Fills the columns from forecast days 1 to 3 (index 1+i), so day 0 is not shown. Only text
     * and the condition are stored; icons are made later, in recreate.
     */
    public void refresh(WeatherSet weatherSet, int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        final Resources res = mContext.getResources();
        for (int i = 0, nrOfWeekDays = mWeekDayLayouts.size(); i < nrOfWeekDays; i++) {
            WeekDayLayout weekDay = mWeekDayLayouts.get(i);
            int day = 1+i;
            int condition = weatherSet.getCondition(day);
            int high = weatherSet.getMaxTemperature(day);
            int low = weatherSet.getMinTemperature(day);
            String dayText = getShortDay(res, day, weatherSet);
            // When all three values equal Integer.MIN_VALUE, the column shows the error condition
            // and the no-info string in place of temperatures.
            if (condition == Integer.MIN_VALUE && high == Integer.MIN_VALUE && low == Integer.MIN_VALUE) {
                // No forecast available for this day
                weekDay.refresh(Constants.CONDITION_NETWORK_ERROR_DAY, null, null, dayText, res.getString(R.string.forecast_no_info));
            } else {
                weekDay.refresh(condition, Utils.getCenteredDegreeString(high), Utils.getCenteredDegreeString(low), dayText, null);
            }
        }
    }
    /**
     * Placeholder state: columns get fixed condition codes cycling with i%3, and no text.
     */
    public void setSetupState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        for (int i = 0, nrOfWeekDays = mWeekDayLayouts.size(); i < nrOfWeekDays; i++) {
            WeekDayLayout weekDay = mWeekDayLayouts.get(i);
            int condition;
            switch (i%3) {
            case 0: condition = 6; break;
            case 1: condition = 15; break;
            case 2: default: condition = 14; break;
            }
            weekDay.refresh(condition, null, null, null, null);
        }
    }

    /**
     * Every column gets the network-error condition and no text.
     */
    public void setNetworkErrorState(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        for (int i = 0, nrOfWeekDays = mWeekDayLayouts.size(); i < nrOfWeekDays; i++) {
            WeekDayLayout weekDay = mWeekDayLayouts.get(i);
            weekDay.refresh(Constants.CONDITION_NETWORK_ERROR_DAY, null, null, null, null);
        }
    }

    /**
     * Rebuilds the snapshot. Utils.checkInterrupt throws InterruptedException between the costly
     * steps, so a rebuild can be stopped part-way. When the method completes, the source bitmaps
     * are cleared at the end and only mBitmap is kept.
     */
    public void recreate() throws InterruptedException {
        final Resources res = mContext.getResources();

        // The back-plate gradient uses two blends of the top and bottom colours, taken at
        // different weights, rather than the raw colours.
        int myTopColor = Elements.blendARGB(mTopColor, mBottomColor, 0x66);
        int myBottomColor = Elements.blendARGB(mTopColor, mBottomColor, 0xcc);
        Utils.checkInterrupt();

        if (mContentHeight > 0 && mContentWidth > 0) {
            mBackPlate.setBitmap(Elements.createBackPlate(res, R.drawable.w_back_plate_center, 0,
                    mContentWidth, mContentHeight, 0f, myTopColor, 1f, myBottomColor, null));

            mOverlay.setBitmap(mContext.getResources(), R.drawable.w_plate_3day);
            mOverlay.setSize(mContentWidth, mContentHeight);

            // Overlay tint: the bottom colour with its HSV value cut to 75% and its alpha forced
            // opaque, applied as a multiply-only LightingColorFilter.
            final float[] hsv = new float[3];
            Color.colorToHSV(mBottomColor, hsv);
            hsv[2] *= 0.75f;
            int overlayColor = 0xff000000 | Color.HSVToColor(hsv);
            mOverlay.getPaint().setColorFilter(new LightingColorFilter(overlayColor, 0));
            Utils.checkInterrupt();

            mLeftDivider.setBitmap(res, R.drawable.w_plate_vertical_divider);
            // Dividers keep their image width and span 90% of the content height.
            mLeftDivider.setSize(mLeftDivider.getWidth(), mContentHeight*0.9f);
            mRightDivider.setBitmap(res, R.drawable.w_plate_vertical_divider);
            mRightDivider.setSize(mRightDivider.getWidth(), mContentHeight*0.9f);

            for (WeekDayLayout weekDay: mWeekDayLayouts) {
                Utils.checkInterrupt();
                weekDay.recreate();
            }

            // Reuses the current bitmap when it matches the back-plate size, clearing it to
            // transparent. Otherwise it drops the old reference and allocates a new ARGB_8888
            // bitmap.
            Bitmap snapshot = getBitmap();
            if (snapshot == null
                    || snapshot.getHeight() != (int) mBackPlate.getHeight()
                    || snapshot.getWidth() != (int) mBackPlate.getWidth()) {
                Utils.checkInterrupt();
                mBitmap = null;
                snapshot = Bitmap.createBitmap((int) mBackPlate.getWidth(), (int) mBackPlate.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                snapshot.eraseColor(Color.TRANSPARENT);
            }
            Utils.checkInterrupt();
            // mContent is drawn at 0,0 into the snapshot, which becomes mBitmap only after drawing
            // has finished.
            mContent.draw(new Canvas(snapshot), 0, 0);
            mBitmap = snapshot;
        }

        // Source images are released after flattening; the next recreate sets them again.
        mBackPlate.setBitmap(null);
        mOverlay.setBitmap(null);
        mLeftDivider.setBitmap(null);
        mRightDivider.setBitmap(null);

        for (WeekDayLayout weekDay: mWeekDayLayouts) {
            weekDay.release();
        }
    }

    /**
     * Drops the flattened image; recreate builds it again.
     */
    public void release() {
        mBitmap = null;
    }

    /**
     * Called by each button with its id (ThreeDayLink1 to ThreeDayLink3). The result also decides
     * which buttons key navigation skips.
     */
    public abstract boolean isButtonEnabled(String name);

    public abstract void onButtonActivate(String name);

    /**
     * One column: icon centred, day name top-left, high top-right, low bottom-right, and an info
     * line bottom-centre. Its instance initializers read the outer mContext, so columns can only
     * be built after mContext is set.
     */
    protected class WeekDayLayout extends Container {
        private int mCondition;
        private final Image mIcon = new Image();
        {
            mIcon.setScaling(0.8f);
            mIcon.setFiltering(true);
        }
        private final WeatherLabel mWeekDay = new WeatherLabel();
        {
            mWeekDay.setTextSize(mContext.getResources(), R.dimen.w_text_medium);
        }
        private final WeatherLabel mHigh = new WeatherLabel();
        {
            mHigh.setTextSize(mContext.getResources(), R.dimen.w_text_medium);
        }
        private final WeatherLabel mLow = new WeatherLabel();
        {
            mLow.setTextSize(mContext.getResources(), R.dimen.w_text_medium);
            mLow.setAlphaf(0.75f);
        }
        private final WeatherLabel mInfo = new WeatherLabel();
        {
            mInfo.setTextSize(mContext.getResources(), R.dimen.w_text_small);
            mInfo.setAlphaf(0.75f);
            mInfo.setText(mContext.getResources().getString(R.string.forecast_no_info));
        }

        public WeekDayLayout(String id) {
            super(id);
        }

        @Override
        public void onAddedTo(Component parent) {
            addChild(mIcon);
            addChild(mWeekDay);
            addChild(mHigh);
            addChild(mLow);
            addChild(mInfo);
        }

        public void layoutComponents() {
            mIcon.layoutInside(this, 0.5f, 0.5f, 0.5f, 0.5f);
            mWeekDay.setPivotPoint(0f, mWeekDay.getToplinePivot());
            mWeekDay.layoutInside(this, 0f, 0f);
            mHigh.setPivotPoint(1f, mHigh.getToplinePivot());
            mHigh.layoutInside(this, 1f, 0f);
            mLow.setPivotPoint(1f, mLow.getBaselinePivot());
            mLow.layoutInside(this, 1f, 1f);
            mInfo.layoutInside(this, 0.5f, 1f, 0.5f, mInfo.getBaselinePivot());
        }

        /**
         * Only stores the text and the condition; the icon changes on the next recreate.
         */
        public void refresh(int condition, String high, String low, String day, String info) {
            mWeekDay.setText(day);
            mCondition = condition;
            mHigh.setText(high);
            mLow.setText(low);
            mWeekDay.setText(day);
            mInfo.setText(info);
        }

        /**
         * The icon is rendered at 0.8 scale, matching the scaling set on mIcon.
         */
        public void recreate() {
            mIcon.setBitmap(Elements.getForecastImage(mContext.getResources(), mCondition, 0.8f));
        }

        public void release() {
            mIcon.setBitmap(null);
        }
    }

    /**
     * Turns today's DAY_OF_WEEK plus day into a short name using (date+day)%7, which relies on
     * Calendar.SUNDAY to SATURDAY being 1 to 7. A remainder of 0 falls to the last branch: Friday
     * (6) plus 1 gives 0, shown as Saturday, and Saturday (7) plus 1 gives 1, Sunday.
     */
    private String getShortDay(Resources res, int day, WeatherSet weatherSet) {
        StringBuilder s = new StringBuilder();
        GregorianCalendar cal = getCalendar(weatherSet);
        int date = cal.get(Calendar.DAY_OF_WEEK);
        int dayOfweek = (date+day)%7;

        if (dayOfweek == Calendar.SUNDAY) {
            s.append(res.getString(R.string.abbr_weekdays_sun));
        } else if (dayOfweek == Calendar.MONDAY) {
            s.append(res.getString(R.string.abbr_weekdays_mon));
        } else if (dayOfweek == Calendar.TUESDAY) {
            s.append(res.getString(R.string.abbr_weekdays_tue));
        } else if (dayOfweek == Calendar.WEDNESDAY) {
            s.append(res.getString(R.string.abbr_weekdays_wed));
        } else if (dayOfweek == Calendar.THURSDAY) {
            s.append(res.getString(R.string.abbr_weekdays_thu));
        } else if (dayOfweek == Calendar.FRIDAY) {
            s.append(res.getString(R.string.abbr_weekdays_fri));
        } else {
            s.append(res.getString(R.string.abbr_weekdays_sat));
        }
        return s.toString();
    }

    /**
     * Builds a calendar in the forecast location's zone from its GMT offset in hours, formatted as
     * a GMT+h:mm id; with no offset, the device default zone is used. For example, -3.5 gives -210
     * minutes, hour -3 and minutes 30, so GMT-3:30; 5.75 gives GMT+5:45.
     */
    private GregorianCalendar getCalendar(WeatherSet weatherSet) {
        GregorianCalendar calendar;
        if (weatherSet != null && weatherSet.getGmtOffset() != Constants.NOT_SET) {
            String timeZone;
            double time = (weatherSet.getGmtOffset() * 60);
            int hour = (int) time / 60;
            int minutes = Math.abs((int) time % 60);
            if (hour < 0) {
                if (minutes == 0) {
                    timeZone = "GMT" + hour + ":00";
                } else {
                    timeZone = "GMT" + hour + ":" + minutes;
                }
            } else {
                if (minutes == 0) {
                    timeZone = "GMT+" + hour + ":00";
                } else {
                    timeZone = "GMT+" + hour + ":" + minutes;
                }
            }
            calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        } else {
            calendar = new GregorianCalendar();
        }
        return calendar;
    }
}
