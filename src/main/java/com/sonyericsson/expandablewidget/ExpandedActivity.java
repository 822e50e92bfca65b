package com.sonyericsson.expandablewidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.sonyericsson.advancedwidget.weather.utils.Utils;
import com.sonyericsson.expandablewidget.proxy.Proxy;
import com.sonyericsson.expandablewidget.proxy.RequestReceiver;
import com.sonyericsson.expandablewidget.proxy.ResponseReceiver;

import java.util.UUID;

/**
 * Base class for expanded widget activities.
 */
public abstract class ExpandedActivity extends Activity {

    private Handler mHandler;
    private Proxy mProxy;

    private boolean mRestarted;
    private boolean mFinishOnRestart;
    private boolean mFinishOnStop;

    private UUID mWidgetId;
    private Rect mWidgetBounds;
    private Bitmap mWidgetSnapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state is present only when the system re-creates the activity, so it is treated
        // as a restart.
        mRestarted = savedInstanceState != null;

        mHandler = new Handler();

        Intent intent = getIntent();

        // These extras are written by CollapsedWidget.startExpandedActivity. The widget id decides
        // which widget this proxy talks to.
        mWidgetId = (UUID) intent
                .getSerializableExtra(Protocol.TRANSFER_WIDGET_ID);
        mWidgetBounds = intent
                .getParcelableExtra(Protocol.TRANSFER_WIDGET_BOUNDS);
        mWidgetSnapshot = Utils.deserializeSnapshot(intent.getExtras());

        mProxy = new ExpandedProxy(getApplicationContext(), mWidgetId);
        OnRequestReceiver recv = new OnRequestReceiver();
        mProxy.setIncomingRequestReceiver(recv);
    }

    private class OnRequestReceiver extends RequestReceiver {
        @Override
        public void onRequest(long requestId, String action, Bundle params) {
            ExpandedActivity.this.onRequest(requestId, action, params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests are received only while resumed. The receiver is registered here and removed in
        // onPause.
        mProxy.registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        mProxy.unregisterReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The finish is posted instead of called during onStop, and is skipped when the activity
        // is already finishing.
        if (mFinishOnStop && !isFinishing()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishing here is skipped when finish-on-stop is set, because onStop has already posted
        // a finish.
        if (mFinishOnRestart && !mFinishOnStop && !isFinishing()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    public void setFinishOnRestart(boolean finishOnRestart) {
        mFinishOnRestart = finishOnRestart;
    }

    public void setFinishOnStop(boolean finishOnStop) {
        mFinishOnStop = finishOnStop;
    }

    public int getStatusBarHeight() {
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame is used as the status bar height. It is 0 when the window
        // covers the status bar.
        return rectgle.top;
    }

    /**
     * @return the visible display frame of the window, in screen coordinates.
     */
    public Rect getWindowBounds() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    public boolean isRestarted() {
        return mRestarted;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    public UUID getWidgetId() {
        return mWidgetId;
    }

    public Rect getWidgetScreenBounds() {
        // A copy is returned so callers cannot change the stored bounds. This throws if the intent
        // had no bounds extra.
        return new Rect(mWidgetBounds);
    }

    public Rect removeWidgetScreenBounds() {
        Rect bounds = new Rect(mWidgetBounds);
        return bounds;
    }

    public Rect getWidgetScreenBoundsFromStatusBar() {
        Rect bounds = new Rect(mWidgetBounds);
        // Moves the bounds from screen coordinates into coordinates below the status bar. For
        // example, top 300 with a 50 px bar becomes 250.
        bounds.offset(0, -getStatusBarHeight());
        return bounds;
    }

    public Bitmap getWidgetSnapshot() {
        return mWidgetSnapshot;
    }

    public Bitmap removeWidgetSnapshot() {
        // The reference is given up, so later calls to getWidgetSnapshot return null until a new
        // snapshot is requested.
        Bitmap snapShot = mWidgetSnapshot;
        mWidgetSnapshot = null;
        return snapShot;
    }

    private static class CallbackReceiver extends ResponseReceiver {
        private final RequestCallback mCallback;

        public CallbackReceiver(RequestCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(Bundle params) {
            if (mCallback != null) {
                mCallback.onCallback(getResult(params));
            }
        }
    }

    public void onRequest(long requestId, String action, Bundle params) {
    }

    /**
     * Sends a request to the widget for the current widget bounds.
     *
     * @param callback The callback, to receive the widget bounds.
     */
    public void requestWidgetScreenBounds(RequestCallback callback) {
        // The cached bounds are updated before the caller's callback runs, so the callback sees
        // the new value through the getters.
        ResponseReceiver recv = new CallbackReceiver(callback) {
            @Override
            public void onResponse(Bundle params) {
                mWidgetBounds = (Rect) getResult(params);
                super.onResponse(params);
            }
        };
        mProxy.sendRequest(Protocol.REQUEST_WIDGET_BOUNDS, recv);
    }

    /**
     * Sends a request to the widget for a current snapshot of the widget.
     *
     * @param callback The callback, to receive the widget snapshot.
     */
    public void requestWidgetSnapshot(RequestCallback callback) {
        ResponseReceiver recv = new CallbackReceiver(callback) {
            @Override
            public void onResponse(Bundle params) {
                mWidgetSnapshot = (Bitmap) getResult(params);
                super.onResponse(params);
            }
        };
        mProxy.sendRequest(Protocol.REQUEST_WIDGET_SNAPSHOT, recv);
    }

    /**
     * Sends a request to the widget asking the widget to show again.
     *
     * @param callback The callback, to wait for a confirmation from the widget.
     */
    public void requestShowWidget(RequestCallback callback) {
        requestShowWidget(callback, 0);
    }

    /**
     * Sends a request to the widget asking the widget to show again.
     *
     * @param callback The callback, to wait for a confirmation from the widget.
     * @param fadeTimeMs The fade-in animation time, in milliseconds.
     */
    public void requestShowWidget(RequestCallback callback, int fadeTimeMs) {
        // With a null callback no response receiver is registered, and the reply is ignored.
        ResponseReceiver recv = callback != null ? new CallbackReceiver(
                callback) : null;

        Bundle params = new Bundle();
        params.putInt(Protocol.PARAM_MAIN, fadeTimeMs);

        mProxy.sendRequest(Protocol.REQUEST_SHOW_WIDGET, params, recv);
    }

    /**
     * Sends a request to the widget asking the widget to hide.
     *
     * @param callback The callback, to wait for a confirmation from the widget.
     */
    public void requestHideWidget(RequestCallback callback) {
        requestHideWidget(callback, 0);
    }

    /**
     * Sends a request to the widget asking the widget to hide.
     *
     * @param callback The callback, to wait for a confirmation from the widget.
     * @param fadeTimeMs The fade-out animation time, in milliseconds.
     */
    public void requestHideWidget(RequestCallback callback, int fadeTimeMs) {
        ResponseReceiver recv = callback != null ? new CallbackReceiver(
                callback) : null;

        final Bundle params = new Bundle();
        params.putInt(Protocol.PARAM_MAIN, fadeTimeMs);

        final ResponseReceiver hideReceiver = recv;

        // The hide request is posted to the handler rather than sent directly.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProxy.sendRequest(Protocol.REQUEST_HIDE_WIDGET, params,
                        hideReceiver);
            }
        });
    }

    /**
     * Sends a snapshot to the widget.
     *
     * @param snapshot The snapshot to send.
     * @param callback The callback, to wait for a confirmation from the widget.
     */
    public void sendSnapshot(Bitmap snapshot, RequestCallback callback) {
        ResponseReceiver recv = callback != null ? new CallbackReceiver(
                callback) : null;

        Bundle params = new Bundle();
        params.putParcelable(Protocol.PARAM_MAIN, snapshot);

        mProxy.sendRequest(Protocol.SEND_SNAPSHOT, params, recv);
    }

}
