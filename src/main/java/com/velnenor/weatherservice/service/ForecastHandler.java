package com.velnenor.weatherservice.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.velnenor.weatherservice.forecast.AbstractWeatherBroker;
import com.velnenor.weatherservice.forecast.WeatherForecast;
import com.velnenor.weatherservice.forecast.WeatherSet;
import com.velnenor.weatherservice.settings.Settings;
import com.velnenor.weatherservice.utils.Worker;

import java.util.UUID;

/**
 * Class which handles all request for a forecast from one client.
 */
public class ForecastHandler implements AbstractLocationHandler.LocationChangeListener {

    public static final String TAG = ForecastHandler.class.getSimpleName();

    private final WeatherForecast mForecast;

    private boolean mIsUpdatingWeather = false;
    private Settings mSettings;
    private ResultReceiver mReceiver;
    private final Worker mUpdateWeatherWorker;
    private final Context mContext;
    private final UUID mUuid;
    private ConnectivityManager mConnectivityManager;

    private AbstractLocationHandler mLocationHandler;

    /**
     * Constructor for ForecastHandler.
     *
     * @param context Application context
     * @param receiver Result receiver to send events to
     * @param uuid UUID for client who sent request
     * @param settings Saved settings for client
     * @param forecast Forecast class instance for client
     */
    public ForecastHandler(Context context, ResultReceiver receiver, UUID uuid, Settings settings, WeatherForecast forecast) {
        mContext = context;
        mReceiver = receiver;
        mUuid = uuid;
        mSettings = settings;
        mForecast = forecast;
        // A worker of its own, since nothing returns workers to the pool that obtain takes from;
        // cancelAll in stop cancels only the tasks posted by this handler.
        mUpdateWeatherWorker = Worker.obtain("WeatherService", 10);
    }


    /**
     * Set settings for current clients forecast.
     *
     * @param settings Values which the client has configured for the forecast
     * @see com.velnenor.weatherservice.settings.Settings
     */
    public void setSettings(Settings settings) {
        mSettings = settings;
    }

    /**
     * Get the forecast associated with the client.
     *
     * @return Returns instance of the client forecast
     * @see com.velnenor.weatherservice.forecast.WeatherForecast
     */
    public WeatherForecast getForecast() {
        return mForecast;
    }

    /**
     * Set Result receiver for current forecast.
     *
     * @param receiver Instance to send events to
     * @see android.os.ResultReceiver
     */
    public void setReceiver(ResultReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Get UUID for current forecast.
     *
     * @return UUID for current list
     */
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * Stop operations which are handled by this ForecastHandler instance.
     */
    public void stop() {
        mUpdateWeatherWorker.cancelAll();
        if (mLocationHandler != null) {
            mLocationHandler.stop();
            mLocationHandler = null;
        }
    }

    /**
     * Send result with the current weather set to the client.
     * Will send the error event if weather set is null.
     *
     * @param weatherSet WeatherSet to send to client
     * @param actionCode Special state which is sent back to user, 0 if nothing special
     * @return True if event was sent, false if there is no receiver
     */
    public boolean sendWeatherSet(WeatherSet weatherSet, int actionCode) {
        if (mReceiver == null) {
            return false;
        }
        if (weatherSet != null) {
            Bundle data = new Bundle();
            data.putParcelable("com.velnenor.weatherservice.extra.RESULT_WEATHER_SET", weatherSet);
            if (actionCode != 0) {
                data.putInt("com.velnenor.weatherservice.extra.RESULT_SETUP_STATE", actionCode);
            }
            mReceiver.send(WeatherService.RESULTCODE_DATA_RECEIVED, data);
        } else {
            mReceiver.send(WeatherService.RESULTCODE_ABORTED, null);
        }
        return true;
    }

    /**
     * Action for reconfigure forecast which includes update if needed.
     *
     * @param actionCode Special state which is sent back to user, 0 if nothing special
     */
    public void actionReconfigured(int actionCode) {
        actionReconfigured(actionCode, isConnected());
    }

    /**
     * isConnected is a parameter so the debug path can force it to true.
     */
    private void actionReconfigured(int actionCode, boolean isConnected) {
        mForecast.setRecentlyUsed();
        Bundle bundle = new Bundle();
        boolean sendError = false;
        // Action code 1 forces the update even when the forecast says updates are not allowed yet.
        if ((actionCode == 1 ||
                mForecast.isUpdateAllowed()) && isConnected) {

            // Code 89 is sent before clearing, so the client is told first that cached data is
            // about to be dropped.
            mReceiver.send(WeatherService.RESULTCODE_RECONFIGURED, bundle);

            // Clear cached forecast before updating
            mForecast.clear();
            mForecast.updatePosition(getNewLocationIfNeeded());
            updateWeather(isConnected);
        } else {
            sendError = true;
        }
        if (sendError) {
            bundle.putBoolean("com.velnenor.weatherservice.extra.RESULT_ERROR", true);
            // On refusal the cached weather is still delivered, carrying the error flag.
            actionGetWeather(bundle);
        }
    }

    /**
     * Action for load weather from cache if needed, update weather if needed, send result in receiver.
     */
    public void actionGetWeather() {
        actionGetWeather(new Bundle());
    }

    /**
     * Action for load weather from cache if needed, update weather if needed, send result in receiver.
     * Send bundle in receiver but add further value if needed.
     *
     * @param bundle Initial state for result bundle
     */
    private void actionGetWeather(Bundle bundle) {

        mForecast.setRecentlyUsed();
        mForecast.loadCachedWeather(mSettings);
        // Only connectivity is known at this point; the name reflects whether an update can be
        // attempted.
        boolean hasUpdatedWeather = isConnected();
        WeatherSet weatherSet = mForecast.getWeatherSet();
        boolean hasValidWeather = weatherSet.hasData();
        // With a connection and data allowed value 2, stale cached data is not rebuilt here
        // because a fresh update follows.
        if (!hasUpdatedWeather || mSettings.getDataAllowed() != 2) {
            if (mForecast.isUpdateNeeded()) {
                if (weatherSet.hasValidData()) {
                    if (!mForecast.isWeatherDataUpToDate()) {
                        mForecast.createCachedWeather();
                    }
                } else {
                    // A cached set without valid data is reported as an error even if hasData
                    // returned true.
                    hasValidWeather = false;
                }
            }
        }
        if (!hasValidWeather) {
            bundle.putBoolean("com.velnenor.weatherservice.extra.RESULT_ERROR", true);
        }
        bundle.putParcelable("com.velnenor.weatherservice.extra.RESULT_WEATHER_SET", weatherSet);

        // The cached result is sent before any network update so the client can show something
        // immediately.
        mReceiver.send(WeatherService.RESULTCODE_DATA_RECEIVED, bundle);
        // The position is updated after sending, so the refresh below uses the newest location.
        mForecast.updatePosition(getNewLocationIfNeeded());
        if (hasUpdatedWeather && mForecast.isUpdateNeeded()) {
            updateWeather(isConnected());
        }
    }

    /**
     * Action for load weather from cache if needed, send result in receiver.
     */
    public void actionLoadCachedWeather() {

        mForecast.loadCachedWeather(mSettings);
        WeatherSet weatherSet = mForecast.getWeatherSet();
        Bundle bundle = new Bundle();

        if (!mForecast.isWeatherDataUpToDate()) {
            weatherSet = mForecast.createCachedWeather();
        }
        bundle.putParcelable("com.velnenor.weatherservice.extra.RESULT_WEATHER_SET", weatherSet);
        mReceiver.send(WeatherService.RESULTCODE_DATA_RECEIVED, bundle);
    }

    /**
     * Update weather for current forecast.
     * Use new location if found and update weather info.
     */
    public void actionUpdateWeather() {
        if (mForecast.isUpdateAllowed()) {
            mForecast.updatePosition(getNewLocationIfNeeded());
            updateWeather(isConnected());
        }
    }

    /**
     * Action for changing debug weather condition in forecast, will
     * update Ui with new weather.
     */
    public void actionNextDebug() {
        getForecast().nextDebugCondition();
        updateWeather(isConnected());
        WeatherSet set = getForecast().getWeatherSet();
        sendWeatherSet(set, 0);
    }


    /**
     * Try using new location updated if allowed and waiting for new one.
     *
     * @param location New location for forecast
     */
    public void actionLocationChanged(Location location) {
        if (mForecast == null) {
            return;
        }
        // Location changes are used only in setup states 2 and 3 and when the client uses its own
        // location.
        if (!(mSettings.getSetupState() == 2
                || mSettings.getSetupState() == 3)
                || !mSettings.isUseMyLocation()) {
            return;
        }

        // The handler is created lazily here as well, because a location change may arrive before
        // any request that creates it.
        if (mLocationHandler == null) {
            WeatherLocationManager locationManager = new WeatherLocationManagerImpl(mContext);
            mLocationHandler = new LocationHandler(mContext, mUuid, locationManager, this);
        }
        if (mLocationHandler.isWeatherUpdateNeeded(location)) {
            mForecast.updatePosition(location);
            if (mForecast.isBackgroundLocationUpdateAllowed(mSettings)) {
                updateWeather(isConnected());
            }
        }
    }

    /**
     * Action for timer to update background weather
     */
    public void actionTimer() {
        // The timer does nothing unless setup is in state 2 or 3 and the forecast both allows and
        // needs an update.
        if (!(mSettings.getSetupState() == 2
                || mSettings.getSetupState() == 3)
                || !mForecast.isUpdateAllowed() || !mForecast.isUpdateNeeded()) {
            return;
        }
        if (mForecast.isBackgroundLocationUpdateAllowed(mSettings)) {
            updateWeather(isConnected());
        }
    }

    /**
     * Check if the current forecast is recently used.
     *
     * @return True if used regularly, otherwise false
     */
    public boolean isRecentlyUsed() {
        return mForecast.isRecentlyUsed();
    }

    /**
     * Check if this forecast wait for location update
     *
     * @return True if waiting, otherwise false
     */
    public boolean isWaitingForLocation() {
        return mLocationHandler != null ? mLocationHandler.isWaitingForLocation() : false;
    }

    /**
     * Keep track if we are waiting for location update.
     */
    public void setNotWaitingForLocation() {
        if (mLocationHandler != null) {
            mLocationHandler.setNotWaitingForLocation();
        }
    }

    /**
     * Set the weather broker for updating weather.
     *
     * @param weatherBroker New weather broker
     */
    public void setWeatherBroker(AbstractWeatherBroker weatherBroker) {
        mForecast.setWeatherBroker(weatherBroker);
    }

    /**
     * Wrapper for mSettings.isUseMyLocation().
     *
     * @return True if my location should be used
     */
    public boolean isUseMyLocation() {
        return mSettings.isUseMyLocation();
    }

    /**
     * Return the wrapped setup state.
     *
     * @return Current setup state
     */
    public int getSetupState() {
        return mSettings.getSetupState();
    }

    private void updateWeather(boolean isConnected) {
        // The flag stops a second task being posted while one is running; it is cleared in
        // onFinish.
        if (!mIsUpdatingWeather && isConnected) {
            mIsUpdatingWeather = true;
            if (mReceiver != null) {
                // Code 88 tells the client an update has started; 91 is sent on abort and 90 with
                // the result when done.
                mReceiver.send(WeatherService.RESULTCODE_START_UPDATE, null);
            }
            Worker.Task task = new Worker.Task("ClientServiceTask :" + mUuid) {

                private boolean mAborted;

                @Override
                public void onExecute() {
                    try {
                        mForecast.updateWeatherSync(mSettings);
                    } catch (InterruptedException e) {
                        // An interrupted update is reported to the client as a failure instead of
                        // as a result.
                        mAborted = true;
                    }
                }

                @Override
                public void onFinish() {
                    if (!mAborted) {
                        updateWeatherDone();
                    } else if (mReceiver != null) {
                        mReceiver.send(WeatherService.RESULTCODE_ABORTED, null);
                    }
                    mIsUpdatingWeather = false;
                }
            };
            // isConnected, the flag and the receiver are read from both this thread and the
            // worker's callbacks without locking.
            mUpdateWeatherWorker.post(task, true);
        }
    }

    private boolean isConnected() {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Null means no active network; only the CONNECTED state counts, not CONNECTING.
        return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    private Location getNewLocationIfNeeded() {
        Location location = null;
        if (mSettings.isUseMyLocation()) {
            if (mLocationHandler == null) {
                WeatherLocationManager locationManager = new WeatherLocationManagerImpl(mContext);
                mLocationHandler = new LocationHandler(mContext, mUuid, locationManager, this);
            }
            location = mLocationHandler.getNewLocation();
            // A location too close to the saved one, or too soon after the last update, is
            // discarded so the saved position is kept.
            if (location != null && !mLocationHandler.isWeatherUpdateNeeded(location)) {
                location = null;
            }
        } else if (mLocationHandler != null) {
            // Turning off my location releases the handler and any pending location request.
            mLocationHandler.stop();
            mLocationHandler = null;
        }
        return location;
    }
    private void updateWeatherDone() {
        WeatherSet weatherSet = mForecast.getWeatherSet();
        int action = 0;
        // Last state 0 yields action 2; a missing set, or state 1 while setup state is 1, yields
        // action 3; otherwise 0.
        if (weatherSet != null && weatherSet.getLastState() == 0) {
            action = 2;
        } else if (weatherSet == null
                    || (weatherSet.getLastState() == 1
                    && mSettings.getSetupState() == 1)) {
            action = 3;
        }
        if (mReceiver != null) {
            sendWeatherSet(weatherSet, action);
        } else {
            // With no receiver the result goes out as a broadcast whose action ends with the
            // client UUID, limited to holders of the update permission.
            Intent weatherIntent = new Intent("com.velnenor.weatherservice.action.ACTION_RESULT_FILTER"
                    + mUuid.toString());
            mContext.sendBroadcast(weatherIntent, "com.velnenor.weatherservice.UPDATE_WEATHER");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called from ProviderListener once a requested single update arrives.
        if (mForecast != null && mSettings.isUseMyLocation()) {
            mForecast.updatePosition(location);
            updateWeather(isConnected());
        }
    }

    /**
     * Gets debug weather from cache or generate if needed, send result in receiver.
     */
    public void actionGetDebugWeather() {
        actionGetDebugWeather(new Bundle());
    }

    /**
     * Unlike actionGetWeather, no location is requested and stale cache is not rebuilt before
     * sending.
     */
    private void actionGetDebugWeather(Bundle bundle) {
        mForecast.setRecentlyUsed();
        mForecast.loadCachedWeather(mSettings);
        WeatherSet weatherSet = mForecast.getWeatherSet();
        boolean hasValidWeather = weatherSet.hasData();
        if (!hasValidWeather) {
            bundle.putBoolean("com.velnenor.weatherservice.extra.RESULT_ERROR", true);
        }
        bundle.putParcelable("com.velnenor.weatherservice.extra.RESULT_WEATHER_SET", weatherSet);

        mReceiver.send(WeatherService.RESULTCODE_DATA_RECEIVED, bundle);
        if (mForecast.isUpdateNeeded()) {
            updateWeather(isConnected());
        }
    }

    /**
     * Action for reconfigure forecast, treating the connection as available.
     *
     * @param actionCode Special state which is sent back to user, 0 if nothing special
     */
    public void actionDebugReconfigured(int actionCode) {
        actionReconfigured(actionCode, true);
    }
}
