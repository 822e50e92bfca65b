package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base class for the views that SemcWidget hosts. SemcWidget forwards its lifecycle callbacks one
 * to one.
 */
public abstract class WeatherWidgetView extends View {

    public WeatherWidgetView(Context context) {
        super(context);
    }

    /**
     * Method for initializing resources and registering intents etc.
     */
    public abstract void onCreate();

    /**
     * Method for getting the focus. Register or restart properties
     * Called only from SemcWidget onStart
     */
    public abstract void onStart();

    /**
     * Method for loosing the focus. Called when not in foreground on user side.
     * Called only from SemcWidget onPause
     */
    public abstract void onPause();

    /**
     * Method for returning the focus.
     * Called only from SemcWidget onFocus
     */
    public abstract void onFocus();

    /**
     * Method for loosing the focus.
     * Called only from SemcWidget onDefocus
     */
    public abstract void onDefocus();

    /**
     * Method for returning something that has been put on pause.
     * Called only from SemcWidget onResume
     */
    public abstract void onResume();

    /**
     * Method for stopping widget properties.
     * Called only from SemcWidget onStop
     */
    public abstract void onStop();

    /**
     * Called from SemcWidget onDestroy; after that, SemcWidget drops its reference to the view.
     */
    public abstract void onDestroy();

    /**
     * Receives the requests passed on by SemcWidget onRequest, with the request type and its
     * parameters.
     */
    public abstract void onRequest(long messageId, String requestType,
            Bundle params);
}
