package com.ixravia.oneohsix.ui;

import android.view.View;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

/**
 * Scrolls a target horizontally by a set distance over a set time, one Scroller step per frame,
 * as FlingRunnable does for flings. The frames it posts end the scroll (onScrollEnd) once the
 * distance is covered. run() is one step taken at once and never ends the scroll: BRGallery calls
 * run() and then endScroll() to finish a pending scroll, and onScrollEnd clears its reference.
 */
public class ScrollRunnable implements Runnable {
    private final Scroller mScroller;
    private int mLastScrollX;
    private WeakReference<View> mView;
    private WeakReference<ScrollTarget> mScrollView;

    public interface ScrollTarget {
        void scrollBy(int deltaX, int deltaY);
        void onScrollEnd(ScrollRunnable scrollRunnable);
        boolean shouldScroll(ScrollRunnable scrollRunnable);
    }

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            View view = mView.get();
            if (view == null) {
                return;
            }
            ScrollTarget scrollView = mScrollView.get();
            if (scrollView == null) {
                return;
            }
            // Declining here stops the scroll without reposting and without onScrollEnd.
            if (!scrollView.shouldScroll(ScrollRunnable.this)) {
                return;
            }
            if (step(scrollView)) {
                view.invalidate();
                view.post(this);
            } else {
                endScroll();
            }
        }
    };

    /**
     * scrollView must itself be a View here, or the cast throws.
     */
    public ScrollRunnable(ScrollTarget scrollView) {
        if (scrollView == null) {
            throw new NullPointerException("scrollView can't be null");
        }
        View view = (View) scrollView;
        mView = new WeakReference<View>(view);
        mScrollView = new WeakReference<ScrollTarget>(scrollView);
        mScroller = new Scroller(view.getContext());
    }

    /**
     * Moves the content by distance pixels within duration ms (the sign of duration is ignored).
     * As in FlingRunnable the target gets last minus current, so a positive distance lowers its
     * scroll and the content moves right.
     */
    public void startScrollBy(int distance, int duration) {
        View view = mView.get();
        if (view != null) {
            mLastScrollX = 0;
            mScroller.startScroll(0, 0, distance, 0, Math.abs(duration));
            view.post(mFrame);
        }
    }

    public void endScroll() {
        View view = mView.get();
        if (view != null) {
            ScrollTarget scrollView = mScrollView.get();
            if (scrollView != null) {
                // Drop any queued frame before reporting the end.
                view.removeCallbacks(mFrame);
                scrollView.onScrollEnd(this);
            }
        }
    }

    @Override
    public void run() {
        if (mView.get() == null) {
            return;
        }
        ScrollTarget scrollView = mScrollView.get();
        if (scrollView == null) {
            return;
        }
        if (scrollView.shouldScroll(this)) {
            step(scrollView);
        }
    }

    /**
     * Scrolls the target to where the Scroller is now.
     *
     * @return true while the scroll has more to go
     */
    private boolean step(ScrollTarget scrollView) {
        boolean more = mScroller.computeScrollOffset();
        int x = mScroller.getCurrX();
        int deltaX = mLastScrollX - x;
        mLastScrollX = x;
        scrollView.scrollBy(deltaX, 0);
        return more;
    }
}
