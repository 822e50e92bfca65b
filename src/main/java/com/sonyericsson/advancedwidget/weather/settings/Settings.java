package com.sonyericsson.advancedwidget.weather.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

/**
 * A snapshot of the current settings.
 */
public class Settings {

    /**
     * Written on every save so the stored data carries the format version in VALUE_VERSION.
     */
    public static final String KEY_VERSION = "version";

    public static final String KEY_CITYID = "cityId";
    /**
     * Stored as an int holding one of the VALUE_SETUP_STATE_* codes; an absent key reads as
     * VALUE_SETUP_STATE_NONE.
     */
    public static final String KEY_SETUP_STATE = "setupState";
    /**
     * Holds "name / region" as one string; load splits it and save joins it again.
     */
    public static final String KEY_LOCATION_TEXT = "city";
    public static final String KEY_UNIT_FORMAT = "unitFormat";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_SETTINGS_CHANGED = "settingsChanged";
    public static final String KEY_UPDATE_INTERVAL = "updateInterval";
    public static final String KEY_SHOW_REALFEEL = "showRealFeel";

    public static final String VALUE_CELSIUS = "celsius";
    public static final String VALUE_FAHRENHEIT = "fahrenheit";

    public static final int VALUE_SETUP_STATE_NONE = 0;
    public static final int VALUE_SETUP_STATE_RECONFIGURED = 1;
    public static final int VALUE_SETUP_STATE_DATA_RECEIVED = 2;
    public static final int VALUE_SETUP_STATE_RECONFIGURED_DATA_FAILED = 3;

    /**
     * One hour in milliseconds, used as the update interval when none is stored or it cannot be
     * parsed.
     */
    public static final int ONE_HOUR = 3600000;

    public static final int VALUE_VERSION = 1;

    /**
     * Plain value holder for one load of the preferences, so a fresh load can be compared field by
     * field with the current one.
     */
    private static class SettingsData {
        private int mSetupState;

        private boolean mShowRealFeel;
        private long mUpdateInterval;

        private String mCityId;
        private String mCityName;
        private String mCityRegion;
        private String mLatitude;
        private String mLongitude;
        private String mTemperatureUnit;

        /**
         * Null-tolerant string equality: two nulls are equal, and null never equals a non-null
         * value.
         */
        protected static final boolean equals(String obj1, String obj2) {
            boolean result = true;
            if (obj1 != null) {
                result = obj1.equals(obj2);
            } else if (obj2 != null) {
                result = false;
            }
            return result;
        }

        /**
         * Field-by-field equality used by updateSync to detect changes; null or a non-SettingsData
         * argument gives false.
         */
        public boolean compare(Object obj) {
            boolean result = false;

            if (obj != null) {
                if (this == obj) {
                    return true;
                } else if (obj instanceof SettingsData) {
                    SettingsData settingsData = (SettingsData)obj;
                    result = true;
                    if (mSetupState != settingsData.mSetupState
                            || !equals(mCityId, settingsData.mCityId)
                            || !equals(mCityName, settingsData.mCityName)
                            || !equals(mCityRegion, settingsData.mCityRegion)
                            || !equals(mLongitude, settingsData.mLongitude)
                            || !equals(mLatitude, settingsData.mLatitude)
                            || !equals(mTemperatureUnit, settingsData.mTemperatureUnit)
                            || mUpdateInterval != settingsData.mUpdateInterval
                            || mShowRealFeel != settingsData.mShowRealFeel) {
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    private final UUID mWidgetId;
    private final Context mContext;
    private SettingsData mData;
    /**
     * Set by the setters and cleared by load or save; save writes nothing while it is false.
     */
    private boolean mDirty;

    private boolean mIsLoaded;

    /**
     * Creates a new instance with the specified widget ID and context.
     *
     * @param widgetId The ID
     * @param context The context
     */
    public Settings(final UUID widgetId, final Context context) {
        mWidgetId = widgetId;
        mContext = context;
    }

    /**
     * Initializes the current instance synchronously.
     */
    public void initSync() {
        // Replaces any earlier snapshot and drops unsaved setter changes.
        mData = load(ServiceUtils.getSettingsSharedPreference(mContext, mWidgetId));
        mDirty = false;
        mIsLoaded = true;
    }

    /**
     * Updates the current instance synchronously.
     *
     * @return True if the settings are changed since the last update
     * @throws InterruptedException
     */
    public boolean updateSync() throws InterruptedException {
        // Reloads from storage and swaps the snapshot only if something differs, so unsaved setter
        // changes survive when storage is unchanged.
        boolean result = false;
        SettingsData data = load(ServiceUtils.getSettingsSharedPreference(mContext, mWidgetId));
        // A null snapshot means neither initSync nor updateSync has run yet, so the first call
        // always reports a change.
        if (mData == null || !mData.compare(data)) {
            mData = data;
            mDirty = false;
            result = true;
        }

        return result;
    }

    /**
     * Checks if the current instance is loaded.
     *
     * @return True if the current instance is loaded
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Missing string keys stay null, a missing setup state becomes VALUE_SETUP_STATE_NONE and a
     * missing real-feel flag becomes false.
     */
    private static SettingsData load(final SharedPreferences sp) {
        SettingsData data = new SettingsData();

        data.mCityId = sp.getString(KEY_CITYID, null);
        data.mLongitude = sp.getString(KEY_LONGITUDE, null);
        data.mLatitude = sp.getString(KEY_LATITUDE, null);
        data.mSetupState = sp.getInt(Settings.KEY_SETUP_STATE, VALUE_SETUP_STATE_NONE);
        data.mTemperatureUnit = sp.getString(KEY_UNIT_FORMAT, null);

        // The interval is stored as a string, so it is parsed here; a missing or non-numeric value
        // falls back to ONE_HOUR.
        String updateIntevalString =
                sp.getString(Settings.KEY_UPDATE_INTERVAL, null);
        if (updateIntevalString != null) {
            try {
                data.mUpdateInterval = Integer.parseInt(updateIntevalString);
            } catch (NumberFormatException e) {
                data.mUpdateInterval = ONE_HOUR;
            }
        } else {
            data.mUpdateInterval = ONE_HOUR;
        }
        data.mShowRealFeel = sp.getBoolean(Settings.KEY_SHOW_REALFEEL, false);

        // Location text is stored as "name / region"
        String cityLocation = sp.getString(Settings.KEY_LOCATION_TEXT, null);
        // A null or one-character value leaves both name and region null.
        if (cityLocation != null && cityLocation.length() > 1) {
            int index = cityLocation.indexOf('/');
            // An index of 0 means the text starts with '/' and is handled like text without a
            // slash.
            if (index > 0) {
                // Stops one character before the slash, which is the space that save writes.
                // Example: "Lund / Skane" gives the name "Lund" and the region "Skane".
                data.mCityName = cityLocation.substring(0, index - 1).trim();
                // A trailing slash, as in "Lund /", leaves the region null.
                if (index + 1 < cityLocation.length()) {
                    data.mCityRegion = cityLocation.substring(index + 1).trim();
                }
            } else {
                data.mCityName = cityLocation;
                data.mCityRegion = null;
            }
        }

        return data;
    }

    /**
     * Returns the current setup state.
     *
     * @return The current setup status code
     */
    public int getSetupState() {
        // Before any load, each getter returns the same default that load would use for a missing
        // key.
        return mData != null ? mData.mSetupState : VALUE_SETUP_STATE_NONE;
    }

    /**
     * Returns the ID of the selected city.
     *
     * @return The city ID
     */
    public String getCityId() {
        return mData != null ? mData.mCityId : null;
    }

    /**
     * Returns the latitude of the selected coordinate.
     *
     * @return The latitude
     */
    public String getLatitude() {
        return mData != null ? mData.mLatitude : null;
    }

    /**
     * Returns the longitude of the selected coordinate.
     *
     * @return The longitude
     */
    public String getLongitude() {
        return mData != null ? mData.mLongitude : null;
    }

    /**
     * Returns the name of the selected city.
     *
     * @return The city name
     */
    public String getCityName() {
        return mData != null ? mData.mCityName : null;
    }

    /**
     * Returns the region of the selected city.
     *
     * @return The city region
     */
    public String getCityRegion() {
        return mData != null ? mData.mCityRegion : null;
    }

    /**
     * Returns the current temperature unit.
     *
     * @return Returns a string which specifies the current temperature unit
     */
    public String getTemperatureUnit() {
        return mData != null ? mData.mTemperatureUnit : null;
    }

    /**
     * Returns the current update interval.
     *
     * @return Returns the current update interval in milliseconds
     */
    public long getUpdateInterval() {
        return mData != null ? mData.mUpdateInterval : ONE_HOUR;
    }

    /**
     * Checks whether "Real Feel" should be shown or not.
     *
     * @return Returns true if "Real Feel" should be shown, false otherwise
     */
    public boolean getShowRealFeel() {
        return mData != null ? mData.mShowRealFeel : false;
    }

    /**
     * Updates the current setup state.
     *
     * @param setupState The new setup state
     * @return True if the value was changed
     */
    public boolean setSetupState(final int setupState) {
        // Does nothing before a load; the setters below follow the same rule and report false in
        // that case.
        if (mData != null && setupState != mData.mSetupState) {
            mData.mSetupState = setupState;
            mDirty = true;
            return true;
        }

        return false;
    }

    /**
     * Updates the name of the selected city.
     *
     * @param cityName The new name of the selected city
     *
     * @return True if the value was changed
     */
    public boolean setCityName(final String cityName) {
        if (mData != null && !SettingsData.equals(cityName, mData.mCityName)) {
            mData.mCityName = cityName;
            mDirty = true;
            return true;
        }

        return false;
    }

    /**
     * Updates the region of the selected city.
     *
     * @param cityRegion The new region of the selected city
     *
     * @return True if the value was changed
     */
    public boolean setCityRegion(final String cityRegion) {
        if (mData != null && !SettingsData.equals(cityRegion, mData.mCityRegion)) {
            mData.mCityRegion = cityRegion;
            mDirty = true;
            return true;
        }

        return false;
    }

    /**
     * Updates the city ID.
     *
     * @param cityId The new city ID
     *
     * @return True if the value was changed
     */
    public boolean setCityId(final String cityId) {
        if (mData != null && !SettingsData.equals(cityId, mData.mCityId)) {
            mData.mCityId = cityId;
            mDirty = true;
            return true;
        }

        return false;
    }

    /**
     * Updates the temperature unit.
     *
     * @param temperatureUnit The new temperature unit
     *
     * @return True if the value was changed
     */
    public boolean setTemperatureUnit(final String temperatureUnit) {
        if (mData != null && !SettingsData.equals(temperatureUnit, mData.mTemperatureUnit)) {
            mData.mTemperatureUnit = temperatureUnit;
            mDirty = true;
            return true;
        }

        return false;
    }

    /**
     * Saves the current settings if they have been changed.
     *
     * @param sync True to commit synchronously, false to apply asynchronously
     */
    public void save(final boolean sync) {
        // Only the setup state, location text, city ID and unit are written; other keys keep
        // whatever value storage already has.
        if (mDirty) {
            SharedPreferences sp = ServiceUtils.getSettingsSharedPreference(mContext, mWidgetId);
            SharedPreferences.Editor editor = sp.edit();
            // The editor must not be reused after commit or apply.
            editor.putInt(KEY_VERSION, VALUE_VERSION);
            editor.putInt(KEY_SETUP_STATE, mData.mSetupState);
            // A null name or region is written as an empty part, e.g. a null region gives "Lund /
            // ".
            editor.putString(KEY_LOCATION_TEXT,
                    (mData.mCityName != null ? mData.mCityName : "") + " / "
                            + (mData.mCityRegion != null ? mData.mCityRegion : ""));
            editor.putString(KEY_CITYID, mData.mCityId);
            editor.putString(KEY_UNIT_FORMAT, mData.mTemperatureUnit);

            if (sync) {
                // commit blocks until the write to storage is done; apply writes in the
                // background.
                editor.commit();
            } else {
                editor.apply();
            }
            // Cleared even after apply, whose write may still be pending.
            mDirty = false;
        }
    }

    /**
     * Checks whether a city or a latitude / longitude has been selected.
     *
     * @param sp The settings to check
     * @return True if a city or a latitude / longitude has been selected
     */
    public static boolean isLocationValid(final SharedPreferences sp) {
        String cityId = sp.getString(Settings.KEY_CITYID, null);
        String lat = sp.getString(Settings.KEY_LATITUDE, null);
        String lon = sp.getString(Settings.KEY_LONGITUDE, null);
        // Valid when a city ID is set, or when both latitude and longitude are set.
        return ((cityId == null) && (lat == null || lon == null)) ? false : true;
    }

    /**
     * Checks whether a city or a latitude / longitude has been selected.
     *
     * @param settings The settings to check
     * @return True if a city or a latitude / longitude has been selected
     */
    public static boolean isLocationValid(final Settings settings) {
        // Reads the in-memory snapshot, so unsaved setter changes count here.
        String cityId = settings.getCityId();
        String lat = settings.getLatitude();
        String lon = settings.getLongitude();
        return ((cityId == null) && (lat == null || lon == null)) ? false : true;
    }
}
