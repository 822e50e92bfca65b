package com.sonyericsson.expandablewidget.proxy;

import android.os.Bundle;

/**
 * Handles the response to one request sent through a {@link Proxy}.
 */
public abstract class ResponseReceiver {

    /**
     * @param params The response parameters; never null.
     */
    public abstract void onResponse(Bundle params);

    /**
     * @return The result in the response parameters, or null if none was set.
     */
    protected static Object getResult(Bundle params) {
        // Goes through Proxy, so every response receiver reads the result the same way.
        return Proxy.getResult(params);
    }
}
