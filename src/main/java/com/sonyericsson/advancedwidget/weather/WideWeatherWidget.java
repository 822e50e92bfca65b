/*
 * Hosts the wide weather widget by wrapping a WeatherCollapsedView and passing each host lifecycle
 * call, request, configure and customize call on to it. An anonymous subclass of the view routes
 * its draw notification and its expand request back to this widget, and opens
 * WideWeatherExpandedActivity when the view expands.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.sonyericsson.advancedwidget.weather.wide.WeatherCollapsedView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherExpandedActivity;
import com.sonyericsson.expandablewidget.CollapsedWidget;

/**
 * The top Weather Widget class, wide layout
 */
public class WideWeatherWidget extends CollapsedWidget {

    private WeatherCollapsedView mView;

    @Override
    public void onCreate(Context widgetContext) {
        // The anonymous subclass lets the view reach this widget's protected host methods without
        // holding a separate reference to the widget.
        mView = new WeatherCollapsedView(widgetContext, getId()) {
            @Override
            protected void notifyDraw() {
                WideWeatherWidget.this.notifyDrawFinished();
            }

            @Override
            protected void startExpandedActivity(Intent startIntent, Bitmap preview) {
                WideWeatherWidget.this.startExpandedActivity(WideWeatherExpandedActivity.class,
                        startIntent, preview);
            }
        };

        // The view is initialised and set as content before the base class runs its own creation.
        mView.init();
        setContentView(mView);
        super.onCreate(widgetContext);
    }

    @Override
    public void onDestroy() {
        // In each lifecycle method the base class is called first and the view second, and the
        // null check skips the view if onCreate has not yet created it.
        super.onDestroy();
        if (mView != null) {
            mView.onDestroy();
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        if (mView != null) {
            mView.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        if (mView != null) {
            mView.onDefocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mView != null) {
            mView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mView != null) {
            mView.onStop();
        }
    }

    @Override
    public void onRequest(long transactionId, String type, Bundle data) {
        // Requests go only to the view; the base class is not called here.
        if (mView != null) {
            mView.onRequest(transactionId, type, data);
        }
    }

    @Override
    public int configure(Context hostContext) {
        mView.onConfigure();
        return super.configure(hostContext);
    }

    @Override
    public boolean customize(Bundle bundle) {
        mView.customize(bundle);
        return super.customize(bundle);
    }

}
