/*
 * Feeds single MotionEvents through a root Container and records what each Button receives. The
 * button helper logs press with its x, release and click under the button's name, so one string in
 * mEvents checks both the order of callbacks and the local x. The root from ComponentTest.root is
 * centred, so a 20 by 20 button at (20, 0) in it lies at [60, 80). A touch at x 65 therefore
 * arrives as 5.0, and one at 79 as 19.0. The tests show the rules that pick a button and end a
 * press: a hidden button is passed over, leaving the button or moving beyond the slop releases it,
 * and after a release the touch up neither clicks nor is consumed.
 */
package com.sonyericsson.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Touches reaching buttons through a component tree, in root coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonTest {
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Subclasses Button to log each callback; press keeps x to show it arrives in the button's own
     * coordinates.
     */
    private Button button(final String name, int touchSlop) {
        return new Button(touchSlop) {
            @Override
            public void onPress(float x, float y) {
                mEvents.add("press " + name + " " + x);
            }

            @Override
            public void onRelease(float x, float y) {
                mEvents.add("release " + name);
            }

            @Override
            public void onClick(float x, float y) {
                mEvents.add("click " + name);
            }
        };
    }

    /**
     * Builds each event with zero down and event times and zero meta state, recycles it after
     * dispatch and returns whether the tree consumed it.
     */
    private static boolean touch(Component root, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean consumed = root.dispatchTouchEvent(event);
        event.recycle();
        return consumed;
    }

    @Test
    public void touchGoesToTheTopmostVisibleButtonWhereItIsPlaced() {
        Container root = ComponentTest.root(100, 100);
        Container group = new Container();
        root.addChild(group);
        group.setPosition(20, 0);
        Button lower = button("lower", -1);
        lower.setSize(20, 20);
        group.addChild(lower);
        Button upper = button("upper", -1);
        upper.setSize(20, 20);
        root.addChild(upper);
        upper.setPosition(20, 0);

        // Both cover [60, 80) x [40, 60); the one added last is on top.
        assertTrue(touch(root, MotionEvent.ACTION_DOWN, 65, 50));
        // The recorded order shows that click comes before release on a touch up inside the
        // button.
        assertTrue(touch(root, MotionEvent.ACTION_UP, 66, 50));
        upper.setVisible(false);
        assertTrue(touch(root, MotionEvent.ACTION_DOWN, 79, 50));
        // Leaving the button releases it, so the touch up outside does not click.
        touch(root, MotionEvent.ACTION_MOVE, 85, 50);
        touch(root, MotionEvent.ACTION_UP, 85, 50);
        // No button covers (5, 5), so nothing is recorded and the event is not consumed.
        assertFalse(touch(root, MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals("[press upper 5.0, click upper, release upper, press lower 19.0, release lower]",
                mEvents.toString());
    }

    @Test
    public void movingBeyondTheSlopCancelsAndSkipReleaseClicksWithoutRelease() {
        Container root = ComponentTest.root(100, 100);
        Button button = button("b", 4);
        button.setSize(40, 40);
        root.addChild(button);

        touch(root, MotionEvent.ACTION_DOWN, 50, 50);
        // The 3 px move is within the slop of 4, so the press holds; the move to 60 is 10 px away
        // and releases it.
        touch(root, MotionEvent.ACTION_MOVE, 53, 50);
        touch(root, MotionEvent.ACTION_MOVE, 60, 50);
        assertFalse(touch(root, MotionEvent.ACTION_UP, 60, 50));
        assertEquals("[press b 20.0, release b]", mEvents.toString());

        mEvents.clear();
        button.setSkipReleaseOnClick(true);
        touch(root, MotionEvent.ACTION_DOWN, 50, 50);
        touch(root, MotionEvent.ACTION_UP, 50, 50);
        // A touch up without a touch down clicks too.
        assertTrue(touch(root, MotionEvent.ACTION_UP, 50, 50));
        assertEquals("[press b 20.0, click b, click b]", mEvents.toString());
    }
}
