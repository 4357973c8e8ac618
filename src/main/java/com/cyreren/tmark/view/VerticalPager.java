/*
 * onMeasure gives every child the pager's exact size, and onLayout places child i at i times that
 * size along the axis, so the scroll offset alone picks the visible page. A drag first passes
 * through onInterceptTouchEvent, which keeps the start point. onTouchEvent then moves the scroll
 * with the finger and calls snapToPage on release. snapToPage starts the Scroller, and
 * computeScroll moves the view each frame until the scroll ends; page is the current index shared
 * by all of them.
 */
package com.cyreren.tmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.cyreren.tmark.event.EventBus;
import com.cyreren.tmark.event.PageChangedEvent;

/**
 * Shows one child at a time, each as large as the pager, and pages between them with a swipe. It
 * pages vertically, or sideways with android:orientation="horizontal" (the landing screen's middle
 * row). A page change is posted on the EventBus: new PageChangedEvent(page) when vertical, new
 * PageChangedEvent(page == 1, page) when sideways, since only the middle page has vertical
 * neighbours. It starts on its middle child.
 */
public class VerticalPager extends ViewGroup {

    private final boolean vertical;
    private final Scroller scroller;
    private final int touchSlop;
    /**
     * -1 means the pager has not been laid out yet; the first onLayout picks the middle child.
     */
    private int page = -1;
    private boolean pagingEnabled = true;
    private float downPos;
    private float downCross;

    public VerticalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes, or without android:orientation, the pager is vertical.
        vertical = attrs == null || attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", LinearLayout.VERTICAL) == LinearLayout.VERTICAL;
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void snapToPage(int whichPage, int duration) {
        // Out-of-range pages are clamped: with three children, 3 becomes 2 and -1 becomes 0.
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
        // Pixel offset of the page: page 2 at a height of 800 scrolls to 1600.
        int target = whichPage * size();
        int current = vertical ? getScrollY() : getScrollX();
        // Stops any running snap, so the new one starts from where the view is now.
        scroller.forceFinished(true);
        scroller.startScroll(vertical ? 0 : current, vertical ? current : 0,
                vertical ? 0 : target - current, vertical ? target - current : 0, duration);
        invalidate();
        // The event is posted only when the page really changes, so a swipe that springs back
        // posts nothing.
        if (whichPage != page) {
            page = whichPage;
            EventBus.getInstance().post(vertical ? new PageChangedEvent(page) : new PageChangedEvent(page == 1, page));
        }
    }

    private int size() {
        return vertical ? getHeight() : getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int offset = i * (vertical ? height : width);
            child.layout(vertical ? 0 : offset, vertical ? offset : 0,
                    (vertical ? 0 : offset) + width, (vertical ? offset : 0) + height);
        }
        if (page < 0) {
            // Three children start on page 1; with no children, page stays 0.
            page = getChildCount() / 2;
        }
        // Jumps straight to the page only when no snap is running, so a layout pass during the
        // animation does not cut it short.
        if (scroller.isFinished()) {
            scrollTo(vertical ? 0 : page * width, vertical ? page * height : 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Asks for another frame until the Scroller reports it has finished.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float pos = vertical ? ev.getY() : ev.getX();
        float cross = vertical ? ev.getX() : ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN is never taken, so children still get taps; its position is kept for the
            // move test below.
            downPos = pos;
            downCross = cross;
            return false;
        }
        // Takes over a move along its own axis only, so a pager inside it gets the other one.
        return ev.getAction() == MotionEvent.ACTION_MOVE && pagingEnabled
                && Math.abs(pos - downPos) > touchSlop && Math.abs(pos - downPos) > Math.abs(cross - downCross);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        // Positive when the finger moves up or left: on page 1 at a height of 800, a drag up by
        // 100 gives delta 100 and a scroll of 900.
        float delta = downPos - (vertical ? ev.getY() : ev.getX());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the down, so the start point is stored here too.
                downPos = vertical ? ev.getY() : ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(vertical ? 0 : page * size() + (int) delta, vertical ? page * size() + (int) delta : 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A swipe over a quarter of the page turns it; a shorter one springs back.
                int next = Math.abs(delta) > size() / 4 ? page + (delta > 0 ? 1 : -1) : page;
                // At a height of 800 the limit is 200: a delta of 250 moves one page on, and
                // snapToPage clamps that at either end.
                snapToPage(next, 300);
                return true;
            default:
                return false;
        }
    }
}
