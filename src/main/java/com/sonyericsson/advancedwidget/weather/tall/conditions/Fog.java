package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The fog weather type: a tree line behind two fog banks that fade into each other and a thin
 * fog layer drifting sideways.
 */
public class Fog extends WeatherComponent {
    private Image mFogBank1;
    private Image mFogBank2;
    private Image mDrift;
    private int mYPos;

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     */
    public Fog(final Context context, final Component parent) {
        final Resources res = context.getResources();
        // Every layer uses this offset: its pivot sits 34.9% of the parent's height above this
        // component's pivot point. For a parent 400 high, -139.6 truncates to -139.
        mYPos = (int)(-(parent.getHeight() * .349f));
        final Image trees = new Image("Fog1", Utils.loadScaledBitmap(res, R.drawable.a_fog_trees));
        trees.setPosition(0, mYPos);
        mFogBank1 = new Image("Fog2", Utils.loadScaledBitmap(res, R.drawable.a_fog_01));
        mFogBank1.setPosition(0, mYPos);
        mFogBank2 = new Image("Fog3", Utils.loadScaledBitmap(res, R.drawable.a_fog_07));
        mFogBank2.setPosition(0, mYPos);
        mDrift = new Image("Fog4", Utils.loadScaledBitmap(res, R.drawable.a_fog_08));
        mDrift.setPosition(0, mYPos);
        // Children draw in the order added, so the trees stay under both banks and the drift over
        // them.
        addChild(trees);
        addChild(mFogBank1);
        addChild(mFogBank2);
        addChild(mDrift);
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // The two banks cross-fade with a period of about 9 seconds, so the fog always covers the
        // trees with one bank or the other.
        final int alpha = (int)((127 * Math.cos(time * 0.0007)) + 127);
        // alpha runs from 0 to 254, so the two banks' alphas always add up to 255.
        mFogBank1.setAlpha(alpha);
        mFogBank2.setAlpha(255 - alpha);

        // Two cosines with unrelated frequencies make the drift irregular, within about +/-40
        // scaled units; the layer sits 20 scaled units lower than the banks.
        final float scale = Utils.getCurrentScaleFactor();
        // At time 0 this is 30 - 10*cos(1), about 24.6.
        final float xPos = (float)(30 * Math.cos(0.0004 * time) - 10 * Math.cos(0.001 * time + 1));
        mDrift.setPosition(xPos * scale, mYPos + 20 * scale);
    }
}
