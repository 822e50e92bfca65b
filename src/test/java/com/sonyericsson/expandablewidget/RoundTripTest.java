/*
 * Runs one collapsed widget and its expanded activity inside a single Robolectric process, so
 * requests and answers pass through the real proxies and broadcasts. setUp places a 400 by 100
 * view on a launcher's FrameLayout, wraps it in a CollapsedWidget, starts Expanded with a snapshot
 * and builds that activity from the intent the application recorded. Each test then calls a
 * request method on the expanded side and idles the main looper so the broadcasts are delivered
 * and answered. Answers are collected in mAnswers through mCallback, so a test proves that a
 * request was answered by counting entries and checks the result by reading them.
 */
package com.sonyericsson.expandablewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Requests and responses between a collapsed widget and the expanded activity it starts, through
 * the real proxies and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundTripTest {

    /**
     * Adds nothing to ExpandedActivity; it is the class the widget starts and the one Robolectric
     * builds from the recorded intent.
     */
    public static class Expanded extends ExpandedActivity {
    }

    /**
     * Answers in the order they arrive; the tests read the size to see whether a request was
     * answered yet.
     */
    private final List<Object> mAnswers = new ArrayList<Object>();
    private final RequestCallback mCallback = result -> mAnswers.add(result);
    private FrameLayout mHome;
    private View mView;
    private CollapsedWidget mWidget;
    private Expanded mExpanded;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        mHome = new FrameLayout(launcher);
        launcher.setContentView(mHome);
        // Leaves 40 and 300 px from the home's corner, so its screen bounds are not at the origin.
        mView = addWidgetView(40, 300);
        mWidget = createWidget(launcher, mView);
        // Lets the queued layout pass run so the view has its 400 by 100 size before the snapshot
        // and bounds below are taken from it.
        idle();

        mWidget.startExpandedActivity(Expanded.class, mWidget.createSnapshot());
        Intent intent = shadowOf(app).getNextStartedActivity();
        mExpanded = Robolectric.buildActivity(Expanded.class, intent).setup().get();
    }

    private View addWidgetView(int left, int top) {
        View view = new View(mHome.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400, 100);
        params.leftMargin = left;
        params.topMargin = top;
        mHome.addView(view, params);
        return view;
    }

    /**
     * Drives an anonymous subclass in the order a host would: attach, content view, onCreate, then
     * onStart. showToAStoppedWidgetIsAnsweredAtOnce undoes the last step with onStop.
     */
    private static CollapsedWidget createWidget(Activity launcher, View view) {
        CollapsedWidget widget = new CollapsedWidget() {
        };
        widget.attach(launcher.getApplicationContext(), launcher, UUID.randomUUID());
        widget.setContentView(view);
        widget.onCreate(launcher.getApplicationContext());
        widget.onStart();
        return widget;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCarriesIdBoundsAndSnapshot() {
        assertEquals(mWidget.getId(), mExpanded.getWidgetId());
        assertEquals(mWidget.getWidgetScreenBounds(), mExpanded.getWidgetScreenBounds());
        assertEquals(400, mExpanded.getWidgetSnapshot().getWidth());
    }

    @Test
    public void hideAndShowReachOnlyTheirWidget() {
        // A second widget, placed above the first, checks that a hide request goes only to the
        // widget whose id the expanded activity carries.
        View other = addWidgetView(40, 0);
        createWidget((Activity) mHome.getContext(), other);
        idle();

        mExpanded.requestHideWidget(mCallback);
        idle();
        assertEquals(View.INVISIBLE, mView.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
        assertEquals(1, mAnswers.size());

        // The show is answered only after the widget has drawn itself again.
        mExpanded.requestShowWidget(mCallback);
        idle();
        assertEquals(View.VISIBLE, mView.getVisibility());
        assertEquals(1, mAnswers.size());
        // Only this draw notice, followed by an idle, brings the answer that the show request was
        // waiting for.
        mWidget.notifyDrawFinished();
        idle();
        assertEquals(2, mAnswers.size());
    }

    @Test
    public void showToAStoppedWidgetIsAnsweredAtOnce() {
        // Once stopped, the widget answers a show request without waiting for a draw notice.
        mWidget.onStop();
        mExpanded.requestShowWidget(mCallback);
        idle();
        assertEquals(1, mAnswers.size());
    }

    @Test
    public void boundsAndSnapshotComeBackAsResults() {
        Rect started = mExpanded.getWidgetScreenBounds();
        // Moving the view by 60 px changes its screen bounds, while the expanded activity still
        // holds the bounds from the start intent.
        mView.setTranslationX(60);
        idle();

        mExpanded.requestWidgetScreenBounds(mCallback);
        idle();
        assertEquals(mWidget.getWidgetScreenBounds(), mAnswers.get(0));
        assertNotEquals(started, mExpanded.getWidgetScreenBounds());
        // The answered bounds also replace the ones the expanded activity returns.
        assertEquals(mAnswers.get(0), mExpanded.getWidgetScreenBounds());

        mExpanded.requestWidgetSnapshot(mCallback);
        idle();
        Bitmap snapshot = (Bitmap) mAnswers.get(1);
        // The snapshot is as high as the view's 100 px layout height.
        assertEquals(100, snapshot.getHeight());
        assertEquals(snapshot, mExpanded.getWidgetSnapshot());
    }
}
