/*
 * Lets the user look up a weather location by a typed search term, pick one of the matches, and
 * hand the pick to the preference change listener as a City. A button click sends the field text
 * to an AsyncTask that queries WeatherBroker while a spinner dialog shows. The result opens a
 * single-choice list, or a not-found toast if nothing matched. Picking stores the location id and
 * a "city / state" name in mCity, while later hand edits drop that id and notify again. The search
 * flag and focus survive a state save, and a search cut off by the save starts again when the view
 * is rebuilt.
 */
package com.sonyericsson.advancedwidget.weather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.weather.forecast.WeatherBroker;
import com.sonyericsson.advancedwidget.weather.forecast.WeatherLocation;

import java.util.Vector;

/**
 * This class is a designed to handle a preference city picker.
 */
public class CityPreference extends Preference implements View.OnClickListener, TextWatcher {

    private Button mSearchButton;

    /**
     * True until the field has once taken focus automatically in onCreateView; after that, a
     * rebuilt view takes focus only through mKeepFocus.
     */
    private boolean mTakeFocus = true;

    /**
     * Set from the saved state when the field had focus at save time, so the next onCreateView
     * focuses it again in any orientation; cleared once used.
     */
    private boolean mKeepFocus = false;

    private EditText mSearchField;

    /**
     * Last text seen by the watcher; it wins over the city name when onCreateView fills a new
     * field. Reset to null after a pick so the picked name is shown instead.
     */
    private String mEditedText;

    /**
     * Keeps the watcher from being added twice or removed when it is not attached.
     */
    private boolean isListeningToTextChange;

    /**
     * Current selection; mId is null when the name comes only from typed text. The outer class
     * writes both City fields directly.
     */
    private City mCity;

    private final Context mContext;

    private AlertDialog mPickDialog;

    private boolean mLocationSearch; // flag used to determine if we need to restart search

    private ProgressDialog mProgressDialog;

    /**
     * Non-null only while a search runs, and new requests are ignored while it is set;
     * onPostExecute, the spinner's cancel and dismiss listeners and doDestroy clear it.
     */
    private AsyncTask<Void, Void, Vector<WeatherLocation>> mWeatherBrokerAsyncTask;

    // Parcelable Constants Begin
    private static final String SAVE_SUPER_KEY = "super";

    private static final String SAVE_KEEP_FOCUS_KEY = "keepFocus";

    private static final String SAVE_SEARCHING_KEY = "searching";

    // Parcelable Constants End

    /**
     * Definition of a City class.
     */
    public static class City {

        /**
         * Both fields stay mutable because CityPreference rewrites them on pick, edit and state
         * save rather than building a new City.
         */
        private String mId;

        private String mName;

        /**
         * Public constructor.
         *
         * @param id the city Id.
         * @param name the city name.
         */
        public City(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

    }

    /**
     * Public constructor loading the City layout.
     * 
     * @param context The caller context
     * @param attrs The configured attributes
     */
    public CityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.search_page);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View root = super.onCreateView(parent);
        final int orientation =
                getContext().getResources().getConfiguration().orientation;

        // Detaches the watcher from the field of any earlier view. The new field gets the watcher
        // only at the end, so loading saved text here does not count as an edit.
        stopTextListening();
        mSearchField = (EditText)root.findViewById(R.id.searchText);
        // load saved search text, if it exists.
        if (mEditedText != null) {
            mSearchField.setText(mEditedText);
        } else if (mCity != null) {
            mSearchField.setText(mCity.mName);
        }

        mSearchButton = (Button)root.findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(this);

        // If we are restoring, and there is still a place to lookup, re-statrt lookup
        if (mLocationSearch && mCity != null) {
            // mCity.mName holds the field text copied in by onSaveInstanceState, so the same term
            // is searched again.
            requestWeatherBrokerLocations(mCity.mName);
        }
        // && binds tighter than ||, so focus is taken when mKeepFocus is set, or when not in
        // landscape, not yet auto-focused and no city id is chosen; both flags are then cleared.
        if (mKeepFocus
            || (orientation != Configuration.ORIENTATION_LANDSCAPE && mTakeFocus)
                && (mCity == null || mCity.mId == null)) {
            mTakeFocus = false;
            mKeepFocus = false;
            mSearchField.requestFocus();
        }
        // Forces the soft keyboard up the first time the field gains focus, then the listener
        // removes itself.
        mSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View focusView, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(mSearchField, InputMethodManager.SHOW_FORCED);
                    // Only show it once
                    mSearchField.setOnFocusChangeListener(null);
                }
            }
        });
        startTextListening();
        return root;
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        stopTextListening();
    }

    @Override
    public void onClick(View v) {
        String searchTerm = mSearchField.getEditableText().toString();

        // An empty field starts no search. The flag is what onSaveInstanceState saves to restart
        // the search later.
        if (searchTerm.length() > 0) {
            requestWeatherBrokerLocations(searchTerm);
            mLocationSearch = true;
        }
    }

    /**
     * Starts an asynchronous task to retrieve the search locations.
     *
     * @param searchTerm the searchTerm to look for.
     */
    private synchronized void requestWeatherBrokerLocations(final String searchTerm) {
        // A request made while a task is still running is dropped, so repeated clicks start only
        // one search.
        if (mWeatherBrokerAsyncTask == null) {
            mWeatherBrokerAsyncTask =
                    new AsyncTask<Void, Void, Vector<WeatherLocation>>() {

                        @Override
                        protected void onPreExecute() {
                            InputMethodManager inputManager =
                                    (InputMethodManager)mContext
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);

                            mProgressDialog = new ProgressDialog(mContext);
                            Resources r = mContext.getResources();
                            mProgressDialog.setMessage(r.getText(R.string.searching));
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Cancelling the spinner cancels the task, so AsyncTask skips
                            // onPostExecute and no results or toast appear, and it clears the
                            // search state.
                            mProgressDialog
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            if (mWeatherBrokerAsyncTask != null) {
                                                mWeatherBrokerAsyncTask.cancel(true);
                                            }
                                            mWeatherBrokerAsyncTask = null;
                                            mProgressDialog = null;
                                            mLocationSearch = false;
                                        }
                                    });
                            // Any dismissal, including those in onPostExecute and
                            // onSaveInstanceState, also resets the search state.
                            mProgressDialog
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            mWeatherBrokerAsyncTask = null;
                                            mProgressDialog = null;
                                            mLocationSearch = false;
                                        }
                                    });
                            mProgressDialog.show();
                        }

                        @Override
                        protected Vector<WeatherLocation> doInBackground(Void... params) {
                            Vector<WeatherLocation> locations = null;
                            try {
                                WeatherBroker broker = new WeatherBroker();
                                broker.setUnitFormat(0);
                                // Runs off the UI thread. A DataNotFoundException leaves locations
                                // null, which onPostExecute treats like an empty result.
                                locations = broker.getLocations(mContext.getResources(), searchTerm);
                            } catch (WeatherBroker.DataNotFoundException e) {
                                // this can be safely ignored already notified about via Null
                                // locations.
                            }
                            return locations;
                        }

                        @Override
                        protected void onPostExecute(Vector<WeatherLocation> locations) {
                            boolean showMessage = false;
                            // Results are shown only while the spinner is still up; otherwise they
                            // are dropped without a toast or list.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                showMessage = true;
                            }

                            // Null or empty gives the toast, which also keeps the pick dialog
                            // builder from getting an empty list.
                            if ((locations == null || locations.isEmpty()) && showMessage) {
                                Toast.makeText(mContext, R.string.not_found, Toast.LENGTH_LONG).show();
                            } else if (showMessage) {
                                mPickDialog = createPickSearchedLocationAlertDialog(locations);
                                mPickDialog.show();
                            }
                            mLocationSearch = false;
                            mWeatherBrokerAsyncTask = null;
                        }
                    }.execute();
        }
    }

    /**
     * Creates the City Chooser dialog for searched locations.
     *
     * @param locations the list of locations to choose from.
     * @return the created City Chooser dialog.
     */
    private AlertDialog createPickSearchedLocationAlertDialog(
            final Vector<WeatherLocation> locations) {

        // Entries are labelled by state only and the title is the first location's city, so the
        // list must hold at least one entry.
        CharSequence[] items = new CharSequence[locations.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = locations.get(i).getState();
        }

        String title = locations.get(0).getCity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        // No item is preselected (-1). Picking writes the id and a name such as "Springfield /
        // Ohio" into mCity, reusing the existing object when there is one.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                WeatherLocation location = locations.get(item);
                if (location != null) {
                    if (mCity == null) {
                        mCity =
                                new City(location.getId(), location.getCity() + " / "
                                        + location.getState());
                    } else {
                        mCity.mId = location.getId();
                        mCity.mName = location.getCity() + " / " + location.getState();
                    }
                    // mEditedText is cleared and the watcher detached while the field is
                    // rewritten, so the programmatic text is not recorded as typed text; then the
                    // listener gets the new City.
                    mEditedText = null;
                    stopTextListening();
                    mSearchField.setText(mCity.mName);
                    startTextListening();
                    cityChanged();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel_large),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Notify the change listeners the {@link City} has changed.
     */
    private void cityChanged() {
        // The boolean returned by callChangeListener is ignored, so mCity stays changed whatever
        // the listener answers.
        callChangeListener(mCity);
    }

    /**
     * Adds the text watcher to the search field, so it can notify the change listeners.
     * This method is thread safe.
     */
    private synchronized void startTextListening() {
        if (!isListeningToTextChange) {
            mSearchField.addTextChangedListener(this);
            isListeningToTextChange = true;
        }
    }

    /**
     * Removes the text watcher to the search field, so it won't notify the change listeners.
     * This method is thread safe.
     */
    private synchronized void stopTextListening() {
        if (isListeningToTextChange) {
            mSearchField.removeTextChangedListener(this);
            isListeningToTextChange = false;
        }
    }

    /**
     * Gets the current selected {@link City}.
     *
     * @return the actual selected city.
     */
    public City getCity() {
        return mCity;
    }

    /**
     * Sets the current selected {@link City}.
     * This method does not notify the change listeners.
     *
     * @param city the new selected city.
     */
    public void setCity(City city) {
        // When the watcher is attached, setText runs afterTextChanged, but the text equals
        // mCity.mName, so the id is kept and only mEditedText is updated.
        mCity = city;
        if (mSearchField != null && mCity != null && mCity.mName != null) {
            mSearchField.setText(mCity.mName);
        }
    }

    /*
     * @see
     * android.preference.Preference#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        if (mSearchField != null) {
            if (mCity != null) {
                // The typed text becomes the city name, creating an id-less City if there is none,
                // so onCreateView can show it and restart the search with it.
                mCity.mName = mSearchField.getEditableText().toString();
            } else {
                mCity = new City(null, mSearchField.getEditableText().toString());
            }
            bundle.putBoolean(SAVE_KEEP_FOCUS_KEY, mSearchField.hasFocus());
        }
        // The flags go into the bundle before the task is cancelled and the dialogs are dismissed,
        // because the spinner's dismiss listener resets mLocationSearch to false.
        bundle.putBoolean(SAVE_SEARCHING_KEY, mLocationSearch);
        bundle.putParcelable(SAVE_SUPER_KEY, superState);

        // A search in progress starts again from the saved flag in onCreateView; an open pick list
        // is not reopened.
        if (mWeatherBrokerAsyncTask != null) {
            mWeatherBrokerAsyncTask.cancel(true);
        }

        if (mPickDialog != null) {
            mPickDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        return bundle;
    }

    /*
     * @see android.preference.Preference#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. The search flag is dropped when mCity
        // has no name to search for.
        Bundle bundle = (Bundle)state;
        Parcelable superState = bundle.getParcelable(SAVE_SUPER_KEY);
        mKeepFocus = bundle.getBoolean(SAVE_KEEP_FOCUS_KEY);
        super.onRestoreInstanceState(superState);
        mLocationSearch = bundle.getBoolean(SAVE_SEARCHING_KEY);
        if (mCity == null || mCity.mName == null || mCity.mName.isEmpty()) {
            mLocationSearch = false;
        }
    }

    /**
     * To be called when the preference is destroy to try clean up things and release possible leaks.
     */
    public void doDestroy() {
        if (mWeatherBrokerAsyncTask != null) {
            mWeatherBrokerAsyncTask.cancel(true);
            mWeatherBrokerAsyncTask = null;
        }

        if (mPickDialog != null) {
            mPickDialog.dismiss();
            mPickDialog = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String editValue = s.toString();
        // Only a city with a chosen id is touched. Editing "Springfield / Ohio" to "Springfield"
        // renames it, drops the id and notifies, so the listener sees an unpicked City. Later
        // edits find mId null and only update mEditedText.
        if (mCity != null && mCity.mId != null) {
            if (!editValue.equals(mCity.mName)) {
                mCity.mName = editValue;
                // discard ID when the text is changed
                mCity.mId = null;
                cityChanged();
            }
        }
        mEditedText = editValue;
    }
}
