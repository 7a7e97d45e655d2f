/*
 * Turns horizontal drags on this frame layout into scrollBy calls on the registered FlingTarget
 * objects, negating the step for targets registered as reversed. A down claims the gesture and
 * records x. Each move sends the x change since the last event to every target in registration
 * order, and any other action gets FrameLayout's default handling. As a FlingTarget itself it
 * never flings.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class TouchLayer extends FrameLayout implements FlingRunnable.FlingTarget {

    /**
     * Parallel lists: entry i of mDirection is the reverse flag of target i, and addFlingTarget
     * appends to both so they stay aligned.
     */
    private ArrayList<FlingRunnable.FlingTarget> mTargets = new ArrayList<FlingRunnable.FlingTarget>();
    private ArrayList<Boolean> mDirection = new ArrayList<Boolean>();
    private int mLastX;

    public TouchLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchLayer(Context context) {
        this(context, null);
    }

    public void addFlingTarget(FlingRunnable.FlingTarget target, boolean reverse) {
        // A target added twice receives each step twice.
        mTargets.add(target);
        mDirection.add(reverse);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        int x = (int) event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ret = true;
                mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Previous minus current, for example a finger moving from 200 to 170 sends 30 to
                // normal targets and -30 to reversed ones.
                int delta = mLastX - x;
                for (int i = 0; i < mTargets.size(); i++) {
                    FlingRunnable.FlingTarget t = mTargets.get(i);
                    boolean reverse = mDirection.get(i);
                    if (reverse) {
                        t.scrollBy(-delta, 0);
                    } else {
                        t.scrollBy(delta, 0);
                    }
                }
                mLastX = x;
                ret = true;
                break;
            default:
                ret = super.onTouchEvent(event);
                break;
        }
        return ret;
    }

    @Override
    public void onFlingEnd(FlingRunnable flingRunnable) {
        // do nothing
    }

    @Override
    public boolean shouldFling(FlingRunnable flingRunnable) {
        // Always false, so this layer never takes part in a fling.
        return false;
    }

}
