/*
 * Carries a page position to whoever receives the event. The two-argument constructor stores the
 * page as given. The one-argument constructor shifts any page other than MIDDLE up by TOP and
 * leaves vertical neighbours at their default of true.
 */
package com.cyreren.tmark.event;

/*
    LEFT: 0
    MIDDLE: 1
    RIGHT: 2
    TOP: 3,
    BOTTOM: 5
 */

public class PageChangedEvent {
    public static final int LEFT = 0;
    public static final int MIDDLE = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 5;

    private boolean mHasVerticalNeighbors = true;
    private int mCurrentPage = 0;

    public PageChangedEvent(boolean hasVerticalNeighbors, int currentPage) {
        mHasVerticalNeighbors = hasVerticalNeighbors;
        mCurrentPage = currentPage;
    }

    public PageChangedEvent(int currentPage) {
        this.mCurrentPage = currentPage;
        if (currentPage != MIDDLE) {
            // For example, 0 becomes 3 (TOP) and 2 becomes 5 (BOTTOM).
            mCurrentPage = currentPage + TOP;
        }
    }

    public boolean hasVerticalNeighbors() {
        return mHasVerticalNeighbors;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }
}
