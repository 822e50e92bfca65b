package com.sonyericsson.expandablewidget.proxy;

import android.os.Bundle;

/**
 * Handles the requests that reach a {@link Proxy}.
 */
public abstract class RequestReceiver {

    /**
     * @param requestId The id to answer with {@link Proxy#sendResponse(long, Bundle)}.
     * @param action The request.
     * @param params The request parameters; never null.
     */
    public abstract void onRequest(long requestId, String action, Bundle params);
}
