/*
 * Animates a thunderstorm as layered Image children: back clouds, four lightning bolts, one big
 * glow, front clouds and per-bolt highlights. Each layer sits at a negative vertical offset scaled
 * by the weather frame's height. The constructor loads and positions every image once. Each update
 * then reads the shared WeatherClock, may start one of four flashes at random, and fades each bolt
 * and its highlights from full to zero alpha over LIGHTNING_DURATION milliseconds. The clock must
 * be supplied through setClock before the first update, because the constructor never sets mClock.
 */
package com.sonyericsson.advancedwidget.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.Utils;
import com.sonyericsson.advancedwidget.weather.uicomponent.Component;
import com.sonyericsson.advancedwidget.weather.uicomponent.Image;

import java.util.Random;

public class Thunderstorm extends WeatherComponent {

    /**
     * Length of one flash fade in WeatherClock milliseconds; a bolt stamped at time t is fully
     * transparent from t + 333 on.
     */
    private static final int LIGHTNING_DURATION = 333;
    /**
     * Picks which of the four bolts fires; whether any bolt fires at all is decided separately
     * with Math.random in update.
     */
    private Random mRandom = new Random();
    /**
     * Start time of the latest flash for each bolt, slots 0 to 3 for mLightning1 to mLightning4.
     * Slots start at zero, so a bolt stays invisible until first triggered unless the clock reads
     * below 333.
     */
    private long[] mLightningTiming = new long[4];

    //Clouds
    private Image mCloudBack;
    /**
     * Lit back-cloud layers, the first driven by bolt 1 and the second by bolt 2; both stay at
     * alpha zero until their bolt flashes.
     */
    private Image mCloudBackHighlight1;
    private Image mCloudBackHighlight2;

    //Lightning
    private Image mLightning1;
    private Image mLightning2;
    private Image mLightning3;
    private Image mLightning4;
    /**
     * Glow whose alpha is set each update to the brightest of the four bolts.
     */
    private Image mBigLightningHighlight;
    /**
     * Chance of starting a new flash on one update call, always between 0 and 0.1.
     */
    private double mLightningRandomness;

    //Clouds and lightning front
    private Image mCloud;
    /**
     * Lit front-cloud layers, driven by bolts 3 and 4 respectively rather than by bolts 1 and 2.
     */
    private Image mCloudHighlight1;
    private Image mCloudHighlight2;
    /**
     * Local highlights, one per bolt in the same order as mLightning1 to mLightning4; highlights 1
     * and 2 share one drawable and 3 and 4 another.
     */
    private Image mLightningHighlight1;
    private Image mLightningHighlight2;
    private Image mLightningHighlight3;
    private Image mLightningHighlight4;

    /**
     * Constructor for Thunderstorm
     * @param context
     */
    public Thunderstorm(Context context, Component weatherFrame) {
        Resources r = context.getResources();
        Bitmap bitmap;

        // Offsets scale with the frame: for a frame 200 high, the back clouds land at y = -200 *
        // 0.395 = -79.
        mCloudBack = new Image(Utils.loadScaledBitmap(r, R.drawable.thunder_clouds_back), "Thunderstorm1");
        mCloudBack.setPosition(0, -weatherFrame.getHeight() * 0.395f);

        //Load highlights
        bitmap = BitmapFactory.decodeResource(r, R.drawable.thunder_clouds_back_highlight);
        // One decoded bitmap feeds both back highlights through two separate rescaleBitmap calls,
        // giving two Image objects whose alphas are set independently.
        mCloudBackHighlight1 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm2");
        mCloudBackHighlight1.setPosition(0, -weatherFrame.getHeight() * 0.395f);
        mCloudBackHighlight1.setAlpha(0);

        mCloudBackHighlight2 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm3");
        mCloudBackHighlight2.setPosition(0, -weatherFrame.getHeight() * 0.395f);
        mCloudBackHighlight2.setAlpha(0);

        //Load lightning flashes
        mLightning1 = new Image(Utils.loadScaledBitmap(r, R.drawable.lightning_01), "Thunderstorm4");
        mLightning1.setPosition(0, -weatherFrame.getHeight() * 0.279f);
        // Bolt 1 starts opaque here, but the first update recomputes every bolt's alpha from
        // mLightningTiming, so this value lasts only until then.
        mLightning1.setAlpha(255);
        mLightning2 = new Image(Utils.loadScaledBitmap(r, R.drawable.lightning_02), "Thunderstorm5");
        mLightning2.setPosition(0, -weatherFrame.getHeight() * 0.279f);
        mLightning2.setAlpha(0);
        mLightning3 = new Image(Utils.loadScaledBitmap(r, R.drawable.lightning_03), "Thunderstorm6");
        mLightning3.setPosition(0, -weatherFrame.getHeight() * 0.279f);
        mLightning3.setAlpha(0);
        mLightning4 = new Image(Utils.loadScaledBitmap(r, R.drawable.lightning_04), "Thunderstorm7");
        mLightning4.setPosition(0, -weatherFrame.getHeight() * 0.279f);
        mLightning4.setAlpha(0);
        mBigLightningHighlight = new Image(Utils.loadScaledBitmap(r, R.drawable.lightning_highlight_3), "Thunderstorm8");
        mBigLightningHighlight.setPosition(10, -weatherFrame.getHeight() * 0.372f);
        mBigLightningHighlight.setAlpha(0);

        //Load Clouds
        mCloud = new Image(Utils.loadScaledBitmap(r, R.drawable.thunder_clouds_front), "Thunderstorm9");
        mCloud.setPosition(30, -weatherFrame.getHeight() * 0.349f);

        //Load highlights
        bitmap = BitmapFactory.decodeResource(r, R.drawable.thunder_clouds_front_highlight);
        mCloudHighlight1 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm10");
        mCloudHighlight1.setPosition(30, -weatherFrame.getHeight() * 0.349f);
        mCloudHighlight1.setAlpha(0);

        mCloudHighlight2 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm11");
        mCloudHighlight2.setPosition(30, -weatherFrame.getHeight() * 0.349f);
        mCloudHighlight2.setAlpha(0);

        bitmap = BitmapFactory.decodeResource(r, R.drawable.lightning_highlight_2);
        mLightningHighlight1 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm12");
        mLightningHighlight1.setPosition(-40, -weatherFrame.getHeight() * 0.349f);
        mLightningHighlight1.setAlpha(0);
        mLightningHighlight2 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm13");
        mLightningHighlight2.setPosition(-40, -weatherFrame.getHeight() * 0.349f);
        mLightningHighlight2.setAlpha(0);

        bitmap = BitmapFactory.decodeResource(r, R.drawable.lightning_highlight_1);
        mLightningHighlight3 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm14");
        mLightningHighlight3.setPosition(40, -weatherFrame.getHeight() * 0.321f);
        mLightningHighlight3.setAlpha(0);
        mLightningHighlight4 = new Image(Utils.rescaleBitmap(bitmap), "Thunderstorm15");
        mLightningHighlight4.setPosition(40, -weatherFrame.getHeight() * 0.321f);
        mLightningHighlight4.setAlpha(0);

        //Add all images
        addChild(mCloudBack);
        addChild(mCloudBackHighlight1);
        addChild(mCloudBackHighlight2);
        addChild(mLightning1);
        addChild(mLightning2);
        addChild(mLightning3);
        addChild(mLightning4);
        addChild(mBigLightningHighlight);
        addChild(mCloud);
        addChild(mCloudHighlight1);
        addChild(mCloudHighlight2);
        addChild(mLightningHighlight1);
        addChild(mLightningHighlight2);
        addChild(mLightningHighlight3);
        addChild(mLightningHighlight4);
    }

    @Override
    public void update() {
        // All timing comes from the shared clock, so fades stop advancing while it is paused;
        // mClock is null until setClock is called.
        long time = mClock.getTime();

        //Reset alpha value of lightning highlight so it have the highest alpha value of the lightnings

        //The probability for a lightning will slowly transition between 0% and 10%
        mLightningRandomness = 0.05 + 0.05 * Math.cos(time
                * 1.0 / 1000.0 / 2.0);

        //Check if we should start a new lightning flash
        if (Math.random() < mLightningRandomness) {
            // The cosine argument is time / 2000, so the chance cycles every 2000 * 2π ≈ 12566 ms,
            // from 0.1 at time 0 to 0 near 6283 ms. The test runs once per update, so the real
            // flash rate also depends on how often update is called. Each index 0 to 3 is equally
            // likely, and restamping a bolt that is still fading restarts it at 255.
            int lightning = mRandom.nextInt(4);
            //Choose a random lightning flash
            switch (lightning) {
                case 0:
                    mLightningTiming[0] = time;
                    break;
                case 1:
                    mLightningTiming[1] = time;
                    break;
                case 2:
                    mLightningTiming[2] = time;
                    break;
                default:
                    mLightningTiming[3] = time;
                    break;
            }
        }

        //Update lightning flashes
        updateLightning1(time);
        // All four bolts must update before the maximum below, so that the big glow uses this
        // frame's alphas rather than last frame's.
        updateLightning2(time);
        updateLightning3(time);
        updateLightning4(time);

        //Update highlights
        //Set the alpha value of the big highlight to what ever lightning is the
        //brightest
        int val = mLightning1.getAlpha();
        // Example: bolt alphas 0, 170, 0 and 85 give val = 170.
        if (mLightning2.getAlpha() > val) {
            val = mLightning2.getAlpha();
        }
        if (mLightning3.getAlpha() > val) {
            val = mLightning3.getAlpha();
        }
        if (mLightning4.getAlpha() > val) {
            val = mLightning4.getAlpha();
        }
        mBigLightningHighlight.setAlpha(val);
    }

    /**
     * Lightning one alpha update
     * @param time current time
     */
    private void updateLightning1(long time) {
        //Fade out the first lightning flash
        int alpha = 0;
        // Linear fade: relTime 0 gives 255, and relTime 111 gives 255 - 28305 / 333 = 255 - 85 =
        // 170. From relTime 333 on, the branch is skipped and alpha stays 0. The product is
        // computed as a long and truncated by integer division.
        if (time < mLightningTiming[0] + LIGHTNING_DURATION) {
            long relTime = time - mLightningTiming[0];
            alpha = (int) (255 - 255 * relTime / LIGHTNING_DURATION);
        }
        // Bolt 1 drives local highlight 1 and back-cloud highlight 1 with the same alpha.
        mLightning1.setAlpha(alpha);
        mLightningHighlight1.setAlpha(alpha);
        mCloudBackHighlight1.setAlpha(alpha);
    }

    /**
     * Lightning two alpha update
     * @param time current time
     */
    private void updateLightning2(long time) {
        //Fade out the second lightning flash
        int alpha = 0;
        // Same fade as updateLightning1, using timing slot 1.
        if (time < mLightningTiming[1] + LIGHTNING_DURATION) {
            long relTime = time - mLightningTiming[1];
            alpha = (int) (255 - 255 * relTime / LIGHTNING_DURATION);
        }
        mLightning2.setAlpha(alpha);
        mLightningHighlight2.setAlpha(alpha);
        mCloudBackHighlight2.setAlpha(alpha);
    }

    /**
     * Lightning three alpha update
     * @param time current time
     */
    private void updateLightning3(long time) {
        //Fade out the third lightning flash
        int alpha = 0;
        // Same fade, using timing slot 2.
        if (time < mLightningTiming[2] + LIGHTNING_DURATION) {
            long relTime = time - mLightningTiming[2];
            alpha = (int) (255 - 255 * relTime / LIGHTNING_DURATION);
        }
        mLightning3.setAlpha(alpha);
        mLightningHighlight3.setAlpha(alpha);
        // Bolts 3 and 4 light the front-cloud highlights instead of the back-cloud ones.
        mCloudHighlight1.setAlpha(alpha);
    }

    /**
     * Lightning four alpha update
     * @param time current time
     */
    private void updateLightning4(long time) {
        //Fade out the fourth lightning flash
        int alpha = 0;
        // Same fade, using timing slot 3.
        if (time < mLightningTiming[3] + LIGHTNING_DURATION) {
            long relTime = time - mLightningTiming[3];
            alpha = (int) (255 - 255 * relTime / LIGHTNING_DURATION);
        }
        mLightning4.setAlpha(alpha);
        mLightningHighlight4.setAlpha(alpha);
        mCloudHighlight2.setAlpha(alpha);
    }
}
