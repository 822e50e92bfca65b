/*
 * Lets the user choose the weather location for one widget: from the device position, from a text
 * search or from a list of recently used locations. The list holds a fixed "use my current
 * location" row followed by up to ten recent entries, which are read from their own shared
 * preferences file and sorted newest first. A text query runs a background lookup through
 * WeatherBroker and opens a pick dialog. Picking a result writes the city id and name into the
 * widget's settings and records it as recent. For the device position, onResume requests single
 * network and GPS fixes, and the listeners feed newLocationReceived, which keeps the most accurate
 * fix under mLocationsLock and wakes any task waiting on that lock. The consent dialog then
 * searches by coordinates, either at once or after a bounded wait.
 */
package com.sonyericsson.advancedwidget.weather.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.velnenor.weatherservice.forecast.AbstractWeatherBroker;
import com.velnenor.weatherservice.forecast.WeatherBroker;
import com.velnenor.weatherservice.forecast.WeatherLocation;
import com.velnenor.weatherservice.service.WeatherLocationManagerImpl;
import com.velnenor.weatherservice.settings.CtaUtils;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lets the user pick the location of the widget, either by the current
 * position, by a text search or from the recently used locations.
 */
public class LocationActivity extends ListActivity {

    /**
     * Log tag
     */
    public static final String TAG = LocationActivity.class.getSimpleName();

    /**
     * Shared preferences name
     */
    private static final String RECENT_LOCATION_SHAREDPREFERNCES =
            LocationActivity.class.getName() + ":RecentCity";
    /**
     * Maximum age in milliseconds of a last known location that is used directly
     */
    public static final int MAX_TIME_LOCATION_UPDATED = 1000 * 60 * 3;

    /**
     *  SharedPreferences key name for the version.
     *  This is used to reset the stored location if changing format.
     */
    private static final String RECENT_KEY_VERSION = "version";
    /**
     *  SharedPreferences key name prefix for the location name.
     *  The name saved is for example "Eskilstuna / SE"
     */
    private static final String RECENT_KEY_NAME_PREFIX = "recentName";
    /**
     *  SharedPreferences key name prefix for the id.
     */
    private static final String RECENT_KEY_ID_PREFIX = "recentId";
    /**
     *  SharedPreferences key name prefix for the timestamp.
     *  The timestamp is used when sorting the list
     */
    private static final String RECENT_KEY_TIMESTAMP_PREFIX = "recentTimestamp";

    /**
     * This constant value should be increased when a new format is saved.
     */
    private static final int RECENT_VALUE_VERSION = 1;

    /**
     * The maximum number of recent locations saved.
     */
    private static final int MAX_NUMBER_OF_RECENT = 10;

    /**
     * Total time in milliseconds to wait for a fix after the user allows the current location;
     * checked in rounds of LOCATION_MAX_WAIT_INTERVALL.
     */
    private static final long LOCATION_MAX_WAIT_TIMEOUT = 10000;
    private static final long LOCATION_MAX_WAIT_INTERVALL = 500;
    /**
     * Number of wait rounds: 10000 / 500 = 20, so the wait task gives up after about ten seconds.
     */
    private static final int LOCATION_MAX_WAIT_TIMES =
            (int) (LOCATION_MAX_WAIT_TIMEOUT / LOCATION_MAX_WAIT_INTERVALL);

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SEARCH = "search";
    private static final String KEY_MENU_EXPANDED = "menu_expanded";
    private static final String KEY_DATA_ALLOWED = "data_allowed";

    /**
     * Set in onCreateOptionsMenu, so both stay null until the menu has been created.
     */
    private SearchView mSearchView;
    private MenuItem mMenuItem;
    /**
     * Read from the "WidgetId" extra; it selects which widget's settings are read and written, and
     * stays null if the extra is absent.
     */
    private UUID mWidgetId;
    /**
     * Each pair is (city id, display name). Index 0 is the current location row with a null id;
     * updateList adds it first, and the recent locations follow.
     */
    private final ArrayList<Pair<String, String>> mListItems = new ArrayList<Pair<String, String>>();
    /**
     * Kept in fields so that cancelAllTasks can stop whichever tasks are running when the activity
     * stops.
     */
    private AsyncTask<String, Void, ArrayList<WeatherLocation>> mTextSearchTask;
    private AsyncTask<String, Void, WeatherLocation> mCoordinateSearchTask;
    private AsyncTask<Void, Void, Pair<String, String>> mWaitForLocationTask;
    /**
     * Set in each task's onPreExecute and cleared on completion or cancel; query submit and the
     * consent dialog check it so they do not start a second search while one is running.
     */
    private boolean mIsTaskInProgress;
    /**
     * Restored values, applied to the search view once the options menu exists.
     */
    private boolean mSavedStateMenuExpanded;
    private String mSavedStateSearchText;
    private ProgressDialog mProgressDialog;
    private AlertDialog mPickDialog;
    /**
     * When false, every list row is disabled and the search menu item is dimmed and disabled.
     */
    private boolean mDataAllowed;
    /**
     * Chooses between the consent dialog and the location disabled dialog when row 0 is clicked;
     * refreshed on resume, list rebuild and provider changes.
     */
    private boolean mIsUseMyLocationEnabled;

    private LocationManager mLocationManager;
    /**
     * Handles all access to the protected variables below
     */
    private final Object mLocationsLock = new Object();
    /**
     * Best coordinates so far, stored as strings; both are null until a fix is accepted.
     */
    private String mLatitude;
    private String mLongitude;
    /**
     * Accuracy in metres of the stored fix; Float.MAX_VALUE means no fix or unknown accuracy, so
     * any fix with accuracy replaces it.
     */
    private float mLocationAccuracy;
    /**
     * True while a single update request to that provider is pending; the wait task keeps waiting
     * only while one of these is true.
     */
    private boolean mIsUpdatingGpsPosition;
    private boolean mIsUpdatingNetworkPosition;
    private BroadcastReceiver mSettingsChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location);
        // The extra is optional; without it mWidgetId stays null.
        String extra = getIntent().getStringExtra("WidgetId");
        if (extra != null) {
            mWidgetId = UUID.fromString(extra);
        }

        // After recreation the search text, menu expansion and data permission come from the
        // bundle. On first start the menu opens expanded with an empty query.
        if (savedInstanceState != null) {
            mSavedStateSearchText = savedInstanceState.getString(KEY_SEARCH);
            mSavedStateMenuExpanded = savedInstanceState.getBoolean(KEY_MENU_EXPANDED);
            mDataAllowed = savedInstanceState.getBoolean(KEY_DATA_ALLOWED);
        } else {
            // Asked only on first creation, so the value cannot change while the user rotates or
            // recreates the activity.
            mDataAllowed = CtaUtils.isDataAllowed(this, mWidgetId);
            mSavedStateSearchText = "";
            mSavedStateMenuExpanded = true;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Reset before seeding so that a last known fix is accepted whatever its accuracy.
        mLocationAccuracy = Float.MAX_VALUE;
        WeatherLocationManagerImpl locationManager = new WeatherLocationManagerImpl(getBaseContext(), mLocationManager);
        // Uses a stored fix only if it is at most MAX_TIME_LOCATION_UPDATED old (1000 * 60 * 3 =
        // 180000 ms).
        Location lastLocation = locationManager.getLastKnownLocation(MAX_TIME_LOCATION_UPDATED);
        if (lastLocation != null) {
            // Seeding the coordinates here makes onResume skip the new provider requests, because
            // those are made only while latitude or longitude is null.
            newLocationReceived(lastLocation);
        }

        // Filled before the adapter is set so the first getCount already sees the recent entries.
        updateList();
        // The adapter reads mListItems directly, so any later rebuild of the list must be followed
        // by notifyDataSetChanged.
        setListAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout view = null;
                TextView text = null;
                // A recycled view is reused only if it is a LinearLayout with a listText TextView;
                // otherwise a new locationitem row is inflated.
                if (convertView != null && convertView instanceof LinearLayout) {
                    View child = convertView.findViewById(R.id.listText);
                    if (child != null && child instanceof TextView) {
                        text = (TextView) child;
                        view = (LinearLayout) convertView;
                    }
                }
                if (text == null) {
                    view = (LinearLayout) LayoutInflater.from(LocationActivity.this).inflate(
                            R.layout.locationitem, parent, false);
                    text = (TextView) view.findViewById(R.id.listText);
                }
                if (text != null) {
                    text.setText(mListItems.get(position).second);
                    // The greyed-out look follows isEnabled, which depends only on mDataAllowed.
                    text.setEnabled(isEnabled(position));
                }
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mListItems.get(position);
            }

            @Override
            public int getCount() {
                return mListItems.size();
            }

            @Override
            public boolean isEnabled(int position) {
                // Same answer for every row, including row 0, so no row can be clicked while data
                // use is not allowed.
                return mDataAllowed;
            }
        });
        setupProviderChangedReceiver();
    }

    private void setupProviderChangedReceiver() {
        // Registers at most once; the receiver lives until onDestroy unregisters it and sets the
        // field back to null.
        if (mSettingsChangeReceiver == null) {
            mSettingsChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) &&
                            mLocationManager != null) {
                        // Keeps the row 0 behaviour current when the user turns providers on or
                        // off while the activity is open.
                        mIsUseMyLocationEnabled = isAnyLocationProviderEnabled(mLocationManager);
                    }
                }
            };
            registerReceiver(mSettingsChangeReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    @Override
    protected void onResume() {
        synchronized (mLocationsLock) {
            // Provider requests are made only when no coordinates are known; a fix seeded in
            // onCreate or received before the last pause is kept.
            if (mLatitude == null || mLongitude == null) {
                mLatitude = null;
                mLongitude = null;
                mLocationAccuracy = Float.MAX_VALUE;
                if (mLocationManager != null) {
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // The flag is set before the request, so a wait task started before the
                        // callback arrives sees the update as pending.
                        mIsUpdatingNetworkPosition = true;
                        // A null looper makes the callback run on the calling thread, here the
                        // main thread.
                        mLocationManager.requestSingleUpdate(
                                LocationManager.NETWORK_PROVIDER, mNetworkListener,
                                null);
                    }
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mIsUpdatingGpsPosition = true;
                        mLocationManager.requestSingleUpdate(
                                LocationManager.GPS_PROVIDER, mGpsListener,
                                null);
                    }
                }
            }
        }
        // Provider settings may have changed while the activity was paused.
        mIsUseMyLocationEnabled = isAnyLocationProviderEnabled(mLocationManager);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mLocationManager != null) {
            // Stops both listeners. Clearing the flags and calling notifyAll then wakes a waiting
            // wait task, which sees no pending update and returns at once instead of waiting out
            // its 20 rounds.
            mLocationManager.removeUpdates(mGpsListener);
            mLocationManager.removeUpdates(mNetworkListener);
            synchronized (mLocationsLock) {
                mIsUpdatingGpsPosition = false;
                mIsUpdatingNetworkPosition = false;
                mLocationsLock.notifyAll();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cancelling runs each task's onCancelled, which clears mIsTaskInProgress; the dialogs are
        // then dismissed so none stays open after the activity stops.
        cancelAllTasks();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mPickDialog != null && mPickDialog.isShowing()) {
            mPickDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mSettingsChangeReceiver != null) {
            unregisterReceiver(mSettingsChangeReceiver);
            mSettingsChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that getIntent returns the new one; the widget id changes
        // only if the new intent carries one.
        setIntent(intent);
        String extra = getIntent().getStringExtra("WidgetId");
        if (extra != null) {
            mWidgetId = UUID.fromString(extra);
        }
        // The list is rebuilt and the adapter notified, and any old query text is cleared.
        updateList();
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        if (mSearchView != null) {
            mSearchView.setQuery(null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Up navigation opens MainConfigurationActivity for the same widget.
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above it if it is already in the task, and
        // this activity then finishes.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainConfigurationActivity.class);
            intent.putExtra("WidgetId", mWidgetId.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.locationactionbar, menu);
        mMenuItem = menu.findItem(R.id.menu_search);
        // The search item's action view is the SearchView; capitalised words suit place names.
        mSearchView = (SearchView) mMenuItem.getActionView();
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mSearchView.setQueryHint(getString(R.string.location_name));
        // Restores the expanded or collapsed state saved in the bundle, or expanded on first
        // start.
        if (mSavedStateMenuExpanded) {
            mMenuItem.expandActionView();
        } else {
            mMenuItem.collapseActionView();
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit while a task is running is ignored. Returning true marks the submit as
                // handled by this listener.
                if (!mIsTaskInProgress) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    mTextSearchTask = createTextSearchTask();
                    mTextSearchTask.execute(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling;
                // searching starts only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared and sets the query to the text restored at creation.
        mSearchView.setQuery(mSavedStateSearchText, false);
        // Without data permission the search item takes no input, loses focus, is disabled, and
        // its icon is drawn at alpha 90 of 255 instead of fully opaque.
        if (!mDataAllowed) {
            mSearchView.setInputType(InputType.TYPE_NULL);
            mSearchView.clearFocus();
            mMenuItem.setEnabled(false);
            mMenuItem.getIcon().setAlpha(90);
        } else {
            mMenuItem.getIcon().setAlpha(255);
        }
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 asks for consent if any provider is enabled, and otherwise offers the location
        // settings.
        if (position == 0) { //Use my location
            if (mIsUseMyLocationEnabled) {
                showConsentAlertDialog(this);
            } else {
                showLocationDisabled();
            }
        } else if (position < mListItems.size()) {
            Pair<String, String> pair = mListItems.get(position);
            saveLocationText(pair.second, pair.first);
            updateRecentLocations(this, pair.second, pair.first);
            SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(getBaseContext(), mWidgetId);
            Editor editor = settings.edit();
            // Written here as well because saveLocationText returns early when the id equals the
            // stored one; this makes sure the current location mode is still switched off in that
            // case.
            editor.putBoolean("useMyLocation", false);
            editor.apply();
            finish();
        }
    }

    /**
     * Creates the displayable string presenting the provided location.
     *
     * @param city The {@link WeatherLocation} that should be
     *            presented as text.
     * @return the properly formatted {@link CharSequence}
     */
    private static CharSequence getRegionText(WeatherLocation city) {
        // For example, country "SE" with no state gives "SE", and country "CA" with state
        // "Ontario" gives "CA (Ontario)"; an empty state adds nothing.
        String ret = "";
        if (city.getCountry() != null) {
            ret += city.getCountry();
        }
        if (city.getState() != null && !city.getState().equals("")) {
            ret += " (" + city.getState() + ")";
        }
        return ret;
    }

    /**
     * Creates a selection dialog based on the provided data.
     *
     * @param locations the locations that should be displayed
     * @param context the context in which the dialog should be available
     * @return the dialog created
     */
    private AlertDialog createPickSearchedLocationAlertDialog(final ArrayList<WeatherLocation> locations,
            final Context context) {
        // The title is the city name of the first result, and each item shows only its region
        // text; an empty list gives no items and no title.
        int number = locations.size();
        CharSequence[] textItems;
        String title;
        if (number > 0) {
            textItems = new CharSequence[number];
            title = locations.get(0).getCity();
        } else {
            textItems = new CharSequence[0];
            title = null;
        }

        for (int i = 0; i < textItems.length; i++) {
            textItems[i] = getRegionText(locations.get(i));
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(textItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Picking an item stores it as the widget location, records it as recent and
                // closes the activity.
                WeatherLocation city = locations.get(item);
                if (city != null) {
                    saveLocationText(city);
                    updateRecentLocations(LocationActivity.this, city);
                }
                dialog.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    private void showConsentAlertDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.usemylocationconsent_title);
        String message = getResources().getString(R.string.usemylocationconsent_message);
        String privacyPolicy = getResources().getString(R.string.usemylocationconsent_privacy);
        // The privacy text is formatted with an opening and a closing link tag as its two
        // arguments; Html.fromHtml then turns both paragraphs into styled text.
        privacyPolicy = String.format(privacyPolicy, new Object[]{
                "<a href=\"http://m.accuweather.com/en/privacy\">",
                "</a>"
            });
        Spanned html = Html.fromHtml("<p>" + message + "</p>" + "<p>" + privacyPolicy + "</p>");
        builder.setMessage(html);
        builder.setPositiveButton(R.string.dialog_button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Known coordinates go straight to the coordinate search; otherwise the wait task
                // waits for a fix first.
                if (!mIsTaskInProgress) {
                    String lati = mLatitude;
                    String longi = mLongitude;
                    if (lati != null && longi != null) {
                        LocationActivity.this.mCoordinateSearchTask = createCoordinatesSearchTask();
                        LocationActivity.this.mCoordinateSearchTask.execute(lati, longi);
                    } else {
                        LocationActivity.this.mWaitForLocationTask = createWaitForLocationTask();
                        LocationActivity.this.mWaitForLocationTask.execute((Void) null);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // no actions needed NOP
            }
        });
        // The message TextView exists only after show, so the LinkMovementMethod that makes the
        // link tappable is set afterwards.
        AlertDialog dialog = builder.show();
        View view = dialog.findViewById(android.R.id.message);
        if (view != null && view instanceof TextView) {
        ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Used for the current location path: it stores the resolved city, the raw coordinates and
     * useMyLocation true. Unlike saveLocationText, it writes even when the id is unchanged.
     */
    private void saveLocation(WeatherLocation city, String lat, String longitude) {
        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(getBaseContext(), mWidgetId);
        Editor editor = settings.edit();
        editor.putString("cityId", city.getId());
        editor.putString("city", city.getCity());
        editor.putString("latitude", lat);
        editor.putString("longitude", longitude);
        editor.putBoolean("useMyLocation", true);
        // Keeps an existing unit format; the resource default is written only when none is stored
        // yet.
        String unitFormatValue = settings.getString("unitFormat", null);
        if (unitFormatValue == null) {
            unitFormatValue = Utils.getDefaultTempUnitFormat(getResources());
        }
        editor.putString("unitFormat", unitFormatValue);
        // Both save paths set settingsChanged to true and setupState to 1.
        editor.putBoolean("settingsChanged", true);
        editor.putInt("setupState", 1);
        editor.apply();
    }

    private void saveLocationText(WeatherLocation city) {
        // Builds the "City / Region" name, for example "Eskilstuna / SE", the same format the
        // recent list stores.
        saveLocationText(city.getCity() + " / " + getRegionText(city),
                city.getId());
    }

    private void saveLocationText(String currentCity, String cityId) {
        SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(getBaseContext(), mWidgetId);
        // Choosing the city that is already stored writes nothing.
        if (settings.getString("cityId", "").equals(cityId)) {
            return;
        }
        Editor editor = settings.edit();
        // A text-chosen city has no coordinates, so any stored from the current location mode are
        // dropped.
        editor.remove("latitude");
        editor.remove("longitude");
        editor.putString("cityId", cityId);
        editor.putString("city", currentCity);
        editor.putBoolean("useMyLocation", false);
        String unitFormatValue = settings.getString("unitFormat", null);
        if (unitFormatValue == null) {
            unitFormatValue = Utils.getDefaultTempUnitFormat(getResources());
        }
        editor.putString("unitFormat", unitFormatValue);
        editor.putBoolean("settingsChanged", true);
        editor.putInt("setupState", 1);
        editor.apply();
    }

    /**
     * Updates the underlying storage of LRU for locations.
     *
     * @param context the context for current application
     * @param weatherLocation the weather location that should be recorded
     */
    private static void updateRecentLocations(Context context, WeatherLocation weatherLocation) {
        updateRecentLocations(
                context,
                weatherLocation.getCity() + " / " + getRegionText(weatherLocation),
                weatherLocation.getId());
    }

    /**
     * Updates the underlying storage of LRU for locations.
     *
     * @param context the context for current application
     * @param currentCity the name of the location to be saved
     * @param cityId the id of the location to be saved
     */
    private static void updateRecentLocations(Context context, String currentCity, String cityId) {
        // Slots are numbered 0 to 9 under the id, name and timestamp prefixes.
        SharedPreferences settings = context.getSharedPreferences(RECENT_LOCATION_SHAREDPREFERNCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();

        //Reuse the slot holding the same id, else the first free slot,
        //else the slot with the oldest timestamp

        int idx = -1;
        // idx always ends at 0 or above: in the first slot the id is either null, the same id, or
        // has a timestamp no greater than Long.MAX_VALUE.
        Map<String, ?> all = settings.getAll();
        // A missing version counts as current here, so a new, empty store is used as is and its
        // first free slot is 0.
        int version = getVersionSafe(all.get(RECENT_KEY_VERSION), RECENT_VALUE_VERSION);
        if (version == RECENT_VALUE_VERSION) {
            long oldestTimeStamp = Long.MAX_VALUE;
            for (int i = 0; i < MAX_NUMBER_OF_RECENT; i++) {
                String id = (String) all.get(RECENT_KEY_ID_PREFIX + i);
                if (id == null) {
                    idx = i;
                    break;
                } else {
                    // Reusing the same id's slot keeps one entry per location and only refreshes
                    // its timestamp.
                    if (isSame(id, cityId)) {
                        idx = i;
                        break;
                    }
                    long timeStamp = settings.getLong(RECENT_KEY_TIMESTAMP_PREFIX + i, Long.MAX_VALUE);
                    // With <=, ties go to the later slot. For example, with all ten slots full and
                    // slot 3 holding the smallest timestamp, slot 3 is overwritten.
                    if (timeStamp <= oldestTimeStamp) {
                        idx = i;
                        oldestTimeStamp = timeStamp;
                    }
                }
            } // for all entries
        } else {
            //Drop all entries
            editor.clear();
            idx = 0;
        }

        editor.putString(RECENT_KEY_ID_PREFIX + idx, cityId);
        editor.putString(RECENT_KEY_NAME_PREFIX + idx, currentCity);
        // The version is written with every entry, so a non-empty store in this format always
        // carries it.
        editor.putLong(RECENT_KEY_TIMESTAMP_PREFIX + idx, System.currentTimeMillis());
        editor.putInt(RECENT_KEY_VERSION, RECENT_VALUE_VERSION);
        editor.apply();
    }

    private static boolean isSame(String oldId, String compareId) {
        // Also matches when the stored id, after ServiceUtils.removeOldPrefix, equals the new id,
        // so such entries are reused and not duplicated.
        return oldId.equals(compareId)
                || ServiceUtils.removeOldPrefix(oldId).equals(compareId);
    }

    /**
     * Rebuilds the list items from the recently used locations, newest first.
     */
    private void updateList() {
        // Opened with MODE_MULTI_PROCESS, so values written by other processes are picked up on
        // read.
        SharedPreferences settings = getSharedPreferences(RECENT_LOCATION_SHAREDPREFERNCES,
                Context.MODE_MULTI_PROCESS);
        mListItems.clear();
        // Row 0 is always the current location entry with a null id, so onListItemClick can rely
        // on position 0.
        mListItems.add(new Pair<String, String>(null, getString(R.string.use_my_current_location)));
        mIsUseMyLocationEnabled = isAnyLocationProviderEnabled(mLocationManager);
        Map<String, ?> all = settings.getAll();
        // Unlike the writer, a missing version defaults to Integer.MAX_VALUE here, so an
        // unversioned store shows no recent entries.
        int version = getVersionSafe(all.get(RECENT_KEY_VERSION), Integer.MAX_VALUE);
        if (version == RECENT_VALUE_VERSION) {
            List<Pair<Long, Pair<String, String>>> recentList = new ArrayList<Pair<Long, Pair<String, String>>>();
            for (int i = 0; i < MAX_NUMBER_OF_RECENT; i++) {
                // Reading stops at the first empty slot, which works because the writer fills the
                // first free slot before any later one.
                String id = settings.getString(RECENT_KEY_ID_PREFIX + i, null);
                if (id != null) {
                    String name = settings.getString(RECENT_KEY_NAME_PREFIX + i, null);
                    long timeStamp = settings.getLong(RECENT_KEY_TIMESTAMP_PREFIX + i, Long.MAX_VALUE);
                    // Entries with an empty name or no timestamp are skipped without ending the
                    // loop.
                    if (name != null && name.length() != 0 && timeStamp != Long.MAX_VALUE) {
                        Pair<String, String> v = new Pair<String, String>(id, name);
                        recentList.add(new Pair<Long, Pair<String, String>>(timeStamp, v));
                    }
                } else {
                    //Note id's MUST be saved in order
                    break;
                }
            }
            Collections.sort(recentList, new Comparator<Pair<Long, Pair<String, String>>>() {

                @Override
                public int compare(Pair<Long, Pair<String, String>> lhs, Pair<Long, Pair<String, String>> rhs) {
                    // Arguments are swapped for descending order; timestamps 100, 300, 200 are
                    // listed as 300, 200, 100.
                    return Long.compare(rhs.first, lhs.first);
                }
            });
            for (Pair<Long, Pair<String, String>> recentPair : recentList) {
                mListItems.add(recentPair.second);
            }
        }
    }

    private static int getVersionSafe(Object version, int def) {
        // Any stored value that is not an Integer, including null, gives the caller's default.
        if (version != null && version instanceof Integer) {
            return (Integer) version;
        }
        return def;
    }

    private void cancelAllTasks() {
        if (mTextSearchTask != null) {
            // cancel(true) may interrupt the worker thread; each task's onCancelled clears
            // mIsTaskInProgress and dismisses the progress dialog.
            mTextSearchTask.cancel(true);
        }
        if (mCoordinateSearchTask != null) {
            mCoordinateSearchTask.cancel(true);
        }
        if (mWaitForLocationTask != null) {
            mWaitForLocationTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The search state is saved only once the menu exists; otherwise onCreate reads a null
        // query and a collapsed menu from the bundle.
        if (mSearchView != null && mMenuItem != null) {
            outState.putString(KEY_SEARCH, mSearchView.getQuery().toString());
            outState.putBoolean(KEY_MENU_EXPANDED, mMenuItem.isActionViewExpanded());
        }
        outState.putBoolean(KEY_DATA_ALLOWED, mDataAllowed);
        super.onSaveInstanceState(outState);
    }

    /**
     * @return a task used to get a list of {@link WeatherLocation} to pick from.
     */
    private AsyncTask<String, Void, ArrayList<WeatherLocation>> createTextSearchTask() {
        AsyncTask<String, Void, ArrayList<WeatherLocation>> task = new AsyncTask<String, Void, ArrayList<WeatherLocation>>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the work starts; cancelling the spinner with back
                // cancels the task.
                mIsTaskInProgress = true;
                mProgressDialog = new ProgressDialog(LocationActivity.this);
                mProgressDialog.setMessage(getResources().getText(R.string.searching));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }

            @Override
            protected ArrayList<WeatherLocation> doInBackground(String... text) {
                ArrayList<WeatherLocation> ret = null;
                String location;
                // A missing or empty query returns null without calling the broker.
                if (text != null && text.length > 0) {
                    location = text[0];
                } else {
                    location = null;
                }
                if (location != null && location.length() != 0) {
                    try {
                        AbstractWeatherBroker weatherManager;
                        weatherManager = new WeatherBroker(getBaseContext(), mWidgetId);
                        weatherManager.setUnitFormat(0);
                        // A DataNotFoundException leaves ret null, which onPostExecute shows as
                        // not found.
                        ret = weatherManager.getLocations(getResources(), location);
                    } catch (AbstractWeatherBroker.DataNotFoundException e) {
                        //Treated as no result
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(ArrayList<WeatherLocation> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Only a non-empty result opens the pick dialog. Null or empty shows the plain
                // not-found message, since searched is true.
                if (result != null && result.size() != 0) {
                    mPickDialog = createPickSearchedLocationAlertDialog(result, LocationActivity.this);
                    mPickDialog.show();
                } else {
                    showLocationNotFoundDialog(true);
                }
                mIsTaskInProgress = false;
            }

            @Override
            protected void onCancelled(ArrayList<WeatherLocation> object) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        };

        return task;
    }

    /**
     * @return a task used to get {@link WeatherLocation} matching the provided location
     */
    private AsyncTask<String, Void, WeatherLocation> createCoordinatesSearchTask() {
        AsyncTask<String, Void, WeatherLocation> task = new AsyncTask<String, Void, WeatherLocation>() {

            @Override
            protected void onPreExecute() {
                mIsTaskInProgress = true;
                mProgressDialog = new ProgressDialog(LocationActivity.this);
                mProgressDialog.setMessage(getResources().getText(R.string.searching));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }

            @Override
            protected WeatherLocation doInBackground(String... args) {
                // Expects latitude then longitude as decimal strings, which Double.valueOf parses;
                // a WeatherLocation stamped with the current time is then filled in by
                // updateLocationFromCoordinates.
                String llat = args[0];
                String llong = args[1];
                WeatherLocation ret;
                try {
                    AbstractWeatherBroker weatherManager;
                    weatherManager = new WeatherBroker(getBaseContext(), mWidgetId);
                    weatherManager.setUnitFormat(0);
                    ret = new WeatherLocation(Double.valueOf(llat), Double.valueOf(llong),
                                              System.currentTimeMillis());
                    weatherManager.updateLocationFromCoordinates(getResources(), ret);
                } catch (AbstractWeatherBroker.DataNotFoundException e) {
                    ret = null;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(WeatherLocation result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (result == null) {
                    showLocationNotFoundDialog(false);
                } else {
                    // Stores the resolved city with the activity's coordinate fields and closes
                    // the activity; without a result the location hint dialog may be shown.
                    saveLocation(result, mLatitude, mLongitude);
                    LocationActivity.this.finish();
                }
                mIsTaskInProgress = false;
            }

            @Override
            protected void onCancelled(WeatherLocation result) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        };

        return task;
    }

    /**
     * @return a task used to wait for location data
     */
    private AsyncTask<Void, Void, Pair<String, String>> createWaitForLocationTask() {
        AsyncTask<Void, Void, Pair<String, String>> task = new AsyncTask<Void, Void, Pair<String, String>>() {

            @Override
            protected void onPreExecute() {
                mIsTaskInProgress = true;
                synchronized (mLocationsLock) {
                    // The spinner appears only while a provider update is pending; otherwise
                    // doInBackground returns at once.
                    if (mIsUpdatingNetworkPosition || mIsUpdatingGpsPosition) {
                        mProgressDialog = new ProgressDialog(LocationActivity.this);
                        mProgressDialog.setMessage(getResources().getText(R.string.searching_for_location));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancel(true);
                            }
                        });
                        mProgressDialog.show();
                    }
                }
            }

            @Override
            protected Pair<String, String> doInBackground(Void... params) {
                Pair<String, String> ret = null;
                int counter = 0;
                // wait releases mLocationsLock, so newLocationReceived on the main thread can
                // store a fix and notifyAll. The loop ends on coordinates, on no pending update,
                // on cancellation, or after 20 rounds of 500 ms.
                synchronized (mLocationsLock) {
                    while (counter < LOCATION_MAX_WAIT_TIMES && !isCancelled()) {
                        String lati = mLatitude;
                        String longi = mLongitude;
                        if (lati != null && longi != null) {
                            ret = new Pair<String, String>(lati, longi);
                            break;
                        } else if (!mIsUpdatingNetworkPosition && !mIsUpdatingGpsPosition) {
                            ret = null;
                            break;
                        } else {
                            try {
                                // Any wakeup, timed or notified, counts as one round; an interrupt
                                // from cancel(true) is caught, and isCancelled then ends the loop.
                                mLocationsLock.wait(LOCATION_MAX_WAIT_INTERVALL);
                            } catch (InterruptedException e) {
                                //Survive
                            }
                            counter++;
                        }
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Pair<String, String> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mIsTaskInProgress = false;
                // Coordinates found go to the coordinate search.
                if (result != null) {
                    LocationActivity.this.mCoordinateSearchTask = createCoordinatesSearchTask();
                    LocationActivity.this.mCoordinateSearchTask.execute(result.first, result.second);
                } else {
                    mLocationAccuracy = Float.MAX_VALUE;
                    WeatherLocationManagerImpl locationManager = new WeatherLocationManagerImpl(getBaseContext(), mLocationManager);
                    // If waiting gave nothing, any last known fix is used whatever its age
                    // (Long.MAX_VALUE); only if none exists is the not-found dialog shown.
                    Location lastLocation = locationManager.getLastKnownLocation(Long.MAX_VALUE);
                    if (lastLocation != null) {
                        mLatitude = String.valueOf(lastLocation.getLatitude());
                        mLongitude = String.valueOf(lastLocation.getLongitude());
                        LocationActivity.this.mCoordinateSearchTask = createCoordinatesSearchTask();
                        LocationActivity.this.mCoordinateSearchTask.execute(mLatitude, mLongitude);
                    } else {
                        showLocationNotFoundDialog(false);
                    }
                }
            }

            @Override
            protected void onCancelled(Pair<String, String> result) {
                mIsTaskInProgress = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        };

        return task;
    }

    /**
     * Both listeners hand every fix to newLocationReceived; the fix's provider decides which
     * pending flag is cleared.
     */
    private LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            newLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationListener mNetworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            newLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void addSettingsAndCancelButtons(AlertDialog.Builder builder) {
        // Cancel just dismisses the dialog; Settings opens the system location source settings.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    private void showLocationNotFoundDialog(boolean searched) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the current location path (searched false) with network and GPS not both enabled
        // shows the high accuracy hint and a settings button; every other case shows a plain
        // not-found message.
        if (!searched && !isHighAccuracyLocationMode()) {
            builder.setTitle(R.string.not_found);
            builder.setMessage(R.string.hint_set_high_accuracy_location);
            addSettingsAndCancelButtons(builder);
        } else {
            builder.setMessage(R.string.not_found);
            builder.setNegativeButton(android.R.string.ok, null);
        }
        builder.show();
    }

    private boolean isHighAccuracyLocationMode() {
        // True only when both network and GPS providers are enabled.
        return mLocationManager != null
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showLocationDisabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_settings_disabled_title);
        builder.setMessage(R.string.dialog_location_settings_disabled_message);
        addSettingsAndCancelButtons(builder);
        builder.show();
    }

    private static boolean isAnyLocationProviderEnabled(LocationManager locationManager) {
        // A null manager counts as no provider enabled.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    private void newLocationReceived(Location location) {
        synchronized (mLocationsLock) {
            float accuracy;

            // A fix without accuracy counts as Float.MAX_VALUE, so it is taken only when no
            // coordinates are stored yet.
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            } else {
                accuracy = Float.MAX_VALUE;
            }

            // Smaller is better. With a stored 50 m fix, a 30 m fix replaces it and an 80 m fix is
            // ignored.
            if (accuracy < mLocationAccuracy || mLatitude == null) {
                mLatitude = Double.toString(location.getLatitude());
                mLongitude = Double.toString(location.getLongitude());
                mLocationAccuracy = accuracy;
            }
            String provider = location.getProvider();

            // The flag is cleared even when the fix was not kept, because the single update
            // request for that provider has been answered; notifyAll wakes the wait task to check
            // again.
            if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER)) {
                mIsUpdatingNetworkPosition = false;
                mLocationsLock.notifyAll();
            }
            if (provider != null && provider.equals(LocationManager.GPS_PROVIDER)) {
                mIsUpdatingGpsPosition = false;
                mLocationsLock.notifyAll();
            }
        }
    }
}
