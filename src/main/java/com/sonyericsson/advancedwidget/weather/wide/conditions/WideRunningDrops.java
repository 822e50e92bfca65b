/*
 * Animates a row of drops that slide down the view, each leaving a stretched trail, with each
 * drop's motion computed from time alone. The constructor sizes bitmap tables for the enabled drop
 * sizes. onAddedTo seeds a Random with the given seed and lays out mNrOfDrops RunningDrop
 * children. onRecreate fills the shared drop and trail tables, and onRelease empties them. update
 * passes the current time to every child, which derives its sub-period, variant, position, alpha
 * and frame from that time, so the same seed, size and time give the same picture.
 */
package com.sonyericsson.advancedwidget.weather.wide.conditions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapUtils;

import java.util.Random;

/**
 * Wide drops that run down with a trail
 */
public class WideRunningDrops extends Component {

    private static final String TAG = WideRunningDrops.class.getSimpleName();
    private static final boolean PRINT_MEMORY_USAGE = false;
    private static final int NBR_BITMAPS = 9;
    /**
     * Alpha a drop holds between its fade-in and its fade-out.
     */
    private static final int MAX_ALPHA = 136;
    /**
     * Milliseconds over which a new drop's alpha rises from 0 to MAX_ALPHA.
     */
    private static final float DROP_FADE_IN_TIME = 100;
    /**
     * Milliseconds of fade-out after a drop passes half the parent's height.
     */
    private static final float DROP_FADE_OUT_TIME = 500;
    /**
     * Each drop's cycle is split into this many sub-periods, and each sub-period is a separate run
     * down the view.
     */
    private static final int NBR_SUB_PERIODS = 5;
    /**
     * Sub-period length for a random fraction f is 1225 + 3275 * f ms, so it lies in [1225, 4500).
     */
    private static final float MIN_SUB_PERIOD_TIME = 1225;
    private static final float MAX_SUB_PERIOD_TIME = 4500;
    /**
     * Scale of medium and small drop and trail bitmaps relative to the decoded ones, which big
     * drops use unscaled.
     */
    private static final float MEDIUM_SCALEFACTOR = 0.80f;
    private static final float SMALL_SCALEFACTOR = 0.60f;
    /**
     * Frames per sub-period: a frame lasts the sub-period length / 40 ms while the 9 bitmaps
     * cycle.
     */
    private static final int TARGET_FRAME_PER_PERIOD = 40;
    /**
     * Indexed [variant][frame] and shared by every RunningDrop. Variants come in pairs, the plain
     * one at an even index and its mirrored copy at the next odd one, ordered big, medium, small
     * for the enabled sizes.
     */
    private final Bitmap[][] mDrops;
    /**
     * One trail per variant, in the same order as mDrops.
     */
    private final Bitmap[] mTrails;
    private final boolean mBigDropsEnabled;
    private final boolean mMediumDropsEnabled;
    private final boolean mSmallDropsEnabled;
    private final int mNrOfDrops;
    private final Resources mRes;
    private Container mRunningDrops;
    private final int mSeed;

    public WideRunningDrops(Resources res, int nbrOfDrops, boolean small, boolean medium,
            boolean big, int seed) {
        mRes = res;
        mSeed = seed;
        mBigDropsEnabled = big;
        mSmallDropsEnabled = small;
        // Medium drops are switched on when neither big nor small is enabled, so there is at least
        // one variant pair.
        mMediumDropsEnabled = medium || !(mBigDropsEnabled || mSmallDropsEnabled);

        final int bigAndMediumVariants = (mBigDropsEnabled ? 2 : 0)
                + (mMediumDropsEnabled ? 2 : 0);
        final int smallVariants = mSmallDropsEnabled ? 2 : 0;
        final int nrDropVariants = bigAndMediumVariants + smallVariants;
        // Example: all three sizes give 6 variants; small and medium only give 4. The slots stay
        // null until onRecreate.
        mDrops = new Bitmap[nrDropVariants][NBR_BITMAPS];
        mTrails = new Bitmap[nrDropVariants];
        mNrOfDrops = nbrOfDrops;
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent(true);
        // Seeded, so the same seed gives each drop the same sub-period fractions. This holds only
        // while the five nextFloat calls per drop stay in this loop order.
        Random random = new Random(mSeed);

        // Runners
        mRunningDrops = new Container();
        addChild(mRunningDrops);
        mRunningDrops.setSize(getWidth(), getHeight());

        final float xRunnerArea = 0.95f * getWidth();
        final float yRunnerArea = 1.80f * getHeight();
        // Each drop's random x offset ranges over 80% of its share of the runner area.
        float spacing = 0.8f * xRunnerArea / mNrOfDrops;

        for (int i = 0; i < mNrOfDrops; i++) {
            float[] randomPeriodFractions = new float[NBR_SUB_PERIODS];
            for (int j = 0; j < NBR_SUB_PERIODS; j++) {
                randomPeriodFractions[j] = random.nextFloat();
            }
            RunningDrop drop = new RunningDrop(randomPeriodFractions, mDrops, mTrails, getHeight(),
                    spacing, yRunnerArea);
            // Drops sit at evenly spaced x from -0.5 to just under 0.5 times the runner area.
            // Example: width 1000 and 10 drops give an area of 950, x = -475, -380, ..., 380, and
            // up to 76 of extra x per drop.
            drop.setPosition((-0.5f + (float) i / mNrOfDrops) * xRunnerArea, 0);
            mRunningDrops.addChild(drop);
        }
    }

    @Override
    public void onDraw(Canvas canvas, float translationX, float translationY) {
        // Children draw themselves
    }

    /**
     * Clears every bitmap reference held by this layer and its children. It needs the children
     * built by onAddedTo, and they draw nothing until onRecreate refills the tables.
     */
    public void onRelease() {
        for (int j = 0; j < mDrops.length; j++) {
            Bitmap[] dropBitmaps = mDrops[j];
            for (int i = 0; i < NBR_BITMAPS; i++) {
                dropBitmaps[i] = null;
            }
        }
        for (int i = 0; i < mTrails.length; i++) {
            mTrails[i] = null;
        }

        for (int i = 0; i < mNrOfDrops; i++) {
            RunningDrop runningDrop = (RunningDrop) mRunningDrops.getChild(i);
            runningDrop.setBitmap(null);
            runningDrop.setTrail(null, false);
        }
    }

    /**
     * Decodes the nine frames and the trail once, then derives every other variant by scaling and
     * mirroring. It fills mDrops and mTrails in the same big, medium, small order the constructor
     * sized them for. Utils.checkInterrupt sits between the steps, so an InterruptedException from
     * it can leave the tables only partly filled.
     */
    public void onRecreate() throws InterruptedException {
        Bitmap smallTrail = BitmapUtils.decodeResource(mRes,
                R.drawable.w_rain_droplet_long_trail, 240);
        Bitmap[] runners = new Bitmap[NBR_BITMAPS];
        Utils.checkInterrupt();
        runners[0] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_01);
        Utils.checkInterrupt();
        runners[1] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_02);
        Utils.checkInterrupt();
        runners[2] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_03);
        Utils.checkInterrupt();
        runners[3] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_04);
        Utils.checkInterrupt();
        runners[4] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_05);
        Utils.checkInterrupt();
        runners[5] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_06);
        Utils.checkInterrupt();
        runners[6] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_07);
        Utils.checkInterrupt();
        runners[7] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_08);
        Utils.checkInterrupt();
        runners[8] = BitmapUtils.decodeResource(mRes, R.drawable.droplets_asset_09);
        // type is the plain slot of the current size, and type + 1 holds its mirrored copy.
        int type = 0;
        if (mBigDropsEnabled) {
            // Big drops use the decoded trail and frames unscaled.
            mTrails[type] = smallTrail;
            Utils.checkInterrupt();
            mTrails[type + 1] = BitmapUtils.createMirroredBitmap(mTrails[type]);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                mDrops[type][i] = runners[i];
                Utils.checkInterrupt();
                mDrops[type + 1][i] = BitmapUtils.createMirroredBitmap(mDrops[type][i]);
            }
            type += 2;
        }
        if (mMediumDropsEnabled) {
            Utils.checkInterrupt();
            mTrails[type] = BitmapUtils.createScaledBitmap(smallTrail, MEDIUM_SCALEFACTOR);
            Utils.checkInterrupt();
            mTrails[type + 1] = BitmapUtils.createMirroredBitmap(mTrails[type]);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                Utils.checkInterrupt();
                mDrops[type][i] = BitmapUtils.createScaledBitmap(runners[i], MEDIUM_SCALEFACTOR);
                Utils.checkInterrupt();
                mDrops[type + 1][i] = BitmapUtils.createMirroredBitmap(mDrops[type][i]);
            }
            type += 2;
        }
        if (mSmallDropsEnabled) {
            Utils.checkInterrupt();
            mTrails[type] = BitmapUtils.createScaledBitmap(smallTrail, SMALL_SCALEFACTOR);
            Utils.checkInterrupt();
            mTrails[type + 1] = BitmapUtils.createMirroredBitmap(mTrails[type]);
            for (int i = 0; i < NBR_BITMAPS; i++) {
                Utils.checkInterrupt();
                mDrops[type][i] = BitmapUtils.createScaledBitmap(runners[i], SMALL_SCALEFACTOR);
                Utils.checkInterrupt();
                mDrops[type + 1][i] = BitmapUtils.createMirroredBitmap(mDrops[type][i]);
            }
            type += 2;
        }

        // Gives each child a first frame and trail. Its next update picks the real variant, and
        // mDropType is still 0 here for a drop that has never been updated.
        for (int i = 0; i < mNrOfDrops; i++) {
            RunningDrop runningDrop = (RunningDrop) mRunningDrops.getChild(i);
            runningDrop.setBitmap(mDrops[runningDrop.mDropType][0]);
            runningDrop.setTrail(mTrails[0], false);
        }
    }

    public void update(long currentTime) {
        if (mRunningDrops != null) {
            final int nbrChildren = mRunningDrops.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                ((RunningDrop) mRunningDrops.getChild(i)).update(currentTime);
            }
        }
    }

    /**
     * One running drop. Its cycle has mNrOfSubPeriods sub-periods of fixed lengths taken from the
     * random fractions. Within each sub-period the drop slides down the full animation height at
     * constant speed while it cycles frames and fades in and out.
     */
    private static class RunningDrop extends Image {
        private final int mNrOfDropTypes;
        private final int mNrOfSubPeriods;
        /**
         * Cumulative end times of the sub-periods within one cycle; the last one equals
         * mPeriodLength.
         */
        private long[] mSubPeriodEndTimes;
        private long mPeriodLength;
        private long mSubPeriodLength;
        private long mFadeOffTime;
        private long mMillisPerFrame;
        private final float[] mRandomPeriodValues;
        private final float mParentHeightDiv2;
        private final Rect mTrailDestRect;
        private final Rect mTrailSrcRect;
        private final Bitmap[][] mDropBitmaps;
        /**
         * Offsets added to the layout position: mXT is fixed per sub-period, and mYT moves with
         * time.
         */
        private float mXT;
        private float mYT;
        private float mAnimationYOffset;
        private float mYTStart;
        private long mPeriod;
        private int mSubPeriod;
        private int mDropType;
        private float mAnimationAreaWidth;
        private float mAnimationAreaHeight;
        private Bitmap mTrail;
        private int mTrailWidth;
        private final Bitmap[] mTrailBitmaps;
        private float mTrailXOffset;
        private float mTrailYOffset;

        public RunningDrop(float[] randomPeriodValues, Bitmap[][] dropBitmapArrays,
                Bitmap[] trailBitmaps, float parentHeight, float animationAreaWidth,
                float animationAreaHeight) {
            mRandomPeriodValues = randomPeriodValues;
            mNrOfSubPeriods = mRandomPeriodValues.length;
            mSubPeriodEndTimes = new long[mNrOfSubPeriods];
            // -1 means no sub-period has been seen yet, so the first update always computes the
            // sub-period values.
            mPeriod = -1;
            mSubPeriod = -1;
            mAnimationAreaWidth = animationAreaWidth;
            mAnimationAreaHeight = animationAreaHeight;
            mDropBitmaps = dropBitmapArrays;
            mTrailBitmaps = trailBitmaps;
            mNrOfDropTypes = dropBitmapArrays.length;
            mTrailDestRect = new Rect();
            mTrailSrcRect = new Rect();
            mParentHeightDiv2 = parentHeight / 2;
        }

        /**
         * Stores the trail and its sizes. With a null trail only mTrail changes and the old
         * offsets stay. The source rectangle covers the whole bitmap, and draw sets the
         * destination each frame.
         */
        private final void setTrail(Bitmap trail, boolean flip) {
            mTrail = trail;
            if (mTrail != null) {
                final int trailWidth = mTrail.getWidth();
                mTrailWidth = trailWidth;
                // Mirrored trails sit 2.3 trail widths right of the drop's x, and plain ones sit
                // 1.1 widths right.
                mTrailXOffset = (flip ? 2.3f : 1.1f) * mTrail.getWidth();
                mTrailYOffset = 0.1f * mTrail.getHeight();
                mTrailDestRect.left = 0;
                mTrailDestRect.right = trailWidth;
                mTrailSrcRect.left = 0;
                mTrailSrcRect.right = trailWidth;
                mTrailSrcRect.top = 0;
                mTrailSrcRect.bottom = mTrail.getHeight();
            }
        }

        @Override
        public void onAddedTo(Component parent) {
            // Example: fractions 0 and 0.5 give sub-periods of 1225 and 2862 ms (2862.5
            // truncated), so the first two end times are 1225 and 4087.
            mPeriodLength = 0;
            for (int i = 0; i < mNrOfSubPeriods; i++) {
                final long subPeriodLength = (long) (MIN_SUB_PERIOD_TIME + (MAX_SUB_PERIOD_TIME - MIN_SUB_PERIOD_TIME)
                        * mRandomPeriodValues[i]);
                mPeriodLength += subPeriodLength;
                mSubPeriodEndTimes[i] = mPeriodLength;
            }
            // Centre of the start heights that update picks.
            mAnimationYOffset = -0.40f * mAnimationAreaHeight;
        }

        public final void update(long currentTime) {
            // mPeriodLength is 0 until onAddedTo has run, so update must not be called before that
            // or the long division throws.
            final long period = currentTime / mPeriodLength;
            final long currentPeriodTime = currentTime % mPeriodLength;
            long currentSubPeriodTime = currentPeriodTime;
            long subPeriodStartTime;
            int currentSubPeriod = 0;
            // Find the current sub period and sub period time
            for (int j = 0; j < mNrOfSubPeriods; j++) {
                // currentPeriodTime is below the last end time, so a sub-period is always found.
                // The time is then made relative to that sub-period's start.
                if (currentPeriodTime < mSubPeriodEndTimes[j]) {
                    currentSubPeriod = j;
                    if (j > 0) {
                        currentSubPeriodTime -= mSubPeriodEndTimes[j - 1];
                    }
                    break;
                }
            }
            // Per-sub-period values are recomputed only when the sub-period or the cycle changes,
            // and are then reused on the following frames.
            if (mSubPeriod != currentSubPeriod || mPeriod != period) {
                // Update sub period parameters
                subPeriodStartTime = period * mPeriodLength
                        + (currentSubPeriod > 0 ? mSubPeriodEndTimes[currentSubPeriod - 1] : 0);
                mSubPeriodLength = currentSubPeriod > 0 ? mSubPeriodEndTimes[currentSubPeriod]
                        - mSubPeriodEndTimes[currentSubPeriod - 1]
                        : mSubPeriodEndTimes[currentSubPeriod];
                // Variant, start height and x all come from the absolute start time, so they vary
                // between runs without extra random state. Odd variants are the mirrored ones, so
                // their trail is flipped. Example with 6 variants and a start of 3000 ms: 3000 % 6
                // = 0, the plain big drop.
                mDropType = (int) (subPeriodStartTime % mNrOfDropTypes);
                setTrail(mTrailBitmaps[mDropType], mDropType % 2 != 0);
                // Start height lies in [offset - 0.2 H, offset + 0.2 H), which is -0.6 H to -0.2 H
                // with H the animation height. For a start of 3000, 3000 % 1499 = 2 puts it near
                // -0.6 H.
                mYTStart = mAnimationYOffset + 0.40f * mAnimationAreaHeight
                        * ((subPeriodStartTime % 1499) / 1499.0f - 0.5f);
                // The x offset lies in [0, area width). For a start of 3000, 3000 % 997 = 9 gives
                // 9/997 of the width.
                mXT = mAnimationAreaWidth * (subPeriodStartTime % 997) / 997.0f;
                mPeriod = period;
                mSubPeriod = currentSubPeriod;
                // Solves mYTStart + t / length * H = half the parent height for t, so the fade-out
                // begins when the drop reaches that height.
                mFadeOffTime = (long) (mSubPeriodLength
                        * (mParentHeightDiv2 - mYTStart) / mAnimationAreaHeight);
                // Example: a 1225 ms sub-period gives 30 ms per frame. The floor of 1 keeps the
                // frame division below from dividing by zero.
                mMillisPerFrame = mSubPeriodLength / TARGET_FRAME_PER_PERIOD;
                if (mMillisPerFrame == 0) {
                    mMillisPerFrame = 1;
                }
            }

            // Alpha ramps linearly to MAX_ALPHA over the first 100 ms and then holds. After
            // mFadeOffTime, setAlphaf gets a value falling from 1 to 0 over DROP_FADE_OUT_TIME,
            // and after that the alpha stays 0.
            if (currentSubPeriodTime < DROP_FADE_IN_TIME) {
                setAlpha((int) (MAX_ALPHA * currentSubPeriodTime / DROP_FADE_IN_TIME));
            } else if (currentSubPeriodTime > mFadeOffTime + DROP_FADE_OUT_TIME) {
                setAlpha(0);
            } else if (currentSubPeriodTime > mFadeOffTime) {
                setAlphaf(1.0f - (currentSubPeriodTime - mFadeOffTime) / DROP_FADE_OUT_TIME);
            } else {
                setAlpha(MAX_ALPHA);
            }
            // The drop moves the whole animation height in each sub-period, at constant speed.
            mYT = mYTStart + (float) currentSubPeriodTime / mSubPeriodLength * mAnimationAreaHeight;
            // Example: 500 ms into a sub-period with 50 ms per frame gives frame 10 % 9 = 1.
            int imageSeq = (int) (currentSubPeriodTime / mMillisPerFrame) % NBR_BITMAPS;
            if (imageSeq < 0) {
                imageSeq = -imageSeq;
            }
            mBitmap = mDropBitmaps[mDropType][imageSeq];
        }

        @Override
        public final void draw(Canvas canvas, float translationX, float translationY) {
            // Nothing is drawn while the frame tables are empty, that is before onRecreate or
            // after onRelease.
            if (mBitmap == null) {
                return;
            }
            float xDrawTarget = mX + translationX + mXT;
            float yDrawTarget = mY + translationY + mYT;
            // The trail spans from the drop's start height down to its current height and is
            // stretched from the full source bitmap. It is drawn before the drop, so the drop lies
            // over it.
            final int xMirroredxOffsetLeft = (int) (mTrailXOffset + xDrawTarget);
            mTrailDestRect.left = xMirroredxOffsetLeft;
            mTrailDestRect.right = xMirroredxOffsetLeft + mTrailWidth;
            mTrailDestRect.top = (int) (mY + translationY + mYTStart + mTrailYOffset);
            mTrailDestRect.bottom = (int) (yDrawTarget + mTrailYOffset);
            if (mTrail != null && !mTrail.isRecycled()) {
                canvas.drawBitmap(mTrail, mTrailSrcRect, mTrailDestRect, mPaint);
            }
            canvas.drawBitmap(mBitmap, mX + translationX + mXT, mY + translationY + mYT, mPaint);
        }
    }
}
