package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * The standard widget's settings screen, opened for one widget, searching through the weather
 * API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainConfigurationActivityTest {

    @Rule
    public final HomeScreen mHome = new HomeScreen();
    /**
     * The random UUID gives each test instance its own preferences file.
     */
    private final String mPreferencesId =
            MainConfigurationActivity.class.getCanonicalName() + ":" + UUID.randomUUID();
    private MainConfigurationActivity mActivity;

    @Test
    public void saveStoresTheFoundCityAndTheChoices() throws Exception {
        open();
        search("new");
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second search result, which the checks below expect to be New York with id
        // 200117.
        shadowOf(pick).clickOnItem(1);
        idle();
        // Index 1 is stored as fahrenheit and index 2 as 7200000, which is two hours in
        // milliseconds.
        choose("unitFormatUi", 1);
        choose("updateIntervalUi", 2);
        // Tapping this row turns showRealFeel from false to true, as checked below.
        HomeScreen.tapRow(mActivity, "showRealFeelUi");

        mActivity.findViewById(R.id.save_button).performClick();

        SharedPreferences prefs = prefs();
        assertEquals("200117", prefs.getString("cityId", null));
        assertEquals("New York / New York", prefs.getString("city", null));
        assertEquals("fahrenheit", prefs.getString("unitFormat", null));
        assertEquals("7200000", prefs.getString("updateInterval", null));
        assertTrue(prefs.getBoolean("showRealFeel", false));
        assertTrue(prefs.getBoolean("settingsChanged", false));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cancelKeepsTheStoredSettings() throws Exception {
        // commit writes synchronously, so the screen sees these values when it opens.
        prefs().edit().putString("cityId", "200103").putString("city", "Stockholm / Stockholm")
                .putString("unitFormat", "celsius").putString("updateInterval", "3600000")
                .commit();
        open();
        // A change made before Cancel, which must not reach the stored file.
        choose("unitFormatUi", 1);

        // Cancel is the button beside Save.
        ((ViewGroup) mActivity.findViewById(R.id.save_button).getParent()).getChildAt(1)
                .performClick();

        SharedPreferences prefs = prefs();
        assertEquals("200103", prefs.getString("cityId", null));
        assertEquals("celsius", prefs.getString("unitFormat", null));
        // Only saving sets settingsChanged; after Cancel the key is absent, not false.
        assertFalse(prefs.contains("settingsChanged"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void searchWithoutMatchSaysNotFound() throws Exception {
        open();
        search("atlantis");

        assertEquals(mActivity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        // No city was found, so Save stays disabled.
        assertFalse(mActivity.findViewById(R.id.save_button).isEnabled());
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                MainConfigurationActivity.class).putExtra("SharedPreferences", mPreferencesId);
        mActivity = Robolectric.buildActivity(MainConfigurationActivity.class, intent).setup()
                .get();
        // Runs what the activity posted while starting before the test goes on.
        idle();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(mPreferencesId,
                Context.MODE_PRIVATE);
    }

    /** Types the text into the city field, taps Search and waits for the answer. */
    private void search(String text) throws Exception {
        EditText field = mActivity.findViewById(R.id.searchText);
        field.setText(text);
        mActivity.findViewById(R.id.searchButton).performClick();
        // ProgressDialog extends AlertDialog, so the progress dialog alone does not end the wait.
        // The wait ends on a toast or on another alert dialog; frames fails with "timed out"
        // otherwise.
        mHome.frames(() -> ShadowToast.getLatestToast() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    }

    /** Taps the row of a list preference and picks the entry at index. */
    private void choose(String key, int index) {
        HomeScreen.tapRow(mActivity, key);
        // The latest alert dialog is the one the row tap just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
