/*
 * Keeps D-pad focus and touch feedback for a group of linked buttons inside one container. The
 * container owns two overlays: a rectangle shown while an item is pressed, and a nine-patch
 * highlight that follows the focused item. Each SelectionItem holds links to its four neighbours.
 * onKey moves mSelectedItem along those links, skipping disabled items, and each move calls the
 * item's onFocus, which calls back into focus() to move the highlight. setupSelection must run
 * before key handling does anything, and losing view focus sends the selection back to the first
 * item.
 */
package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.weather.utils.CachedNinePatchImage;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.Rectangle;

public class Selection extends Container implements View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Overlay sized to the pressed item; it is visible only between onPress and onRelease.
     */
    protected final Rectangle mPressedRect = new Rectangle();
    protected final CachedNinePatchImage mHighlightSelection;
    /**
     * Item that currently has keyboard focus. It is null until setupSelection runs, and onKey
     * ignores every key while it is null.
     */
    protected SelectionItem mSelectedItem;
    /**
     * Item that resetSelection, and therefore loss of view focus, returns to.
     */
    protected SelectionItem mFirstSelectionItem;

    public Selection() {
        this(null);
    }

    public Selection(String id) {
        super(id);
        // Both overlays start hidden: pressed() shows the rectangle, and gaining view focus shows
        // the highlight.
        mPressedRect.setColor(0x4fffffff);
        mPressedRect.setVisible(false);
        addChild(mPressedRect);

        mHighlightSelection = new CachedNinePatchImage();
        mHighlightSelection.setVisible(false);
        addChild(mHighlightSelection);
    }

    /**
     * Sizes the rectangle to the item's inner size and places it at the item's
     * getX(0.5f)/getY(0.5f) point, corrected by the difference between the two origins, then
     * requests a redraw.
     */
    protected void pressed(final Component pressedComponent) {
        mPressedRect.setSize(pressedComponent.getInnerWidth(), pressedComponent.getInnerHeight());
        mPressedRect.setPosition(
                pressedComponent.getOriginX() - mPressedRect.getOriginX() + pressedComponent.getX(0.5f),
                pressedComponent.getOriginY() - mPressedRect.getOriginY() + pressedComponent.getY(0.5f));
        mPressedRect.setVisible(true);
        invalidate();
    }

    /**
     * Runs on every release, whether the item is enabled or not, so a rectangle shown by an
     * earlier press never stays up.
     */
    protected void release() {
        mPressedRect.setVisible(false);
        invalidate();
    }

    /**
     * Shrinks the highlight's content by 4 in each dimension (a 100x60 item gives a 96x56
     * highlight) and aligns it the same way pressed() places the rectangle. Visibility is not
     * changed here, so this also runs while the highlight is hidden.
     */
    protected void focus(Component focusedComponent) {
        if (mHighlightSelection != null) {
            mHighlightSelection.setContentSize(focusedComponent.getInnerWidth() - 4, focusedComponent.getInnerHeight() - 4);
            mHighlightSelection.setPosition(
                    focusedComponent.getOriginX() - mHighlightSelection.getOriginX() + focusedComponent.getX(0.5f),
                    focusedComponent.getOriginY() - mHighlightSelection.getOriginY() + focusedComponent.getY(0.5f));
            invalidate();
        }
    }

    /**
     * After the image changes, puts the highlight back on the current item, since the new image
     * may have different origin values. No redraw is requested here.
     */
    public void setHighlightSelection(final Resources res, final int resid) {
        mHighlightSelection.setBitmap(res, resid);
        if (mSelectedItem != null) {
            mHighlightSelection.setContentSize(mSelectedItem.getInnerWidth() - 4, mSelectedItem.getInnerHeight() - 4);
            mHighlightSelection.setPosition(
                    mSelectedItem.getOriginX() - mHighlightSelection.getOriginX() + mSelectedItem.getX(0.5f),
                    mSelectedItem.getOriginY() - mHighlightSelection.getOriginY() + mSelectedItem.getY(0.5f));
        }
    }

    public NinePatchImage getHighlightSelection() {
        return mHighlightSelection;
    }

    /**
     * firstSelect must be non-null, because its onFocus is called at once to place the highlight.
     */
    public void setupSelection(SelectionItem firstSelect) {
        mFirstSelectionItem = firstSelect;
        mSelectedItem = mFirstSelectionItem;
        mSelectedItem.onFocus();
    }

    public void resetSelection() {
        mSelectedItem = mFirstSelectionItem;
        if (mSelectedItem != null) {
            mSelectedItem.onFocus();
        }
    }

    /**
     * Handles only key-down events, and only once an item is selected and the container is
     * visible. Arrow keys return true only when a neighbour was found, so at an edge the key is
     * reported as unused. Centre and Enter are always consumed, but they activate only an enabled
     * item.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean used = false;
        if (mSelectedItem != null && mHighlightSelection != null && isVisible()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (mSelectedItem.getUp() != null) {
                            mSelectedItem = mSelectedItem.getUp();
                            mSelectedItem.onFocus();
                            used = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mSelectedItem.getLeft() != null) {
                            mSelectedItem = mSelectedItem.getLeft();
                            mSelectedItem.onFocus();
                            used = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSelectedItem.getRight() != null) {
                            mSelectedItem = mSelectedItem.getRight();
                            mSelectedItem.onFocus();
                            used = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (mSelectedItem.getDown() != null) {
                            mSelectedItem = mSelectedItem.getDown();
                            mSelectedItem.onFocus();
                            used = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSelectedItem.isEnabled()) {
                            mSelectedItem.onActivate();
                        }
                        used = true;
                        break;
                }
            }
        }
        return used;
    }

    /**
     * On loss, the selection goes back to the first item before the highlight is hidden, so the
     * next focus starts there. On gain with a selected item, onFocus moves the highlight and
     * redraws; in every other case only a redraw is requested.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            resetSelection();
        }
        mHighlightSelection.setVisible(hasFocus);

        if (hasFocus && mSelectedItem != null) {
            mSelectedItem.onFocus();
        } else {
            invalidate();
        }
    }

    /**
     * Button that knows its Selection and its four neighbours. Touch input goes through onPress,
     * onRelease and onClick, and key input goes through the get* link walkers. Subclasses supply
     * onActivate and may override isEnabled.
     */
    public abstract static class SelectionItem extends Button {
        private Selection mSelection;
        protected SelectionItem mUp;
        protected SelectionItem mLeft;
        protected SelectionItem mRight;
        protected SelectionItem mDown;

        public SelectionItem(Context context, Selection selection) {
            super(context);
            mSelection = selection;
        }

        public SelectionItem(String id, Context context, Selection selection) {
            super(context);
            setId(id);
            mSelection = selection;
        }

        /**
         * Always true here. Overrides decide which items navigation skips and which items ignore
         * presses and activation.
         */
        protected boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick(final float x, final float y) {
            if (isEnabled()) {
                onActivate();
            }
        }

        @Override
        public void onPress(float x, float y) {
            if (isEnabled()) {
                mSelection.pressed(this);
            }
        }

        @Override
        public void onRelease(float x, float y) {
            mSelection.release();
        }

        protected void onFocus() {
            mSelection.focus(this);
        }

        protected abstract void onActivate();

        /**
         * Any link may be null, meaning no neighbour in that direction, and links need not be
         * symmetric.
         */
        public void setLinks(SelectionItem left, SelectionItem up, SelectionItem right, SelectionItem down) {
            mLeft = left;
            mUp = up;
            mRight = right;
            mDown = down;
        }

        /**
         * Follows mUp links past disabled items: if A.up is B (disabled) and B.up is C (enabled),
         * the result is C. If the walk comes back to this item, the result is null.
         */
        protected SelectionItem getUp() {
            SelectionItem up = mUp;
            while (up != null && !up.isEnabled()) {
                up = up.mUp;
                if (up == this) {
                    up = null;
                    break;
                }
            }
            return up;
        }

        protected SelectionItem getDown() {
            SelectionItem down = mDown;
            while (down != null && !down.isEnabled()) {
                down = down.mDown;
                if (down == this) {
                    down = null;
                    break;
                }
            }
            return down;
        }

        /**
         * When mMirrored is set, the left and right links swap, both for the first step and for
         * every step past a disabled item, so the left key follows the mirrored layout.
         */
        protected SelectionItem getLeft() {
            SelectionItem left = mMirrored ? mRight : mLeft;
            while (left != null && !left.isEnabled()) {
                left = (mMirrored ? left.mRight : left.mLeft);
                if (left == this) {
                    left = null;
                    break;
                }
            }
            return left;
        }

        protected SelectionItem getRight() {
            SelectionItem right = mMirrored ? mLeft : mRight;
            while (right != null && !right.isEnabled()) {
                right = (mMirrored ? right.mLeft : right.mRight);
                if (right == this) {
                    right = null;
                    break;
                }
            }
            return right;
        }
    }
}
