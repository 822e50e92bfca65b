package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the launcher's advanced-widget API (the launcher is a host program and is not part
 * of this project). It holds only the members the widgets call or override.
 * <p>
 * The launcher calls {@link #attach} once, then init, onCreate, configure or customize, onStart,
 * onResume and onFocus, shows {@link #getContentView()}, and later onDefocus, onPause, onStop and
 * onDestroy.
 */
public abstract class AdvWidget {

    private Context mContext;
    private Activity mActivity;
    private UUID mId;

    /**
     * Called by the launcher before anything else.
     *
     * @param context A context of the widget's package.
     * @param activity The launcher activity that shows the widget.
     * @param id The id of this widget; the same every time this widget is created.
     */
    public final void attach(Context context, Activity activity, UUID id) {
        mContext = context;
        mActivity = activity;
        mId = id;
    }

    public Context getContext() {
        return mContext;
    }

    public UUID getId() {
        return mId;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * @param create True to get an empty node when none is saved yet.
     * @return The saved configuration of this widget, or null when none is saved and create is
     *         false.
     */
    public ConfigNode getConfig(boolean create) {
        Map<String, ?> saved = getConfigPreferences().getAll();
        if (saved.isEmpty() && !create) {
            return null;
        }
        ConfigNode node = new ConfigNode();
        for (Map.Entry<String, ?> entry : saved.entrySet()) {
            node.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return node;
    }

    public void saveConfig(ConfigNode config) {
        SharedPreferences.Editor editor = getConfigPreferences().edit().clear();
        for (Map.Entry<String, String> entry : config.getAttributes().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private SharedPreferences getConfigPreferences() {
        return mContext.getSharedPreferences("AdvWidget:" + mId, Context.MODE_PRIVATE);
    }

    /**
     * Gives the widget the launcher's side; called before configure or customize.
     */
    public void init(AdvWidgetHostProxy host) {
    }

    /**
     * Called when the user adds the widget.
     *
     * @return 1 when configured, -1 when it failed, 0 when the result follows later through
     *         {@link AdvWidgetHostProxy#onConfigured(int)}.
     */
    public int configure(Context hostContext) {
        return 1;
    }

    /**
     * Called instead of configure when the widget is placed with preset values.
     *
     * @return True if the values were taken.
     */
    public boolean customize(Bundle extras) {
        return true;
    }

    /**
     * The launcher's answer to {@link AdvWidgetHostProxy#showWidgetPicker}.
     */
    public void onWidgetPicked(int index) {
    }

    /**
     * The launcher's result of the configuration; 1 on success.
     */
    public void onConfigured(int code) {
    }

    public void onCreate(Context widgetContext) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * @return The view that the launcher shows for this widget.
     */
    public abstract View getContentView();
}
