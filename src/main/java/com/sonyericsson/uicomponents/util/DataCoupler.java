/*
 * Maps a scrolling window over a range of data indices onto a fixed ring of output items. A float
 * position is rounded up to the top data index. moveTo shifts the ring by the change and rebinds
 * only the items that scroll out and in, telling listeners which item went inactive, became active
 * or changed data. setInputDataRange and setOutputItemCount rebind everything through refresh or
 * reset, which only act once a position has been set.
 */
package com.sonyericsson.uicomponents.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataCoupler {

    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_NEGATIVE = -1;
    public static final int DIRECTION_POSITIVE = 1;

    /**
     * NONE marks an item bound to no data because its index falls outside the input range.
     * UNINITIALIZED marks that no position has been set yet.
     */
    public static final int NONE = Integer.MIN_VALUE + 1;
    public static final int UNINITIALIZED = Integer.MIN_VALUE;
    public static final int INFINITE = Integer.MAX_VALUE;

    private int mInputMin;
    private int mInputMax;

    private int mTopItem;
    private int mTopData;

    /**
     * Change in top data index from the last move that shifted it. It holds INFINITE after a full
     * rebind.
     */
    private int mDiff;

    private float mPosition;

    private int mOutputItemCount;

    private final List<Listener> mListeners;
    /**
     * Holds the ring in display order, head first as the top item, each slot holding its data
     * index or NONE.
     */
    private final LinkedList<Integer> mSortedOutputItems;

    public DataCoupler() {
        this(0);
    }

    public DataCoupler(int numOutputItems) {
        mOutputItemCount = numOutputItems;

        mListeners = new ArrayList<Listener>();
        mSortedOutputItems = new LinkedList<Integer>();

        // A NONE top forces the first moveTo to rebind every item.
        mTopData = NONE;
        mPosition = UNINITIALIZED;

        reset();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void setInputDataRange(int start, int count) {
        setInputDataRange(start, count, true);
    }

    public void setInputDataRange(int start, int count, boolean refresh) {
        mInputMin = start;
        // The maximum is exclusive: start 3 with count 4 covers 3 to 6.
        mInputMax = start + count;
        if (refresh) {
            refresh();
        }
    }

    public int getInputDataCount() {
        return mInputMax - mInputMin;
    }

    public void setOutputItemCount(int count) {
        mOutputItemCount = count;
        reset();
    }

    public int getOutputItemCount() {
        return mOutputItemCount;
    }

    public int getDataIndex(int itemIndex) {
        int offset = itemIndex < mTopItem ? mOutputItemCount : 0;
        // Items before mTopItem wrap a full ring forward. Example: ring 5, top item 3, top data 10
        // gives item 4 → 11 and item 0 → 10 + 5 + 0 − 3 = 12.
        int result = mTopData + offset + itemIndex - mTopItem;
        if (result < mInputMin || result >= mInputMax) {
            result = NONE;
        }
        return result;
    }

    public int getItemIndex(int dataIndex) {
        // Java's % keeps the sign, so negatives are shifted up. Example: −1 in ring 5 gives 4.
        int result = dataIndex % mOutputItemCount;
        if (result < 0) {
            result += mOutputItemCount;
        }
        return result;
    }

    public float getPosition() {
        return mPosition;
    }

    public int getTopItem() {
        return mTopItem;
    }

    public int getTopData() {
        return mTopData;
    }

    public int getCurrentDirection() {
        // Unknown after a full rebind, with no change, or for jumps beyond two rings.
        return mDiff == 0 || mDiff == INFINITE || Math.abs(mDiff) > (2 * mOutputItemCount)
                ? DIRECTION_UNKNOWN : mDiff < 0 ? DIRECTION_NEGATIVE : DIRECTION_POSITIVE;
    }

    public void reset() {
        mSortedOutputItems.clear();
        // Each slot starts as Integer.MIN_VALUE, a never-bound marker that updateData treats like
        // NONE when deciding to fire onItemActive.
        for (int i = 0; i < mOutputItemCount; i++) {
            mSortedOutputItems.addLast(Integer.MIN_VALUE);
        }
        refresh();
    }

    public void refresh() {
        if (mPosition != UNINITIALIZED) {
            // NONE forces moveTo onto the full-rebind path even when the top index is unchanged.
            mTopData = NONE;
            moveTo(mPosition);
        }
    }

    public void move(float steps) {
        moveTo(mPosition + steps);
    }

    public void moveTo(float newPosition) {
        // Ceiling: position 2.3 and 3.0 both put data 3 at the top.
        int newTopData = (int)Math.ceil(newPosition);
        if (newTopData != mTopData) {
            int itemCount = mOutputItemCount;
            mDiff = mTopData == NONE ? INFINITE : newTopData - mTopData;
            int dDiff = Math.abs(mDiff);
            // Jumps of a whole ring or more rebind every item. Smaller moves toward higher data
            // recycle from the front, and toward lower data from the back.
            if (dDiff >= itemCount || mDiff > 0) {
                if (dDiff >= itemCount) {
                    dDiff = itemCount;
                    int oldTop = mTopItem;
                    // Setting one ring before the target lets the shared loop, which binds
                    // mTopData + itemCount + i, fill newTopData onward. Its itemCount increments
                    // then bring mTopItem back to newTopData mod itemCount.
                    mTopData = newTopData - itemCount;
                    mTopItem = newTopData % itemCount;
                    if (mTopItem < 0) {
                        mTopItem += itemCount;
                    }
                    // Rotating the list keeps its head on the new top item, so list order stays
                    // display order.
                    while (oldTop < mTopItem) {
                        mSortedOutputItems.addLast(mSortedOutputItems.removeFirst());
                        ++oldTop;
                    }
                    while (oldTop > mTopItem) {
                        mSortedOutputItems.addFirst(mSortedOutputItems.removeLast());
                        --oldTop;
                    }
                }
                // Each step sends the top item from the front to the back and binds it to the next
                // data past the window's end. Example: ring 5, old top 10, diff 2 binds 15 then
                // 16.
                for (int i = 0; i < dDiff; i++) {
                    int prevState = mSortedOutputItems.removeFirst();
                    int newData = mTopData + itemCount + i;
                    if (newData < mInputMin || newData >= mInputMax) {
                        newData = NONE;
                    }
                    mSortedOutputItems.addLast(newData);
                    // Skips notifying when an item stays empty.
                    if (prevState != NONE || newData != NONE) {
                        updateData(mTopItem, prevState, newData);
                    }
                    mTopItem++;
                    if (mTopItem >= itemCount) {
                        mTopItem -= itemCount;
                    }
                }
            } else {
                // This mirrors the case above: the bottom item, just before the top in the ring,
                // moves to the front with data above the old top. Example: old top 10, diff −2
                // binds 9 then 8.
                for (int i = 0; i < dDiff; i++) {
                    int prevState = mSortedOutputItems.removeLast();
                    int newData = mTopData - 1 - i;
                    if (newData < mInputMin || newData >= mInputMax) {
                        newData = NONE;
                    }
                    mSortedOutputItems.addFirst(newData);
                    if (prevState != NONE || newData != NONE) {
                        updateData((mTopItem + itemCount - 1) % itemCount, prevState, newData);
                    }
                    mTopItem--;
                    if (mTopItem < 0) {
                        mTopItem += itemCount;
                    }
                }
            }
            mTopData = newTopData;
        }
        mPosition = newPosition;
    }

    private void updateData(int item, int fromData, int toData) {
        int size = mListeners.size();
        // Losing data fires onItemInactive, and gaining data from NONE or the never-bound marker
        // fires onItemActive. onItemDataUpdated follows in every case.
        if (toData == NONE) {
            for (int i = 0; i < size; i++) {
                mListeners.get(i).onItemInactive(item);
            }
        } else if (fromData == NONE || fromData == Integer.MIN_VALUE) {
            for (int i = 0; i < size; i++) {
                mListeners.get(i).onItemActive(item);
            }
        }
        for (int i = 0; i < size; i++) {
            mListeners.get(i).onItemDataUpdated(item, fromData, toData);
        }
    }

    public interface Listener {
        void onItemInactive(int item);
        void onItemActive(int item);
        void onItemDataUpdated(int item, int fromData, int toData);
    }
}
