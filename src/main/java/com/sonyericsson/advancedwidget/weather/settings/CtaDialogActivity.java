package com.sonyericsson.advancedwidget.weather.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sonyericsson.advancedwidget.weather.R;
import com.velnenor.weatherservice.utils.ServiceUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * Simple Activity to provide an easy to use place to get a dialog box while we wait to get the
 * user setting themselves
 *
 */
public class CtaDialogActivity extends Activity {

    /**
     * Intent extra. Serializable class to call when allow button is clicked
     */
    public static final String INTENT_EXTRA_CLASS_TO_CALL_WHEN_ALLOW = "classToCallWhenAllow";

    /**
     * Intent extra. Serializable class to call when deny button is clicked
     */
    public static final String INTENT_EXTRA_CLASS_TO_CALL_WHEN_DENY = "classToCallWhenDeny";

    public static final String TAG = CtaDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The dialog stays up until the user taps a button, because a touch outside does not
        // dismiss it.
        setFinishOnTouchOutside(false);

        if (savedInstanceState == null) {
            CtaDialog ctaDialogFragment = CtaDialog.getInstance();
            ctaDialogFragment.show(getFragmentManager(), "cta_dialog_fragment");
        }
    }

    /**
     * Interprets the result of the dialog being answered and launches the appropriate next step.
     * Next step is configured in the intent of this activity.
     *
     * @param allow true if the user allows the weather widget to use data
     */
    public void handleDialogResponse(boolean allow) {
        // Without a widget UUID there are no settings to write to, so the activity just closes and
        // records no answer.
        String uuid = getIntent().getStringExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID);

        if (uuid == null) {
            Log.w(TAG, "No UUID was provided in the intent");
            finish();
            return;
        }
        SharedPreferences settingsPrefs = ServiceUtils.getSettingsSharedPreference(getBaseContext(),
                UUID.fromString(uuid));
        SharedPreferences.Editor editor = settingsPrefs.edit();
        // The stored value is 2 for allowed and 1 for denied, the same encoding
        // MainConfigurationActivity reads and writes.
        editor.putInt("dataAllowed", allow ? 2 : 1);
        // Setting setupState to 1 is the same write the unit format change makes, so both mark
        // that setup has moved on.
        editor.putInt("setupState", 1);
        editor.apply();

        // We got a click we need to launch the next thing
        Serializable plannedActivity;
        if (allow) {
            plannedActivity = getIntent().getSerializableExtra(
                    INTENT_EXTRA_CLASS_TO_CALL_WHEN_ALLOW);
        } else {
            plannedActivity = getIntent().getSerializableExtra(
                    INTENT_EXTRA_CLASS_TO_CALL_WHEN_DENY);
        }

        // The extra has to be a Class object; a missing or wrong-typed extra ends the flow after
        // the answer is saved.
        if (plannedActivity == null || !(plannedActivity instanceof Class)) {
            // Oops, nothing to do next, so let's get out of here
            finish();
            return;
        }

        Intent nextActivity = new Intent(this, (Class<?>)plannedActivity);
        nextActivity.putExtra(MainConfigurationActivity.INTENT_EXTRA_WIDGETID, uuid);
        // NEW_TASK starts the next screen in its own task, and EXCLUDE_FROM_RECENTS keeps it out
        // of the recent apps list.
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The finally block makes this activity finish whether or not the target activity could be
        // started.
        try {
            startActivity(nextActivity);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Activity not found exception");
        } finally {
            // We got where we wanted so we can leave
            finish();
        }
    }

    /**
     * Simple Fragment template that holds the dialog
     */
    public static class CtaDialog extends DialogFragment {

        /**
         * Use a getInstance to make sure users of this don't know too much. The button clicks
         * answer to the attached activity, which is also right for a fragment that the system
         * recreates.
         *
         * @return a CtaDialog
         */
        public static CtaDialog getInstance() {
            return new CtaDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.ctadialog, null);
            // A null-parent inflate is used because the AlertDialog becomes the view's container
            // through setView.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cta_dialog_title_note)
                    .setView(v)
                    .setPositiveButton(R.string.dialog_button_allow,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CtaDialogActivity) getActivity()).handleDialogResponse(true);
                                }
                            })
                    .setNegativeButton(R.string.dialog_button_deny,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CtaDialogActivity) getActivity()).handleDialogResponse(false);
                                }
                            }).create();
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            // need to do do stuff here overwise the dialog isn't yet instantiated
            TextView appAccess = (TextView)getDialog().findViewById(R.id.access_header);
            String app = getString(R.string.app_name);
            String appAccessHeader = getString(R.string.cta_dialog_app_access_header_txt,
                    app);

            if (appAccess != null) {
                appAccess.setText(appAccessHeader);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // If the dialog is cancelled no answer is saved and the hosting activity simply
            // closes.
            getActivity().finish();
        }

    }
}
