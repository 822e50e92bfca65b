/*
 * Shows and edits the settings of one widget instance: its location, temperature unit, RealFeel
 * display and, in some setup states, permission to use data. The widget UUID comes from the intent
 * extra, and ServiceUtils supplies the SharedPreferences file for that UUID. onPreferenceChange
 * writes each edit to that file and sets "settingsChanged". The location and unit entries are
 * enabled only while both a connection is available and data use is allowed.
 * ConnectionStateManager reports availability between onResume and onPause, and onNewIntent
 * rebuilds the whole screen for the new intent's widget.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;
import com.sonyericsson.advancedwidget.weather.utils.ConnectionStateManager;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

/**
 * Main configuration Activity for the widget
 *
 */
public class MainConfigurationActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener,
        ConnectionStateManager.AvailabilityListener {

    private static final String PREFERENCE_UI_KEY_LOCATION = "locationUi";

    private static final String PREFERENCE_UI_KEY_FORMAT = "unitFormatUi";

    private static final String PREFERENCE_UI_KEY_ALLOW_DATA = "allowDataUi";

    private static final String PREFERENCE_UI_KEY_REALFEEL = "showRealFeelUi";

    /**
     * Extra added to the intent to suggest what widget uuid settings should be
     */
    public static final String INTENT_EXTRA_WIDGETID = "WidgetId";

    /**
     * Starts true, so the location and unit entries stay enabled until the manager reports no
     * connection.
     */
    private boolean mIsConnectionAvailable = true;

    private Preference mLocationPreference;

    private ListPreference mFormatPreference;

    private String mFormatValue;

    private SwitchPreference mRealFeelPreference;

    /**
     * Boxed, and unboxed in onSaveInstanceState, so it relies on setupPreferences having set it
     * during onCreate.
     */
    private Boolean mShowRealFeelValue;

    /**
     * Stays at its earlier value, or null, when the intent carries no widget extra.
     */
    private UUID mWidgetId;

    private SwitchPreference mAllowDataPreference;

    private boolean mAllowDataValue;

    private ConnectionStateManager mConnectionStateManager;

    private SharedPreferences mSettingsPreferences;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setTheme(R.style.ApplicationTheme);

        // disable the home button in the actionbar
        getActionBar().setHomeButtonEnabled(false);

        addPreferencesFromResource(R.xml.weater_preference);
        // The XML defines a "standardUi" entry that this screen always removes.
        getPreferenceScreen().removePreference(findPreference("standardUi"));
        mLocationPreference = findPreference(PREFERENCE_UI_KEY_LOCATION);
        mFormatPreference = (ListPreference) findPreference(PREFERENCE_UI_KEY_FORMAT);
        mRealFeelPreference = (SwitchPreference) findPreference(PREFERENCE_UI_KEY_REALFEEL);
        mAllowDataPreference = (SwitchPreference) findPreference(PREFERENCE_UI_KEY_ALLOW_DATA);

        // It is only created here; it is started and stopped by onResume and onPause.
        mConnectionStateManager = new ConnectionStateManager(this, this);
        setupPreferences();
    }

    private void setupPreferences() {
        String uuid = getIntent().getStringExtra(INTENT_EXTRA_WIDGETID);
        if (uuid != null) {
            mWidgetId = UUID.fromString(uuid);
        }

        // When called again from onNewIntent, this detaches the listener from the previous
        // widget's file so that it only follows the current one.
        if (mSettingsPreferences != null) {
            mSettingsPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        mSettingsPreferences = ServiceUtils.getSettingsSharedPreference(this, mWidgetId);

        String locationName = null;
        if (mSettingsPreferences.getBoolean("useMyLocation", false)) {
            locationName = getString(R.string.use_my_current_location);
        } else {
            locationName = mSettingsPreferences.getString("city", null);
        }

        // make sure we have a valid API location before showing that there is something in the UI
        String apiLocationName = mSettingsPreferences.getString("cityId", null);
        String apiLatitude = mSettingsPreferences.getString("latitude", null);
        String apiLongitude = mSettingsPreferences.getString("longitude", null);

        // The location counts as set only if it has a city id or both coordinates. For example,
        // with "cityId" null, a latitude present and "longitude" null, the name is cleared and the
        // summary shows the setup prompt.
        if (apiLocationName == null && (apiLatitude == null || apiLongitude == null)) {
            locationName = null;
        }

        setupLocation(locationName);

        mFormatValue = mSettingsPreferences.getString("unitFormat", null);
        if (mFormatValue == null) {
            // A widget with no stored unit shows the resource default, which is not written back
            // until the user picks a unit.
            mFormatValue = Utils.getDefaultTempUnitFormat(getResources());
        }
        setupFormat(mFormatValue);

        mShowRealFeelValue = mSettingsPreferences.getBoolean("showRealFeel",
                false);
        setUpRealFeel(mShowRealFeelValue);

        // The data switch appears only when "ctaState" is 2. "dataAllowed" uses 2 for allowed and
        // 1 for denied, the same values CtaDialogActivity writes, so a missing value (0) shows the
        // switch unchecked. In every other state data is treated as allowed and the switch is
        // hidden.
        if (mSettingsPreferences.getInt("ctaState", 0) == 2) {
            mAllowDataValue = mSettingsPreferences.getInt("dataAllowed", 0) == 2;
            // The switch is added back here because an earlier call for another intent may have
            // removed it.
            getPreferenceScreen().addPreference(mAllowDataPreference);
            mAllowDataPreference.setChecked(mAllowDataValue);
            mAllowDataPreference.setOnPreferenceChangeListener(this);
        } else {
            mAllowDataValue = true;
            getPreferenceScreen().removePreference(mAllowDataPreference);
        }

        mSettingsPreferences.registerOnSharedPreferenceChangeListener(this);
        // Runs last, because it needs the current data value and the location and format
        // preferences set above.
        updateEnabledSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setupPreferences reads the widget id from getIntent(), so the new intent has to be
        // stored first.
        setIntent(intent);
        setupPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConnectionStateManager.start();
    }

    @Override
    protected void onPause() {
        mConnectionStateManager.stop();
        // Close the unit format dialog if it is showing
        if (mFormatPreference != null) {
            Dialog dialog = mFormatPreference.getDialog();
            if (dialog != null) {
                // A dialog left open would still hold the old value after the activity returns.
                dialog.cancel();
            }
        }
        super.onPause();
    }

    private void setupLocation(String value) {
        mLocationPreference.setSummary(value == null ? getString(R.string.tap_to_setup_location)
                : value);
        mLocationPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent locationIntent = new Intent(MainConfigurationActivity.this,
                                LocationActivity.class);
                        // The location screen receives the same widget UUID, so its edits go to
                        // the same settings file and reach the summary through
                        // onSharedPreferenceChanged.
                        locationIntent.putExtra(INTENT_EXTRA_WIDGETID, mWidgetId.toString());
                        locationIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        MainConfigurationActivity.this.startActivity(locationIntent);
                        return true;
                    }
                });
    }

    private void setupFormat(String value) {
        // Labels and values are parallel arrays: index 0 is Celsius and index 1 is Fahrenheit.
        CharSequence[] labels = {
                getResources().getString(R.string.celsius),
                getResources().getString(R.string.fahrenheit)
        };
        CharSequence[] unitFormat = {
                "celsius",
                "fahrenheit"
        };
        mFormatPreference.setEntries(labels);
        mFormatPreference.setEntryValues(unitFormat);
        // Any stored value other than "fahrenheit" is shown and selected as Celsius.
        if ("fahrenheit".equals(value)) {
            mFormatPreference.setSummary(R.string.fahrenheit);
            mFormatPreference.setValue("fahrenheit");
        } else {
            mFormatPreference.setSummary(R.string.celsius);
            mFormatPreference.setValue("celsius");
        }
        mFormatPreference.setOnPreferenceChangeListener(this);
    }

    private void setUpRealFeel(boolean value) {
        String title = "RealFeel\u00AE";
        // In a right-to-left alphabet the registered mark goes in front of the name.
        if(BidiUtil.isRtlAlphabet(this)) {
            title = "\u00AERealFeel";
        }
        mRealFeelPreference.setTitle(title);
        mRealFeelPreference.setChecked(value);
        mRealFeelPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = true;
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        // Each branch writes through the current widget's editor, and returning true lets the
        // preference accept the new value.
        if (preference.equals(mFormatPreference)) {
            // We need to update the preferences manually when working with list preferences
            if (newValue.equals("celsius")) {
                mFormatPreference.setSummary(R.string.celsius);
                mFormatValue = (String) newValue;
            } else if (newValue.equals("fahrenheit")) {
                mFormatPreference.setSummary(R.string.fahrenheit);
                mFormatValue = (String) newValue;
            }
            // A value that is neither unit leaves mFormatValue unchanged, so the previous unit is
            // written again.
            editor.putString("unitFormat", mFormatValue);
            editor.putBoolean("settingsChanged", true);
            // Only a unit change resets "setupState" to 1.
            editor.putInt("setupState", 1);
            editor.apply();
        } else if (preference.equals(mRealFeelPreference) && newValue instanceof Boolean) {
            mShowRealFeelValue = (Boolean) newValue;
            editor.putBoolean("showRealFeel", mShowRealFeelValue);
            editor.putBoolean("settingsChanged", true);
            editor.apply();
        } else if (preference.equals(mAllowDataPreference) && newValue instanceof Boolean) {
            mAllowDataValue = (Boolean) newValue;
            // Uses the same 2/1 encoding that setupPreferences reads back.
            editor.putInt("dataAllowed", mAllowDataValue ? 2 : 1);
            editor.putBoolean("settingsChanged", true);
            editor.apply();
            // Turning data off disables the location and unit entries at once.
            updateEnabledSettings();
        } else {
            // Returning false rejects changes from any preference not handled above.
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("unitFormatValue", mFormatValue);
        // This unboxes the Boolean, so it needs mShowRealFeelValue to have been set.
        outState.putString("showRealFeelValue", Boolean.toString(mShowRealFeelValue.booleanValue()));
        outState.putBoolean(PREFERENCE_UI_KEY_ALLOW_DATA, mAllowDataValue);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keep the location summary in sync with the stored city name
        if (key.equals("city")) {
            // Only the "city" key is handled; changes to other keys leave the screen as it is.
            final String cityName = sharedPreferences.getString(key, null);
            mLocationPreference.setSummary(cityName != null ? cityName : "Tap to set up location");
        }
    }

    @Override
    public void onConnectionAvailability(boolean available) {
        // Only a real change in availability triggers a recompute, so repeated reports of the same
        // state do nothing.
        if (mIsConnectionAvailable != available) {
            mIsConnectionAvailable = available;
            updateEnabledSettings();
        }
    }

    private void updateEnabledSettings() {
        // Only the location and unit entries depend on this; the RealFeel and data switches stay
        // enabled in both cases.
        if (mIsConnectionAvailable && mAllowDataValue) {
            mLocationPreference.setEnabled(true);
            mFormatPreference.setEnabled(true);
        } else {
            mLocationPreference.setEnabled(false);
            mFormatPreference.setEnabled(false);
        }
    }
}
