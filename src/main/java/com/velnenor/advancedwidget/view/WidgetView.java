package com.velnenor.advancedwidget.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.PaintFactory;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * This is the widget's "View class" that extends a normal {@link android.view.View} and is able to
 * handle the {@link WidgetComponent} and an optional overlay component.
 * <p>
 * The overall lifecycle is that after a layout is made, the component is created in a new thread.
 * The component is still rendered on the same thread, but internally the widget uses the
 * interfaces for asynchronous use.
 */
public abstract class WidgetView extends View {

    private static final boolean DEBUG = false;
    private static final String TAG = WidgetView.class.getSimpleName();
    private static int sDebugCount = 0;

    /** A flag that indicates if the screenshot has been taken. */
    private static boolean sScreenShotTaken;

    private WidgetComponent mWidgetComponent;
    private AsyncComponent mOverlayComponent;
    private AsyncComponent mLoadingComponent;

    private volatile boolean mIsFirstLoadingComplete;
    private Bitmap mLoadedScreenShot;
    private Bundle mAnimationSetup;
    private int mAlpha = 0;

    private Bitmap mViewCache;
    private Canvas mViewCacheCanvas;
    private final Paint mViewCachePaint = PaintFactory.createPaint();
    private long mViewCacheTimestamp;
    private boolean mIsLayoutCreated;
    private boolean mIsLoading;
    private boolean mIsLoaded;
    private boolean mIsFocused;

    private Paint mLoadedScreenShotPaint = PaintFactory.createPaint();

    private Handler mHandler;

    /** A flag telling if onComponentStart has been called. */
    private boolean mOnComponentStartCalled;

    /** The debug id for this instance. */
    private final int mDebugInstance;


    private Runnable mCacheSaver = new Runnable() {

        @Override
        public void run() {
            // Only one screenshot is taken per draw pass across all instances: sScreenShotTaken is
            // static and onDraw clears it, so after one view caches itself the others keep polling
            // until the next frame resets the flag.
            if (!sScreenShotTaken && mOnComponentStartCalled) {
                updateViewCache();
                setScreenShotTaken(true);
                // The runnable always reposts itself; only onDefocus stops it through
                // removeCallbacks.
                mHandler.postDelayed(this, 500);
            } else {
                // The random 50–149 ms retry delay spreads the polling of several widget views so
                // they do not all hit the shared flag on the same tick.
                mHandler.postDelayed(this, (int)(Math.random() * 100 + 50));
            }
        }
    };

    private final Worker mWorker = Worker.obtain(10);

    public WidgetView(Context context) {
        super(context);
        mWorker.setName("WidgetViewThread");
        mHandler = new Handler();
        mDebugInstance = incrementDebugCount();
    }

    /**
     * This should be called when creating the widget.
     */
    public void init() {
        Resources res = getResources();
        int marginLeft = res.getDimensionPixelSize(R.dimen.widget_margin_left);
        int marginTop = res.getDimensionPixelSize(R.dimen.widget_margin_top);
        int marginRight = res.getDimensionPixelSize(R.dimen.widget_margin_right);
        int marginBottom = res.getDimensionPixelSize(R.dimen.widget_margin_bottom);
        getRootView().setPadding(marginLeft, marginTop, marginRight, marginBottom);

        mLoadingComponent = createLoadingComponent();
        mWidgetComponent = createWidgetComponent();
        mOverlayComponent = createOverlayComponent();
    }

    /**
     * This can be overridden if another loading component wants to be used.
     *
     * @return The loading component.
     */
    protected AsyncComponent createLoadingComponent() {
        return new LoadingComponent(getContext());
    }

    /**
     * Create the overlay component.
     * <p>
     * Note that this <b>can</b> return <code>null</code> (which is also the default value).
     *
     * @return The <code>AsyncComponent</code> for overlays.
     */
    protected AsyncComponent createOverlayComponent() {
        return null;
    }

    /**
     * Create the main widget component.
     *
     * @return The <code>WidgetComponent</code> for the Advanced Widget.
     */
    protected abstract WidgetComponent createWidgetComponent();

    /**
     * Get the instance of this WidgetView's main widget component.
     *
     * @return The <code>WidgetComponent</code>.
     */
    protected WidgetComponent getWidgetComponent() {
        return mWidgetComponent;
    }

    /**
     * Get the instance of this WidgetView's overlay component.
     *
     * @return The <code>AsyncComponent</code>.
     */
    protected AsyncComponent getOverlayComponent() {
        return mOverlayComponent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsLoaded && mIsFocused) {
            // Cross-fade from the cached render to the first full screenshot: mAlpha rises by 12
            // per frame, so about 22 frames at 16 ms (roughly 350 ms) until it reaches 0xFF.
            if (mLoadedScreenShot != null && mAlpha < 0xFF) {
                mLoadedScreenShotPaint.setAlpha(mAlpha);
                mViewCachePaint.setAlpha(0xFF - mAlpha);
                // mViewCache is drawn first at the inverse alpha, then the screenshot on top, so
                // the loading plate fades out as the loaded content fades in.
                canvas.drawBitmap(mViewCache,
                        (getWidth() - mViewCache.getWidth()) * 0.5f,
                        (getHeight() - mViewCache.getHeight()) * 0.5f, mViewCachePaint);
                canvas.drawBitmap(mLoadedScreenShot,
                        (getWidth() - mLoadedScreenShot.getWidth()) * 0.5f,
                        (getHeight() - mLoadedScreenShot.getHeight()) * 0.5f, mLoadedScreenShotPaint);
                mAlpha += 12;
                if (mAlpha >= 0xFF) {
                    // Once the fade is complete, the component is set fully opaque; later frames
                    // take the else branch and draw the live component.
                    mWidgetComponent.setAlphaf(0xFF);
                }
                // The cache paint is shared with the unfocused branch and replaceViewCache, so its
                // alpha must be restored after every fade frame.
                mViewCachePaint.setAlpha(0xFF);
                postInvalidateDelayed(16);
            } else {
                mWidgetComponent.draw(canvas);
                // onComponentStart runs once per load, on the first live draw; dropping
                // mLoadedScreenShot here lets the fade bitmap be collected.
                if (!mOnComponentStartCalled) {
                    mLoadedScreenShot = null;
                    mWidgetComponent.onComponentStart();
                    mOnComponentStartCalled = true;
                }
            }
        } else {
            // While unloaded or unfocused, only the cached bitmap is drawn, centred in the view;
            // mViewCache must exist, so this relies on onLayout having run createLayout first.
            final float x = (getWidth() - mViewCache.getWidth()) * 0.5f;
            final float y = (getHeight() - mViewCache.getHeight()) * 0.5f;
            canvas.drawBitmap(mViewCache, x, y, mViewCachePaint);
        }

        if (mOverlayComponent != null) {
            mOverlayComponent.draw(canvas);
        }

        // Clearing the static flag after each draw lets the cache saver of any view take the next
        // screenshot.
        setScreenShotTaken(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout only builds the components; later layouts rebuild only when the bounds
        // changed.
        if (!mIsLayoutCreated) {
            createLayout(false);
            mIsLayoutCreated = true;
        } else {
            if (changed) {
                // Pending tasks are cancelled before the cache is refreshed and components
                // released, so no async load finishes against the old size.
                mWorker.cancelAll();
                updateViewCache();
                release();
                createLayout(true);
            }
        }
    }

    /**
     * Get the width of the widget that builds the components. AppWidgets inherits a different
     * behavior of views then regular Views, so this is used in order to get the correct width.
     *
     * @return The width of the widget being built.
     */
    protected int getWidgetWidth() {
        return getWidth();
    }

    /**
     * Get the height of the widget that builds the components. AppWidgets inherits a different
     * behavior of views then regular Views, so this is used in order to get the correct height.
     *
     * @return The height of the widget being built.
     */
    protected int getWidgetHeight() {
        return getHeight();
    }

    private final void createLayout(boolean layoutChanged) {
        int marginLeft = getPaddingLeft();
        int marginTop = getPaddingTop();
        int marginRight = getPaddingRight();
        int marginBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();
        // Component size excludes padding, while position uses the full view: the vertical centre
        // is shifted by (top − bottom)/2. For example, height 200 with top 10 and bottom 30 gives
        // y = 90.
        float widgetWidth = getWidgetWidth() - marginRight - marginLeft;
        float widgetHeight = getWidgetHeight() - marginTop - marginBottom;

        // Create and initiate the loading component.
        mLoadingComponent.setSize(widgetWidth, widgetHeight);
        mLoadingComponent.layoutComponent();
        mLoadingComponent.setPosition(width * 0.5f,
                (height + marginTop - marginBottom) * 0.5f);
        mLoadingComponent.setMargin(marginLeft, marginTop, marginRight, marginBottom);
        // Create the loading component itself right away since it is a simple component.
        mLoadingComponent.recreate();
        // A new cache bitmap is made for every layout, so it always matches the current view size.
        mViewCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mViewCacheCanvas = new Canvas(mViewCache);
        // Draw the loading component onto the view cache.
        mLoadingComponent.draw(mViewCacheCanvas);
        mLoadingComponent.release();

        mWidgetComponent.setSize(widgetWidth, widgetHeight);
        mWidgetComponent.setPosition(width * 0.5f,
                (height + marginTop - marginBottom) * 0.5f);
        mWidgetComponent.setMargin(marginLeft, marginTop, marginRight, marginBottom);
        mWidgetComponent.layoutComponent();

        if (mOverlayComponent != null) {
            mOverlayComponent.setSize(widgetWidth, widgetHeight);
            mOverlayComponent.setPosition(width * 0.5f,
                    (height + marginTop - marginBottom) * 0.5f);
            mOverlayComponent.setMargin(marginLeft, marginTop, marginRight, marginBottom);
            mOverlayComponent.layoutComponent();
        }

        // A recreate is skipped while a load is in flight, unless the layout changed, because that
        // load would be using the old size.
        if (mIsFocused && (!mIsLoading || layoutChanged)) {
            recreate(layoutChanged);
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Requests a layout if none has been created yet.
     */
    public void onResume() {
        if (!mIsLayoutCreated) {
            requestLayout();
        }
    }

    public void onPause() {
    }

    /**
     * This should be called when this <code>WidgetView</code> is focused. It will perform a
     * <code>recreate</code> on all underlying components.
     */
    public void onFocus() {
        mIsFocused = true;

        // A non-zero timestamp means a cache was saved before, so the component resumes its
        // animation from that frozen point.
        if (mViewCacheTimestamp != 0) {
            mWidgetComponent.updateAnimation(mViewCacheTimestamp, mAnimationSetup);
        }
        if (mIsLayoutCreated) {
            recreate(false);
        }
        mHandler.postDelayed(mCacheSaver, 500);
    }

    /**
     * This should be called when this <code>WidgetView</code> is being defocused. It will perform a
     * <code>release</code> on all underlying components.
     */
    public void onDefocus() {
        // After the first load has completed, the fade-in is skipped on later focus returns.
        if (mIsFirstLoadingComplete) {
            mAlpha = 0xFF;
        }
        mIsFocused = false;
        mHandler.removeCallbacks(mCacheSaver);
        mWorker.cancelAll();
        release();
        invalidate();
    }

    /**
     * This should be called when the widget is being destroyed.
     */
    public void onDestroy() {
        mWidgetComponent.destroy();
        Worker.release(mWorker);
    }

    /**
     * Post an operation to perform on the {@link WidgetComponent}'s
     * {@link WidgetComponent#workAsync(String)} , in a new thread. After the thread has completed
     * the operation, it will call {@link WidgetComponent#workDone(String)} in the UI thread.
     *
     * @param message The message that determines what operation to perform on the widget.
     * @param runIfUnfocused Set true to run the workAsync even if the widget is unfocused. False
     *            will skip it if the widget is defocused.
     */
    public void postWork(final String message, final boolean runIfUnfocused) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The focus check runs on the handler thread when the post executes, not when
                // postWork is called.
                if (mIsFocused || runIfUnfocused) {
                    mWorker.post(createWorkingTask(message), true);
                }
            }
        });
    }

    /**
     * Recreates all components as well as any additional resources. This should be used when all
     * the resources should be re-read, for example after a resolution change or such.
     */
    public void postRecreate() {
        postRecreate(false);
    }

    private void postRecreate(final boolean layoutChanged) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsFocused) {
                    updateViewCache();
                    release();
                    invalidate();
                    // mIsLoading makes release() leave the components alone while the worker is
                    // recreating them; onFinish clears it.
                    mIsLoading = true;
                    mWorker.post(createLoadingTask(layoutChanged), true);
                }
            }
        });
    }

    private void recreate(boolean layoutChanged) {
        if (mOverlayComponent != null) {
            mOverlayComponent.recreate();
        }
        mWidgetComponent.recreate();
        postRecreate(layoutChanged);
    }

    /**
     * Components are not released while loading, because the loading task owns them and releases
     * them itself when it fails or is aborted.
     */
    private void release() {
        mIsLoaded = false;
        if (!mIsLoading) {
            mWidgetComponent.release();
            if (mOverlayComponent != null) {
                mOverlayComponent.release();
            }
        }
        mOnComponentStartCalled = false;
    }

    private Worker.Task createLoadingTask(final boolean layoutChanged) {
        return new Worker.Task("WidgetLoadingTask :"
                + getId()) {

            private boolean mComponentLoaded;
            private boolean mAborted;
            private Bitmap mScreenShot;

            @Override
            public void onSetup() {
                // A load that starts over an already loaded state releases the components first.
                if (mIsLoaded) {
                    WidgetView.this.release();
                }
            }

            @Override
            public void onExecute() {
                try {
                    if (mOverlayComponent != null) {
                        mOverlayComponent.recreateAsync(false);
                    }
                    mComponentLoaded = mWidgetComponent.recreateAsync(layoutChanged);
                } catch (InterruptedException e) {
                    mAborted = true;
                }

                int width = WidgetView.this.getWidth();
                int height = WidgetView.this.getHeight();
                // Before the first layout the view reports 0×0, so the component's own rounded
                // size is used for the screenshot.
                if (width == 0 || height == 0) {
                    // Fall back on the size of the WidgetComponent when the view has no size.
                    width = Math.round(mWidgetComponent.getWidth());
                    height = Math.round(mWidgetComponent.getHeight());
                }
                // The screenshot is captured only for the first successful load; it is the target
                // of the fade in onDraw.
                if (!mAborted && mComponentLoaded && !mIsFirstLoadingComplete
                        && width > 0 && height > 0) {
                    /** Create the loading screen shot */
                    mScreenShot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mWidgetComponent.draw(new Canvas(mScreenShot));
                }
            }

            @Override
            public void onFinish() {
                // A result that arrives after defocus, interruption or failure is discarded and
                // its resources are released.
                if (mIsFocused && !mAborted && mComponentLoaded) {
                    mIsLoaded = true;
                    if (mScreenShot != null) {
                        mLoadedScreenShot = mScreenShot;
                        mIsFirstLoadingComplete = true;
                    }
                    invalidate();
                } else {
                    mWidgetComponent.release();
                    if (mOverlayComponent != null) {
                        mOverlayComponent.release();
                    }
                }
                mScreenShot = null;
                mIsLoading = false;
            }

        };
    }

    private Worker.Task createWorkingTask(final String message) {
        return new Worker.Task("WidgetWorkingTask("
                + message + ": " + getId()) {

            @Override
            public void onExecute() {
                try {
                    mWidgetComponent.workAsync(message);
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void onFinish() {
                mWidgetComponent.workDone(message);
            }

        };
    }

    protected Bitmap getViewCache() {
        return mViewCache;
    }

    /**
     * Update the view cache with the current component's render with the current timestamp.
     */
    protected void updateViewCache() {
        // Nothing is drawn into the cache until a load has completed, so the last good render or
        // the loading plate stays.
        if (mIsLoaded) {
            mViewCacheTimestamp = mWidgetComponent.getInternalAnimationTime();
            mAnimationSetup = mWidgetComponent.getAnimationSetupBundle();
            // The cache is cleared first because the component draws with transparency and would
            // otherwise blend over the old frame.
            mViewCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mWidgetComponent.draw(mViewCacheCanvas);
        }
    }

    /**
     * Replace the view cache with a specific timestamp. When all operations below this one is been
     * performed, if the widget is in focus, an actual render will be initiated and replace this
     * cache forcibly.
     * <p>
     * This should only be used by subclasses that actually want to explicitly set the render state
     * of an animation. In all other cases there is no point of calling this method.
     *
     * @param snapshot The snapshot (view cache) used.
     * @param timestamp The timestamp used.
     * @param animationSetup The animation setup used.
     */
    protected void replaceViewCache(Bitmap snapshot, long timestamp, Bundle animationSetup) {
        replaceViewCache(snapshot);
        mViewCacheTimestamp = timestamp;
        mAnimationSetup = animationSetup;
    }

    /**
     * Replace the view cache with a specific bitmap. This will not replace the set timestamp. If
     * one want to have the timestamp, please use
     * {@link #replaceViewCache(Bitmap, long, Bundle)}.
     * <p>
     * As for {@link #replaceViewCache(Bitmap, long, Bundle)}, this method should only be used by
     * subclasses and then only when one want to explicitly set the view cache snapshot.
     *
     * @param bitmap Bitmap to use as the new view cache.
     */
    protected void replaceViewCache(Bitmap bitmap) {
        if (bitmap != null) {
            if (mViewCacheCanvas != null) {
                mViewCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // The replacement bitmap is centred horizontally and aligned to the top; nothing
                // happens before createLayout has made the cache canvas.
                mViewCacheCanvas.drawBitmap(bitmap, (mViewCache.getWidth() - bitmap.getWidth())
                        / 2.0f, 0f, mViewCachePaint);
                invalidate();
            }
        }
    }

    private class LoadingComponent extends AsyncComponent {

        private NinePatchImage mImage = new NinePatchImage();
        private boolean mIsLoaded;

        public LoadingComponent(Context context) {
            addChild(mImage);
        }

        @Override
        public void recreate() {
            // The plate is decoded only once per instance, and release does not reset the flag, so
            // later recreates keep the same bitmap.
            if (!mIsLoaded) {
                mImage.setBitmap(NinePatchImage.decodeNinePatch(
                        WidgetView.this.getResources(), R.drawable.plate, null));
                mImage.setContentSize(getWidth(), getHeight());
                mIsLoaded = true;
            }
        }

        @Override
        public void layoutComponent() {
            mImage.layoutInside(this);
        }

        @Override
        public void setSize(float width, float height) {
            super.setSize(width, height);
            mImage.setContentSize(width, height);
        }

        @Override
        public void setMargin(float left, float top, float right, float bottom) {
            super.setMargin(left, top, right, bottom);
        }
    }

    private static int incrementDebugCount() {
        // The value returned is the count before incrementing, so instance ids start at 0.
        return sDebugCount++;
    }

    private static void setScreenShotTaken(boolean state) {
        sScreenShotTaken = state;
    }
}
