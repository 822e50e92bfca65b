package com.sonyericsson.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Layout, mirroring, tree and drawing rules of components, checked on the pixels they draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentTest {
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff00ff00;
    private static final int BLUE = 0xff0000ff;

    static Rectangle rect(int color, float width, float height) {
        Rectangle rect = new Rectangle(width, height);
        rect.setColor(color);
        return rect;
    }

    /** A root of the given size, centred in a bitmap of that size. */
    static Container root(float width, float height) {
        Container root = new Container();
        root.setSize(width, height);
        // Positions are centres, so this puts the root at the bitmap's centre with its corners at
        // 0, 0 and width, height.
        root.setPosition(width / 2, height / 2);
        return root;
    }

    static Bitmap render(Component root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(root.getWidth()), Math.round(root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void layoutPlacesAgainstInnerAndOuterBoxesOfAnyComponent() {
        Container root = root(100, 80);
        Container panel = new Container();
        root.addChild(panel);
        panel.setSize(60, 40);
        // The margin shrinks the inner box inward: the 60 x 40 panel at [0, 60) x [0, 40) has the
        // inner box [5, 55) x [5, 35).
        panel.setMargin(5);
        panel.setPivotPoint(0, 0);
        panel.layoutInside(root, 0, 0);

        // Bottom-right corner of the panel's inner box: [45, 55) x [25, 35).
        Rectangle corner = rect(RED, 10, 10);
        panel.addChild(corner);
        corner.layoutInside(panel, 1, 1, 1, 1);

        // In another branch, top-centre under the panel's outer bottom-centre: [20, 40) x [40, 46).
        Container group = new Container();
        root.addChild(group);
        // This offset does not shift the result, because layout() places against the panel
        // wherever the target's parent is.
        group.setPosition(10, -5);
        Rectangle below = rect(BLUE, 20, 6);
        group.addChild(below);
        below.layout(panel, 0.5f, 1, 0.5f, 0);

        // Placed on the panel's right edge horizontally only: [59, 61) x [68, 72).
        Rectangle divider = rect(GREEN, 2, 4);
        root.addChild(divider);
        divider.setPosition(0, 30);
        // Float.MIN_VALUE for both vertical fractions leaves y as set above: root centre 40 plus
        // 30 gives 70, so [68, 72).
        divider.layout(panel, 1, Float.MIN_VALUE, 0.5f, Float.MIN_VALUE);

        Bitmap bitmap = render(root);
        assertEquals(RED, bitmap.getPixel(45, 25));
        assertEquals(RED, bitmap.getPixel(54, 34));
        assertEquals(0, bitmap.getPixel(44, 30));
        assertEquals(0, bitmap.getPixel(55, 30));
        assertEquals(BLUE, bitmap.getPixel(20, 40));
        assertEquals(BLUE, bitmap.getPixel(39, 45));
        assertEquals(0, bitmap.getPixel(30, 46));
        assertEquals(GREEN, bitmap.getPixel(59, 68));
        assertEquals(GREEN, bitmap.getPixel(60, 71));
        assertEquals(0, bitmap.getPixel(61, 70));
        // Placing another point than the pivot leaves the pivot as it was.
        assertEquals(0.5f, corner.getPivotPointX(), 0);
    }

    @Test
    public void mirrorLayoutFlipsSubtreesButNotPreventedOnes() {
        Container root = root(100, 20);
        Container row = new Container();
        root.addChild(row);
        row.setSize(100, 20);
        Rectangle left = rect(RED, 10, 20);
        row.addChild(left);
        left.setPivotPoint(0, 0.5f);
        // 0.1 of the 100-wide row puts the left edge at 10; mirrored, it becomes 0.9, that is 90,
        // with the pivot flipped to 1.
        left.layoutInside(row, 0.1f, 0.5f);

        Rectangle fixed = rect(BLUE, 10, 20);
        root.addChild(fixed);
        fixed.setPreventLayoutMirroring(true);
        fixed.setPivotPoint(0, 0.5f);
        fixed.layoutInside(root, 0.7f, 0.5f);
        Rectangle fixedChild = rect(GREEN, 4, 4);
        fixed.addChild(fixedChild);
        // Relative to the parent's pivot at x 70, so this centres the child at 60, spanning [58,
        // 62).
        fixedChild.setPosition(-10, 0);

        root.mirrorLayout();

        Bitmap bitmap = render(root);
        // [10, 20) became [80, 90), with the pivot on the other side.
        assertEquals(0, bitmap.getPixel(15, 10));
        assertEquals(RED, bitmap.getPixel(80, 10));
        assertEquals(RED, bitmap.getPixel(89, 10));
        assertEquals(1, left.getPivotPointX(), 0);
        assertTrue(left.isMirrored());
        // The prevented subtree stays at [70, 80) and [58, 62), but knows about the mirroring.
        assertEquals(BLUE, bitmap.getPixel(70, 2));
        assertEquals(BLUE, bitmap.getPixel(79, 2));
        assertEquals(GREEN, bitmap.getPixel(58, 10));
        assertTrue(fixed.isMirrored());
    }

    @Test
    public void childrenAreInsertedAddedBackAndDrawnInOrder() {
        final int[] invalidations = new int[1];
        Container root = new Container() {
            @Override
            public void invalidate() {
                invalidations[0]++;
            }
        };
        root.setSize(40, 20);
        root.setPosition(20, 10);
        Container group = new Container();
        root.addChild(group);
        Rectangle reference = rect(RED, 40, 20);
        reference.setId("Reference");
        group.addChild(reference);
        Rectangle top = rect(BLUE, 10, 20);
        root.addChild(top);
        top.setPosition(-15, 0);

        // Sized to its parent as soon as it is added, and put just above the reference's branch.
        Rectangle inserted = new Rectangle() {
            @Override
            public void onAddedTo(Component parent) {
                setSizeToParent(false);
            }
        };
        inserted.setColor(GREEN);
        // Goes directly after the group that holds the reference, so it is drawn above the red
        // reference and below top.
        root.addChildAfter(root.findById("Reference"), inserted);

        Bitmap bitmap = render(root);
        assertEquals(BLUE, bitmap.getPixel(5, 10));
        assertEquals(GREEN, bitmap.getPixel(30, 10));

        root.removeChild(top);
        assertEquals(GREEN, render(root).getPixel(5, 10));
        // The second call leaves the child count at 3, so replacing a child with itself never adds
        // a duplicate.
        root.replaceChild(top, top);
        root.replaceChild(top, top);
        assertEquals(BLUE, render(root).getPixel(5, 10));
        assertEquals(3, root.getNbrChildren());

        reference.invalidate();
        // Exactly one call in total: none of the adds, removals or replacements above reached the
        // root's invalidate(), while the child's call did.
        assertEquals(1, invalidations[0]);
    }

    @Test
    public void drawingHonoursAlphaClipAndVisibility() {
        Rectangle rect = rect(RED, 20, 10);
        // createBitmap ignores this position and puts the component's top-left at 0, 0.
        rect.setPosition(300, -200);
        rect.setClip(2, 5, 0, 10, 10);
        Rectangle child = rect(BLUE, 20, 2);
        // 20 x 2, centred in its 10-high parent, so it covers rows [4, 6).
        rect.addChild(child);

        // The bitmap has the component's size with its top-left at 0, 0; the clip is relative to
        // that corner and applies to the children too.
        Bitmap bitmap = rect.createBitmap();
        assertEquals(20, bitmap.getWidth());
        assertEquals(0, bitmap.getPixel(2, 2));
        assertEquals(RED, bitmap.getPixel(10, 2));
        assertEquals(0, bitmap.getPixel(17, 2));
        assertEquals(0, bitmap.getPixel(2, 5));
        assertEquals(BLUE, bitmap.getPixel(10, 5));

        child.setVisible(false);
        rect.setAlphaf(0.5f);
        // Half of 255 rounds to 128 in the alpha byte.
        assertEquals(128, rect.createBitmap().getPixel(10, 5) >>> 24);
        // Values above 1 are clamped to opaque.
        rect.setAlphaf(0xFF);
        assertEquals(RED, rect.createBitmap().getPixel(10, 5));
    }
}
