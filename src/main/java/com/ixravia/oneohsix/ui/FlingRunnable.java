/*
 * Drives a Scroller fling one frame at a time and feeds the movement to a FlingTarget. start seeds
 * the scroller and posts this runnable on the view. Each run advances the scroller, passes the
 * change to scrollBy and reposts itself until the scroller finishes. endFling then removes pending
 * posts and calls onFlingEnd. Both the view and the target are held weakly, so once either is
 * collected the loop stops without notice.
 */
package com.ixravia.oneohsix.ui;

import android.view.View;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

public class FlingRunnable implements Runnable {
    private final Scroller mScroller;
    private int mLastFlingX;
    private int mLastFlingY;
    private WeakReference<View> mView;
    private WeakReference<FlingTarget> mFlingView;
    private int mInitialVelocityX;
    private int mInitialVelocityY;

    public interface FlingTarget {
        void scrollBy(int deltaX, int deltaY);
        void onFlingEnd(FlingRunnable flingRunnable);
        boolean shouldFling(FlingRunnable flingRunnable);
    }

    public FlingRunnable(FlingTarget flingView) {
        this(flingView, (View)flingView);
    }

    public FlingRunnable(FlingTarget flingView, View view) {
        if (flingView == null) {
            throw new NullPointerException("flingView can't be null");
        }

        mView = new WeakReference<View>(view);
        mFlingView = new WeakReference<FlingTarget>(flingView);
        mScroller = new Scroller(view.getContext());
    }

    public void start(int initialVelocityX, int initialVelocityY) {
        mInitialVelocityX = initialVelocityX;
        mInitialVelocityY = initialVelocityY;
        View view = mView.get();
        if (view != null) {
            // A negative velocity starts from Integer.MAX_VALUE so the decreasing position has
            // room to move within the full int range given as bounds.
            int initialX = initialVelocityX < 0 ? Integer.MAX_VALUE : 0;
            int initialY = initialVelocityY < 0 ? Integer.MAX_VALUE : 0;

            mLastFlingX = initialX;
            mLastFlingY = initialY;
            mScroller.fling(initialX, initialY, initialVelocityX,
                    initialVelocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            view.post(this);
        }
    }

    public void endFling() {
        View view = mView.get();
        if (view != null) {
            FlingTarget flingView = mFlingView.get();
            if (flingView != null) {
                view.removeCallbacks(this);
                flingView.onFlingEnd(this);
            }
        }
    }

    @Override
    public void run() {
        View view = mView.get();

        if (view == null) {
            return;
        }

        FlingTarget flingView = mFlingView.get();
        if (flingView == null) {
            return;
        }

        // Returning here ends the loop without calling onFlingEnd.
        if (!flingView.shouldFling(this)) {
            return;
        }

        Scroller scroller = mScroller;
        boolean more = scroller.computeScrollOffset();
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();
        // Deltas are last minus current, so scrollBy gets the opposite sign of the scroller's
        // motion: moving from 0 to 40 yields a deltaX of -40.
        int deltaX = mLastFlingX - x;
        int deltaY = mLastFlingY - y;

        flingView.scrollBy(deltaX, deltaY);

        if (more) {
            view.invalidate();
            mLastFlingX = x;
            mLastFlingY = y;
            // The positions are saved before reposting, so the next delta covers only the next
            // frame.
            view.post(this);
        } else {
            endFling();
        }
    }

    public int getInitialVelocityX() {
        return mInitialVelocityX;
    }

    public int getInitialVelocityY() {
        return mInitialVelocityY;
    }
}
