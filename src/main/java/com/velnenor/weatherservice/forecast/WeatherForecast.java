/*
 * Keeps one client's weather forecast in memory and mirrors it into a per-client SharedPreferences
 * file, so a later instance can rebuild it from storage. updateWeatherSync fetches fresh data on a
 * background executor, which starts a worker thread per attempt. It then stores the result and
 * records success (state 0) or failure (state 1). Between fetches, createCachedWeather ages the
 * stored set by shifting the day list and estimating a current condition from the forecast. The
 * isUpdateNeeded, isUpdateAllowed and isBackgroundLocationUpdateAllowed checks compare the shared
 * timestamps and the location's pending-update time to throttle fetches and location lookups.
 */
package com.velnenor.weatherservice.forecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.velnenor.weatherservice.settings.Settings;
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

public class WeatherForecast {

    private static final boolean DEBUG = false;

    public static final String TAG = WeatherForecast.class.getSimpleName();

    /**
     * Upper bound on fetch tries inside one update task; the loop stops early at the first attempt
     * that yields a set with forecast data.
     */
    public static final int NUMBER_OF_CONNECTION_ATTEMPTS = 3;

    /**
     * The stored version is compared against VALUE_VERSION in getPreferenceEditor; a mismatch
     * wipes the whole preference file on the next write through that editor.
     */
    public static final String KEY_VERSION = "version";

    public static final int VALUE_VERSION = 2;

    public static final String KEY_LAST_STATE = "lastState";

    /**
     * The update timestamps under this key and the two below are stored as decimal strings and
     * parsed with Long.parseLong, unlike KEY_LAST_UPDATE_LOCATION_SUCCESS, which is stored as a
     * long.
     */
    public static final String KEY_LAST_UPDATE_SUCCESS = "lastUpdate";

    public static final String KEY_LAST_UPDATE_ATTEMPT = "lastUpdateAttempt";

    public static final String KEY_LAST_USER_UPDATE_REQUEST = "lastUpdateRequest";

    public static final String KEY_LAST_UPDATE_LOCATION_SUCCESS = "lastUpdateLocationSuccess";

    public static final String KEY_CITY = "city";

    public static final String KEY_CITYID = "cityId";

    public static final String KEY_UPDATE_LOCATION_TIME = "updateLocationTime";

    public static final String KEY_UPDATE_LOCATION_NEEDED = "updateLocationNeeded";

    public static final String KEY_LATITUDE = "latitude";

    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_CURRENT_CONDITION = "currentCondition";

    public static final String KEY_CURRENT_TEMPERATURE = "currentTemperature";

    public static final String KEY_CURRENT_REALFEEL = "currentRealFeel";

    public static final String KEY_HUMIDITY = "currentHumidity";

    public static final String KEY_WEATHER_TEXT = "currentWeatherText";

    public static final String KEY_IS_DAYTIME = "currentIsDaytime";

    public static final String KEY_WIND_SPEED = "currentWindSpeed";

    public static final String KEY_DAY_ZERO_CONDITION = "dayZeroCondition";

    public static final String KEY_DAY_ONE_CONDITION = "dayOneCondition";

    public static final String KEY_DAY_TWO_CONDITION = "dayTwoCondition";

    public static final String KEY_DAY_THREE_CONDITION = "dayThreeCondition";

    public static final String KEY_NIGHT_ZERO_CONDITION = "nightZeroCondition";

    public static final String KEY_NIGHT_ONE_CONDITION = "nightOneCondition";

    public static final String KEY_NIGHT_TWO_CONDITION = "nightTwoCondition";

    public static final String KEY_NIGHT_THREE_CONDITION = "nightThreeCondition";

    public static final String KEY_DAY_ZERO_MAX_TEMP = "dayZeroMaxTemp";

    public static final String KEY_DAY_ZERO_MIN_TEMP = "dayZeroMinTemp";

    public static final String KEY_DAY_ONE_MAX_TEMP = "dayOneMaxTemp";

    public static final String KEY_DAY_ONE_MIN_TEMP = "dayOneMinTemp";

    public static final String KEY_DAY_TWO_MAX_TEMP = "dayTwoMaxTemp";

    public static final String KEY_DAY_TWO_MIN_TEMP = "dayTwoMinTemp";

    public static final String KEY_DAY_THREE_MAX_TEMP = "dayThreeMaxTemp";

    public static final String KEY_DAY_THREE_MIN_TEMP = "dayThreeMinTemp";

    public static final String KEY_DAY_ZERO_CONDITION_TEXT = "dayZeroConditionText";

    public static final String KEY_DAY_ONE_CONDITION_TEXT = "dayOneConditionText";

    public static final String KEY_DAY_TWO_CONDITION_TEXT = "dayTwoConditionText";

    public static final String KEY_DAY_THREE_CONDITION_TEXT = "dayThreeConditionText";

    public static final String KEY_EXTENDED_FORECAST_URL = "forecastUrl";

    public static final String KEY_CURRENT_URL = "currentUrl";

    public static final String KEY_FORECAST_URL_1 = "forecastUrl1";

    public static final String KEY_FORECAST_URL_2 = "forecastUrl2";

    public static final String KEY_FORECAST_URL_3 = "forecastUrl3";

    public static final String KEY_FORECAST_URL_4 = "forecastUrl4";

    public static final String KEY_FORECAST_SUMMARY = "forecastSummary";

    public static final String KEY_FORECAST_SUMMARY_URL = "forecastSummaryUrl";

    public static final String KEY_GMT_OFFSET = "gmtOffset";

    /**
     * Together with mContext, selects which per-client preference file every read and write in
     * this class uses.
     */
    private final UUID mClientId;

    private final Context mContext;

    /**
     * A single-thread executor, so update tasks submitted by separate updateWeatherSync calls run
     * one after another, never concurrently.
     */
    private final ExecutorService mLoadingExecutorService;

    /**
     * The live forecast; it is replaced wholesale on a successful fetch or cache load, and mutated
     * in place by createCachedWeather and updatePosition.
     */
    private WeatherSet mWeatherSet;

    /**
     * Time of the last finished fetch, successful or not; isUpdateAllowed uses it to space
     * attempts at least a minute apart.
     */
    private long mLastUpdateAttempt;

    /**
     * Time of the last setRecentlyUsed call; isRecentlyUsed measures a three-day window from it.
     */
    private long mLastUserUpdateRequest;

    /**
     * Time a resolved location was last stored; isBackgroundLocationUpdateAllowed blocks new
     * lookups for half an hour after it.
     */
    private long mLastUpdateLocationSuccess;

    /**
     * Read by isUpdateNeeded; a value of 1 shortens the freshness window to one minute. Only
     * clear() assigns it here, to -1.
     */
    private int mLastState;

    /**
     * When true, isUpdateNeeded and isUpdateAllowed report no new fetch, and createCachedWeather
     * does not mark the set as old.
     */
    private boolean mIsUpdating;

    /**
     * Start time of the latest updateWeatherSync call; a location whose update time is later than
     * this has changed since that fetch began and still needs one.
     */
    private long mUpdateStartedTime;

    /**
     * Index into TEST_WEATHER_CONDITIONS, advanced by nextDebugCondition and read by
     * getDebugWeatherSet.
     */
    private int mDebugCondition;

    /**
     * Optional injected broker; while null, each fetch attempt builds its own WeatherBroker.
     */
    private AbstractWeatherBroker mWeatherBroker = null;

    /**
     * Builds an empty weather set, then restores only the bookkeeping values (last state and the
     * timestamps) from storage. Forecast data itself waits for loadCachedWeather.
     */
    public WeatherForecast(Context context, UUID clientId) {
        mContext = context;
        mClientId = clientId;
        mLoadingExecutorService = Executors.newSingleThreadExecutor();
        mWeatherSet = new WeatherSet();
        // With a null context nothing is read, so every timestamp stays 0 and the set is empty.
        if (mContext != null) {
            SharedPreferences preferences =
                    ServiceUtils.getForecastSharedPreference(mContext, mClientId);
            mWeatherSet.setLastState(preferences.getInt(KEY_LAST_STATE, -1));
            // A missing key defaults to "0", so a fresh install reads as having never succeeded; a
            // non-numeric stored string would make parseLong throw here.
            mWeatherSet.setLastUpdateSuccess(
                    Long.parseLong(preferences.getString(KEY_LAST_UPDATE_SUCCESS, "0")));
            mLastUpdateAttempt =
                    Long.parseLong(preferences.getString(KEY_LAST_UPDATE_ATTEMPT, "0"));
            mLastUserUpdateRequest =
                    Long.parseLong(preferences.getString(KEY_LAST_USER_UPDATE_REQUEST, "0"));
            mLastUpdateLocationSuccess =
                    preferences.getLong(KEY_LAST_UPDATE_LOCATION_SUCCESS, 0);
        }
    }

    /**
     * Each row is a pair read by the helpers below: column 0 is the condition number and column 1
     * is 1 for daytime, 0 otherwise.
     */
    private static final int[][] TEST_WEATHER_CONDITIONS = {
            {
                    1,
                    1
            }, {
                    2,
                    1
            }, {
                    3,
                    1
            }, {
                    4,
                    1
            }, {
                    5,
                    1
            }, {
                    6,
                    1
            }, {
                    7,
                    0
            }, {
                    7,
                    1
            }, {
                    8,
                    0
            }, {
                    8,
                    1
            }, {
                    11,
                    0
            }, {
                    11,
                    1
            }, {
                    12,
                    0
            }, {
                    12,
                    1
            }, {
                    13,
                    1
            }, {
                    14,
                    1
            }, {
                    15,
                    0
            }, {
                    15,
                    1
            }, {
                    16,
                    1
            }, {
                    17,
                    1
            }, {
                    18,
                    0
            }, {
                    18,
                    1
            }, {
                    19,
                    0
            }, {
                    19,
                    1
            }, {
                    20,
                    1
            }, {
                    21,
                    1
            }, {
                    22,
                    0
            }, {
                    22,
                    1
            }, {
                    23,
                    1
            }, {
                    24,
                    0
            }, {
                    24,
                    1
            }, {
                    25,
                    0
            }, {
                    25,
                    1
            }, {
                    26,
                    0
            }, {
                    26,
                    1
            }, {
                    29,
                    0
            }, {
                    29,
                    1
            }, {
                    30,
                    0
            }, {
                    30,
                    1
            }, {
                    31,
                    0
            }, {
                    31,
                    1
            }, {
                    32,
                    0
            }, {
                    32,
                    1
            }, {
                    33,
                    0
            }, {
                    34,
                    0
            }, {
                    35,
                    0
            }, {
                    36,
                    0
            }, {
                    37,
                    0
            }, {
                    38,
                    0
            }, {
                    39,
                    0
            }, {
                    40,
                    0
            }, {
                    41,
                    0
            }, {
                    42,
                    0
            }, {
                    43,
                    0
            }, {
                    44,
                    0
            }
    };

    /**
     * Label table read by getTestWeatherLabel, indexed independently of TEST_WEATHER_CONDITIONS.
     */
    private static final String[] TEST_WEATHER_LABELS = {
            "Sunny",
            "Hazy sunshine",
            "Mostly sunny",
            "Partly sunny",
            "Sunny with showers",
            "Mostly cloudy",
            "Cloudy",
            "Fog",
            "Showers",
            "Rain",
            "Thunderstorms",
            "Windy",
            "Moon",
            "Hazy night",
            "Partly cloudy night",
            "Mostly cloudy night",
            "Snow with rain",
            "Flurries",
            "Snow",
            "Ice"
    };

    /**
     * Index-based accessors over the test tables; callers must pass an index below the table
     * length or the array access throws.
     */
    private static int getNbrTestWeatherConditions() {
        return TEST_WEATHER_CONDITIONS.length;
    }

    private static int getTestWeatherCondition(int i) {
        return TEST_WEATHER_CONDITIONS[i][0];
    }

    private static boolean getTestWeatherIsDayTime(int i) {
        return TEST_WEATHER_CONDITIONS[i][1] == 1;
    }

    private static String getTestWeatherLabel(int i) {
        return TEST_WEATHER_LABELS[i];
    }

    /**
     * Replaces the in-memory set with the stored one only when there is no current condition yet
     * or the set is flagged old; otherwise the live data is kept.
     */
    public void loadCachedWeather(Settings oldSettings) {
        if (mWeatherSet.getCurrentCondition() == null
                || mWeatherSet.isOld()) {
            mWeatherSet = getStoredWeatherConditions(oldSettings);
        }
    }

    /**
     * Blocks the caller until the background fetch finishes. It stores the new set on success,
     * records failure otherwise, and rethrows an interrupt after cancelling the task. When no
     * location can be found in memory or storage, nothing is fetched and no state changes.
     */
    public void updateWeatherSync(Settings settings) throws InterruptedException {
        mUpdateStartedTime = System.currentTimeMillis();
        long thisUpdateStartTime = mUpdateStartedTime;
        WeatherLocation location = null;
        // Prefers the in-memory location, which may carry coordinates freshly set by
        // updatePosition, and falls back to the stored city or coordinates.
        if (mWeatherSet.getLocation() == null) {
            location = getStoredLocation(settings);
        } else {
            location = mWeatherSet.getLocation();
        }
        if (location != null) {
            // Unit choice is computed once here, so a settings change during the fetch does not
            // affect it.
            Future<WeatherSet> future = createUpdateWeatherFuture(
                    location,
                    isMetricUnits(settings
                            .getTemperatureUnit()),
                    settings);
            WeatherSet weatherSet = null;
            // An ExecutionException from the task is swallowed and leaves weatherSet null, so it
            // takes the same failure path as a fetch that returned nothing.
            try {
                weatherSet = future.get();
            } catch (InterruptedException ie) {
                future.cancel(true);
                throw ie;
            } catch (ExecutionException ee) {
            }
            // One timestamp is used for both success and attempt so the two stored values match
            // exactly.
            long now = System.currentTimeMillis();
            if (weatherSet != null) {
                mWeatherSet = weatherSet;
                storeWeatherConditions();
                // thisUpdateStartTime is passed so storeLocation can tell whether the position it
                // resolved is older than this fetch.
                if (settings.isUseMyLocation()) {
                    storeLocation(mWeatherSet.getLocation(), thisUpdateStartTime);
                }
                // The new set arrives without the success time, so it is stamped here after the
                // swap, then persisted as strings alongside the attempt time.
                mWeatherSet.setLastUpdateSuccess(now);
                mLastUpdateAttempt = now;
                SharedPreferences.Editor ed = getPreferenceEditor();
                ed.putString(KEY_LAST_UPDATE_SUCCESS,
                        String.valueOf(mWeatherSet.getLastUpdateSuccess()));
                ed.putString(KEY_LAST_UPDATE_ATTEMPT,
                        String.valueOf(mLastUpdateAttempt));
                ed.apply();
                // Fills an empty city region in the settings from the fetched location's state,
                // and saves the settings only when a non-empty state is available.
                String cityRegion = settings.getCityRegion();
                if (cityRegion == null || cityRegion.length() == 0) {
                    location = mWeatherSet.getLocation();
                    if (location != null) {
                        String region = location.getState();
                        if (region != null && region.length() > 0) {
                            settings.setCityRegion(region);
                            settings.save(mContext);
                        }
                    }
                }
                // State 0 records success; state 1 below records failure. isUpdateNeeded reads
                // state 1 through mLastState.
                setStateSync(0);
            } else {
                // On failure only the attempt time moves, so the last-success time and cached data
                // stay as they were.
                setStateSync(1);
                mLastUpdateAttempt = now;
                SharedPreferences.Editor ed =
                        ServiceUtils.getForecastSharedPreference(mContext, mClientId).edit();
                ed.putString(KEY_LAST_UPDATE_ATTEMPT,
                        String.valueOf(mLastUpdateAttempt));
                ed.apply();
            }
        }
    }

    /**
     * Wraps up to NUMBER_OF_CONNECTION_ATTEMPTS calls to updateWeather in one task on the
     * single-thread executor; the future yields null when every attempt failed.
     */
    private Future<WeatherSet> createUpdateWeatherFuture(final WeatherLocation location,
            final boolean isMetricUnit, final Settings settings) {
        Callable<WeatherSet> callable = new Callable<WeatherSet>() {
            @Override
            public WeatherSet call() throws Exception {
                WeatherSet weatherSet = null;
                for (int i = 0; i < NUMBER_OF_CONNECTION_ATTEMPTS
                        && weatherSet == null; i++) {
                    // Checked before each attempt so a cancelled future stops between retries
                    // instead of starting another connection.
                    ServiceUtils.checkInterrupt();
                    weatherSet = updateWeather(location, isMetricUnit, settings);
                }
                return weatherSet;
            }
        };
        return mLoadingExecutorService.submit(callable);
    }

    /**
     * Ages the cached set using its own last successful update time.
     */
    public WeatherSet createCachedWeather() {
        long lastUpdate = mWeatherSet.getLastUpdateSuccess();
        return createCachedWeather(lastUpdate);
    }

    /**
     * Returns null when any time is negative, when the clock reads earlier than lastUpdate, or
     * when the offset is still Integer.MIN_VALUE, which is the default when no offset was stored.
     * Otherwise it shifts the day list, recomputes the current condition and returns the live set
     * itself rather than a copy.
     */
    protected WeatherSet createCachedWeather(long lastUpdate) {
        long now = System.currentTimeMillis();
        float gmtOffset = mWeatherSet.getGmtOffset();
        WeatherSet cachedWeatherSet = null;
        // gmtOffset is a float compared against the int sentinel; the comparison holds because the
        // stored default is that same value.
        if (now >= lastUpdate && now >= 0 && lastUpdate >= 0 && gmtOffset != Integer.MIN_VALUE) {
            ForecastCondition dayZeroFc = null;
            // Only a change of local calendar date (under gmtOffset) triggers a shift; a set
            // updated earlier today keeps its list order.
            if (!LocalTime.isSameDate(lastUpdate, now, gmtOffset)) {
                int dayDiff = LocalTime.getDayDiff(lastUpdate, now, gmtOffset);
                ForecastCondition emptyFc = new ForecastCondition();
                emptyFc.setDayWeatherType(Integer.MIN_VALUE);
                emptyFc.setHighTemperature(Integer.MIN_VALUE);
                emptyFc.setLowTemperature(Integer.MIN_VALUE);
                ArrayList<ForecastCondition> fcList = mWeatherSet.getForecastConditions();
                // Each elapsed day drops one entry from the front and appends a placeholder whose
                // type and temperatures are Integer.MIN_VALUE. The list keeps its length, and the
                // last removed entry is the day before the new day zero. For example, with dayDiff
                // 2 and entries [d0,d1,d2,d3], d0 and d1 are removed, dayZeroFc is d1, and the
                // list becomes [d2,d3,empty,empty]. Gaps other than 1 to 3 days leave the list
                // unchanged and dayZeroFc null.
                if (dayDiff == 3) {
                    fcList.remove(0);
                    fcList.remove(0);
                    dayZeroFc = fcList.remove(0);
                    fcList.add(emptyFc);
                    fcList.add(emptyFc);
                    fcList.add(emptyFc);
                } else if (dayDiff == 2) {
                    fcList.remove(0);
                    dayZeroFc = fcList.remove(0);
                    fcList.add(emptyFc);
                    fcList.add(emptyFc);
                } else if (dayDiff == 1) {
                    dayZeroFc = fcList.remove(0);
                    fcList.add(emptyFc);
                }
            }
            // The boolean result is ignored; if the local hour is before 11 and no day shifted,
            // the previous current condition stays in place.
            updateCurrentCondition(now, dayZeroFc);
            // Marking the set old makes the next loadCachedWeather reload from storage instead of
            // aging this set a second time.
            if (!mIsUpdating) {
                mWeatherSet.setIsOld(true);
            }
            cachedWeatherSet = mWeatherSet;
        }
        return cachedWeatherSet;
    }

    public WeatherSet getWeatherSet() {
        return mWeatherSet;
    }

    public boolean isWeatherDataUpToDate() {
        return mWeatherSet.isWeatherDataUpToDate();
    }

    /**
     * Reports that a fetch is needed when the location has a pending change newer than the last
     * update start. Otherwise it is needed only once the last success is older than one hour, or
     * one minute when mLastState is 1, and no update is running. For example, with a success at
     * 10:00 the answer is false at 10:30 and true at 11:05.
     */
    public boolean isUpdateNeeded() {
        boolean ret = true;
        WeatherLocation location = mWeatherSet.getLocation();
        if (location == null
                || !location.isUpdateLocationNeeded()
                || mUpdateStartedTime >= mWeatherSet.getLocation().getUpdateLocationTime()) {
            long maxAgeSinceLast = 60 * 60 * 1000;
            if (mLastState == 1) {
                maxAgeSinceLast = 60 * 1000;
            }
            long now = System.currentTimeMillis();
            // If the clock reads earlier than the last success, ret stays true, so a backwards
            // clock change forces a fetch.
            if (now >= mWeatherSet.getLastUpdateSuccess()) {
                if (now <= mWeatherSet.getLastUpdateSuccess() + maxAgeSinceLast
                        || mIsUpdating) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Allows a fetch when a location change newer than the last update start is pending,
     * regardless of throttling. Otherwise it requires that no update is running and the last
     * attempt is more than 60 seconds old or lies in the future.
     */
    public boolean isUpdateAllowed() {
        long now = System.currentTimeMillis();
        WeatherLocation location = mWeatherSet.getLocation();
        return (location != null && location.isUpdateLocationNeeded()
                && mUpdateStartedTime < mWeatherSet.getLocation().getUpdateLocationTime())
                || ((now < mLastUpdateAttempt || now > mLastUpdateAttempt + (60 * 1000))
                && !mIsUpdating);
    }

    /**
     * Only throttles when the user location is in use and no location change is pending; then a
     * new lookup is refused for 1,800,000 ms (30 minutes) after the last stored location success,
     * unless the clock has gone backwards.
     */
    public boolean isBackgroundLocationUpdateAllowed(Settings settings) {
        boolean ret = true;
        WeatherLocation location = mWeatherSet.getLocation();
        if (settings.isUseMyLocation() && (location == null
                || !location.isUpdateLocationNeeded())) {
            final long halfHour = 1800 * 1000;
            long now = System.currentTimeMillis();
            if (now >= mLastUpdateLocationSuccess
                    && now <= mLastUpdateLocationSuccess + halfHour) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Resets the in-memory set and attempt time, and blanks the stored city and coordinates so
     * getStoredLocation falls back to the settings next time. Other stored forecast keys are left
     * untouched unless the version check wipes the file.
     */
    public void clear() {
        mWeatherSet = new WeatherSet();
        mLastUpdateAttempt = 0;
        mLastState = -1;
        SharedPreferences.Editor ed = getPreferenceEditor();
        ed.putString(KEY_CITY, "");
        ed.putString(KEY_CITYID, "");
        ed.putString(KEY_LATITUDE, "");
        ed.putString(KEY_LONGITUDE, "");
        ed.apply();
    }

    /**
     * The window is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which still fits in an int before
     * widening to long.
     */
    public boolean isRecentlyUsed() {
        long now = System.currentTimeMillis();
        long daysInMillis = 3 * 24 * 60 * 60 * 1000;
        return now - mLastUserUpdateRequest < daysInMillis;
    }

    /**
     * Persists the request time as a string so the constructor can restore it with parseLong.
     */
    public void setRecentlyUsed() {
        mLastUserUpdateRequest = System.currentTimeMillis();
        SharedPreferences.Editor ed = getPreferenceEditor();
        ed.putString(KEY_LAST_USER_UPDATE_REQUEST, String.valueOf(mLastUserUpdateRequest));
        ed.apply();
    }

    /**
     * A null location is ignored. Otherwise the coordinates are applied to the in-memory location
     * with the current time, and persisted as pending so a restart still resolves them on the next
     * fetch.
     */
    public void updatePosition(Location location) {
        if (location != null) {
            long now = System.currentTimeMillis();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            if (mWeatherSet.getLocation() == null) {
                mWeatherSet.setLocation(new WeatherLocation(latitude, longitude, now));
            } else {
                mWeatherSet.getLocation().setCoordinates(latitude, longitude, now);
            }

            SharedPreferences.Editor ed = getPreferenceEditor();
            ed.putString(KEY_LATITUDE, String.valueOf(latitude));
            ed.putString(KEY_LONGITUDE, String.valueOf(longitude));
            // Setting the pending flag here and clearing it in storeLocation brackets one resolve
            // cycle.
            ed.putBoolean(KEY_UPDATE_LOCATION_NEEDED, true);
            ed.putLong(KEY_UPDATE_LOCATION_TIME, now);
            ed.apply();
        }
    }

    /**
     * Records the state both in the weather set and in storage, writing through a plain editor
     * that skips the version check in getPreferenceEditor.
     */
    private void setStateSync(int lastState) {
        mWeatherSet.setLastState(lastState);
        SharedPreferences.Editor ed =
                ServiceUtils.getForecastSharedPreference(mContext, mClientId).edit();
        ed.putInt(KEY_LAST_STATE, lastState);
        ed.apply();
    }

    /**
     * Runs one fetch attempt. A worker thread resolves the location if needed and requests the
     * data, while this thread waits on a lock until the worker signals done. An interrupt while
     * waiting closes the broker connection and propagates. The result counts only if it holds a
     * forecast entry at index 1; otherwise null is returned so the caller's loop retries.
     */
    private WeatherSet updateWeather(final WeatherLocation weatherLocation, final boolean aIsMetricUnits, final Settings settings) throws InterruptedException {
        boolean isWeatherAllowed = true;

        // The broker is built with weather disallowed when getCtaState returns 2 and
        // getDataAllowed does not return 2.
        if (settings.getCtaState() == 2
                && settings.getDataAllowed() != 2) {
            isWeatherAllowed = false;
        }
        final AbstractWeatherBroker weatherBroker;

        // An injected broker is reused across attempts; without one, each attempt builds its own
        // broker.
        if (mWeatherBroker != null) {

            weatherBroker = mWeatherBroker;

        } else {
            weatherBroker = new WeatherBroker(mContext, isWeatherAllowed);

        }
        // Format 1 is passed for metric units and 0 otherwise.
        weatherBroker.setUnitFormat(aIsMetricUnits ? 1 : 0);
        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);
        final WeatherSet set = new WeatherSet();
        final AbstractWeatherBroker broker = weatherBroker;
        final WeatherLocation location = weatherLocation;
        // The worker fills the shared set only through copyFrom under the lock, so the waiting
        // thread never reads a partly copied set.
        new Thread(new Runnable() {
            public void run() {
                WeatherSet thisSet = null;
                try {
                    // Coordinates at or below -Double.MAX_VALUE send the lookup by id instead of
                    // by coordinates.
                    if (location.isUpdateLocationNeeded()) {
                        if (location.getLatitude() <= -Double.MAX_VALUE
                                || location.getLongitude() <= -Double.MAX_VALUE) {
                            broker.updateLocationFromId(mContext.getResources(), location);
                        } else {
                            broker.updateLocationFromCoordinates(mContext.getResources(),
                                    location);
                        }
                    }
                    // The broker result is tagged with the location it was resolved for, so the
                    // caller's storeLocation sees the resolved city and id. Any exception leaves
                    // thisSet null and the shared set empty.
                    thisSet = broker.getWeatherData(mContext.getResources(), location.getId());
                    thisSet.setLocation(location);
                } catch (Exception e) {
                }
                // done is set and notifyAll called inside the same lock the waiter holds, so the
                // wakeup cannot slip between the waiter's check and its wait.
                synchronized (lock) {
                    if (thisSet != null) {
                        set.copyFrom(thisSet);
                    }
                    done.set(true);
                    lock.notifyAll();
                }
            }
        }).start();
        // The loop re-checks done after each wake to cover spurious wakeups.
        synchronized (lock) {
            try {
                while (!done.get()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                weatherBroker.closeConnection();
                throw e;
            }
        }
        WeatherSet weatherSet = set;
        boolean hasForecastData = false;
        if (weatherSet != null) {
            if (weatherSet.getForecastCondition(1) != null) {
                hasForecastData = true;
            }
        }
        // An empty set, as left by a failed worker, has no entry at index 1 and is turned into
        // null here.
        if (!hasForecastData) {
            weatherSet = null;
        }
        return weatherSet;
    }

    /**
     * A null unit counts as metric; any string other than exactly "celsius" counts as non-metric.
     */
    private static boolean isMetricUnits(String temperatureUnit) {
        return temperatureUnit != null ? temperatureUnit.equals("celsius") : true;
    }

    /**
     * Writes the current condition, offset, summary, four day and night forecasts and their links
     * in one apply. It requires a non-null current condition and forecast entries 0 to 3. Success
     * and attempt times are written separately by the caller.
     */
    private void storeWeatherConditions() {
        SharedPreferences.Editor ed = getPreferenceEditor();
        CurrentCondition currentCondition = mWeatherSet.getCurrentCondition();
        ed.putInt(KEY_CURRENT_CONDITION, currentCondition.getWeatherType());
        ed.putInt(KEY_CURRENT_TEMPERATURE, currentCondition.getTemperature());
        ed.putInt(KEY_CURRENT_REALFEEL, currentCondition.getRealFeel());
        ed.putString(KEY_WEATHER_TEXT, currentCondition.getWeatherText());
        ed.putBoolean(KEY_IS_DAYTIME, currentCondition.getIsDaytime());
        ed.putInt(KEY_WIND_SPEED, currentCondition.getWindSpeed());
        ed.putInt(KEY_HUMIDITY, currentCondition.getHumidity());
        ed.putFloat(KEY_GMT_OFFSET, mWeatherSet.getGmtOffset());
        ed.putString(KEY_FORECAST_SUMMARY, mWeatherSet.getForecastSummary());
        ed.putString(KEY_FORECAST_SUMMARY_URL, mWeatherSet.getForecastSummaryUrl());
        // Day zero stores the day type from the forecast entry, while days one to three use
        // getCondition; the reader in getStoredWeatherConditions loads all four into the day type.
        ed.putInt(KEY_DAY_ZERO_CONDITION, mWeatherSet.getForecastCondition(0)
                .getDayWeatherType());
        ed.putString(KEY_DAY_ZERO_CONDITION_TEXT, mWeatherSet.getConditionText(0));
        ed.putInt(KEY_DAY_ZERO_MAX_TEMP,
                mWeatherSet.getMaxTemperature(0));
        ed.putInt(KEY_DAY_ZERO_MIN_TEMP,
                mWeatherSet.getMinTemperature(0));
        ed.putInt(KEY_NIGHT_ZERO_CONDITION, mWeatherSet.getForecastCondition(0)
                .getNightWeatherType());
        ed.putInt(KEY_DAY_ONE_CONDITION, mWeatherSet.getCondition(
                1));
        ed.putString(KEY_DAY_ONE_CONDITION_TEXT,
                mWeatherSet.getConditionText(1));
        ed.putInt(KEY_DAY_ONE_MAX_TEMP,
                mWeatherSet.getMaxTemperature(1));
        ed.putInt(KEY_DAY_ONE_MIN_TEMP,
                mWeatherSet.getMinTemperature(1));
        ed.putInt(KEY_NIGHT_ONE_CONDITION, mWeatherSet.getForecastCondition(1)
                .getNightWeatherType());
        ed.putInt(KEY_DAY_TWO_CONDITION, mWeatherSet.getCondition(
                2));
        ed.putString(KEY_DAY_TWO_CONDITION_TEXT,
                mWeatherSet.getConditionText(2));
        ed.putInt(KEY_DAY_TWO_MAX_TEMP,
                mWeatherSet.getMaxTemperature(2));
        ed.putInt(KEY_DAY_TWO_MIN_TEMP,
                mWeatherSet.getMinTemperature(2));
        ed.putInt(KEY_NIGHT_TWO_CONDITION,
                mWeatherSet.getForecastCondition(2)
                        .getNightWeatherType());
        ed.putInt(KEY_DAY_THREE_CONDITION, mWeatherSet.getCondition(3));
        ed.putString(KEY_DAY_THREE_CONDITION_TEXT,
                mWeatherSet.getConditionText(3));
        ed.putInt(KEY_DAY_THREE_MAX_TEMP,
                mWeatherSet.getMaxTemperature(3));
        ed.putInt(KEY_DAY_THREE_MIN_TEMP,
                mWeatherSet.getMinTemperature(3));
        ed.putInt(
                KEY_NIGHT_THREE_CONDITION,
                mWeatherSet.getForecastCondition(3)
                        .getNightWeatherType());
        ed.putString(KEY_EXTENDED_FORECAST_URL, mWeatherSet.getExtendedForecastUrl());
        ed.putString(KEY_CURRENT_URL, mWeatherSet.getCurrentUrl());
        ed.putString(KEY_FORECAST_URL_1,
                mWeatherSet.getForecastUrl(1));
        ed.putString(KEY_FORECAST_URL_2,
                mWeatherSet.getForecastUrl(2));
        ed.putString(KEY_FORECAST_URL_3,
                mWeatherSet.getForecastUrl(3));
        ed.putString(KEY_FORECAST_URL_4,
                mWeatherSet.getForecastUrl(4));
        ed.apply();
    }

    /**
     * Commits the resolved location only if a change was pending and the fetch started after that
     * change was recorded. A position arriving during the fetch keeps its pending flag and
     * triggers another fetch.
     */
    private void storeLocation(WeatherLocation location, long timeStamp) {
        if (location.isUpdateLocationNeeded()
                && timeStamp > location.getUpdateLocationTime()) {
            location.setLocationUpdated();
            mLastUpdateLocationSuccess = System.currentTimeMillis();
            SharedPreferences.Editor ed = getPreferenceEditor();
            ed.putString(KEY_CITY, location.getCity());
            ed.putString(KEY_CITYID, location.getId());
            ed.putBoolean(KEY_UPDATE_LOCATION_NEEDED, false);
            ed.putLong(KEY_LAST_UPDATE_LOCATION_SUCCESS, mLastUpdateLocationSuccess);
            ed.apply();
        }
    }

    /**
     * Starts from a copy of the live set, so fields that are not stored carry over, then overrides
     * them with stored values. Missing keys read as 0, empty text, daytime true, and an offset of
     * Integer.MIN_VALUE, which makes createCachedWeather return null until a fetch stores a real
     * offset.
     */
    private WeatherSet getStoredWeatherConditions(Settings oldSettings) {
        WeatherSet weatherSet = new WeatherSet();
        weatherSet.copyFrom(mWeatherSet);

        SharedPreferences preferences = ServiceUtils.getForecastSharedPreference(mContext, mClientId);

        CurrentCondition currentCondition = new CurrentCondition();
        currentCondition.setWeatherType(preferences.getInt(KEY_CURRENT_CONDITION, 0));
        currentCondition.setTemperature(preferences.getInt(KEY_CURRENT_TEMPERATURE, 0));
        currentCondition.setRealFeel(preferences.getInt(KEY_CURRENT_REALFEEL, 0));
        currentCondition.setWeatherText(preferences.getString(KEY_WEATHER_TEXT, ""));
        currentCondition.setIsDaytime(preferences.getBoolean(KEY_IS_DAYTIME, true));
        currentCondition.setWindSpeed(preferences.getInt(KEY_WIND_SPEED, 0));
        currentCondition.setHumidity(preferences.getInt(KEY_HUMIDITY, 0));
        weatherSet.setCurrentCondition(currentCondition);

        // The copied forecast list is emptied so exactly the four stored days are added, in order
        // from day zero.
        weatherSet.getForecastConditions().clear();
        ForecastCondition forecastCondition;

        forecastCondition = new ForecastCondition();
        forecastCondition.setDayWeatherType(preferences.getInt(KEY_DAY_ZERO_CONDITION, 0));
        forecastCondition.setWeatherText(
                preferences.getString(KEY_DAY_ZERO_CONDITION_TEXT, ""));
        forecastCondition.setHighTemperature(preferences.getInt(KEY_DAY_ZERO_MAX_TEMP, 0));
        forecastCondition.setLowTemperature(preferences.getInt(KEY_DAY_ZERO_MIN_TEMP, 0));
        forecastCondition.setNightWeatherType(preferences.getInt(KEY_NIGHT_ZERO_CONDITION, 0));
        weatherSet.addForecast(forecastCondition);

        forecastCondition = new ForecastCondition();
        forecastCondition.setDayWeatherType(preferences.getInt(KEY_DAY_ONE_CONDITION, 0));
        forecastCondition.setWeatherText(
                preferences.getString(KEY_DAY_ONE_CONDITION_TEXT, ""));
        forecastCondition.setHighTemperature(preferences.getInt(KEY_DAY_ONE_MAX_TEMP, 0));
        forecastCondition.setLowTemperature(preferences.getInt(KEY_DAY_ONE_MIN_TEMP, 0));
        forecastCondition.setNightWeatherType(preferences.getInt(KEY_NIGHT_ONE_CONDITION, 0));
        weatherSet.addForecast(forecastCondition);

        forecastCondition = new ForecastCondition();
        forecastCondition.setDayWeatherType(preferences.getInt(KEY_DAY_TWO_CONDITION, 0));
        forecastCondition.setWeatherText(
                preferences.getString(KEY_DAY_TWO_CONDITION_TEXT, ""));
        forecastCondition.setHighTemperature(preferences.getInt(KEY_DAY_TWO_MAX_TEMP, 0));
        forecastCondition.setLowTemperature(preferences.getInt(KEY_DAY_TWO_MIN_TEMP, 0));
        forecastCondition.setNightWeatherType(preferences.getInt(KEY_NIGHT_TWO_CONDITION, 0));
        weatherSet.addForecast(forecastCondition);

        forecastCondition = new ForecastCondition();
        forecastCondition.setDayWeatherType(preferences.getInt(KEY_DAY_THREE_CONDITION, 0));
        forecastCondition.setWeatherText(
                preferences.getString(KEY_DAY_THREE_CONDITION_TEXT, ""));
        forecastCondition.setHighTemperature(preferences.getInt(KEY_DAY_THREE_MAX_TEMP, 0));
        forecastCondition.setLowTemperature(preferences.getInt(KEY_DAY_THREE_MIN_TEMP, 0));
        forecastCondition.setNightWeatherType(preferences.getInt(KEY_NIGHT_THREE_CONDITION, 0));
        weatherSet.addForecast(forecastCondition);

        weatherSet.setExtendedForecastUrl(preferences.getString(KEY_EXTENDED_FORECAST_URL, ""));
        weatherSet.setCurrentURL(preferences.getString(KEY_CURRENT_URL, ""));
        weatherSet.setGmtOffset(preferences.getFloat(KEY_GMT_OFFSET, Integer.MIN_VALUE));
        weatherSet.setForecastSummary(preferences.getString(KEY_FORECAST_SUMMARY, ""));
        weatherSet.setForecastSummaryUrl(preferences.getString(KEY_FORECAST_SUMMARY_URL, ""));
        weatherSet
                .setForecastURL(1,
                        preferences.getString(KEY_FORECAST_URL_1, ""));
        weatherSet.setForecastURL(2,
                preferences.getString(KEY_FORECAST_URL_2, ""));
        weatherSet.setForecastURL(3,
                preferences.getString(KEY_FORECAST_URL_3, ""));
        weatherSet.setForecastURL(4,
                preferences.getString(KEY_FORECAST_URL_4, ""));
        // The location is rebuilt from storage, falling back to the old settings.
        weatherSet.setLocation(getStoredLocation(oldSettings));
        return weatherSet;
    }

    /**
     * Builds a location from stored values. The settings are used instead only when the stored
     * city is empty and at least one stored coordinate is empty. With a pending update, a location
     * is always returned, with coordinates and their stored time when both are non-empty. Without
     * one, a location is returned only if the city is not empty.
     */
    private WeatherLocation getStoredLocation(Settings oldSettings) {
        SharedPreferences preferences =
                ServiceUtils.getForecastSharedPreference(mContext, mClientId);
        String storedCity = preferences.getString(KEY_CITY, "");
        String storedCityId = preferences.getString(KEY_CITYID, "");
        String storedLatitude = preferences.getString(KEY_LATITUDE, "");
        String storedLongitude = preferences.getString(KEY_LONGITUDE, "");
        boolean updateLocationNeeded = preferences.getBoolean(KEY_UPDATE_LOCATION_NEEDED, false);
        String city = null;
        String id = null;
        String latitude = null;
        String longitude = null;
        if (storedCity.equals("")
                && (storedLatitude.equals("") || storedLongitude.equals(""))) {
            city = oldSettings.getCityName();
            id = oldSettings.getCityId();
            latitude = oldSettings.getLatitude();
            longitude = oldSettings.getLongitude();
        } else {
            city = storedCity;
            id = storedCityId;
            latitude = storedLatitude;
            longitude = storedLongitude;
        }
        WeatherLocation loc = null;
        if (updateLocationNeeded) {
            loc = new WeatherLocation(city, null, null, id);
            Long updateTime = preferences.getLong(KEY_UPDATE_LOCATION_TIME, 0);
            if (latitude != null && longitude != null
                    && !latitude.equals("") && !longitude.equals("")) {
                // Double.valueOf throws on a non-numeric string; updatePosition writes these keys
                // with String.valueOf of a double.
                loc.setCoordinates(Double.valueOf(latitude), Double.valueOf(longitude), updateTime);
            }
        } else {
            if (!"".equals(city)) {
                loc = new WeatherLocation(city, null, null, id);
            }
        }
        return loc;
    }

    /**
     * Builds a fixed test set from the test-table entry at mDebugCondition. The forecast
     * temperatures are 26 and 19 and the location fields are placeholders. The link and offset
     * values are copied from storage so screens that read them still work.
     */
    private WeatherSet getDebugWeatherSet() {
        WeatherSet weatherSet = new WeatherSet();
        int weatherTypeNo = getTestWeatherCondition(mDebugCondition);
        boolean isDayTime = getTestWeatherIsDayTime(mDebugCondition);
        CurrentCondition currentCondition = new CurrentCondition();
        currentCondition.setWeatherType(weatherTypeNo);
        // The condition number is reused as the temperature, so each test step shows a different
        // value.
        currentCondition.setTemperature(weatherTypeNo);
        currentCondition.setRealFeel(23);
        currentCondition.setIsDaytime(isDayTime);
        weatherSet.setCurrentCondition(currentCondition);

        ForecastCondition fc = new ForecastCondition();
        fc.setDayWeatherType(weatherTypeNo);
        fc.setHighTemperature(26);
        fc.setLowTemperature(19);
        fc.setNightWeatherType(weatherTypeNo);
        // The same ForecastCondition instance fills all four days, so a change to one entry shows
        // in every day.
        weatherSet.addForecast(fc);
        weatherSet.addForecast(fc);
        weatherSet.addForecast(fc);
        weatherSet.addForecast(fc);

        SharedPreferences preferences = ServiceUtils.getForecastSharedPreference(mContext, mClientId);
        weatherSet.setExtendedForecastUrl(preferences.getString(KEY_EXTENDED_FORECAST_URL, ""));
        weatherSet.setCurrentURL(preferences.getString(KEY_CURRENT_URL, ""));
        weatherSet.setGmtOffset(preferences.getFloat(KEY_GMT_OFFSET, Integer.MIN_VALUE));
        weatherSet.setForecastSummary(preferences.getString(KEY_FORECAST_SUMMARY, ""));
        weatherSet.setForecastSummaryUrl(preferences.getString(KEY_FORECAST_SUMMARY_URL, ""));
        weatherSet.setForecastURL(1,
                preferences.getString(KEY_FORECAST_URL_1, ""));
        weatherSet.setForecastURL(2,
                preferences.getString(KEY_FORECAST_URL_2, ""));
        weatherSet.setForecastURL(3,
                preferences.getString(KEY_FORECAST_URL_3, ""));
        weatherSet.setForecastURL(4,
                preferences.getString(KEY_FORECAST_URL_4, ""));

        WeatherLocation l = new WeatherLocation("TestCity", "TestState",
                "TestCountry", "TestId");
        weatherSet.setLocation(l);
        weatherSet.setLastUpdateSuccess(System.currentTimeMillis());

        return weatherSet;
    }

    /**
     * Replaces the current condition with an estimate built from forecast entry 0 and, after a day
     * shift, from the entry that was removed just before it. Without a shift, it gives up before
     * 11:00 local time and returns false, leaving the old condition. The real-feel is set to
     * Integer.MIN_VALUE.
     */
    private boolean updateCurrentCondition(long now, ForecastCondition dayZeroFc) {
        boolean ret = false;
        if (now >= 0) {
            ret = true;
            CurrentCondition currentCondition = new CurrentCondition();
            int dayMinTemp = 0;
            int dayZeroConditionType = 0;

            ArrayList<ForecastCondition> forecastConditions =
                    mWeatherSet.getForecastConditions();
            // Entry 0's high and low feed the estimate, and its night type is the weather type
            // used late in the evening.
            ForecastCondition fc = forecastConditions.get(0);
            int nightMaxTemp = fc.getHighTemperature();
            int nightMinTemp = fc.getLowTemperature();
            int dayConditionType = fc.getNightWeatherType();
            dayZeroConditionType = dayConditionType;
            float gmtOffset = mWeatherSet.getGmtOffset();

            // After a shift, the removed entry supplies the low used for early hours and the night
            // type used after midnight.
            if (dayZeroFc != null) {
                dayMinTemp = dayZeroFc.getLowTemperature();
                dayZeroConditionType = dayZeroFc.getNightWeatherType();
            } else {
                int hour = LocalTime.getHourOfDay(now, gmtOffset);
                if (hour < 11) {
                    return ret = false;
                }
            }

            // When no shift happened, dayMinTemp stays 0; this is only reached from 11:00 on,
            // where guestimateCurrentTemp no longer reads that argument.
            int temperature = guestimateCurrentTemp(now, dayMinTemp, nightMaxTemp, nightMinTemp);
            currentCondition.setTemperature(temperature);
            currentCondition.setRealFeel(Integer.MIN_VALUE);
            // At night, hours 21 to 23 take entry 0's night type and hours 0 to 5 take the night
            // type of the removed entry, or entry 0's when nothing shifted. During the day, entry
            // 0's day type is used.
            if (isNighttime(now)) {
                int hour = LocalTime.getHourOfDay(now, gmtOffset);
                if (hour > 20 && hour <= 23) {
                    currentCondition.setWeatherType(dayConditionType);
                } else {
                    currentCondition.setWeatherType(dayZeroConditionType);
                }
            } else {
                currentCondition.setWeatherType(forecastConditions.get(0)
                        .getDayWeatherType());
            }
            mWeatherSet.setCurrentCondition(currentCondition);
        }
        return ret;
    }

    /**
     * Picks a temperature from the local hour by linear steps. Before 6:00 it is the early low,
     * from 6:00 to 10:59 the midpoint of high and early low, and from 11:00 to 16:59 the high.
     * From 17:00 to 20:59 it is the midpoint of high and night low, and from 21:00 the night low.
     * For example, at 8:00 with a high of 20 and an early low of 10 it returns 15. Integer
     * division truncates toward zero, so (-3 + 0) / 2 gives -1. A negative time returns 0.
     */
    protected int guestimateCurrentTemp(long now, int dayZeroMinTemp, int dayMaxTemp,
            int nightMinTemp) {
        int ret = 0;
        if (now >= 0) {
            int hour = LocalTime.getHourOfDay(now, mWeatherSet.getGmtOffset());
            if (hour < 6) {
                ret = dayZeroMinTemp;
            } else if (hour < 11) {
                ret = (dayMaxTemp + dayZeroMinTemp) / 2;
            } else if (hour < 17) {
                ret = dayMaxTemp;
            } else if (hour < 21) {
                ret = (dayMaxTemp + nightMinTemp) / 2;
            } else {
                ret = nightMinTemp;
            }
        }
        return ret;
    }

    /**
     * Night spans local hours 21 to 23 and 0 to 5; a negative time always counts as day.
     */
    protected boolean isNighttime(long now) {
        boolean ret = false;
        if (now >= 0) {
            int hour = LocalTime.getHourOfDay(now, mWeatherSet.getGmtOffset());
            if (hour >= 21 || hour <= 5) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Steps through the test table and wraps to index 0 after the last row.
     */
    public void nextDebugCondition() {
        mDebugCondition++;
        if (mDebugCondition >= getNbrTestWeatherConditions()) {
            mDebugCondition = 0;
        }
    }

    /**
     * Returns an uncommitted editor; callers must call apply themselves, hence the lint
     * suppression.
     */
    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor getPreferenceEditor() {
        SharedPreferences preferences = ServiceUtils.getForecastSharedPreference(mContext, mClientId);
        SharedPreferences.Editor editor = preferences.edit();
        // On a version mismatch, clear() is applied before this editor's puts when committed, so
        // the file is wiped and then refilled with the new version and whatever the caller writes.
        if (preferences.getInt(KEY_VERSION, 0) != VALUE_VERSION) {
            editor.clear();
            editor.putInt(KEY_VERSION, VALUE_VERSION);
        }
        return editor;
    }

    /**
     * An injected broker replaces the per-attempt WeatherBroker in updateWeather from the next
     * attempt on; passing null restores the default.
     */
    public void setWeatherBroker(AbstractWeatherBroker weatherBroker) {
        mWeatherBroker = weatherBroker;
    }

}
