/*
 * Edits one widget's weather settings, kept in SharedPreferences whose name comes from the
 * launching intent's "SharedPreferences" extra. onCreate fills each setting from the saved
 * instance state first, then from those shared preferences, then from a default, and passes it to
 * the matching preference. onPreferenceChange copies user changes back into the fields, and the
 * save button is enabled only while the city has an id. Saving writes every setting plus a
 * settingsChanged flag, but only when a compared value differs from what is stored, then closes;
 * cancelling closes without writing.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.sonyericsson.advancedwidget.weather.utils.BidiUtil;

/**
 * The Main Preference Activity.
 */
public class MainConfigurationActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * Keys of the preference items looked up with findPreference; the widget's stored setting
     * names are separate strings.
     */
    private static final String PREFERENCE_UI_KEY_LOCATION = "locationUi";

    private static final String PREFERENCE_UI_KEY_FORMAT = "unitFormatUi";

    private static final String PREFERENCE_UI_KEY_UPDATE_INTERVAL = "updateIntervalUi";

    private static final String PREFERENCE_UI_KEY_REALFEEL = "showRealFeelUi";

    private CityPreference mCityPreference;

    private ListPreference mFormatPreference;

    private ListPreference mUpdatePreference;

    private CheckBoxPreference mRealFeelPreference;

    private Button mSaveButton;

    /**
     * Working copies of the settings; updateResult compares and writes these.
     */
    private CityPreference.City mCity;

    /**
     * Name of the SharedPreferences file for the widget being configured; null if the intent lacks
     * the extra.
     */
    private String mWidgetSharedPreferencesId;

    private String mFormatValue;

    private String mUpdateIntevalValue;

    private boolean mShowRealFeelValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ApplicationTheme);

        // Retrieve the id of the widget's shared preferences
        mWidgetSharedPreferencesId =
                getIntent().getStringExtra("SharedPreferences");

        // Setup the layout
        setContentView(R.layout.setup);
        addPreferencesFromResource(R.xml.weater_preference);
        // Shows the nested screen with key "standardUi" instead of the whole inflated hierarchy.
        setPreferenceScreen((PreferenceScreen) findPreference("standardUi"));

        SharedPreferences settings =
                getSharedPreferences(mWidgetSharedPreferencesId, Context.MODE_PRIVATE);

        boolean real_feel_restored = false;
        // Values from a recreated activity take priority; each one left null here falls through to
        // the stored value below.
        if (savedInstanceState != null) {
            String cityId = savedInstanceState.getString("cityId");
            String cityName = savedInstanceState.getString("cityName");
            // A City is rebuilt if either part was saved, so a typed name without an id survives
            // recreation.
            if (cityName != null || cityId != null) {
                mCity = new CityPreference.City(cityId, cityName);
            }
            mFormatValue =
                    savedInstanceState.getString("unitFormatValue");
            mUpdateIntevalValue =
                    savedInstanceState
                            .getString("updateIntervalValue");

            // RealFeel is saved as a string so that a missing value (null) can be told apart from
            // false; real_feel_restored records which case applied.
            String savedShowRealFeelValue =
                    savedInstanceState
                            .getString("showRealFeelValue");
            if (savedShowRealFeelValue != null) {
                mShowRealFeelValue = Boolean.valueOf(savedShowRealFeelValue);
                real_feel_restored = true;
            }
        }

        mSaveButton = (Button) findViewById(R.id.save_button);

        // Setup the city preference
        mCityPreference = (CityPreference) findPreference(PREFERENCE_UI_KEY_LOCATION);
        // Stored settings count only when both the id and the name exist.
        if (mCity == null) {
            // Let's try to restore the city earlier chosen
            String city_id = settings.getString("cityId", null);
            String city_name = settings.getString("city", null);
            if (city_id != null && city_name != null) {
                mCity = new CityPreference.City(city_id, city_name);
            }
        }

        // Here save needs both id and name, while onPreferenceChange later checks only the id.
        if ((mCity != null) && (mCity.getId() != null) && (mCity.getName() != null)) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
        // setCity does not notify listeners, so the button state has to be set above rather than
        // through onPreferenceChange.
        setupCity(mCity);

        // Setup the Temperature unit preference
        mFormatPreference = (ListPreference) findPreference(PREFERENCE_UI_KEY_FORMAT);
        if (mFormatValue == null) {
            // Let's try to restore the temperature unit earlier chosen
            mFormatValue =
                    settings.getString("unitFormat", null);
            if (mFormatValue == null) {
                // Fall back to the default value
                mFormatValue = getString(R.string.defaultTempUnit);
            }
        }
        // Hides any soft keyboard the city field left open when the unit list is clicked; the
        // other two items below do the same.
        mFormatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getListView().getApplicationWindowToken(),
                        0);
                return false;
            }
        });
        setupFormat(mFormatValue);

        // Setup the update interval preference
        mUpdatePreference = (ListPreference) findPreference(PREFERENCE_UI_KEY_UPDATE_INTERVAL);
        if (mUpdateIntevalValue == null) {
            // Let's try to restore the Update interval earlier chosen
            mUpdateIntevalValue =
                    settings.getString("updateInterval",
                            Integer.toString(3600000));
        }
        setupUpdateInterval(mUpdateIntevalValue);
        mUpdatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getListView().getApplicationWindowToken(),
                        0);
                return false;
            }
        });

        // Setup the update realfeel preference
        mRealFeelPreference = (CheckBoxPreference) findPreference(PREFERENCE_UI_KEY_REALFEEL);
        if (!real_feel_restored) {
            // Let's try to restore the show realfeel
            mShowRealFeelValue =
                    settings.getBoolean("showRealFeel", false);
        }
        setUpRealFeel(mShowRealFeelValue);
        mRealFeelPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getListView().getApplicationWindowToken(),
                        0);
                return false;
            }
        });
    }

    /**
     * Setups the City Preference.
     *
     * @param city the selected City.
     */
    private void setupCity(CityPreference.City city) {
        // Registers this activity so picks and edits of the city reach onPreferenceChange.
        mCityPreference.setCity(city);
        mCityPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Setups the Temperature unit preference.
     *
     * @param startValue the temperature unit selected.
     */
    private void setupFormat(String startValue) {
        // Setup the allowed values
        CharSequence[] entries =
                new CharSequence[] {
                        getResources().getString(R.string.celsius),
                        getResources().getString(R.string.fahrenheit)
                };
        CharSequence[] entryValues =
                new CharSequence[] {
                        "celsius",
                        "fahrenheit"
                };
        mFormatPreference.setEntries(entries);
        mFormatPreference.setEntryValues(entryValues);

        // Set default value for the preference
        if ("fahrenheit".equals(startValue)) {
            mFormatPreference.setSummary(R.string.fahrenheit);
            mFormatPreference.setValue("fahrenheit");
        } else {
            mFormatPreference.setSummary(R.string.celsius);
            mFormatPreference.setValue("celsius");
        }

        mFormatPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Setups the Update Interval preference.
     *
     * @param startValue the Update Interval selected.
     */
    private void setupUpdateInterval(String startValue) {
        // Setup the allowed values
        CharSequence[] entries = new CharSequence[] {
                getResources().getString(R.string.update_interval_option_30min),
                getResources().getString(R.string.update_interval_option_hour),
                getResources().getString(R.string.update_interval_option_2hours),
                getResources().getString(R.string.update_interval_option_4hours),
                getResources().getString(R.string.update_interval_option_6hours),
                getResources().getString(R.string.update_interval_option_12hours)
        };
        // Values pair with the labels above by position, e.g. 1800000 with the 30-minute label and
        // 43200000 with the 12-hour one.
        CharSequence[] entryValues = new CharSequence[] {
                Integer.toString(1800000),
                Integer.toString(3600000),
                Integer.toString(7200000),
                Integer.toString(14400000),
                Integer.toString(21600000),
                Integer.toString(43200000)
        };
        mUpdatePreference.setEntries(entries);
        mUpdatePreference.setEntryValues(entryValues);

        // Select the summary
        CharSequence summary = null;
        // Finds the label at the index of startValue; an unknown value such as "900000" falls back
        // to the second label and to "3600000".
        for (int x = 0; x < entryValues.length; x++) {
            if (entryValues[x].equals(startValue)) {
                summary = entries[x];
                break;
            }
        }
        if (summary == null) {
            // Fall back on the default value
            summary = entries[1];
            startValue = Integer.toString(3600000);
        }
        mUpdatePreference.setSummary(summary);

        // Set default value for the preference
        mUpdatePreference.setValue(startValue);

        mUpdatePreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Setups the real feel preference.
     *
     * @param startvalue whether RealFeel is shown.
     */
    private void setUpRealFeel(boolean startvalue) {
        String title = "RealFeel\u00AE"; // LTR for English and all other locales.

        if (BidiUtil.isRtlAlphabet(this)) {
            // Put the registered sign first for right-to-left alphabets.
            title = "\u00AERealFeel";
        }

        mRealFeelPreference.setTitle(title);
        mRealFeelPreference.setChecked(startvalue);
        mRealFeelPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A city counts as ready to save once it has an id. Typing in the field after a pick sends
        // a City whose id is null, which disables save again.
        if (preference.equals(mCityPreference)) {
            mCity = (CityPreference.City) newValue;
            if ((mCity != null) && (mCity.getId() != null)) {
                mSaveButton.setEnabled(true);
            } else {
                mSaveButton.setEnabled(false);
            }
        } else if (preference.equals(mFormatPreference)) {
            // Values other than the two units are ignored and leave mFormatValue unchanged.
            if (newValue.equals("celsius")) {
                mFormatPreference.setSummary(R.string.celsius);
                mFormatValue = (String) newValue;
            } else if (newValue.equals("fahrenheit")) {
                mFormatPreference.setSummary(R.string.fahrenheit);
                mFormatValue = (String) newValue;
            }
        } else if (preference.equals(mUpdatePreference)) {
            // Get the proper ui string for the display
            int index = 0;
            CharSequence[] values = mUpdatePreference.getEntryValues();
            CharSequence[] entries = mUpdatePreference.getEntries();
            // The summary shows the label at the same index as the new value; the value is stored
            // even when no entry matches.
            for (index = 0; index < values.length; index++) {
                if (values[index].equals(newValue)) {
                    mUpdatePreference.setSummary(entries[index]);
                    break;
                }
            }
            mUpdateIntevalValue = (String) newValue;
        } else if (preference.equals(mRealFeelPreference) && (newValue instanceof Boolean)) {
            mShowRealFeelValue = (Boolean) newValue;
        }
        // To tell caller that value has been retrieved within onPreferenceChange so that
        // it will persist it
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes the city from the preference, which may hold a City that never reached
        // onPreferenceChange, such as one it created during its own state save.
        CityPreference.City city = mCityPreference.getCity();
        outState.putString("unitFormatValue", mFormatValue);
        outState.putString("updateIntervalValue", mUpdateIntevalValue);
        outState.putString("cityId",
                city != null ? city.getId() : null);
        outState.putString("cityName",
                city != null ? city.getName() : null);
        // Written as a string so onCreate can detect its absence.
        outState.putString("showRealFeelValue",
                Boolean.toString(mShowRealFeelValue));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCityPreference != null) {
            // Cancels a running location search and closes its dialogs.
            mCityPreference.doDestroy();
        }
    }

    /**
     * On the click of the save button this callback is called.
     *
     * @param v the save button.
     */
    public void onSave(View v) {
        // Writes changes, if any, before closing.
        updateResult();
        finish();
    }

    /**
     * On the click of the cancel button this callback is called.
     *
     * @param v the cancel button.
     */
    public void onCancel(View v) {
        // Leaves the stored settings untouched.
        finish();
    }

    private void updateResult() {
        // Here we verify if there is any differences and update the result accordingly
        final SharedPreferences settings =
                getSharedPreferences(mWidgetSharedPreferencesId, Context.MODE_PRIVATE);
        // Without a city nothing is written, even if other settings changed.
        if (mCity != null) {
            // Missing stored strings read as "", so a first save finds a difference and writes
            // everything. For the city, only the id is compared, not the name.
            boolean updateWidget = !settings
                    .getString("unitFormat", "")
                    .equals(mFormatValue);
            updateWidget =
                    updateWidget
                            || (!settings.getString(
                                    "updateInterval", "")
                                    .equals(mUpdateIntevalValue));
            updateWidget =
                    updateWidget
                            || (!settings.getString("cityId", "")
                                    .equals(mCity.getId()));
            // For example, a stored false and a checked box make the equality false, so the
            // negation is true and the write happens.
            updateWidget = updateWidget
                        || (!(settings.getBoolean("showRealFeel",
                                    false) == mShowRealFeelValue));
            if (updateWidget) {
                // Apply the changes to the shared preferences
                SharedPreferences.Editor editor = settings.edit();
                // All five settings are written together, not just the changed ones, and commit
                // writes them synchronously.
                editor.putString("cityId", mCity.getId());
                editor.putString("city", mCity.getName());
                editor.putString("unitFormat", mFormatValue);
                editor.putString("updateInterval", mUpdateIntevalValue);

                editor.putBoolean("showRealFeel", mShowRealFeelValue);

                // Force an update for the widget
                editor.putBoolean("settingsChanged", true);
                editor.commit();
            }
        }
    }
}
