package com.sonyericsson.expandablewidget.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * This is a helper class that simplifies communication
 * between a widget and an application.
 */
public class Proxy extends BroadcastReceiver {

    private final static String INTENT_PREFIX = "com.sonyericsson.expandablewidget.proxy.";

    private static final String INTENT_REQUEST_ID = INTENT_PREFIX
            + "RequestId";

    private static final String INTENT_REQUEST = INTENT_PREFIX
            + "Request";

    private static final String INTENT_PARAMS = INTENT_PREFIX
            + "Params";

    private static final String INTENT_RESPONSE_ID = INTENT_PREFIX
            + "ResponseId";

    /** The magic null constant. */
    private static final long NULL_ID = Long.MIN_VALUE;

    /** The application context. */
    private final Context mContext;
    private final Random mRandom;
    private String mInputAction;
    private String mOutputAction;
    private IntentFilter mIntentFilter;
    private final HashMap<Long, ResponseReceiver> mResponseReceivers;
    private RequestReceiver mRequestReceiver;
    public final static String PARAM_RESULT = "com.sonyericsson.expandablewidget.paramResult";

    /**
     *
     * @param context The context of the application.
     * @param sessionId The session ID.
     * @param incomingTarget The class of the incoming target.
     * @param outgoingTarget The class of the outgoing target.
     */
    public Proxy(final Context context, final UUID sessionId, final Class<?> incomingTarget,
            final Class<?> outgoingTarget) {
        if (sessionId == null) {
            throw new IllegalArgumentException("Session ID must not be null.");
        }
        if (incomingTarget == null) {
            throw new IllegalArgumentException("Incoming class must not be null.");
        }
        if (outgoingTarget == null) {
            throw new IllegalArgumentException("Outgoing class must not be null.");
        }

        mContext = context;
        mRandom = new Random();

        mResponseReceivers = new HashMap<Long, ResponseReceiver>();

        // Actions have the form "<class name>#<session UUID>". A peer hears this proxy only if its
        // incoming target equals this outgoing target and it uses the same session ID.
        mInputAction = incomingTarget.getName() + "#" + sessionId.toString();
        mIntentFilter = new IntentFilter(mInputAction);

        mOutputAction = outgoingTarget.getName() + "#" + sessionId.toString();
    }

    /**
     * Sets the incoming request receiver.
     * @param requestReceiver the incoming request receiver that was set.
     */
    public void setIncomingRequestReceiver(final RequestReceiver requestReceiver) {
        mRequestReceiver = requestReceiver;
    }

    /**
     * Registers a receiver that handles incoming requests.
     */
    public void registerReceiver() {
        if (mIntentFilter == null) {
            throw new IllegalStateException("Incoming receiver must not be null when registering it.");
        }
        mContext.registerReceiver(this, mIntentFilter);

    }

    /**
     * Unregisters a receiver that handles incoming requests.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(this);
        // Pending response receivers are discarded, so responses to requests sent before this call
        // are ignored even after registering again.
        mResponseReceivers.clear();
    }

    /**
     * @param request A request that should be sent to the widget.
     */
    public void sendRequest(final String request) {
        sendRequest(request, null, null);
    }

    /**
     * @param request A request that should be sent to the widget.
     * @param params The request params.
     */
    public void sendRequest(final String request, final Bundle params) {
        sendRequest(request, params, null);
    }

    /**
     * Sends a request to the widget.
     * Any response will be handled in a separate {@link ResponseReceiver}.
     *
     * @param request A request that should be sent to the widget.
     * @param rsp A response receiver.
     */
    public void sendRequest(final String request, final ResponseReceiver rsp) {
        sendRequest(request, null, rsp);
    }

    /**
     * Sends a request to the widget.
     * Any response will be handled in a separate {@link ResponseReceiver}.
     *
     * @param request A request that should be sent to the widget.
     * @param params The request params.
     * @param rsp A response receiver.
     */
    public void sendRequest(final String request, final Bundle params, final ResponseReceiver rsp) {

        if (mOutputAction == null) {
            throw new IllegalStateException("Outgoing target must not be null when sending a request.");
        }

        // Get a random request ID. (May not be NULL_ID)
        long requestId = mRandom.nextLong();
        // A random value equal to NULL_ID would read as "no ID" in onReceive, so it is moved to
        // Long.MIN_VALUE + 1; every other long is a valid request ID.
        if (requestId == NULL_ID) {
            requestId++;
        }

        // Register the response receiver.
        if (rsp != null) {
            // The entry is stored before broadcasting so that it already exists when the response
            // comes back.
            mResponseReceivers.put(Long.valueOf(requestId), rsp);
        }

        // Create intent and send it with data.
        final Intent intent = new Intent(mOutputAction);
        intent.putExtra(INTENT_REQUEST_ID, requestId);
        intent.putExtra(INTENT_REQUEST, request);
        intent.putExtra(INTENT_PARAMS, params);
        mContext.sendBroadcast(intent);
    }

    /**
     * Send response for a request.
     *
     * @param id The request ID.
     */
    public void sendResponse(final long id) {
        sendResponse(id, null);
    }

    /**
     * Send response for a request.
     *
     * @param id The request ID.
     * @param params The response parameters.
     */
    public void sendResponse(final long id, final Bundle params) {

        if (mOutputAction == null) {
            throw new IllegalStateException("Outgoing target must not be null when sending a request.");
        }

        final Intent intent = new Intent(mOutputAction);
        // A response carries no request extras and goes out on the same action as requests; the
        // receiving side tells them apart only by this ID.
        intent.putExtra(INTENT_RESPONSE_ID, id);
        intent.putExtra(INTENT_PARAMS, params);
        mContext.sendBroadcast(intent);
    }

    /**
     * Retrieves a result parameter from the specified bundle.
     *
     * @param params The parameter bundle from which the result
     *            should be retrieved.
     * @return The result parameter that was set, or NULL if no
     *         result has been set.
     */
    public static Object getResult(final Bundle params) {
        // A null bundle gives null, just like a bundle without a result.
        return params != null ? params.get(PARAM_RESULT) : null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Retrieve the parameters.
        Bundle params = intent.getBundleExtra(INTENT_PARAMS);
        // Receivers always get a non-null bundle, even when the sender passed null params.
        if (params == null) {
            params = new Bundle();
        }

        // Look for a valid response ID in the bundle.
        long responseId = intent.getLongExtra(INTENT_RESPONSE_ID, NULL_ID);
        // Responses are checked first, so an intent carrying a response ID is never handled as a
        // request, even if it also holds a request ID.
        if (responseId != NULL_ID) {
            // Ok, a valid response ID was found. Call the response receiver.
            final ResponseReceiver rsp = mResponseReceivers.remove(Long.valueOf(responseId));
            if (rsp != null) {
                rsp.onResponse(params);
            }
        } else {
            // We did not have an response ID in the bundle,
            // Look for a valid request ID in the bundle.

            long requestId = intent.getLongExtra(INTENT_REQUEST_ID, NULL_ID);
            String request = intent.getStringExtra(INTENT_REQUEST);

            if (mRequestReceiver != null) {
                mRequestReceiver.onRequest(requestId, request, params);
            }
        }
    }

}
