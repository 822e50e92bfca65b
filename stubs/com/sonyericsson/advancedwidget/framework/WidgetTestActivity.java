package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the launcher's test activity, which shows one widget outside the launcher: it does
 * the launcher's part for the widget that {@link #getWidgetClassName()} names, and shows the
 * widget's view as its content.
 */
public abstract class WidgetTestActivity extends Activity {

    private AdvWidget mWidget;

    /**
     * @return The name of the widget class to show.
     */
    protected abstract String getWidgetClassName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mWidget = (AdvWidget) Class.forName(getWidgetClassName()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The id depends on the class alone, so the widget finds its settings again.
        mWidget.attach(getApplicationContext(), this,
                UUID.nameUUIDFromBytes(getWidgetClassName().getBytes()));
        mWidget.onCreate(getApplicationContext());
        mWidget.configure(this);
        setContentView(mWidget.getContentView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWidget.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWidget.onResume();
        mWidget.onFocus();
    }

    @Override
    protected void onPause() {
        mWidget.onDefocus();
        mWidget.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mWidget.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mWidget.onDestroy();
        super.onDestroy();
    }
}
