package com.sonyericsson.advancedwidget.weather.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Handles available connection state given in a more simplified manner
 */
public class ConnectionStateManager extends BroadcastReceiver {

    private final Context mContext;

    private boolean mIsRegistered;

    private boolean mIsAvailable;

    private AvailabilityListener mListener;

    private ConnectivityManager mConManager;

    public interface AvailabilityListener {

        /**
         * A connection with or without data has been established
         * @param available if connection is available
         */
        public void onConnectionAvailability(boolean available);
    }

    /**
     * Initializes the manager.
     * @param ctx context
     * @param listener listener to set
     */
    public ConnectionStateManager(Context ctx, AvailabilityListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    /**
     * Start listen for connection changes
     */
    public void start() {
        // The system service is fetched lazily and kept, so repeated start calls reuse it.
        if (mConManager == null) {
            mConManager = (ConnectivityManager)mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        }
        // Guards against registering twice, which would deliver each broadcast twice and need two
        // unregistrations.
        if (!mIsRegistered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, filter);
            mIsRegistered = true;
        }
        // Passing false forces a callback on every start, so the listener always gets the current
        // state even if unchanged.
        notifyAvailable(false);
    }

    /**
     * Stop listening for connection changes
     */
    public void stop() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * With onlyIfChanged true, the listener fires only when connectivity flips; a missing network
     * or manager counts as unavailable.
     */
    private void notifyAvailable(boolean onlyIfChanged) {
        boolean available = false;
        if (mConManager != null) {
            NetworkInfo active = mConManager.getActiveNetworkInfo();
            if (active != null) {
                available = active.isConnected();
            }
        }
        if (mIsAvailable != available || !onlyIfChanged) {
            mIsAvailable = available;
            // mListener is called without a null check, so the constructor must be given a
            // listener.
            mListener.onConnectionAvailability(mIsAvailable);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts report only changes; the state is re-read from the manager rather than taken
        // from the intent.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            notifyAvailable(true);
        }
    }

}
