/*
 * Shows one of two weather views inside a collapsed expandable widget, chosen by a style index
 * where 0 is wide and 1 is tall. The style comes from the host picker through onWidgetPicked, from
 * a "style" extra in customize, or from the saved "type" attribute in onCreate. setView builds the
 * view and sets the span and content, and save stores mStyle. Each lifecycle callback goes to the
 * superclass only in wide style, then to mView if it exists.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;
import com.sonyericsson.advancedwidget.framework.ConfigNode;
import com.sonyericsson.advancedwidget.weather.tall.TallWeatherWidgetView;
import com.sonyericsson.advancedwidget.weather.wide.WideWeatherCollapsedView;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.util.Worker;

public class SemcWidget extends CollapsedWidget {

    /**
     * Intent extra that holds the bundle for a special animation.
     */
    public static final String INTENT_ANIMATION_BUNDLE = "AnimationBundle";
    /**
     * Can be used if the intent values need to be shared through a file.
     */
    public static final String INTENT_SHARED_PREFERENCES = "SharedPreferences";

    //Animation bundle extras
    public static final String BUNDLE_ANIMATION_ID = "AnimationId";
    public static final String BUNDLE_ANIMATION_TIME = "AnimationTime";
    public static final String BUNDLE_ANIMATION_SEED = "AnimationSeed";

    /**
     * Picker index 0, the first title in configure, arrives here through onWidgetPicked.
     */
    private static final int WIDGET_WIDE = 0;

    private static final int WIDGET_TALL = 1;

    /**
     * Stays null until setView succeeds, and is null again after onDestroy, so every forwarding
     * call checks it first.
     */
    private WeatherWidgetView mView;

    /**
     * Set in init and used by configure and onWidgetPicked; cleared after picking or customizing,
     * so init must come before those calls.
     */
    private AdvWidgetHostProxy mHost;

    /**
     * Defaults to 0 (WIDGET_WIDE), so before any view is set the lifecycle callbacks still reach
     * the superclass.
     */
    private int mStyle;

    @Override
    public void init(AdvWidgetHostProxy host) {
        mHost = host;
    }

    @Override
    public int configure(Context context) {
        Resources res = getContext().getResources();
        String[] titles = new String[] {
                res.getString(R.string.subtitle_expandable_weather),
                res.getString(R.string.subtitle_standard_weather)
        };

        // The order of titles gives the index that onWidgetPicked later passes to setView.
        mHost.showWidgetPicker("com.sonyericsson.advancedwidget.weather",
                res.getString(R.string.picker_title), titles, null);
        return 0;
    }

    @Override
    public boolean customize(Bundle extras) {
        boolean accepted = false;

        try {
            // A missing or non-numeric "style" throws NumberFormatException and leaves accepted
            // false; "1", for example, selects the tall view.
            int config = Integer.valueOf(extras.getString("style"));
            accepted = setView(config);
        } catch (NumberFormatException e) {
        }

        if (accepted) {
            save();
        }

        // The host is dropped whether or not the style was accepted.
        mHost = null;
        return accepted;
    }

    @Override
    public void onWidgetPicked(int index) {
        if (setView(index)) {
            save();
            // Reports 1 on success and -1 when the index matched no style.
            mHost.onConfigured(1);
        } else {
            mHost.onConfigured(-1);
        }
        mHost = null;
    }

    @Override
    public void onConfigured(int code) {
        // Only code 1 persists the current style.
        if (code == 1) {
            save();
        }
    }

    @Override
    public void onCreate(Context context) {
        ConfigNode config = getConfig(false);
        if (config != null) {
            String viewConfig = config.getAttribute("type");

            if (viewConfig != null) {
                // An unknown stored value makes setView return false and leaves no view set.
                int intType = Integer.parseInt(viewConfig);
                setView(intType);
            }
        }

        super.onCreate(context);
    }

    @Override
    public void onStart() {
        // Only the wide style uses the base class lifecycle; the tall view gets only the forwarded
        // calls.
        if (mStyle == WIDGET_WIDE) {
            View top = getContentView();

            // Shows the content view again if it was hidden.
            if (top != null && top.getVisibility() != View.VISIBLE) {
                top.setVisibility(View.VISIBLE);
            }
            super.onStart();
        }

        if (mView != null) {
            mView.onStart();
        }
    }

    @Override
    public void onPause() {
        if (mStyle == WIDGET_WIDE) {
            super.onPause();
        }
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onFocus() {
        if (mStyle == WIDGET_WIDE) {
            super.onFocus();
        }
        if (mView != null) {
            mView.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        if (mStyle == WIDGET_WIDE) {
            super.onDefocus();
        }
        if (mView != null) {
            mView.onDefocus();
        }
    }

    @Override
    public void onResume() {
        if (mStyle == WIDGET_WIDE) {
            super.onResume();
        }
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mStyle == WIDGET_WIDE) {
            super.onStop();
        }
        if (mView != null) {
            mView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        Worker.clearPool(true);
        super.onDestroy();
        if (mView != null) {
            mView.onDestroy();
            // Cleared so that later calls skip the destroyed view.
            mView = null;
        }
    }

    private void save() {
        ConfigNode config = getConfig(true);
        // Stores the style as a decimal string under "type", the attribute that onCreate reads
        // back.
        config.setAttribute("type", Integer.toString(mStyle));
        saveConfig(config);
    }

    private boolean setView(int index) {
        // Key for the view, for example "<canonical class name>:7" for widget id 7.
        String intentExtra = MainConfigurationActivity.class.getCanonicalName() + ":" + getId();

        switch (index) {
            case WIDGET_WIDE:
                mView = new WideWeatherCollapsedView(this, intentExtra);
                // Wide view spans 4 by 1; tall view spans 2 by 3.
                setWidgetSpan(4, 1);
                break;
            case WIDGET_TALL:
                mView = new TallWeatherWidgetView(this, intentExtra);
                setWidgetSpan(2, 3);
                break;
            default:
                // Invalid index: mView, mStyle and the content view stay unchanged.
                return false;
        }
        // mStyle changes only after a valid view is built, so save never stores an unknown index.
        mStyle = index;
        setContentView(mView);
        return true;
    }

    @Override
    public void onRequest(long messageId, String intent, Bundle extras) {
        if (mView != null) {
            mView.onRequest(messageId, intent, extras);
        }
    }
}
