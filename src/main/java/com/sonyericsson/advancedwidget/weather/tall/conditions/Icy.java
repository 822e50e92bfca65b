package com.sonyericsson.advancedwidget.weather.tall.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;

/**
 * The icy weather type: ice stretched across the content width that shimmers slowly, with two
 * glints that light up in turn.
 */
public class Icy extends WeatherComponent {
    private static final int GLINT_DURATION = 3000;
    private Image mIce;
    private Image[] mGlint = new Image[2];

    /**
     * Default constructor.
     *
     * @param context the parent context.
     * @param parent the parent component.
     * @param contentWidth the width of the widget content, which the ice spans.
     */
    public Icy(final Context context, final Component parent, final int contentWidth) {
        final Resources res = context.getResources();
        final float yPos = -(parent.getHeight() * .349f);

        // The ice keeps its proportions while it is stretched to the content width.
        final Bitmap ice = BitmapFactory.decodeResource(res, R.drawable.a_ice_placeholder);
        // Integer arithmetic truncates the height, and Math.max keeps it at least 1 because
        // createScaledBitmap rejects a zero size. A 200x50 bitmap at width 480 gives 120.
        final int iceHeight = Math.max(1, ice.getHeight() * contentWidth / ice.getWidth());
        mIce = new Image("Icy1", Bitmap.createScaledBitmap(ice, contentWidth, iceHeight, true));
        mIce.setPosition(0, yPos);
        addChild(mIce);

        // The glints sit a quarter of the content width either side of the centre.
        mGlint[0] = new Image("Icy2", Utils.loadScaledBitmap(res, R.drawable.a_flake01));
        mGlint[0].setPosition(-contentWidth * 0.25f, yPos);
        mGlint[1] = new Image("Icy3", Utils.loadScaledBitmap(res, R.drawable.a_flake02));
        mGlint[1].setPosition(contentWidth * 0.25f, yPos);
        for (int i = 0; i < mGlint.length; i++) {
            // Glints start transparent until the first update.
            mGlint[i].setAlpha(0);
            addChild(mGlint[i]);
        }
    }

    @Override
    public void update() {
        final long time = mClock.getTime();
        // The ice stays between alpha 199 and 255, so it never fades away.
        mIce.setAlpha((int)((28 * Math.cos(time * 0.0005)) + 227));

        // Each glint rises to full alpha and back over GLINT_DURATION; the second runs half a
        // cycle behind the first, so one lights up while the other fades.
        for (int i = 0; i < mGlint.length; i++) {
            // i * GLINT_DURATION / 2 is 0 and then 1500. At time 0 the first glint is dark and the
            // second at full alpha. The time is taken as non-negative, so the remainder stays in
            // 0..2999.
            final long glintTime = (time + i * GLINT_DURATION / 2) % GLINT_DURATION;
            final float half = GLINT_DURATION / 2f;
            // A triangle wave: 0 at glintTime 0, 255 at 1500, and 127 at 750 after truncation.
            mGlint[i].setAlpha((int)(255 * (1 - Math.abs(glintTime - half) / half)));
        }
    }
}
