/*
 * Hosts a weather widget's collapsed view: it fixes the bitmap density, then builds two drawable
 * components whose redraw, work and focus requests are routed back into this view. One Selection
 * object is shared three ways: it is the view's focus and key listener, it is passed to the
 * weather component, and it is a child of the overlay that draws the focus highlight. The view's
 * lifecycle callbacks run the base class first and then the weather component. Touch events reach
 * the component only while the widget is focused, and focus and key events reach the selection
 * only while it is resumed.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.util.BitmapUtils;
import com.velnenor.advancedwidget.view.AsyncComponent;
import com.velnenor.advancedwidget.view.WidgetComponent;
import com.velnenor.advancedwidget.view.WidgetView;

import java.util.UUID;

/**
 * The collapsed widget.
 */
public abstract class WeatherCollapsedView extends WidgetView {
    /**
     * The UUID of the widget.
     */
    private final UUID mWidgetUUID;

    /**
     * Touch listener.
     */
    private OnTouchListener mTouchListener;

    /**
     * The selection class.
     */
    protected Selection mSelection;

    /**
     * Creates a new widget view.
     *
     * @param context    The current Context.
     * @param widgetUUID The UUID of the widget.
     */
    public WeatherCollapsedView(final Context context, final UUID widgetUUID) {
        // Density emulation and the default bitmap density are set before any component is
        // created, so every bitmap loaded later uses the dpi from R.integer.w_bitmap_dpi.
        super(context);
        BitmapUtils.setupDensityEmulation(context);
        BitmapUtils.setDefaultBitmapDensity(
                context.getResources().getInteger(R.integer.w_bitmap_dpi));
        mWidgetUUID = widgetUUID;
        mSelection = new Selection();
    }

    @Override
    protected WidgetComponent createWidgetComponent() {
        // The anonymous subclass gives the component a way to reach this view, so its
        // invalidation, posted work, recreation and focus changes act on the view.
        final WeatherCollapsedComponent component = new WeatherCollapsedComponent(getContext(),
                mWidgetUUID, mSelection) {
            @Override
            protected void startExpandedActivity(final Intent intent) {
                // The view cache is refreshed first so that getViewCache below passes the expanded
                // activity an image of the current frame.
                WeatherCollapsedView.this.updateViewCache();
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetWidth",
                        WeatherCollapsedView.this.getWidth());
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetHeight",
                        WeatherCollapsedView.this.getHeight());
                // These "Margin" extras carry the view's padding values, which describe where the
                // content sits inside the widget bounds.
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetMarginLeft",
                        WeatherCollapsedView.this.getPaddingLeft());
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetMarginTop",
                        WeatherCollapsedView.this.getPaddingTop());
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetMarginRight",
                        WeatherCollapsedView.this.getPaddingRight());
                intent.putExtra("com.sonyericsson.advancedwidget.weather.widgetMarginBottom",
                        WeatherCollapsedView.this.getPaddingBottom());
                WeatherCollapsedView.this.startExpandedActivity(intent,
                        WeatherCollapsedView.this.getViewCache());
                WeatherCollapsedView.this.invalidate();
            }

            @Override
            public void invalidate() {
                WeatherCollapsedView.this.invalidate();
            }

            @Override
            protected void postWork(final String key, final boolean ignoreLockScreenHidden) {
                WeatherCollapsedView.this.postWork(key, ignoreLockScreenHidden);
            }

            @Override
            protected void postRecreate() {
                WeatherCollapsedView.this.postRecreate();
            }

            @Override
            protected void setFocusable(final boolean focusable) {
                // The focusability change is posted to the view's message queue rather than
                // applied on the calling thread.
                WeatherCollapsedView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        WeatherCollapsedView.this.setFocusable(focusable);
                    }
                });
            }
        };

        // The listener forwards raw touch events to the component. It is attached in onFocus and
        // removed in onDefocus, so touches only reach the component while the widget is focused.
        mTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return component.dispatchTouchEvent(event);
            }
        };

        return component;
    }

    @Override
    protected AsyncComponent createOverlayComponent() {
        final AsyncComponent component = new OverlayComponent(mSelection) {
            @Override
            public void invalidate() {
                WeatherCollapsedView.this.invalidate();
            }
        };

        return component;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Notify about drawn frame.
        notifyDraw();
    }

    /**
     * Listens to requests (updates) from the host application.
     * @param requestId the request ID
     * @param action the action the host application send
     * @param bundle optional request data or fetched data
     */
    public void onRequest(final long requestId, final String action, final Bundle bundle) {
        if ("com.sonyericsson.advancedwidget.weather.RefreshAnimation".equals(action)) {
            final WeatherCollapsedComponent component =
                    (WeatherCollapsedComponent) getWidgetComponent();

            // A missing "AnimationTime" gives 0. If the bundle carries a serialized snapshot, that
            // bitmap replaces the view cache; otherwise the component animates itself from the
            // time and the setup bundle.
            final long time = bundle.getLong("AnimationTime", 0);
            final Bundle animationBundle =
                    bundle.getBundle("AnimationSetupBundle");
            final Bitmap snapshot = Utils.deserializeSnapshot(bundle);

            if (snapshot != null) {
                replaceViewCache(snapshot, time, animationBundle);
            } else {
                component.updateAnimation(time, animationBundle);
            }
        }
    }

    /**
     * Configuration of the view.
     */
    public void onConfigure() {
        ((WeatherCollapsedComponent) getWidgetComponent()).onConfigure();
    }

    /**
     * Loads the customized settings.
     * @param customizeBundle Settings
     */
    public void customize(final Bundle customizeBundle) {
        ((WeatherCollapsedComponent) getWidgetComponent()).onCustomize(customizeBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((WeatherCollapsedComponent) getWidgetComponent()).onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((WeatherCollapsedComponent) getWidgetComponent()).onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection is registered as the focus and key listener only while resumed; onPause
        // removes it.
        setOnFocusChangeListener(mSelection);
        setOnKeyListener(mSelection);
        // The current focus state is pushed to the selection by hand, because focus may have
        // changed while the listener was detached.
        mSelection.onFocusChange(this, hasFocus());
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnFocusChangeListener(null);
        setOnKeyListener(null);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        setOnTouchListener(mTouchListener);
        ((WeatherCollapsedComponent) getWidgetComponent()).onFocus();
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        setOnTouchListener(null);
        // The selection is released when focus is lost, before the component is told about it.
        mSelection.release();
        ((WeatherCollapsedComponent) getWidgetComponent()).onDefocus();
    }

    @Override
    protected int getWidgetHeight() {
        Resources res = getContext().getResources();
        float height = getHeight();
        float maxHeight = res.getDimension(R.dimen.max_widget_height);
        // Rows are counted from the content height, which is the view height minus top and bottom
        // padding; below one row the full height is returned unchanged.
        int rows = Utils.getNumberOfRows(res, (int) height - getPaddingTop() - getPaddingBottom());
        if (rows < 1) {
            return Math.round(height);
        }

        // make sure the widget height scales with rows, this will cap the size based on rows.
        int rowsThatFit = rows;
        float heightThatFit = height;
        // The row count is lowered one step at a time, and each step shrinks the height in
        // proportion. For example, height 400 with 4 rows and a maximum of 300 becomes 3 rows at
        // 300, which ends the loop, so 300 is returned.
        while (heightThatFit > maxHeight) {
            rowsThatFit--;
            heightThatFit = rowsThatFit * height / (float) rows;
        }

        return Math.round(heightThatFit);
    }

    /**
     * Notify observers about freshly drawn frame.
     */
    protected abstract void notifyDraw();

    /**
     * Starts the expanded activity.
     *
     * @param intent The start intent.
     * @param image  The cached image of the view.
     */
    protected abstract void startExpandedActivity(final Intent intent,
                                                  final Bitmap image);


    /**
     * Parent to provide a size for the selection.
     */
    private abstract class OverlayComponent extends AsyncComponent {

        /**
         * Represents the selection state.
         */
        private final Selection mSelection;

        /**
         * Creates a new OverlayComponent.
         *
         * @param selection The selection.
         */
        public OverlayComponent(final Selection selection) {
            mSelection = selection;
            // The selection becomes a child of this overlay, so it is laid out and drawn as part
            // of the overlay.
            addChild(mSelection);
        }

        @Override
        public void layoutComponent() {
            // On every layout the selection is resized to fill the overlay.
            mSelection.setSize(getWidth(), getHeight());
            mSelection.layout(this);
        }

        @Override
        public boolean recreateAsync(final boolean released)
                throws InterruptedException {
            // The highlight drawable is set each time the overlay is recreated.
            mSelection.setHighlightSelection(WeatherCollapsedView.this.getResources(),
                    R.drawable.focus_highlight);
            return true;
        }
    }

}
