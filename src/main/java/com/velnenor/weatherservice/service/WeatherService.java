package com.velnenor.weatherservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.weatherservice.forecast.AbstractWeatherBroker;
import com.velnenor.weatherservice.forecast.WeatherForecast;
import com.velnenor.weatherservice.settings.Settings;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service which implements communication with and provides weather information to service
 * plug-ins. For all requests the plug-in service has to provide a UUID so that the weather
 * service can act on behalf of that plug-in service.
 */
public class WeatherService extends Service {

    /**
     * Requests new weather data from the local cache if available.
     */
    public static final String ACTION_LOAD_CACHED_WEATHER =
            "com.velnenor.weatherservice.action.ACTION_LOAD_CACHED_WEATHER";

    /**
     * Requests a forecast to be calculated.
     */
    public static final String ACTION_GET_WEATHER =
            "com.velnenor.weatherservice.action.ACTION_GET_WEATHER";

    /**
     * Requests a forecast to be calculated, using debug weather data.
     */
    public static final String ACTION_DEBUG_OFFLINE_WEATHER =
            "com.velnenor.weatherservice.action.ACTION_DEBUG_OFFLINE_WEATHER";

    /**
     * Requests forecasts to perform the next debug weather condition.
     */
    public static final String ACTION_NEXT_DEBUG_CONDITION =
            "com.velnenor.weatherservice.action.ACTION_NEXT_DEBUG_CONDITION";

    /**
     * Requests a fetch of new data and a new forecast to be calculated.
     */
    public static final String ACTION_UPDATE_WEATHER =
            "com.velnenor.weatherservice.action.UPDATE_WEATHER";

    /**
     * Stops the weather service from working for a plug-in service.
     */
    public static final String ACTION_STOP =
            "com.velnenor.weatherservice.action.ACTION_STOP";

    /**
     * Promt update of location
     */
    public static final String ACTION_LOCATION_CHANGE =
            "com.velnenor.weatherservice.action.ACTION_LOCATION_CHANGE";

    /**
     * Action that a timer has expired. The timer repeats roughly every hour.
     */
    public static final String ACTION_TIMER =
            "com.velnenor.weatherservice.action.ACTION_TIMER";

    /**
     * Forecast result filter.
     */
    public static final String ACTION_RESULT_FILTER =
            "com.velnenor.weatherservice.action.ACTION_RESULT_FILTER";

    /**
     * The UUID of the plug-in service requesting weather service actions.
     */
    public static final String EXTRA_CLIENT_UUID =
            "com.velnenor.weatherservice.extra.EXTRA_CLIENT_UUID";

    /**
     * Identifies the weather forecast entries being sent over {@link #ACTION_RESULT_FILTER}.
     */
    public static final String RESULT_WEATHER_SET =
            "com.velnenor.weatherservice.extra.RESULT_WEATHER_SET";

    /**
     * Indicates unknown error.
     */
    public static final int RESULTCODE_ABORTED = 91;

    /**
     * Request callback result.
     */
    public static final String EXTRA_RESULT_RECEIVER =
            "com.velnenor.weatherservice.extra.EXTRA_RESULT_RECEIVER";

    /**
     * Used for indicating that the service is initiated. Accompanies either
     * {@link #RESULTCODE_DATA_RECEIVED} or {@link #RESULTCODE_ABORTED}.
     *
     * @see com.velnenor.weatherservice.service.Reconfigurator
     */
    public static final int RESULTCODE_START_UPDATE = 88;

    /**
     * Indicates a reconfigure.
     *
     * @see com.velnenor.weatherservice.service.Reconfigurator
     */
    public static final int RESULTCODE_RECONFIGURED = 89;

    /**
     * Status relayed after the service initiates {@link #RESULTCODE_START_UPDATE}.
     *
     * @see com.velnenor.weatherservice.service.Reconfigurator
     */
    public static final int RESULTCODE_DATA_RECEIVED = 90;

    /**
     * Identifies an error message relayed by the calculation of weather forecasts or when using
     * debug weather.
     */
    public static final String RESULT_ERROR =
            "com.velnenor.weatherservice.extra.RESULT_ERROR";

    /**
     * Status received by forecasts to indicate whether this forecast setup has finished.
     *
     * @see com.velnenor.weatherservice.service.Reconfigurator
     */
    public static final String RESULT_SETUP_STATE =
            "com.velnenor.weatherservice.extra.RESULT_SETUP_STATE";

    /**
     * Provides a custom weather broker, used for debug weather objects.
     */
    public static final String WEATHER_BROKER_MOCK =
            "com.velnenor.weatherservice.extra.WEATHER_BROKER_MOCK";

    /**
     * Extra for providing settings to the weather service.
     */
    public static final String EXTRA_SETTINGS =
            "com.velnenor.weatherservice.extra.EXTRA_SETTINGS";

    /**
     * Extra for providing a location object to the weather service.
     */
    public static final String EXTRA_KEY_LOCATION =
            "com.velnenor.weatherservice.extra.EXTRA_KEY_LOCATION";

    /**
     * Name of the shared preferences holding the client UUIDs which are currently active.
     */
    private static final String ACTIVE_CLIENTS_SHARED_PREFERENCES = "WeatherService:ActiveClients";

    /**
     * Suffix identifying if a specific client (UUID in the key) is currently active. This key is
     * the key in the ACTIVE_CLIENTS_SHARED_PREFERENCES shared preferences.
     */
    private static final String PREFERENCES_KEY_IS_ACTIVE = ":isActive";

    /**
     * Time in milliseconds the weather service will stay alive after the last update.
     */
    private static final int TIME_KEEP_ALIVE = 30 * 1000;

    /**
     * Permission for weather service.
     */
    public static final String PERMISSION_UPDATE_WEATHER =
            "com.velnenor.weatherservice.UPDATE_WEATHER";

    private static final String TAG = WeatherService.class.getSimpleName();

    protected Handler mHandler;

    private PendingIntent mPendingLocationIntent;
    private LocationManager mLocationManager;

    private PendingIntent mPendingAlarmIntent;
    private AlarmManager mAlarmManager;

    private List<ForecastHandler> mForecastHandlerList = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mHandler = new Handler();

        Intent locationIntent = new Intent(this, UpdateReceiver.class);
        locationIntent.setAction(ACTION_LOCATION_CHANGE);
        // Both PendingIntents use request code 0 but different actions, so they stay distinct and
        // cancelling one leaves the other in place.
        mPendingLocationIntent = PendingIntent.getBroadcast(this, 0, locationIntent, 0);
        if (useMyLocationExists()) {
            requestLocationUpdates();
        }

        Intent alarmIntent = new Intent(this, UpdateReceiver.class);
        alarmIntent.setAction(ACTION_TIMER);
        mPendingAlarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try {
            // The first alarm is due immediately and then about every hour. Inexact repeating lets
            // the system batch it with other alarms.
            mAlarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_HOUR,
                    mPendingAlarmIntent);
        } catch (SecurityException ex) {
            Log.w(TAG, "Ignoring set alarm for user=" + Process.myUserHandle() + " intent="
                    + mPendingAlarmIntent, ex);
        }
    }

    /**
     * Every start runs through here. A start whose settings carry a UUID marks that client active
     * in the shared preferences and targets only its handler; so does a start that carries only
     * the client's UUID, without marking it. A start without either loads a handler for every
     * stored client, so that broadcast actions such as the timer reach all of them. A null intent
     * only re-arms the keep-alive timer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForecastHandler forecastHandler = null;
        if (intent != null) {
            Settings settings = intent.getParcelableExtra(EXTRA_SETTINGS);
            SharedPreferences activeClientsPrefs = getBaseContext().getSharedPreferences(
                    ACTIVE_CLIENTS_SHARED_PREFERENCES, 0);

            if (settings != null && settings.getUuid() != null) {
                if (!activeClientsPrefs.getBoolean(settings.getUuid() + PREFERENCES_KEY_IS_ACTIVE,
                        false)) {
                    SharedPreferences.Editor editor = activeClientsPrefs.edit();
                    editor.putBoolean(settings.getUuid() + PREFERENCES_KEY_IS_ACTIVE, true);
                    editor.apply();
                }

                forecastHandler = loadClientData(settings, intent, settings.getUuid());

            } else if (intent.hasExtra(EXTRA_CLIENT_UUID)) {
                // A client that names itself only by its UUID, as the stop does, gets its own
                // handler, restored from storage if the service has none for it.
                forecastHandler = loadClientData(null, intent,
                        UUID.fromString(intent.getStringExtra(EXTRA_CLIENT_UUID)));
            } else {
                Map<String, ?> clients = activeClientsPrefs.getAll();
                for (Map.Entry<String, ?> value : clients.entrySet()) {
                    // Every key in the active-clients preferences must be a UUID string followed
                    // by PREFERENCES_KEY_IS_ACTIVE. Any other key makes UUID.fromString throw and
                    // aborts the start.
                    UUID clientUuid = UUID.fromString(
                            value.getKey().replace(PREFERENCES_KEY_IS_ACTIVE, ""));
                    // The returned handler is discarded on purpose. Without a client UUID,
                    // handleAction gets a null handler, so client-specific actions do nothing and
                    // only the list-wide actions (timer, location) take effect.
                    loadClientData(settings, intent, clientUuid);
                }
            }

            handleAction(intent, forecastHandler);
        }
        // Each start pushes the shutdown 30 seconds (TIME_KEEP_ALIVE) past the latest command.
        // Removing first keeps a single pending stop instead of one per command.
        mHandler.removeCallbacks(mStopSelfRunnable);
        mHandler.postDelayed(mStopSelfRunnable, TIME_KEEP_ALIVE);
        // After the system kills the service it is not restarted with a null intent. The hourly
        // alarm and the location broadcasts start it again when needed.
        return START_NOT_STICKY;
    }

    /**
     * Init stored client data for forecast, using clientUuid and loaded settings | receiver (the
     * latter two being optional). Adds new forecast to list. Returned client is ready for use.
     * @param settings - settings loaded from intent, nullable
     * @param intent - intent with receiver extra
     * @param clientUuid - clientUuid of current client (must use existing client for repeated
     *        forecasts)
     * @return previous or new ForecastHandler
     */
    private ForecastHandler loadClientData(Settings settings, Intent intent, UUID clientUuid) {
        // An existing handler keeps its previous receiver and settings unless this intent supplies
        // new ones. A null extra never clears what it already has.
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // At most one handler exists per UUID. Later starts for the same client reuse it, so
        // forecast state survives across commands.
        for (ForecastHandler fc: mForecastHandlerList) {
            if (fc.getUuid().equals(clientUuid)) {
                if (resultReceiver != null) {
                    fc.setReceiver(resultReceiver);
                }
                if (settings != null) {
                    fc.setSettings(settings);
                }
                return fc;
            }
        }
        // A client restored from preferences has no settings in the intent, so they are rebuilt
        // from storage synchronously before the handler is created.
        if (settings == null) {
            settings = new Settings(clientUuid);
            settings.initSync(this);
        }
        WeatherForecast weatherForecast = new WeatherForecast(this, clientUuid);
        ForecastHandler forecastHandler = new ForecastHandler(
                this,
                resultReceiver,
                clientUuid,
                settings,
                weatherForecast);

        mForecastHandlerList.add(forecastHandler);
        return forecastHandler;
    }

    private void handleAction(Intent intent, ForecastHandler forecastHandler) {
        String id = intent.getAction();
        switch (id) {
            case ACTION_TIMER:
                // The timer ticks every handler and then drops the stored active flag of any
                // handler that is not recently used. The handler itself stays in the list until
                // the service stops.
                for (ForecastHandler fc: mForecastHandlerList) {
                    fc.actionTimer();
                    removeNotActiveClient(fc);
                }
                break;

            case ACTION_LOCATION_CHANGE:
                Location location = intent.getParcelableExtra(EXTRA_KEY_LOCATION);
                if (location != null) {
                    for (ForecastHandler fc : mForecastHandlerList) {
                        fc.actionLocationChanged(location);
                    }
                }
                break;

            case ACTION_STOP:
                // The order matters. The useMyLocation flag is read before stop(), and the client
                // is removed from preferences before the "if last" checks, so those checks see the
                // remaining clients only.
                if (forecastHandler != null) {
                    boolean useMyLocation = forecastHandler.isUseMyLocation();
                    forecastHandler.stop();
                    mForecastHandlerList.remove(forecastHandler);
                    // The preference entry is removed using the UUID extra, not the handler's
                    // UUID. Without EXTRA_CLIENT_UUID the client stays marked active even though
                    // its handler is gone.
                    String clientUuid = intent.getStringExtra(EXTRA_CLIENT_UUID);
                    if (clientUuid != null) {
                        removeFromActiveClients(UUID.fromString(clientUuid));
                    }
                    if (useMyLocation) {
                        stopLocationUpdatesIfLast();
                    }
                    stopAlarmUpdatesIfLast();
                    // This stops the whole service, not just this client. Other clients are
                    // reloaded from preferences on the next start.
                    stopSelf();
                }
                break;

            case ACTION_GET_WEATHER:
                if (forecastHandler != null) {
                    int state = forecastHandler.getSetupState();
                    // States 1 and 3 need a reconfigure, state 2 is ready for a forecast.
                    if (state == 1 || state == 3) {
                        forecastHandler.actionReconfigured(state);
                        // Location updates are requested only when none are running and this
                        // client wants them. Otherwise the listener is released if no stored
                        // client uses the current location any more.
                        if (mLocationManager == null && forecastHandler.isUseMyLocation()) {
                            requestLocationUpdates();
                        } else {
                            stopLocationUpdatesIfLast();
                        }
                    } else if (state == 2) {
                        forecastHandler.actionGetWeather();
                    }
                }
                break;

            case ACTION_UPDATE_WEATHER:
                if (forecastHandler != null) {
                    forecastHandler.actionUpdateWeather();
                }
                break;

            case ACTION_LOAD_CACHED_WEATHER:
                if (forecastHandler != null) {
                    forecastHandler.actionLoadCachedWeather();
                }
                break;

            case ACTION_NEXT_DEBUG_CONDITION:
                if (forecastHandler != null) {
                    forecastHandler.actionNextDebug();
                }
                break;

            case ACTION_DEBUG_OFFLINE_WEATHER:
                // The mock broker is set even when the extra is missing, so a null broker can
                // replace the current one.
                AbstractWeatherBroker weatherBrokerMock =
                        intent.getParcelableExtra(WEATHER_BROKER_MOCK);
                if (forecastHandler != null) {
                    forecastHandler.setWeatherBroker(weatherBrokerMock);
                    int state = forecastHandler.getSetupState();
                    // Debug reconfiguring never starts location updates. It only releases them
                    // when no stored client needs them.
                    if (state == 1 || state == 3) {
                        forecastHandler.actionDebugReconfigured(state);
                        stopLocationUpdatesIfLast();
                    } else if (state == 2) {
                        forecastHandler.actionGetDebugWeather();
                    }
                }
                break;

            default:
        }
    }

    /**
     * Removes the provided clientUuid from the stored clientUuids.
     * @param clientUuid the uuid of the client.
     */
    private void removeFromActiveClients(UUID clientUuid) {
        SharedPreferences activeClientsPrefs = getBaseContext().getSharedPreferences(
                ACTIVE_CLIENTS_SHARED_PREFERENCES, 0);
        // A client that is not marked active is left alone, which makes repeated stops for the
        // same UUID harmless.
        if (activeClientsPrefs.getBoolean(clientUuid.toString() + PREFERENCES_KEY_IS_ACTIVE,
                false)) {
            SharedPreferences.Editor editor = activeClientsPrefs.edit();
            editor.remove(clientUuid.toString() + PREFERENCES_KEY_IS_ACTIVE);
            editor.apply();
        }
    }

    /**
     * Requesting again replaces any earlier registration for the same PendingIntent.
     */
    private void requestLocationUpdates() {
        mLocationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // This asks for coarse updates at most every 30 minutes (1,800,000 ms) and only after a
        // move of 10,000 metres (10 km). Both limits must be met before a broadcast is sent.
        int intervalTime = 30 * 60 * 1000;
        float minimumDistance = 10000;
        try {
            mLocationManager.requestLocationUpdates(intervalTime, minimumDistance, criteria,
                    mPendingLocationIntent);
        } catch (SecurityException ex) {
            Log.w(TAG, "Ignoring set location updates for user=" + Process.myUserHandle()
                    + " intent=" + mPendingLocationIntent, ex);
        }
    }

    private void stopLocationUpdatesIfLast() {
        // This depends on stored preferences rather than the in-memory handlers, so a client still
        // marked active with useMyLocation keeps updates alive.
        if (mLocationManager != null && !useMyLocationExists()) {
            try {
                mLocationManager.removeUpdates(mPendingLocationIntent);
            } catch (SecurityException ex) {
                Log.w(TAG, "Ignoring location updates canceled for user="
                        + Process.myUserHandle() + " intent=" + mPendingLocationIntent, ex);
            }
            // Clearing the manager marks updates as stopped, which lets ACTION_GET_WEATHER request
            // them again later.
            mLocationManager = null;
        }
    }

    /**
     * Checks if there is a client that uses the current location.
     * @return true if some client uses current location, false otherwise.
     */
    private boolean useMyLocationExists() {
        SharedPreferences activeClientsPrefs = getBaseContext().getSharedPreferences(
                ACTIVE_CLIENTS_SHARED_PREFERENCES, 0);
        Map<String, ?> clients = activeClientsPrefs.getAll();
        for (Map.Entry<String, ?> value : clients.entrySet()) {
            UUID clientUuid = UUID.fromString(
                    value.getKey().replace(PREFERENCES_KEY_IS_ACTIVE, ""));
            SharedPreferences prefs = ServiceUtils.getSettingsSharedPreference(getBaseContext(),
                    clientUuid);

            if (prefs.getBoolean("useMyLocation", false)) {
                return true;
            }
        }
        return false;
    }

    private void stopAlarmUpdatesIfLast() {
        if (mAlarmManager != null) {
            SharedPreferences activeClientsPrefs = getBaseContext().getSharedPreferences(
                    ACTIVE_CLIENTS_SHARED_PREFERENCES, 0);
            Map<String, ?> clients = activeClientsPrefs.getAll();
            // The hourly alarm is cancelled only when no client at all remains in the
            // active-clients preferences.
            if (clients.size() == 0) {
                try {
                    mAlarmManager.cancel(mPendingAlarmIntent);
                } catch (SecurityException ex) {
                    Log.w(TAG, "Ignoring cancel alarm for user=" + Process.myUserHandle()
                            + " intent=" + mPendingAlarmIntent, ex);
                }

                // After this the alarm is not re-armed until onCreate runs again in a new service
                // instance.
                mAlarmManager = null;
            }
        }
    }

    private void removeNotActiveClient(ForecastHandler forecastHandler) {
        if (!forecastHandler.isRecentlyUsed()) {
            removeFromActiveClients(forecastHandler.getUuid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handlers are stopped but not removed, since the list is dropped together with the
        // service instance.
        for (ForecastHandler forecastHandler: mForecastHandlerList) {
            forecastHandler.stop();
        }
        mHandler.removeCallbacks(mStopSelfRunnable);
    }

    /**
     * Makes the service stop delayed.
     */
    protected final Runnable mStopSelfRunnable = new Runnable() {

        @Override
        public void run() {
            // A handler still waiting for a location postpones shutdown by one more keep-alive
            // period. Its flag is cleared first, so each waiting handler can delay the stop only
            // once.
            for (ForecastHandler fc: mForecastHandlerList) {
                if (fc.isWaitingForLocation()) {
                    fc.setNotWaitingForLocation();
                    mHandler.postDelayed(mStopSelfRunnable, TIME_KEEP_ALIVE);
                    return;
                }
            }
            stopSelf();
        }
    };
}
