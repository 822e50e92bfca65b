/*
 * A preference whose row is the fixed tip layout and which consumes every touch. onCreateView
 * returns a NoTouchView that inflates R.layout.tip into itself.
 */
package com.sonyericsson.advancedwidget.weather;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SetupTip extends Preference {

    public SetupTip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return new NoTouchView(getContext());
    }

    private static class NoTouchView extends LinearLayout {

        public NoTouchView(Context context) {
            super(context);
            inflate(context, R.layout.tip, this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true consumes each touch on the tip.
            return true;
        }
    }
}
