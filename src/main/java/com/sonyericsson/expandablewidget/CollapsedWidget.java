/*
 * Lets a collapsed widget serve requests from an expanded activity through a proxy: show or hide
 * its content view, report its screen bounds, or return a bitmap drawn from that view, with other
 * actions passed to the overridable onRequest. onCreate builds and registers the proxy, onDestroy
 * detaches it, and mStarted, set in onStart and cleared in onStop, decides whether a show request
 * is carried out or answered at once. A show request id waits in mRequestsToNotifyShown until
 * showWidget marks the widget ready and a subclass then calls notifyDrawFinished.
 * startExpandedActivity packs the widget id, bounds and snapshot into an intent and launches the
 * activity.
 */
package com.sonyericsson.expandablewidget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.expandablewidget.proxy.Proxy;
import com.sonyericsson.expandablewidget.proxy.RequestReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for custom collapsed widgets.
 */
public abstract class CollapsedWidget extends AdvWidget {

    private static final String TAG = CollapsedWidget.class.getSimpleName();

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that ran onCreate; it carries deferred show responses and the end of a hide fade.
     */
    private Handler mHandler;

    private boolean mStarted;
    private Proxy mProxy;

    /**
     * Index 0 holds columns and index 1 holds rows, 1 by 1 until setWidgetSpan is called.
     */
    private final int[] mWidgetSpan = new int[] { 1, 1 };
    private View mContentView;

    /**
     * Set true when a show completes, either at once or at the end of the fade, and reset by
     * notifyDrawFinished, so queued show responses go out only on the first draw after the widget
     * is fully shown.
     */
    private boolean mReadyForNotification;
    /**
     * Guards mRequestsToNotifyShown, which the request receiver, showWidget and notifyDrawFinished
     * all touch.
     */
    private final Object mNotificationLock = new Object();
    private List<Long> mRequestsToNotifyShown;

    /**
     * Initiates the widget proxy for inter-widget communication.
     * Don't forget to call the super method.
     */
    @Override
    public void onCreate(Context widgetContext) {
        mHandler = new Handler();
        synchronized (mNotificationLock) {
            mRequestsToNotifyShown = new ArrayList<Long>();
        }
        mProxy = new CollapsedProxy(getContext(), getId());
        // The receiver is set before registerReceiver runs, so any request delivered after
        // registration finds a handler.
        mProxy.setIncomingRequestReceiver(new RequestReceiver() {
            @Override
            public void onRequest(final long requestId, String action,
                    Bundle params) {
                if (Protocol.REQUEST_SHOW_WIDGET.equals(action)) {
                    // Before onStart, or after onStop, nothing is shown, so the requester is
                    // answered at once rather than left waiting.
                    if (mStarted) {
                        synchronized (mNotificationLock) {
                            // The id is queued before showWidget runs; if the view turns out not
                            // to be shown, showWidget answers through the callback and clears the
                            // queue, so the id is not answered a second time later. The lock is
                            // reentrant, so the nested synchronized block in showWidget does not
                            // block.
                            mRequestsToNotifyShown.add(requestId);
                            int fadeTime = params
                                    .getInt(Protocol.PARAM_MAIN);
                            // The callback runs only when the view is not shown; otherwise the
                            // response is sent by notifyDrawFinished.
                            showWidget(fadeTime, new Runnable() {
                                @Override
                                public void run() {
                                    mProxy.sendResponse(requestId);
                                }
                            });
                        }
                    } else {
                        mProxy.sendResponse(requestId);
                    }
                } else if (Protocol.REQUEST_HIDE_WIDGET.equals(action)) {
                    int fadeTime = params.getInt(Protocol.PARAM_MAIN);
                    // Hide always answers through its callback, either at once or after the fade.
                    hideWidget(fadeTime, new Runnable() {
                        @Override
                        public void run() {
                            mProxy.sendResponse(requestId);
                        }
                    });
                } else if (Protocol.REQUEST_WIDGET_BOUNDS.equals(action)) {
                    Bundle responseBundle = new Bundle();
                    // A zero rect comes back when there is no content view.
                    Rect bounds = getWidgetScreenBounds();
                    responseBundle.putParcelable(Protocol.PARAM_RESULT, bounds);
                    mProxy.sendResponse(requestId, responseBundle);
                } else if (Protocol.REQUEST_WIDGET_SNAPSHOT.equals(action)) {
                    Bundle responseBundle = new Bundle();
                    // The snapshot is null when there is no content view.
                    Bitmap snapshot = createBitmap(getContentView());
                    responseBundle.putParcelable(Protocol.PARAM_RESULT,
                            snapshot);
                    mProxy.sendResponse(requestId, responseBundle);
                } else {
                    CollapsedWidget.this.onRequest(requestId, action, params);
                }
            }
        });
        mProxy.registerReceiver();
    }

    /**
     * Called on view creation. Don't forget to call the super method.
     */
    @Override
    public void onStart() {
        // Undoes an INVISIBLE state left by hideWidget, so the widget reappears when its view is
        // recreated.
        mStarted = true;
        View view = getContentView();
        if (view != null) {
            if (!view.isShown()) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when the widget is displayed.
     */
    @Override
    public void onResume() {
    }

    /**
     * Called when the widget is focused.
     */
    @Override
    public void onFocus() {
    }

    /**
     * Called when the widget is defocused
     */
    @Override
    public void onDefocus() {
    }

    /**
     * Called when the widget is no longer displayed.
     */
    @Override
    public void onPause() {
    }

    /**
     * Called when the view is destroyed. Don't forget to call the super method.
     */
    @Override
    public void onStop() {
        mStarted = false;
    }

    /**
     * Clean up. Don't forget to call the super method.
     */
    @Override
    public void onDestroy() {
        // The receiver is cleared before unregistering, so requests still being delivered are no
        // longer handled.
        mProxy.setIncomingRequestReceiver(null);
        mProxy.unregisterReceiver();
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    public void setWidgetSpan(int columns, int rows) {
        mWidgetSpan[0] = columns;
        mWidgetSpan[1] = rows;
    }

    public void setContentView(View view) {
        mContentView = view;
    }

    /**
     * Subclasses call this after drawing; the flag test makes it act once per completed show, and
     * backFromExpanded runs even when no request is queued.
     */
    public void notifyDrawFinished() {
        if (mReadyForNotification) {
            mReadyForNotification = false;
            synchronized (mNotificationLock) {
                if (mRequestsToNotifyShown.size() != 0) {
                    for (long requestId : mRequestsToNotifyShown) {
                        // Responses are posted so they are sent
                        // asynchronously, outside of mNotificationLock.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProxy.sendResponse(requestId);
                            }
                        });
                    }
                    // Each queued id has been posted once, so the queue is emptied to avoid
                    // duplicate responses.
                    mRequestsToNotifyShown.clear();
                }
                backFromExpanded();
            }
        }
    }

    /**
     * Focus is moved back to the content view before the subclass hook runs.
     */
    protected void backFromExpanded() {
        View v = getContentView();
        if (v != null) {
            v.requestFocus();
        }
        onBackFromExpanded();
    }

    /**
     * Override to perform action when the user comes back from the expanded
     * layout.
     */
    protected void onBackFromExpanded() {
    }

    public void startExpandedActivity(
            Class<? extends ExpandedActivity> activity, Bitmap snapshot) {
        Intent intent = new Intent();
        startExpandedActivity(activity, intent, snapshot);
    }

    public void startExpandedActivity(
            Class<? extends ExpandedActivity> activity, Intent intent,
            Bitmap snapshot) {
        intent.setClass(getContext(), activity);
        // NEW_TASK allows the start from a context that is not an activity; EXCLUDE_FROM_RECENTS
        // keeps the expanded screen out of the recent tasks list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startExpandedActivity(intent, snapshot);
    }

    /**
     * This overload sets neither class nor flags, so the caller's intent must already name its
     * target.
     */
    public void startExpandedActivity(Intent intent, Bitmap snapshot) {
        intent.putExtra(Protocol.TRANSFER_WIDGET_ID, getId());
        Rect widgetBounds = getWidgetScreenBounds();
        intent.putExtra(Protocol.TRANSFER_WIDGET_BOUNDS, widgetBounds);
        // The bundle Utils.serializeSnapshot builds from the current extras is merged back into
        // the intent.
        Bundle extras = Utils.serializeSnapshot(snapshot, intent.getExtras());
        intent.putExtras(extras);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing activity is only logged; the caller gets no exception.
            Log.w(TAG, "Activity not found exception");
        }
    }

    public void showWidget(int fadeTime) {
        showWidget(fadeTime, null);
    }

    /**
     * After setting VISIBLE, isShown also checks ancestors and attachment. With a fade of 300 the
     * view fades from alpha 0 to 1 over 300 ms and is then marked ready; a fade of 0 or less marks
     * it ready at once; a view that still is not shown answers the callback immediately.
     */
    public void showWidget(int fadeTime, final Runnable callback) {
        final View contentView = getContentView();
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
            if (contentView.isShown()) {
                if (fadeTime > 0) {
                    // Reset so a draw during the fade cannot release queued responses early.
                    mReadyForNotification = false;
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(fadeTime);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            contentView.setVisibility(View.VISIBLE);
                            mReadyForNotification = true;
                            // Forces one more draw after the flag is set, so notifyDrawFinished
                            // gets a chance to send the queued responses.
                            contentView.invalidate();
                        }
                    });
                    contentView.startAnimation(anim);
                } else {
                    mReadyForNotification = true;
                }
            } else {
                if (callback != null) {
                    callback.run();
                }
                synchronized (mNotificationLock) {
                    // Queued ids are dropped, since a view that is not shown would never reach
                    // notifyDrawFinished.
                    mRequestsToNotifyShown.clear();
                }
            }
        }
    }

    public void hideWidget(int fadeTime) {
        hideWidget(fadeTime, null);
    }

    private void hideWidget(int fadeTime, final Runnable callback) {
        final View contentView = getContentView();
        if (contentView != null) {
            if (fadeTime > 0) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(fadeTime);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The visibility change and callback are deferred to the handler rather
                        // than run inside the animation end callback.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentView.setVisibility(View.INVISIBLE);
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
                    }
                });
                // Cancels any running animation, such as a fade-in, before the fade-out starts.
                contentView.clearAnimation();
                contentView.startAnimation(anim);
            } else {
                contentView.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * Built from on-screen position and size: a view at (40, 100) sized 200 by 150 gives Rect(40,
     * 100, 240, 250).
     */
    public Rect getWidgetScreenBounds() {
        Rect bounds;
        View v = getContentView();
        if (v != null) {
            final int[] location = new int[2];
            v.getLocationOnScreen(location);
            final int left = location[0];
            final int top = location[1];
            final int right = left + v.getWidth();
            final int bottom = top + v.getHeight();
            bounds = new Rect(left, top, right, bottom);
        } else {
            bounds = new Rect(0, 0, 0, 0);
        }
        return bounds;
    }

    /**
     * Same drawing path as the snapshot request; null when no content view is set.
     */
    public Bitmap createSnapshot() {
        return createBitmap(mContentView);
    }

    /**
     * Receives every action the built-in handler in onCreate does not recognise; the default
     * ignores it.
     */
    public void onRequest(long requestId, String action, Bundle params) {
    }

    public Proxy getProxy() {
        return mProxy;
    }

    /**
     * Draws the view at its current size into an ARGB_8888 bitmap, 4 bytes per pixel, so 200 by
     * 150 uses 120000 bytes. A view not yet laid out has zero size, which Bitmap.createBitmap
     * rejects with IllegalArgumentException.
     */
    protected static Bitmap createBitmap(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }
        return bitmap;
    }

}
