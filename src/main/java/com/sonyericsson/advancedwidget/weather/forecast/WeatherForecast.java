package com.sonyericsson.advancedwidget.weather.forecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.advancedwidget.weather.settings.Settings;
import com.velnenor.weatherservice.utils.LocalTime;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class handles the retrieval and storing of the weather forecast
 * 
 */
public class WeatherForecast {
    public static final String CLASS_NAME = WeatherForecast.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    /**
     * Set to true in order to go into test mode and display test condition(s).
     */
    public static final boolean TEST_MODE = false;

    /**
     * The state, the widget is not updating
     */
    public static final int STATE_NONE = -1;
    /**
     * The state when the widget has successfully updated
     */
    public static final int STATE_SUCCESS = 0;
    /**
     * The state when the widget couldn't connect during last update
     */
    public static final int STATE_ERROR = 1;

    public static final String KEY_CURRENT_CONDITION = "currentCondition";
    public static final String KEY_CURRENT_TEMPERATURE = "currentTemperature";
    public static final String KEY_CURRENT_REALFEEL = "currentRealFeel";
    public static final String KEY_DAY_ZERO_CONDITION = "dayZeroCondition";
    public static final String KEY_DAY_ZERO_MAX_TEMP = "dayZeroMaxTemp";
    public static final String KEY_DAY_ZERO_MIN_TEMP = "dayZeroMinTemp";
    public static final String KEY_NIGHT_ZERO_CONDITION = "nightZeroCondition";
    public static final String KEY_NIGHT_ZERO_MAX_TEMP = "nightZeroMaxTemp";
    public static final String KEY_NIGHT_ZERO_MIN_TEMP = "nightZeroMinTemp";
    public static final String KEY_DAY_ONE_CONDITION = "dayOneCondition";
    public static final String KEY_DAY_ONE_MAX_TEMP = "dayOneMaxTemp";
    public static final String KEY_DAY_ONE_MIN_TEMP = "dayOneMinTemp";
    public static final String KEY_NIGHT_ONE_CONDITION = "nightOneCondition";
    public static final String KEY_NIGHT_ONE_MAX_TEMP = "nightOneMaxTemp";
    public static final String KEY_NIGHT_ONE_MIN_TEMP = "nightOneMinTemp";
    public static final String KEY_DAY_TWO_CONDITION = "dayTwoCondition";
    public static final String KEY_DAY_TWO_MAX_TEMP = "dayTwoMaxTemp";
    public static final String KEY_DAY_TWO_MIN_TEMP = "dayTwoMinTemp";
    public static final String KEY_NIGHT_TWO_CONDITION = "nightTwoCondition";
    public static final String KEY_DAY_THREE_CONDITION = "dayThreeCondition";
    public static final String KEY_DAY_THREE_MAX_TEMP = "dayThreeMaxTemp";
    public static final String KEY_DAY_THREE_MIN_TEMP = "dayThreeMinTemp";
    public static final String KEY_NIGHT_THREE_CONDITION = "nightThreeCondition";
    public static final String KEY_EXTENDED_FORECAST_URL = "forecastUrl";
    public static final String KEY_CURRENT_URL = "currentUrl";
    public static final String KEY_FORECAST_URL_1 = "forecastUrl1";
    public static final String KEY_FORECAST_URL_2 = "forecastUrl2";
    public static final String KEY_FORECAST_URL_3 = "forecastUrl3";
    public static final String KEY_FORECAST_URL_4 = "forecastUrl4";
    public static final String KEY_LAST_UPDATE_SUCCESS = "lastUpdate";
    public static final String KEY_LAST_UPDATE_ATTEMPT = "lastUpdateAttempt";
    public static final String KEY_LAST_STATE = "lastState";
    public static final String KEY_GMT_OFFSET = "gmtOffset";
    public static final String KEY_VERSION = "version";

    public static final int NUMBER_OF_CONNECTION_ATTEMPTS = 3;

    public static final int ONE_HOUR = 3600000;
    public static final int TWO_HOURS = 7200000;
    /**
     * Intervals are in milliseconds; FOUR_DAYS is 345600000, still inside int range.
     */
    public static final int HALF_HOUR = ONE_HOUR / 2;
    public static final int FOUR_HOURS = 4 * ONE_HOUR;
    public static final int SIX_HOURS = 6 * ONE_HOUR;
    public static final int TWELVE_HOURS = 12 * ONE_HOUR;
    public static final int ONE_DAY = 86400000;
    public static final int TWO_DAYS = 2 * ONE_DAY;
    public static final int THREE_DAYS = 3 * ONE_DAY;
    public static final int FOUR_DAYS = 4 * ONE_DAY;

    /**
     * Condition code for not set
     */
    public static final int NOT_SET = Integer.MIN_VALUE;

    /**
     * 1 = SUNNY
     */
    public static final int SUNNY = 1;
    /**
     * 2 = MOSTLY_SUNNY
     */
    public static final int MOSTLY_SUNNY = 2;
    /**
     * 3 = PARTLY_SUNNY
     */
    public static final int PARTLY_SUNNY = 3;
    /**
     * 4 = INTERMITTENT_CLOUDS
     */
    public static final int INTERMITTENT_CLOUDS = 4;
    /**
     * 5 = HAZY_SUNSHINE
     */
    public static final int HAZY_SUNSHINE = 5;
    /**
     * 6 = MOSTLY_CLOUDY
     */
    public static final int MOSTLY_CLOUDY = 6;
    /**
     * 7 = CLOUDY
     */
    public static final int CLOUDY = 7;
    /**
     * 8 = DREARY
     */
    public static final int DREARY = 8;

    /**
     * 11 = FOG
     */
    public static final int FOG = 11;
    /**
     * 12 = SHOWERS
     */
    public static final int SHOWERS = 12;
    /**
     * 13 = MOSTLY_CLOUDY_WITH_SHOWERS
     */
    public static final int MOSTLY_CLOUDY_WITH_SHOWERS = 13;
    /**
     * 14 = PARTLY_SUNNY_WITH_SHOWERS
     */
    public static final int PARTLY_SUNNY_WITH_SHOWERS = 14;
    /**
     * 15 = THUNDERSTORMS
     */
    public static final int THUNDERSTORMS = 15;
    /**
     * 16 = MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS
     */
    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS = 16;
    /**
     * 17 = PARTLY_SUNNY_WITH_THUNDER_SHOWERS
     */
    public static final int PARTLY_SUNNY_WITH_THUNDER_SHOWERS = 17;
    /**
     * 18 = RAIN
     */
    public static final int RAIN = 18;

    /**
     * 19 = FLURRIES
     */
    public static final int FLURRIES = 19;
    /**
     * 20 = MOSTLY_CLOUDY_WITH_FLURRIES
     */
    public static final int MOSTLY_CLOUDY_WITH_FLURRIES = 20;
    /**
     * 21 = PARTLY_SUNNY_WITH_FLURRIES
     */
    public static final int PARTLY_SUNNY_WITH_FLURRIES = 21;
    /**
     * 22 = SNOW
     */
    public static final int SNOW = 22;
    /**
     * 23 = MOSTLY_CLOUDY_WITH_SNOW
     */
    public static final int MOSTLY_CLOUDY_WITH_SNOW = 23;
    /**
     * 24 = ICE
     */
    public static final int ICE = 24;
    /**
     * 25 = SLEET
     */
    public static final int SLEET = 25;
    /**
     * 26 = FREEZING_RAIN
     */
    public static final int FREEZING_RAIN = 26;
    /**
     * 29 = RAIN_AND_SNOW_MIXED
     */
    public static final int RAIN_AND_SNOW_MIXED = 29;
    /**
     * 30 = HOT
     */
    public static final int HOT = 30;
    /**
     * 31 = COLD
     */
    public static final int COLD = 31;
    /**
     * 32 = WINDY
     */
    public static final int WINDY = 32;
    /**
     * 33 = CLEAR_NIGHT
     */
    public static final int CLEAR_NIGHT = 33;
    /**
     * 34 = MOSTLY_CLEAR_NIGHT
     */
    public static final int MOSTLY_CLEAR_NIGHT = 34;
    /**
     * 35 = PARTLY_CLOUDY_NIGHT
     */
    public static final int PARTLY_CLOUDY_NIGHT = 35;
    /**
     * 36 = INTERMITTENT_CLOUDS_NIGHT
     */
    public static final int INTERMITTENT_CLOUDS_NIGHT = 36;
    /**
     * 37 = HAZY_NIGHT
     */
    public static final int HAZY_NIGHT = 37;
    /**
     * 38 = MOSTLY_CLOUDY_NIGHT
     */
    public static final int MOSTLY_CLOUDY_NIGHT = 38;
    /**
     * 39 = PARTLY_CLOUDY_WITH_SHOWERS
     */
    public static final int PARTLY_CLOUDY_WITH_SHOWERS = 39;
    /**
     * 40 = MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT
     */
    public static final int MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT = 40;
    /**
     * 41 = PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT
     */
    public static final int PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 41;
    /**
     * 42 = MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT
     */
    public static final int MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT = 42;
    /**
     * 43 = MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT
     */
    public static final int MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT = 43;
    /**
     * 44 = MOSTLY_CLOUDY_WITH_SNOW_NIGHT
     */
    public static final int MOSTLY_CLOUDY_WITH_SNOW_NIGHT = 44;
    /**
     * 2147483646 = CONDITION_NETWORK_ERROR_DAY <br>
     * Special day code for network error
     */
    public static final int CONDITION_NETWORK_ERROR_DAY = Integer.MAX_VALUE - 1;
    /**
     * 2147483645 = CONDITION_NETWORK_ERROR_NIGHT <br>
     * Special night code for network error
     */
    public static final int CONDITION_NETWORK_ERROR_NIGHT = Integer.MAX_VALUE - 2;
    /**
     * 2147483644 = CONDITION_SETUP_DAY <br>
     * Special day code when the widget is in setup
     */
    public static final int CONDITION_SETUP_DAY = Integer.MAX_VALUE - 3;
    /**
     * 2147483643 = CONDITION_SETUP_NIGHT <br>
     * Special night code when the widget is in setup
     */
    public static final int CONDITION_SETUP_NIGHT = Integer.MAX_VALUE - 4;

    /**
     * Current version used for persist data.
     */
    public static final int VALUE_VERSION = 1;

    private int mDebugCondition;
    /**
     * Must stay index-aligned with TEST_WEATHER_LABELS; both arrays have 20 entries.
     */
    private static final int[] TEST_WEATHER_CONDITIONS = {
            SUNNY, HAZY_SUNSHINE, MOSTLY_SUNNY, PARTLY_SUNNY, PARTLY_SUNNY_WITH_SHOWERS,
            MOSTLY_CLOUDY, CLOUDY, FOG, SHOWERS, RAIN, THUNDERSTORMS, WINDY, CLEAR_NIGHT,
            HAZY_NIGHT, PARTLY_CLOUDY_NIGHT, MOSTLY_CLOUDY_NIGHT, SLEET, FLURRIES,
            SNOW, ICE
    };
    private static final String[] TEST_WEATHER_LABELS = {
            "Sunny", "Hazy sunshine", "Mostly sunny", "Partly sunny", "Sunny with showers",
            "Mostly cloudy", "Cloudy", "Fog", "Showes", "Rain", "Thunderstorms", "Windy", "Moon",
            "Hazy night", "Partly cloudy night", "Mostly cloudy night", "Snow with rain",
            "Flurries", "Snow", "Ice"
    };

    public static int getNbrTestWeatherConditions() {
        return TEST_WEATHER_CONDITIONS.length;
    }

    public static int getTestWeatherCondition(int x) {
        return TEST_WEATHER_CONDITIONS[x];
    }

    public static String getTestWeatherLabel(int x) {
        return TEST_WEATHER_LABELS[x];
    }

    private final ExecutorService mLoadingExecutorService;
    private final Settings mSettings;
    private final Context mContext;
    private boolean mIsUpdating;
    private WeatherSet mWeatherSet;
    private int mLastState;
    private long mLastUpdateAttempt;
    private long mLastUpdateSuccess;
    private final UUID mWidgetId;
    /**
     * Runs the loads that getWeatherSetAsync and loadCachedWeather start, one after another; each
     * waits there for its part on mLoadingExecutorService.
     */
    private final ExecutorService mAsyncExecutorService = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile WeatherListener mListener;

    public long getLastUpdateSuccess() {
        return mLastUpdateSuccess;
    }

    public WeatherForecast(Context context, UUID widgetId, Settings settings) {
        mContext = context;
        mWidgetId = widgetId;
        mSettings = settings;
        mLoadingExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates the forecast of a widget and starts loading its weather: new weather when the
     * settings have changed, else the cached weather.
     *
     * @param sharedPreferencesId The name of the widget's settings, "(activity class):(widget id)"
     * @param listener Told about each load
     * @param settingsChanged True to fetch new weather instead of loading the cached one
     */
    public WeatherForecast(Context context, String sharedPreferencesId, WeatherListener listener,
            boolean settingsChanged) {
        this(context, UUID.fromString(sharedPreferencesId.substring(
                sharedPreferencesId.lastIndexOf(':') + 1)), listener);
        if (settingsChanged) {
            getWeatherSetAsync();
        } else {
            loadCachedWeather(null);
        }
    }

    private WeatherForecast(Context context, UUID widgetId, WeatherListener listener) {
        this(context, widgetId, new Settings(widgetId, context));
        mListener = listener;
        mSettings.initSync();
        // Read at once, so that isUpdateNeeded() and getState() hold before the cache is loaded.
        loadTimes();
        updateState();
    }

    /**
     * Loads the cached weather in the background and then tells the listener, with cached true:
     * onWeatherUpdateFinished if the cache holds valid weather, else onWeatherUpdateFailed.
     *
     * @param listener Also told when the load is done; may be null
     */
    public void loadCachedWeather(CachedWeatherListener listener) {
        load(true, listener);
    }

    /**
     * Fetches new weather in the background, whenever the last attempt was, and then tells the
     * listener: onWeatherUpdateFinished on success, else onWeatherNetworkError.
     */
    public void getWeatherSetAsync() {
        mIsUpdating = true;
        load(false, null);
    }

    /**
     * Fetches new weather as getWeatherSetAsync does, unless isUpdateAllowed() says no.
     */
    public void updateWeather() {
        if (isUpdateAllowed()) {
            getWeatherSetAsync();
        }
    }

    /**
     * Tells the listener onWeatherUpdating, then loads on mAsyncExecutorService and tells it
     * the result. All but onWeatherUpdatingAsync are called on the main thread.
     */
    private void load(final boolean cached, final CachedWeatherListener cachedListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WeatherListener listener = mListener;
                if (listener != null) {
                    listener.onWeatherUpdating(WeatherForecast.this, cached);
                }
            }
        });
        mAsyncExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                WeatherListener listener = mListener;
                if (listener != null) {
                    listener.onWeatherUpdatingAsync(WeatherForecast.this, cached);
                }
                final boolean success;
                try {
                    if (cached) {
                        loadCachedWeatherSync();
                        success = hasValidWeatherData();
                        // Cached weather older than the update interval is moved on to today.
                        if (success && !isWeatherDataUpToDate()) {
                            createCashedWeather();
                        }
                    } else {
                        updateWeatherSync();
                        success = mLastState == STATE_SUCCESS;
                    }
                } catch (InterruptedException e) {
                    // close(true) stopped the load.
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cached) {
                            mIsUpdating = false;
                        }
                        if (cachedListener != null) {
                            cachedListener.onCachedWeatherUpdateDone();
                        }
                        WeatherListener listener = mListener;
                        if (listener == null) {
                            return;
                        }
                        if (success) {
                            listener.onWeatherUpdateFinished(WeatherForecast.this, cached);
                        } else if (cached) {
                            listener.onWeatherUpdateFailed(WeatherForecast.this, cached);
                        } else {
                            listener.onWeatherNetworkError(WeatherForecast.this, cached);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops loading; the listener is told nothing more.
     *
     * @param interrupt True to also stop a load that is running
     */
    public void close(boolean interrupt) {
        mListener = null;
        if (interrupt) {
            mAsyncExecutorService.shutdownNow();
            mLoadingExecutorService.shutdownNow();
        } else {
            mAsyncExecutorService.shutdown();
            mLoadingExecutorService.shutdown();
        }
    }

    /**
     * @return The name of the widget's city, without its region
     */
    public String getCity() {
        return mSettings.getCityName();
    }

    /**
     * Reads the state again from the stored forecast, which another forecast of the same widget
     * may have changed.
     */
    public void updateState() {
        setState(ServiceUtils.getForecastSharedPreference(mContext, mWidgetId).getInt(
                KEY_LAST_STATE, STATE_NONE));
    }

    public void loadCachedWeatherSync() throws InterruptedException {
        loadTimes();
        // Runs on the same single thread executor as updates, so a cache load and a network update
        // never overlap.
        Future<WeatherSet> future = createCachedWeatherFuture();
        WeatherSet weatherSet = null;
        try {
            weatherSet = future.get();
        } catch (InterruptedException ie) {
            // Interruption cancels the load and is rethrown; an ExecutionException leaves the
            // current mWeatherSet untouched.
            future.cancel(true);
            throw ie;
        } catch (ExecutionException e) {
            // Handled below if result is null
        }
        if (weatherSet != null) {
            mWeatherSet = weatherSet;
        }
    }

    private Future<WeatherSet> createCachedWeatherFuture() {
        Callable<WeatherSet> callable = new Callable<WeatherSet>() {
            @Override
            public WeatherSet call() throws Exception {
                WeatherSet weatherSet = loadStoredWeatherConditions();
                return weatherSet;
            }
        };
        return mLoadingExecutorService.submit(callable);
    }

    public void updateWeatherSync() throws InterruptedException {
        Future<WeatherSet> future = createUpdateWeatherFuture(mSettings.getCityId(),
                mSettings.getLatitude(), mSettings.getLongitude(),
                isMetricUnits(mSettings.getTemperatureUnit()));

        WeatherSet weatherSet = null;
        try {
            weatherSet = future.get();
        } catch (InterruptedException ie) {
            future.cancel(true);
            throw ie;
        } catch (ExecutionException e) {
            // Handled below if result is null
        }

        // One timestamp is used for both the success and the attempt time so they match exactly.
        long now = System.currentTimeMillis();
        if (weatherSet != null) {
            // Update Succeeded
            mWeatherSet = weatherSet;
            // Storing happens before the times are written; storeWeatherConditions commits through
            // getPreferensEditor, which clears all keys when the version key differs, so the
            // timestamps must be written afterwards to survive.
            storeWeatherConditions();
            mLastUpdateSuccess = now;
            mLastUpdateAttempt = now;

            SharedPreferences.Editor editor = getPreferensEditor();
            editor.putString(KEY_LAST_UPDATE_SUCCESS, String.valueOf(mLastUpdateSuccess));
            editor.putString(KEY_LAST_UPDATE_ATTEMPT, String.valueOf(mLastUpdateAttempt));
            editor.commit();
            String cityRegion = mSettings.getCityRegion();
            // The region is only filled in once, when the settings have none and the fetched
            // location supplies a non-empty state.
            if (cityRegion == null || cityRegion.length() == 0) {
                WeatherLocation location = mWeatherSet.getLocation();
                if (location != null) {
                    String region = location.getState();
                    if (region != null && region.length() > 0) {
                        mSettings.setCityRegion(region);
                        mSettings.save(true);
                    }
                }
            }
            setStateSync(STATE_SUCCESS);
        } else {
            // Update Failed
            setStateSync(STATE_ERROR);
            mLastUpdateAttempt = now;
            SharedPreferences.Editor editor = ServiceUtils.getForecastSharedPreference(mContext,
                    mWidgetId).edit();
            editor.putString(KEY_LAST_UPDATE_ATTEMPT, String.valueOf(mLastUpdateAttempt));
            editor.commit();
        }
    }

    private Future<WeatherSet> createUpdateWeatherFuture(final String cityId, final String latitude,
            final String longitude, final boolean isMetricUnit) {
        Callable<WeatherSet> callable = new Callable<WeatherSet>() {
            @Override
            public WeatherSet call() throws Exception {
                WeatherSet weatherSet = null;
                // Up to NUMBER_OF_CONNECTION_ATTEMPTS tries, stopping at the first non-null
                // result; the interrupt check before each try lets future.cancel(true) end the
                // loop between attempts.
                for (int i = 0; i < NUMBER_OF_CONNECTION_ATTEMPTS && weatherSet == null; i++) {
                    ServiceUtils.checkInterrupt();
                    weatherSet = updateWeather(cityId, latitude, longitude, isMetricUnit);
                }
                return weatherSet;
            }
        };
        return mLoadingExecutorService.submit(callable);
    }

    /**
     * This method does not write in the widget settings for performance reasons If state is changed
     * also run commit() with the editor returned from getPreferensEditor()
     */
    public void createCashedWeather() {
        // Shifts the cached forecast relative to the last successful update and rebuilds the
        // current condition in memory only.
        populateWeatherSetWithOldForecast(mLastUpdateSuccess);
    }

    private void loadTimes() {
        SharedPreferences prefs = ServiceUtils.getForecastSharedPreference(mContext, mWidgetId);
        try {
            mLastUpdateAttempt = Long
                    .parseLong(prefs.getString(KEY_LAST_UPDATE_ATTEMPT, String.valueOf(0)));
            mLastUpdateSuccess = Long
                    .parseLong(prefs.getString(KEY_LAST_UPDATE_SUCCESS, String.valueOf(0)));
        } catch (NumberFormatException e) {
            // Shouldn't happen, but then nothing to do.
        }
    }

    /**
     * Commits synchronously on the calling thread, unlike setState with forceSave.
     */
    protected void setStateSync(int state) {
        mLastState = state;

        SharedPreferences.Editor editor = ServiceUtils.getForecastSharedPreference(mContext, mWidgetId).edit();
        editor.putInt(KEY_LAST_STATE, state);
        editor.commit();
    }

    public long getLastUpdateAttempt() {
        return mLastUpdateAttempt;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public boolean isUpdateNeeded() {
        // After a failed update the retry interval is capped at one minute; for example, a 30
        // minute interval becomes 60000 ms while the last state is STATE_ERROR.
        long updateInterval = (mLastState != STATE_ERROR) ? mSettings.getUpdateInterval() : Math
                .min(mSettings.getUpdateInterval(), 60000L);
        long now = System.currentTimeMillis();

        // A success time in the future means the clock moved backwards, so an update is forced
        // regardless of mIsUpdating.
        if (now < mLastUpdateSuccess) {
            return true;
        }

        return (now > mLastUpdateSuccess + updateInterval) && !mIsUpdating;
    }

    public boolean isUpdateAllowed() {
        long now = System.currentTimeMillis();
        // Operator precedence makes this now < attempt || (now > attempt + interval &&
        // !mIsUpdating), so a clock that moved backwards allows an update even while one is
        // running.
        return now < mLastUpdateAttempt
                || now > mLastUpdateAttempt
                        + Math.min(mSettings.getUpdateInterval(), 60000L)
                        && !mIsUpdating;
    }

    private WeatherSet updateWeather(final String cityId, final String latitude,
            final String longitude, boolean isMetricUnit) throws InterruptedException {
        final WeatherBroker weatherBroker = new WeatherBroker();
        weatherBroker.setUnitFormat(isMetricUnit ? 1 : 0);
        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);
        final WeatherSet set = new WeatherSet();
        WeatherSet weatherSet = set;

        // The fetch runs on its own thread so the waiting thread can be interrupted; on interrupt
        // the broker connection is closed to unblock the worker, and the result is discarded.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherSet localWeatherSet = null;
                try {
                    if (cityId != null) {
                        localWeatherSet = weatherBroker.getWeatherdata(mContext.getResources(), cityId);
                        WeatherLocation location = null;
                        if (cityId.equals(mSettings.getCityId())) {
                            // For the configured city the stored city name is reused rather than
                            // looked up again.
                            location = new WeatherLocation(mSettings.getCityName(), "", "", cityId);
                        } else {
                            location = weatherBroker
                                    .getLocationFromId(mContext.getResources(), cityId);
                        }
                        if (location != null) {
                            localWeatherSet.setLocation(location);
                        }
                    } else {
                        WeatherLocation location = weatherBroker.getLocation(
                                mContext.getResources(), latitude, longitude);
                        if (location != null) {
                            localWeatherSet = weatherBroker.getWeatherdata(mContext.getResources(),
                                    location.getId());
                            localWeatherSet.setLocation(location);
                        }
                    }
                } catch (Exception e) {
                    // TODO Other exceptions could lead to blocking - Handle
                    // this.
                }
                // The worker copies its result into the shared set under the lock and sets done
                // before notifying, so the waiter's loop cannot miss the signal or see a half
                // copied set.
                synchronized (lock) {
                    if (localWeatherSet != null) {
                        set.copyFrom(localWeatherSet);
                    }
                    done.set(true);
                    lock.notifyAll();
                }
            }
        });
        thread.start();

        synchronized (lock) {
            try {
                // Waiting in a loop on the flag guards against spurious wakeups.
                while (!done.get()) {
                    lock.wait();
                }
            } catch (InterruptedException ie) {
                weatherBroker.closeConnection();
                throw ie;
            }
        }

        // A set without forecast entry 1 counts as a failed attempt, including when the worker
        // threw and nothing was copied, so the caller retries.
        if (weatherSet != null && weatherSet.getWeatherForecastCondition(1) == null) {
            weatherSet = null;
        }

        return weatherSet;
    }

    /**
     * Maps temperature unit to the true/false used in setMetricUnits
     * 
     * @param tempStr
     * @return
     */
    public static boolean isMetricUnits(final String tempStr) {
        // A null unit counts as metric; any value other than "celsius" counts as imperial.
        return tempStr == null || tempStr.equals("celsius");
    }

    /**
     * @return Float value for current GMT offset
     */
    public float getCurrentGmtOffset() {
        float gmtOffset;
        try {
            // Prefers the in-memory offset and falls back to the stored one; both missing yields
            // Integer.MIN_VALUE, which compares equal to NOT_SET.
            gmtOffset = (mWeatherSet != null) ? mWeatherSet.getGmtOffset() : ServiceUtils
                    .getForecastSharedPreference(mContext, mWidgetId).getFloat(
                            WeatherForecast.KEY_GMT_OFFSET, Integer.MIN_VALUE);
        } catch (Exception e) {
            gmtOffset = Integer.MIN_VALUE;
        }
        return gmtOffset;
    }

    /**
     * @return Integer value for current condition code
     */
    public int getCurrentCondition() {
        int code = NOT_SET;
        try {
            code = mWeatherSet.getCurrentCondition().getWeatherType();
        } catch (Exception e) {
            // Do nothing return default
        }
        return code;
    }

    /**
     * @return Integer value for current temperature
     */
    public int getCurrentTemperature() {
        int temp = NOT_SET;
        try {
            temp = mWeatherSet.getCurrentCondition().getTemperature();
        } catch (Exception e) {
            // Do nothing return default
        }
        return temp;
    }

    /**
     * @return Integer value for realfeel temperature
     */
    public int getCurrentRealFeel() {
        // Unlike the other getters, a missing realfeel defaults to 0 rather than NOT_SET.
        int temp = 0;
        try {
            temp = mWeatherSet.getCurrentCondition().getRealFeel();
        } catch (Exception e) {
            // Do nothing return default
        }
        return temp;
    }

    /**
     * @return Float value for gmt offset 0 if unknown
     */
    public float getGmtOffset() {
        float offset = 0;
        try {
            offset = mWeatherSet.getGmtOffset();
        } catch (Exception e) {
            // Do nothing return default
        }
        return offset;
    }

    /**
     * @param forecastNumber Start at 0
     * @return Integer value for condition code
     */
    public int getCondition(int forecastNumber) {
        int time = NOT_SET;
        try {
            time = mWeatherSet.getWeatherForecastCondition(forecastNumber).getDayWeatherType();
        } catch (Exception e) {
            // Do nothing return default
        }
        return time;
    }

    /**
     * @param forecastNumber Start at 0
     * @return Integer value for condition code
     */
    public int getDaytimeCondition(int forecastNumber) {
        int time = NOT_SET;
        try {
            time = mWeatherSet.getWeatherForecastCondition(forecastNumber).getDayWeatherType();
        } catch (Exception e) {
            // Do nothing return default
        }
        return time;
    }

    /**
     * @param forecastNumber Start at 0
     * @return Integer value for condition code
     */
    public int getNighttimeCondition(int forecastNumber) {
        int time = NOT_SET;
        try {
            time = mWeatherSet.getWeatherForecastCondition(forecastNumber).getNightWeatherType();
        } catch (Exception e) {
            // Do nothing return default
        }
        return time;
    }

    /**
     * @param forecastNumber Start at 0
     * @return Integer value for max temperature
     */
    public int getMaxTemperature(int forecastNumber) {
        int temp = NOT_SET;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(forecastNumber).getHighTemperature();
        } catch (Exception e) {
            // Do nothing return default
        }
        return temp;
    }

    /**
     * @param forecastNumber Start at 0
     * @return Integer value for min temperature
     */
    public int getMinTemperature(int forecastNumber) {
        int temp = NOT_SET;
        try {
            temp = mWeatherSet.getWeatherForecastCondition(forecastNumber).getLowTemperature();
        } catch (Exception e) {
            // Do nothing return default
        }
        return temp;
    }

    /**
     * Get a ForecastCondition
     * 
     * @param forecastNbr For the current condition use 0 for tomorrow use 1
     * @return a ForecastCondition
     */
    public ForecastCondition getForecastConditions(int forecastNbr) {
        ForecastCondition cond = null;
        try {
            cond = mWeatherSet.getWeatherForecastCondition(forecastNbr);
        } catch (Exception e) {
            // Do nothing return default
        }
        return cond;
    }

    /**
     * @return Url String for the link to the forecast
     */
    public String getExtendedForecastUrl() {
        String url = null;
        if (mWeatherSet != null) {
            url = mWeatherSet.getExtendedForecastURL();
        }
        if (url == null || url.equals("")) {
            url = ServiceUtils.appendPartnerCode(mContext.getResources(), "http://m.accuweather.com");
        }

        // The unit parameter is appended with an ampersand, so the URL is expected to already
        // carry a query string.
        if (isMetricUnits(mSettings.getTemperatureUnit())) {
            url += "&unit=c";
        } else {
            url += "&unit=f";
        }
        return url;
    }

    /**
     * @return Url String for the link to the forecast for the dayNbr
     */
    public String getForecastUrl(int dayNbr) {
        String url = null;
        if (mWeatherSet != null) {
            url = mWeatherSet.getForecastURL(dayNbr);
        }
        if (url == null || url.equals("")) {
            url = ServiceUtils.appendPartnerCode(mContext.getResources(), "http://m.accuweather.com");
        }
        // Only Fahrenheit adds a unit parameter here; Celsius leaves the URL unchanged.
        if (!isMetricUnits(mSettings.getTemperatureUnit())) {
            url += "&unit=f";
        }
        return url;
    }

    /**
     * @return Url String for the url of the current
     */
    public String getCurrentUrl() {
        String url = null;
        if (mWeatherSet != null) {
            url = mWeatherSet.getCurrentURL();
        }
        if (url == null || url.equals("")) {
            url = ServiceUtils.appendPartnerCode(mContext.getResources(), "http://m.accuweather.com");
        }
        if (isMetricUnits(mSettings.getTemperatureUnit())) {
            url += "&unit=c";
        } else {
            url += "&unit=f";
        }
        return url;
    }

    public void setState(int state) {
        setState(state, false);
    }

    /**
     * @param state
     * @param forceSave Store the state in the preferences as well.
     */
    public void setState(final int state, final boolean forceSave) {
        mLastState = state;
        if (forceSave) {
            // Saving on a separate thread keeps the caller from blocking on commit; the in-memory
            // state changes immediately while the write lands later.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = getPreferensEditor();
                    editor.putInt(KEY_LAST_STATE, state);
                    editor.commit();
                }
            });
            thread.start();
        }
    }

    public int getState() {
        return mLastState;
    }

    // Caching WeatherSet parameters.
    private boolean storeWeatherConditions() {
        SharedPreferences.Editor editor = getPreferensEditor();

        editor.putInt(KEY_CURRENT_CONDITION, getCurrentCondition());
        editor.putInt(KEY_CURRENT_TEMPERATURE, getCurrentTemperature());
        editor.putInt(KEY_CURRENT_REALFEEL, getCurrentRealFeel());
        // Readers use the getters, which swallow failures and store NOT_SET or 0, so partly filled
        // sets still persist.
        editor.putFloat(KEY_GMT_OFFSET, getGmtOffset());

        editor.putInt(KEY_DAY_ZERO_CONDITION, getDaytimeCondition(0));
        editor.putInt(KEY_DAY_ZERO_MAX_TEMP, getMaxTemperature(0));
        editor.putInt(KEY_DAY_ZERO_MIN_TEMP, getMinTemperature(0));
        editor.putInt(KEY_NIGHT_ZERO_CONDITION, getNighttimeCondition(0));

        editor.putInt(KEY_DAY_ONE_CONDITION, getCondition(1));
        editor.putInt(KEY_DAY_ONE_MAX_TEMP, getMaxTemperature(1));
        editor.putInt(KEY_DAY_ONE_MIN_TEMP, getMinTemperature(1));
        editor.putInt(KEY_NIGHT_ONE_CONDITION, getNighttimeCondition(1));

        editor.putInt(KEY_DAY_TWO_CONDITION, getCondition(2));
        editor.putInt(KEY_DAY_TWO_MAX_TEMP, getMaxTemperature(2));
        editor.putInt(KEY_DAY_TWO_MIN_TEMP, getMinTemperature(2));
        editor.putInt(KEY_NIGHT_TWO_CONDITION, getNighttimeCondition(2));

        editor.putInt(KEY_DAY_THREE_CONDITION, getCondition(3));
        editor.putInt(KEY_DAY_THREE_MAX_TEMP, getMaxTemperature(3));
        editor.putInt(KEY_DAY_THREE_MIN_TEMP, getMinTemperature(3));
        editor.putInt(KEY_NIGHT_THREE_CONDITION, getNighttimeCondition(3));

        editor.putString(KEY_EXTENDED_FORECAST_URL, mWeatherSet.getExtendedForecastURL());
        editor.putString(KEY_CURRENT_URL, mWeatherSet.getCurrentURL());
        editor.putString(KEY_FORECAST_URL_1, mWeatherSet.getForecastURL(1));
        editor.putString(KEY_FORECAST_URL_2, mWeatherSet.getForecastURL(2));
        editor.putString(KEY_FORECAST_URL_3, mWeatherSet.getForecastURL(3));
        editor.putString(KEY_FORECAST_URL_4, mWeatherSet.getForecastURL(4));

        return editor.commit();
    }

    private WeatherSet loadStoredWeatherConditions() {
        WeatherSet weatherSet = null;
        try {
            SharedPreferences prefs = ServiceUtils.getForecastSharedPreference(mContext, mWidgetId);

            // State is restored in memory only; setState without forceSave does not write it back.
            setState(prefs.getInt(KEY_LAST_STATE, STATE_NONE));

            weatherSet = new WeatherSet();
            weatherSet.setCurrentCondition(new CurrentCondition());
            weatherSet.getCurrentCondition().setWeatherType(
                    prefs.getInt(KEY_CURRENT_CONDITION, 0));
            weatherSet.getCurrentCondition().setTemperature(
                    prefs.getInt(KEY_CURRENT_TEMPERATURE, 0));
            weatherSet.getCurrentCondition().setRealFeel(
                    prefs.getInt(KEY_CURRENT_REALFEEL, 0));

            // Entries are appended in order 0 to 3 and each is filled through the last element, so
            // this order must match the key order used when storing.
            weatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            weatherSet.getLastWeatherForecastCondition().setDayWeatherType(
                    prefs.getInt(KEY_DAY_ZERO_CONDITION, 0));
            weatherSet.getLastWeatherForecastCondition().setHighTemperature(
                    prefs.getInt(KEY_DAY_ZERO_MAX_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setLowTemperature(
                    prefs.getInt(KEY_DAY_ZERO_MIN_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setNightWeatherType(
                    prefs.getInt(KEY_NIGHT_ZERO_CONDITION, 0));

            weatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            weatherSet.getLastWeatherForecastCondition().setDayWeatherType(
                    prefs.getInt(KEY_DAY_ONE_CONDITION, 0));
            weatherSet.getLastWeatherForecastCondition().setHighTemperature(
                    prefs.getInt(KEY_DAY_ONE_MAX_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setLowTemperature(
                    prefs.getInt(KEY_DAY_ONE_MIN_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setNightWeatherType(
                    prefs.getInt(KEY_NIGHT_ONE_CONDITION, 0));

            weatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            weatherSet.getLastWeatherForecastCondition().setDayWeatherType(
                    prefs.getInt(KEY_DAY_TWO_CONDITION, 0));
            weatherSet.getLastWeatherForecastCondition().setHighTemperature(
                    prefs.getInt(KEY_DAY_TWO_MAX_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setLowTemperature(
                    prefs.getInt(KEY_DAY_TWO_MIN_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setNightWeatherType(
                    prefs.getInt(KEY_NIGHT_TWO_CONDITION, 0));

            weatherSet.getWeatherForecastConditions().add(new ForecastCondition());
            weatherSet.getLastWeatherForecastCondition().setDayWeatherType(
                    prefs.getInt(KEY_DAY_THREE_CONDITION, 0));
            weatherSet.getLastWeatherForecastCondition().setHighTemperature(
                    prefs.getInt(KEY_DAY_THREE_MAX_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setLowTemperature(
                    prefs.getInt(KEY_DAY_THREE_MIN_TEMP, 0));
            weatherSet.getLastWeatherForecastCondition().setNightWeatherType(
                    prefs.getInt(KEY_NIGHT_THREE_CONDITION, 0));

            weatherSet.setExtendedForecastURL(prefs.getString(KEY_EXTENDED_FORECAST_URL, ""));
            weatherSet.setCurrentURL(prefs.getString(KEY_CURRENT_URL, ""));
            // A missing offset reads as NOT_SET, which later blocks day shifting and date checks.
            weatherSet.setGmtOffset(prefs.getFloat(KEY_GMT_OFFSET, NOT_SET));
            weatherSet.setForecastURL(1, prefs.getString(KEY_FORECAST_URL_1, ""));
            weatherSet.setForecastURL(2, prefs.getString(KEY_FORECAST_URL_2, ""));
            weatherSet.setForecastURL(3, prefs.getString(KEY_FORECAST_URL_3, ""));
            weatherSet.setForecastURL(4, prefs.getString(KEY_FORECAST_URL_4, ""));
        } catch (ArrayIndexOutOfBoundsException e) {
            weatherSet = null;
        }
        return weatherSet;
    }

    public void nextDebugCondition() {
        // Wraps around so the index always stays inside TEST_WEATHER_CONDITIONS.
        mDebugCondition++;
        if (mDebugCondition >= TEST_WEATHER_CONDITIONS.length) {
            mDebugCondition = 0;
        }
    }

    public void prevDebugCondition() {
        mDebugCondition--;
        if (mDebugCondition < 0) {
            mDebugCondition = TEST_WEATHER_CONDITIONS.length - 1;
        }
    }

    private WeatherSet getDebugWeatherSet() {
        int condition = TEST_WEATHER_CONDITIONS[mDebugCondition];
        WeatherSet weatherSet = new WeatherSet();
        CurrentCondition currentCondition = new CurrentCondition();
        currentCondition.setWeatherType(condition);
        currentCondition.setTemperature(21);
        currentCondition.setRealFeel(23);
        weatherSet.setCurrentCondition(currentCondition);
        ForecastCondition fc = new ForecastCondition();
        fc.setDayWeatherType(condition);
        fc.setHighTemperature(26);
        fc.setLowTemperature(19);
        fc.setNightWeatherType(condition);
        // The same condition object fills all four slots, so changing one changes every day.
        weatherSet.getWeatherForecastConditions().add(fc);
        weatherSet.getWeatherForecastConditions().add(fc);
        weatherSet.getWeatherForecastConditions().add(fc);
        weatherSet.getWeatherForecastConditions().add(fc);
        SharedPreferences prefs = ServiceUtils.getForecastSharedPreference(mContext, mWidgetId);
        weatherSet.setExtendedForecastURL(prefs.getString(KEY_EXTENDED_FORECAST_URL, ""));
        weatherSet.setCurrentURL(prefs.getString(KEY_CURRENT_URL, ""));
        weatherSet.setGmtOffset(prefs.getFloat(KEY_GMT_OFFSET, NOT_SET));
        weatherSet.setForecastURL(1, prefs.getString(KEY_FORECAST_URL_1, ""));
        weatherSet.setForecastURL(2, prefs.getString(KEY_FORECAST_URL_2, ""));
        weatherSet.setForecastURL(3, prefs.getString(KEY_FORECAST_URL_3, ""));
        weatherSet.setForecastURL(4, prefs.getString(KEY_FORECAST_URL_4, ""));
        return weatherSet;
    }

    /**
     * @return True if the cached weather is in bound, will allow for old weather up to the end of
     *         the local day three days after the last successful update.
     */
    public boolean hasValidWeatherData() {
        long now = System.currentTimeMillis();
        // No valid forecast available
        if (mWeatherSet == null) {
            return false;
        }
        // We are old, die
        if (now > mLastUpdateSuccess + THREE_DAYS) {
            // Data between three and four days old is still accepted only while the local date
            // equals the date of lastUpdateSuccess plus three days, so old weather lasts until the
            // end of that local day.
            boolean less = now < mLastUpdateSuccess + FOUR_DAYS;
            if (less) {
                float offset = getCurrentGmtOffset();
                // In range but in different day return false
                return (offset != NOT_SET && LocalTime.isSameDate(mLastUpdateSuccess + THREE_DAYS,
                        now, offset));
            }
            // We are too old according to the same day idea above
            return false;
        }
        // Problems with the time
        if (now < mLastUpdateSuccess) {
            return false;
        }
        // We are good
        return true;
    }

    /**
     * This checks if we can trust the data.
     * 
     * @return True if there is data not older than updateInterval + 1 hour.
     */
    public boolean isWeatherDataUpToDate() {
        long age = System.currentTimeMillis() - mLastUpdateSuccess;
        // Negative age, from a success time in the future, counts as out of date; the slack is one
        // hour on top of the update interval.
        return age >= 0 && age <= ONE_HOUR + mSettings.getUpdateInterval();
    }

    /**
     * This does not write in the widget settings for performance reasons If state is changed also
     * run commit() with the editor returned from getPreferensEditor()
     * 
     * @param lastUpdate
     * @return true in some scenarios
     */
    protected boolean populateWeatherSetWithOldForecast(long lastUpdate) {
        if (mWeatherSet == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        float gmtOffset = getCurrentGmtOffset();
        // Bails out before any shifting when the clock ran backwards, a timestamp is negative or
        // no GMT offset is known, because day boundaries cannot be computed then; the cached
        // forecast is left exactly as loaded.
        if (now < lastUpdate || now < 0 || lastUpdate < 0 || gmtOffset == NOT_SET) {
            return false;
        }
        ForecastCondition todaysForcastCondition = null;
        // Days are only rolled when the local calendar date differs, so an update at 23:00 viewed
        // at 01:00 the next day counts as one day passed even though only two hours elapsed.
        if (!LocalTime.isSameDate(lastUpdate, now, gmtOffset)) {
            // We have possibly new days to handle.
            final int dayDiff = LocalTime.getDayDiff(lastUpdate, now, gmtOffset);
            // Placeholder for days beyond the cached range; its weather type and temperatures are
            // Integer.MIN_VALUE, the same value as NOT_SET, so readers treat those days as
            // unknown. The one instance is appended several times, so a change to it shows in
            // every appended slot.
            ForecastCondition newForcastCondition = new ForecastCondition();
            newForcastCondition.setDayWeatherType(Integer.MIN_VALUE);
            newForcastCondition.setHighTemperature(Integer.MIN_VALUE);
            newForcastCondition.setLowTemperature(Integer.MIN_VALUE);
            ArrayList<ForecastCondition> list = mWeatherSet.getWeatherForecastConditions();
            // Shifting drops one leading entry per elapsed day and appends the same placeholder
            // object per removed entry, so the list length is unchanged; with four stored entries
            // and dayDiff 2, entries 0 and 1 go, entry 1 becomes today's reference, and two
            // placeholders are appended. A dayDiff above 3 or below 1 leaves the list untouched
            // and todaysForcastCondition null.
            if (dayDiff == 3) {
                list.remove(0);
                list.remove(0);
                // The last removed entry is yesterday's forecast relative to now, kept so its
                // night temperature and night type can describe the early hours of today.
                todaysForcastCondition = list.remove(0);
                list.add(newForcastCondition);
                list.add(newForcastCondition);
                list.add(newForcastCondition);
            } else if (dayDiff == 2) {
                list.remove(0);
                todaysForcastCondition = list.remove(0);
                list.add(newForcastCondition);
                list.add(newForcastCondition);
            } else if (dayDiff == 1) {
                todaysForcastCondition = list.remove(0);
                list.add(newForcastCondition);
            }
        }
        // Rebuilds the current condition from the forecast even when no day was shifted.
        return updateCurrentCondition(now, todaysForcastCondition);
    }

    /**
     * @param now <b>Must</b> be different from -1
     * @param todaysForcastCondition
     * @return true on success false on potential failure.
     */
    private boolean updateCurrentCondition(long now, ForecastCondition todaysForcastCondition) {
        if (now < 0) {
            return false;
        }
        CurrentCondition currentCondition = new CurrentCondition();

        ArrayList<ForecastCondition> list = mWeatherSet.getWeatherForecastConditions();
        ForecastCondition oldForcastCondition = list.get(0);
        int dayTemp = oldForcastCondition.getHighTemperature();
        int nightTemp = oldForcastCondition.getLowTemperature();
        int todaysNightTemp = nightTemp;
        int todaysNightWeatherType = oldForcastCondition.getNightWeatherType();

        int temp;
        float gmtOffset = getCurrentGmtOffset();
        // With a previous day available its low stands in for the night just passed; without one,
        // mornings before 11 give up instead of guessing from today's values alone.
        if (todaysForcastCondition != null) {
            temp = todaysForcastCondition.getLowTemperature();
            todaysNightTemp = temp;
            todaysNightWeatherType = todaysForcastCondition.getNightWeatherType();
        } else if (LocalTime.getHourOfDay(now, gmtOffset) < 11) {
            // Reduces the risk of displaying wrong temperature type
            // in the morning.
            return false;
        }

        // Arguments: today's night comes from the previous forecast when known, while nightTemp,
        // today's low, is used as the temperature for the coming evening.
        temp = guestimateCurrentTemp(now, todaysNightTemp, dayTemp, nightTemp);

        currentCondition.setTemperature(temp);
        // Realfeel cannot be derived from the forecast, so it is marked as not set.
        currentCondition.setRealFeel(NOT_SET);
        if (isNighttime(now)) {
            int hourOfDay = LocalTime.getHourOfDay(now, gmtOffset);
            // From 21 to 23 the night belongs to today's forecast entry; after midnight (0 to 5)
            // the night type comes from the previous day's entry when one was shifted out.
            if (hourOfDay > 20 && hourOfDay <= 23) { // Nighttime and force old
                                                     // weather type
                currentCondition.setWeatherType(oldForcastCondition.getNightWeatherType());
            } else {
                currentCondition.setWeatherType(todaysNightWeatherType);
            }
        } else {
            currentCondition.setWeatherType(list.get(0).getDayWeatherType());
        }
        mWeatherSet.setCurrentCondition(currentCondition);
        return true;
    }

    /**
     * @param now in ms <b>Must</b> be different from -1
     * @param nightTemp
     * @param dayTemp
     * @param following
     * @return guesstimated current temperature in Celsius
     */
    protected int guestimateCurrentTemp(long now, int nightTemp, int dayTemp, int following) {
        if (now < 0) {
            return 0;
        }
        float gmtOffset = getCurrentGmtOffset();
        int hourOfDay = LocalTime.getHourOfDay(now, gmtOffset);
        // Hour bands in local time: 0-5 previous night low, 6-10 midpoint of day high and night
        // low, 11-16 day high, 17-20 midpoint of day high and following low, 21-23 following low.
        // For example, high 26 and low 19 at 09:00 give (26 + 19) / 2 = 22 with integer division.
        return (hourOfDay < 6) ? nightTemp // Use today's night
                : (hourOfDay < 11) ? (dayTemp + nightTemp) / 2 // Use average
                                                               // today's
                : (hourOfDay < 17) ? dayTemp // Use today's day
                        : (hourOfDay < 21) ? (dayTemp + following) / 2 : following; // Use
                                                                                    // average
                                                                                    // hour
                                                                                    // following
    }

    /**
     * @param now in ms <b>Must</b> be different from -1
     * @return true if the local hour is between 21 and 5
     */
    protected boolean isNighttime(long now) {
        if (now < 0) {
            return false;
        }
        float gmtOffset = getCurrentGmtOffset();
        int timeOfDay = LocalTime.getHourOfDay(now, gmtOffset);
        return (timeOfDay >= 21 || timeOfDay <= 5);
    }

    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor getPreferensEditor() {
        SharedPreferences prefs = ServiceUtils.getForecastSharedPreference(mContext, mWidgetId);
        SharedPreferences.Editor editor = prefs.edit();

        // Decides if we need to reset the values
        if (prefs.getInt(KEY_VERSION, 0) != VALUE_VERSION) {
            // Something has happened that we cannot rely on the current store
            // settings.
            editor.clear();
            editor.putInt(KEY_VERSION, VALUE_VERSION); // Store current version
        }
        return editor;
    }

    public static interface CachedWeatherListener {
        public void onCachedWeatherUpdateDone();
    }

    /**
     * Told about each load of the weather, with cached true for a load from the cache and false
     * for an update from the weather service.
     */
    public static interface WeatherListener {
        /** A load starts. */
        public void onWeatherUpdating(WeatherForecast forecast, boolean cached);

        /** A load starts; called on the loading thread. */
        public void onWeatherUpdatingAsync(WeatherForecast forecast, boolean cached);

        /** The weather service gave no forecast. */
        public void onWeatherNetworkError(WeatherForecast forecast, boolean cached);

        /** The cache holds no valid weather. */
        public void onWeatherUpdateFailed(WeatherForecast forecast, boolean cached);

        /** The weather is loaded. */
        public void onWeatherUpdateFinished(WeatherForecast forecast, boolean cached);
    }
}
