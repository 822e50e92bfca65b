/*
 * Keeps one client's service settings in memory, backed by that client's shared preferences.
 * initSync or updateSync loads the stored keys into a SettingsData snapshot. Getters read that
 * snapshot and return defaults before any load. Setters change it only after a load and mark it
 * dirty, and save writes a dirty snapshot back in the same key format that load parses, including
 * the combined city and region text. Instances cross processes as Parcelables, carrying the client
 * id and snapshot but not the dirty flag.
 */
package com.velnenor.weatherservice.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

/**
 * The Settings class holds the different settings of the service for one
 * client.
 */
public class Settings implements Parcelable {

    /**
     * Default for absent integer keys and the value getters return before any load; it equals
     * VALUE_SETUP_STATE_NONE.
     */
    public static final int VALUE_NOT_SET = 0;

    /**
     * Passed to ServiceUtils to get the shared preferences that are read and written for this
     * client; fixed for the object's lifetime.
     */
    private final UUID mClientId;

    /**
     * Snapshot of the stored values; null until initSync or updateSync runs or a parcel supplies
     * it, which is why every getter and setter checks it.
     */
    private SettingsData mData;

    /**
     * Set only by a setter that actually changes a value; save writes only while it is true and
     * then clears it.
     */
    private boolean mDirty;

    /**
     * Constructor
     */
    public Settings(UUID clientId) {
        this.mClientId = clientId;
    }

    /**
     * Load settings into memory
     */
    public void initSync(Context context) {
        // Replaces the snapshot unconditionally, discarding any unsaved changes.
        this.mData = load(ServiceUtils.getSettingsSharedPreference(context, mClientId));
        this.mDirty = false;
    }

    /**
     * Update settings from disk
     */
    public void updateSync(Context context) {
        final SettingsData data = load(ServiceUtils.getSettingsSharedPreference(context, mClientId));
        // Only a differing disk copy replaces the snapshot. When the disk matches, in-memory edits
        // and the dirty flag are kept; when it differs, unsaved edits are lost.
        if (this.mData == null || !this.mData.compare(data)) {
            this.mData = data;
            this.mDirty = false;
        }
    }

    /**
     * Version of settings
     */
    public static final String KEY_VERSION = "version";

    /**
     * Holds the combined city and region text, e.g. "Oslo / Viken", which load splits and save
     * rebuilds.
     */
    public static final String KEY_LOCATION_TEXT = "city";

    public static final String KEY_CITYID = "cityId";

    public static final String KEY_UNIT_FORMAT = "unitFormat";

    public static final String KEY_CTA = "ctaState";

    public static final String KEY_DATA_ALLOWED = "dataAllowed";

    public static final String KEY_SYSTEM_LANGUAGE = "systemLanguage";

    public static final String KEY_SETUP_STATE = "setupState";

    public static final String KEY_LATITUDE = "latitude";

    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_USE_MY_LOCATION = "useMyLocation";

    public static final String KEY_SHOW_REALFEEL = "showRealFeel";

    public static final String KEY_SETTINGS_CHANGED = "settingsChanged";

    /**
     * Expected values for KEY_UNIT_FORMAT; setTemperatureUnit stores whatever string it receives
     * without checking it.
     */
    public static final String VALUE_CELSIUS = "celsius";

    public static final String VALUE_FAHRENHEIT = "fahrenheit";

    /**
     * Both code pairs start at 1, leaving 0 (VALUE_NOT_SET) to mean no answer stored; CtaUtils
     * treats an unset CTA state like not-CTA.
     */
    public static final int VALUE_CTA_NOT_CTA = 1;

    public static final int VALUE_CTA_IS_CTA = 2;

    public static final int VALUE_DATA_NOT_ALLOWED = 1;

    public static final int VALUE_DATA_ALLOWED = 2;

    /**
     * Stored under KEY_SETUP_STATE; NONE shares the value 0 with VALUE_NOT_SET, so a missing key
     * reads as NONE.
     */
    public static final int VALUE_SETUP_STATE_NONE = 0;

    public static final int VALUE_SETUP_STATE_RECONFIGURED = 1;

    public static final int VALUE_SETUP_STATE_DATA_RECEIVED = 2;

    public static final int VALUE_SETUP_STATE_RECONFIGURED_DATA_FAILED = 3;

    /**
     * Written under KEY_VERSION on every save.
     */
    public static final int VALUE_VERSION = 2;

    /**
     * load and parse settings
     */
    private static SettingsData load(SharedPreferences settings) {
        // Missing keys fall back to null, false or VALUE_NOT_SET, so an empty preferences file
        // yields an all-default snapshot.
        final SettingsData data = new SettingsData();
        data.mCityId = settings.getString(KEY_CITYID, null);

        data.mLongitude = settings.getString(KEY_LONGITUDE, null);
        data.mLatitude = settings.getString(KEY_LATITUDE, null);

        data.mSetupState = settings.getInt(KEY_SETUP_STATE, VALUE_NOT_SET);
        data.mTemperatureUnit = settings.getString(KEY_UNIT_FORMAT, null);
        data.mShowRealFeel = settings.getBoolean(KEY_SHOW_REALFEEL, false);
        data.mUseMyLocation = settings.getBoolean(KEY_USE_MY_LOCATION, false);
        // cityName contains name city / region
        final String sLocation = settings.getString(KEY_LOCATION_TEXT, null);
        // A stored text of length 0 or 1 leaves both name and region null.
        if (sLocation != null && sLocation.length() > 1) {
            final int index = sLocation.indexOf('/');
            // index > 0 requires text before the slash, so a leading slash falls to the else
            // branch and the whole text becomes the name. The end index drops the character just
            // before the slash, matching the " / " separator save writes: in "Oslo / Viken" the
            // slash is at 5, giving "Oslo", and the region " Viken" trims to "Viken".
            if (index > 0) {
                data.mCityName = sLocation.substring(0, index - 1).trim();
                // A trailing slash, as in "Oslo /", leaves the region null.
                if (index + 1 < sLocation.length()) {
                    data.mCityRegion = sLocation.substring(index + 1).trim();
                }
            } else {
                data.mCityName = sLocation;
                data.mCityRegion = null;
            }
        }

        data.mCtaState = settings.getInt(KEY_CTA, VALUE_NOT_SET);
        data.mDataAllowed = settings.getInt(KEY_DATA_ALLOWED, VALUE_NOT_SET);
        data.mSystemLanguage = settings.getString(KEY_SYSTEM_LANGUAGE, null);
        return data;
    }

    /**
     * Like every getter here, it returns null, false or VALUE_NOT_SET until a snapshot exists.
     */
    public int getSetupState() {
        return this.mData != null ? this.mData.mSetupState : VALUE_NOT_SET;
    }

    public String getCityId() {
        return this.mData != null ? this.mData.mCityId : null;
    }

    public String getLatitude() {
        return this.mData != null ? this.mData.mLatitude : null;
    }

    public String getLongitude() {
        return this.mData != null ? this.mData.mLongitude : null;
    }

    public String getCityName() {
        return this.mData != null ? this.mData.mCityName : null;
    }

    public String getCityRegion() {
        return this.mData != null ? this.mData.mCityRegion : null;
    }

    public String getTemperatureUnit() {
        return this.mData != null ? this.mData.mTemperatureUnit : null;
    }

    public UUID getUuid() {
        return this.mClientId;
    }

    public boolean isShowRealFeel() {
        return this.mData != null ? this.mData.mShowRealFeel : false;
    }

    public boolean isUseMyLocation() {
        return this.mData != null ? this.mData.mUseMyLocation : false;
    }

    public int getCtaState() {
        return this.mData != null ? this.mData.mCtaState : VALUE_NOT_SET;
    }

    public int getDataAllowed() {
        return this.mData != null ? this.mData.mDataAllowed : VALUE_NOT_SET;
    }

    public String getSystemLanguage() {
        return this.mData != null ? this.mData.mSystemLanguage : null;
    }

    /**
     * Like the other setters, it changes nothing and returns false before a load or when the value
     * is unchanged. Otherwise it updates the snapshot, marks it dirty and returns true; the change
     * reaches disk only on save.
     */
    public boolean setSetupState(int setupState) {
        if (this.mData != null && setupState != this.mData.mSetupState) {
            this.mData.mSetupState = setupState;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setCityName(String cityName) {
        // SettingsData.equals treats two nulls as equal, so setting null over null is not a
        // change.
        if (this.mData != null && !SettingsData.equals(cityName, this.mData.mCityName)) {
            this.mData.mCityName = cityName;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setCityRegion(String cityRegion) {
        if (this.mData != null && !SettingsData.equals(cityRegion, this.mData.mCityRegion)) {
            this.mData.mCityRegion = cityRegion;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setCityId(String cityId) {
        if (this.mData != null && !SettingsData.equals(cityId, this.mData.mCityId)) {
            this.mData.mCityId = cityId;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setTemperatureUnit(String temperatureUnit) {
        if (this.mData != null && !SettingsData.equals(temperatureUnit, this.mData.mTemperatureUnit)) {
            this.mData.mTemperatureUnit = temperatureUnit;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setCtaState(int ctaState) {
        if (this.mData != null && ctaState != this.mData.mCtaState) {
            this.mData.mCtaState = ctaState;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setDataAllowed(int dataAllowed) {
        if (this.mData != null && dataAllowed != this.mData.mDataAllowed) {
            this.mData.mDataAllowed = dataAllowed;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    public boolean setSystemLanguage(String systemLanguage) {
        if (this.mData != null && !SettingsData.equals(systemLanguage, this.mData.mSystemLanguage)) {
            this.mData.mSystemLanguage = systemLanguage;
            this.mDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Uses apply, so the disk write happens asynchronously. Coordinates and the two boolean flags
     * are not written here and keep whatever the preferences already hold.
     */
    public void save(Context context) {
        if (this.mDirty) {
            final SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(context,
                    mClientId);
            final SharedPreferences.Editor edit = settings.edit();
            edit.putInt(KEY_VERSION, VALUE_VERSION);
            edit.putInt(KEY_SETUP_STATE, mData.mSetupState);
            // With useMyLocation only the name is stored, with no slash, so load reads it back as
            // the whole name with no region. Otherwise name and region are joined by " / " and a
            // missing part becomes empty text: name "Oslo" with no region saves as "Oslo / " and
            // loads back with an empty region.
            if (mData.mUseMyLocation) {
                edit.putString(KEY_LOCATION_TEXT, mData.mCityName != null ? mData.mCityName : "");
            } else {
                edit.putString(KEY_LOCATION_TEXT, (mData.mCityName != null ? mData.mCityName :"") + " / " +
                    (mData.mCityRegion != null ? mData.mCityRegion : ""));
            }
            edit.putString(KEY_CITYID, mData.mCityId);
            edit.putString(KEY_UNIT_FORMAT, mData.mTemperatureUnit);
            edit.putString(KEY_SYSTEM_LANGUAGE, mData.mSystemLanguage);
            edit.putInt(KEY_CTA, mData.mCtaState);
            edit.putInt(KEY_DATA_ALLOWED, mData.mDataAllowed);
            edit.apply();
            mDirty = false;
        }
    }

    /**
     * True when the client follows the device location, has a city id, or has both coordinates;
     * one coordinate alone is not enough. An unloaded Settings gives false, since its getters
     * return null and false.
     */
    public static boolean isLocationValid(Settings settings) {
        final String cityId = settings.getCityId();
        final String lat = settings.getLatitude();
        final String lng = settings.getLongitude();
        final boolean useMyLocation = settings.isUseMyLocation();
        return useMyLocation || cityId != null || (lat != null && lng != null);
    }

    @Override
    public String toString() {
        return this.mData != null ? ("WeatherSet[" + this.mData.mCityName + "]")
                : "WeatherSet - no location";
    }

    /**
     * Rebuilds the id from its text form, then the snapshot; the new object's dirty flag starts
     * false, so a received copy saves nothing until a setter changes a value.
     */
    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel in) {
            final Settings item = new Settings(UUID.fromString(in.readString()));
            item.mData = in.readParcelable(SettingsData.class.getClassLoader());
            return item;
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id travels as text and is parsed back with UUID.fromString on the reading side.
        dest.writeString(String.valueOf(this.mClientId));
        dest.writeParcelable(this.mData, flags);
    }

    /**
     * Plain holder of the loaded values; Settings reads and writes its private fields directly.
     */
    private static class SettingsData implements Parcelable {

        private int mSetupState;

        private String mCityId;

        private String mCityName;

        private String mCityRegion;

        private String mLatitude;

        private String mLongitude;

        private String mTemperatureUnit;

        private String mSystemLanguage;

        private boolean mShowRealFeel;

        private boolean mUseMyLocation;

        private int mCtaState;

        private int mDataAllowed;

        /**
         * Null-aware string comparison: two nulls match, while a null and a non-null do not.
         */
        private static boolean equals(String s1, String s2) {
            return s1 != null ? s1.equals(s2) : s2 == null;
        }

        /**
         * Field-by-field value comparison that updateSync uses to detect a changed disk copy. It
         * takes Object but does not override Object.equals or hashCode.
         */
        public boolean compare(Object o) {
            boolean result = false;
            if (o != null) {
                if (this == o) {
                    result = true;
                } else if (o instanceof SettingsData) {
                    final SettingsData other = (SettingsData) o;
                    if (this.mSetupState == other.mSetupState
                            && equals(this.mCityId, other.mCityId)
                            && equals(this.mCityName, other.mCityName)
                            && equals(this.mCityRegion, other.mCityRegion)
                            && equals(this.mLongitude, other.mLongitude)
                            && equals(this.mLatitude, other.mLatitude)
                            && equals(this.mTemperatureUnit, other.mTemperatureUnit)
                            && equals(this.mSystemLanguage, other.mSystemLanguage)
                            && this.mShowRealFeel == other.mShowRealFeel
                            && this.mUseMyLocation == other.mUseMyLocation
                            && this.mCtaState == other.mCtaState
                            && this.mDataAllowed == other.mDataAllowed) {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, since a Parcel is read
         * sequentially. Booleans travel as single bytes, and any non-zero byte reads as true.
         */
        public static final Parcelable.Creator<SettingsData> CREATOR = new Parcelable.Creator<SettingsData>() {
            @Override
            public SettingsData createFromParcel(Parcel in) {
                final SettingsData item = new SettingsData();
                item.mSetupState = in.readInt();
                item.mCityId = in.readString();
                item.mCityName = in.readString();
                item.mCityRegion = in.readString();
                item.mLatitude = in.readString();
                item.mLongitude = in.readString();
                item.mTemperatureUnit = in.readString();
                item.mSystemLanguage = in.readString();
                item.mShowRealFeel = in.readByte() != 0;
                item.mUseMyLocation = in.readByte() != 0;
                item.mCtaState = in.readInt();
                item.mDataAllowed = in.readInt();
                return item;
            }

            @Override
            public SettingsData[] newArray(int size) {
                return new SettingsData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mSetupState);
            dest.writeString(this.mCityId);
            dest.writeString(this.mCityName);
            dest.writeString(this.mCityRegion);
            dest.writeString(this.mLatitude);
            dest.writeString(this.mLongitude);
            dest.writeString(this.mTemperatureUnit);
            dest.writeString(this.mSystemLanguage);
            dest.writeByte((byte) (this.mShowRealFeel ? 0x01 : 0x00));
            dest.writeByte((byte) (this.mUseMyLocation ? 0x01 : 0x00));
            dest.writeInt(this.mCtaState);
            dest.writeInt(this.mDataAllowed);
        }
    }
}
