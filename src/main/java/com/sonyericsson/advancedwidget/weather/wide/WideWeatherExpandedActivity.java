package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.expandablewidget.ExpandedActivity;

/**
 * The expanded weather widget, started by the wide collapsed widget. It shows a
 * {@link WideWeatherExpandedView} over the home screen.
 */
public class WideWeatherExpandedActivity extends ExpandedActivity {

    private WideWeatherExpandedView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class reads the widget id, bounds and snapshot that the view asks for.
        super.onCreate(savedInstanceState);
        // A stopped view does not run again, so the activity goes with it.
        setFinishOnStop(true);

        // Extras the intent lacks take the defaults given below.
        Intent intent = getIntent();
        // A widget that sends no size, as the older wide view, has the size of its bounds.
        Rect bounds = getWidgetScreenBounds();
        mView = new WideWeatherExpandedView(this, getWidgetId(),
                intent.getBundleExtra(ExpandedProtocol.INTENT_EXTRA_ANIMATION_BUNDLE),
                intent.getIntExtra(ExpandedProtocol.WIDGET_WIDTH, bounds.width()),
                intent.getIntExtra(ExpandedProtocol.WIDGET_HEIGHT, bounds.height()),
                intent.getIntExtra(ExpandedProtocol.WIDGET_MARGIN_LEFT, 0),
                intent.getIntExtra(ExpandedProtocol.WIDGET_MARGIN_TOP, 0),
                intent.getIntExtra(ExpandedProtocol.WIDGET_MARGIN_RIGHT, 0),
                intent.getIntExtra(ExpandedProtocol.WIDGET_MARGIN_BOTTOM, 0));
        setContentView(mView);
    }

    @Override
    protected void onStart() {
        // In each lifecycle method the base class runs before the view.
        super.onStart();
        mView.onStart();
    }

    @Override
    public void onResume() {
        // The base class registers the proxy first, so the view's requests get their answers.
        super.onResume();
        mView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mView.onUserLeaveHint();
    }

    /**
     * The view plays its own close animation and finishes the activity, so the default back
     * handling is not called.
     */
    @Override
    public void onBackPressed() {
        mView.onBackPressed();
    }

    /**
     * Dims the home screen behind the expanded widget.
     *
     * @param alpha From 0 (no dimming) to 255 (black).
     */
    public void dimBackground(int alpha) {
        // Window dim amounts run from 0 to 1, so alpha 128 gives about 0.5.
        getWindow().setDimAmount(alpha / 255f);
    }

    /**
     * Asks the collapsed widget to go on with the weather animation where the expanded view
     * stopped it.
     *
     * @param time The animation time.
     * @param setup The animation setup, or null.
     * @param screenshot The image the widget shows until it draws again, or null.
     */
    public void refreshCollapsedWidgetAnimation(long time, Bundle setup, Bitmap screenshot) {
        Bundle params = new Bundle();
        // The setup bundle may be null; a Bundle keeps the null value under its key.
        params.putLong(ExpandedProtocol.KEY_ANIMATION_TIME, time);
        params.putBundle(ExpandedProtocol.KEY_SETUP_BUNDLE, setup);
        Utils.serializeSnapshot(screenshot, params);
        // Sent through the base class's proxy to the collapsed widget of the same widget id.
        getProxy().sendRequest(ExpandedProtocol.REFRESH_ANIMATION, params);
    }
}
