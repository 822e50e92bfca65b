package com.sonyericsson.expandablewidget;

/**
 * Receives the result of a request sent to the collapsed widget.
 */
public interface RequestCallback {

    /**
     * @param result The result of the request, or null if it has none.
     */
    void onCallback(Object result);
}
