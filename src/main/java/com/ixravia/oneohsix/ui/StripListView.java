/*
 * Lays out a strip of fixed-size adapter views along one axis, vertical or horizontal, and keeps
 * attached only the items near the visible window, reusing detached views from a small stack.
 * Touch moves and scrollBy change the strip's own scroll through scrollTo, which clamps it and
 * requests a layout. onLayout then recomputes the scroll extents, adds and removes children for
 * the new window, and places each child at its adapter offset minus the scroll. It then picks the
 * main item, the first child to reach a configurable line. The listener hears when the main item
 * changes, when scrolling comes to rest on one, and when the strip is tapped.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class StripListView extends AdapterView<ListAdapter> implements FlingRunnable.FlingTarget {

    private static final String TAG = "StripListView";
    /**
     * Null until setAdapter runs; onLayout does nothing while it is null.
     */
    ListAdapter mAdapter;
    /**
     * Every child gets this same size, and item offsets, the visible item count and the scroll
     * extents are all derived from it.
     */
    ViewGroup.LayoutParams mChildLayoutParams = new ViewGroup.LayoutParams(120, 80);
    private int mItemSpacingVertical;
    private int mItemSpacingHorizontal;
    /**
     * Distance of the main-item line from the top edge, or from the bottom edge when
     * mItemPositionFromBottom is set; mItemPositionH does the same horizontally.
     */
    private float mItemPositionV;
    private float mItemPositionH;

    /**
     * Set in onAttachedToWindow; it picks which scroll value, spacing and item dimension every
     * layout step uses.
     */
    private boolean mVertical = true;
    /**
     * Adapter position of child 0; it is negative when the scroll is negative.
     */
    private int mFirstChildPosition = 0;

    /**
     * Scroll value seen by the previous layout pass; a difference forces the children to be placed
     * again.
     */
    private int mLastScroll;

    /**
     * Set by setAdapter and DataObserver; the next layout drops all children so that they are
     * fetched from the adapter again.
     */
    private boolean mAdapterChanged = false;
    private boolean mItemPositionFromBottom;
    private boolean mItemPositionFromRight;

    // attributes
    private int mOrientationMode = ORIENT_ROTATE;
    private int mGravityHorizontal = GRAVITY_BOTTOM;
    private int mGravityVertical = GRAVITY_LEFT;
    private float mEdgeOffsetVertical = 0;
    private float mEdgeOffsetHorizontal = 0;
    private WeakReference<StripListListener> mListener = new WeakReference<StripListListener>(
            null);
    // general state
    private int mMainItemIndex = 10;
    /**
     * Last index reported through onLockedOnNewMainItem; starting at -1 means the first settle on
     * index 0 or higher is reported.
     */
    private int mLockedItemIndex = -1;
    // scrolling and flinging stuff
    private int mLastX;
    private int mLastY;
    /**
     * When attrs are given without the wrapAround attribute, readAttributes sets this to false.
     */
    private boolean mWrapAround = true;
    /**
     * The strip's own scroll offsets, applied by subtracting them from child positions in
     * onLayout.
     */
    private int mScrollX;
    private int mScrollY;
    /**
     * Views removed from the strip wait here to be passed back to getView; the most recently
     * detached view is reused first.
     */
    Stack<View> mRecycledViews = new Stack<View>();
    /**
     * Set once the finger has moved more than mSlop from the down point, which turns the gesture
     * into a drag rather than a tap.
     */
    private boolean mScrolled;
    private int mDownX;
    private int mDownY;
    private int mSlop;
    private int mTapTimeout;
    /**
     * While set, the next layout scrolls to mMainItemIndex before placing the children.
     */
    private boolean mNeedToInitScroll = true;
    private int mMinimumVelocity;
    private float mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    private FlingRunnable mFlingRunnable;
    private Camera mCamera = new Camera();
    /**
     * Scroll bounds rebuilt by calcScrollExtents on every layout pass and enforced by scrollTo.
     */
    private int mMinScrollX;
    private int mMinScrollY;
    private int mMaxScrollX;
    private int mMaxScrollY;
    DataObserver mDataObserver = new DataObserver(this);
    /**
     * True between a down and its up or cancel; it holds back lock notifications during a drag.
     */
    private boolean mTouching;

    public StripListView(Context context) {
        this(context, null);
    }

    public StripListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StripListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration conf = ViewConfiguration.get(getContext());

        // Platform values scaled for the screen density: fling thresholds, and the distance a
        // touch may drift before it counts as a scroll.
        mMinimumVelocity = conf.getScaledMinimumFlingVelocity();
        mMaximumVelocity = conf.getScaledMaximumFlingVelocity();
        mSlop = conf.getScaledTouchSlop();
        mTapTimeout = ViewConfiguration.getTapTimeout();

        readAttributes(attrs, defStyle);

        setStaticTransformationsEnabled(true);
    }

    /**
     * The per-axis edge offset and spacing fall back to the shared value read just before them.
     * Item size defaults to 120 x 80 px, with or without attrs.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.StripListView);

            mOrientationMode = a.getInt(R.styleable.StripListView_orientation, ORIENT_ROTATE);
            // Without the attribute the strip does not wrap, unlike the field default used when
            // attrs is null.
            mWrapAround = a.getBoolean(R.styleable.StripListView_wrapAround, false);
            float defaultEdgeOffset = a.getDimension(R.styleable.StripListView_edgeOffset, 0);
            mEdgeOffsetVertical = a.getDimension(R.styleable.StripListView_edgeOffsetWhenVertical, defaultEdgeOffset);
            mEdgeOffsetHorizontal = a.getDimension(R.styleable.StripListView_edgeOffsetWhenHorizontal, defaultEdgeOffset);
            mGravityVertical = a.getInt(R.styleable.StripListView_gravityWhenVertical, GRAVITY_LEFT);
            mGravityHorizontal = a.getInt(R.styleable.StripListView_gravityWhenHorizontal, GRAVITY_BOTTOM);
            float defaultItemSpacing = a.getDimension(R.styleable.StripListView_itemSpacing, 0);
            mItemSpacingVertical = (int) a.getDimension(R.styleable.StripListView_itemSpacingWhenVertical, defaultItemSpacing);
            mItemSpacingHorizontal = (int) a.getDimension(R.styleable.StripListView_itemSpacingWhenHorizontal, defaultItemSpacing);
            float width = a.getDimension(R.styleable.StripListView_itemWidth, 120);
            float height = a.getDimension(R.styleable.StripListView_itemHeight, 80);

            mChildLayoutParams = new ViewGroup.LayoutParams((int) width, (int) height);

            // The from-bottom and from-right flags choose which edge getItemPosition measures
            // these distances from.
            mItemPositionV = a.getDimension(R.styleable.StripListView_itemPositionVertical, 0);
            mItemPositionFromBottom = a.getBoolean(R.styleable.StripListView_itemPositionVerticalFromBototm, false);
            mItemPositionH = a.getDimension(R.styleable.StripListView_itemPositionHorizontal, 0);
            mItemPositionFromRight = a.getBoolean(R.styleable.StripListView_itemPositionHorizontalFromRight, false);
            // The TypedArray must be released once all values are read.
            a.recycle();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In rotate mode portrait is vertical and landscape is horizontal; any orientation other
        // than landscape counts as vertical.
        if (mOrientationMode == ORIENT_ROTATE) {
            mVertical = getContext().getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE;
        } else {
            // Any mode other than lock-vertical, including lock-horizontal, gives a horizontal
            // strip.
            mVertical = mOrientationMode == ORIENT_LOCK_VERTICAL;
        }


    }

    /**
     * Children are repositioned only when the bounds changed, the scroll moved since the last
     * pass, a new adapter or its changed data was set, or a selection waits.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = getHeight();
        int w = getWidth();

        // The early return leaves mAdapterChanged and mNeedToInitScroll set, so the first pass
        // with a size and an adapter still relays out.
        if (h == 0 || w == 0 || mAdapter == null) {
            return;
        }

        // The extents depend on the current size and item count, so they are rebuilt before
        // scrollToItem or any clamping uses them.
        calcScrollExtents();

        // first, decide if we need to relayout children
        int scroll = getScroll();

        boolean relayout = changed || mLastScroll != scroll;
        relayout = relayout || mAdapterChanged || mNeedToInitScroll;
        if (mAdapterChanged) {
            // A new adapter or changed data: the attached items are fetched again.
            removeAllViewsInLayout();
        }
        // Both values are recorded before the relayout check, so the next pass that finds nothing
        // new returns early.
        mLastScroll = scroll;
        mAdapterChanged = false;

        if (!relayout) {
            return;
        }

        // The first relayout scrolls to mMainItemIndex. Resetting it to MIN_VALUE makes
        // updateMainItem see a change and notify the listener with the real main item.
        if (mNeedToInitScroll) {
            scrollToItem(mMainItemIndex);
            mMainItemIndex = Integer.MIN_VALUE;
            mNeedToInitScroll = false;
            // Read again because scrollToItem just moved the scroll.
            scroll = getScroll();
        }

        // After this call the attached children cover the window that starts at
        // mFirstChildPosition.
        attachAndDetachChildren();

        // first lay out items in layout phase.
        for (int c = 0; c < getChildCount(); c++) {

            View child = getChildAt(c);
            int position = mFirstChildPosition + c;
            if (position >= mAdapter.getCount()) {
            }

            int cl = 0;
            int cr = 0;
            int ct = 0;
            int cb = 0;

            if (mVertical) {
                // Example with 80 px tall items, spacing 10, position 3 and scroll 100: the top is
                // 3*90-100 = 170 and the bottom is 250.
                ct = getOffsetForChild(position) - scroll;
                cb = ct + mChildLayoutParams.height;
                // Left gravity keeps the item mEdgeOffsetVertical from the left edge; any other
                // value keeps it that far from the right edge.
                if (mGravityVertical == GRAVITY_LEFT) {
                    cl = (int) mEdgeOffsetVertical;
                    cr = cl + mChildLayoutParams.width;
                } else {
                    cr = (int) (w - mEdgeOffsetVertical);
                    cl = cr - mChildLayoutParams.width;
                }

            } else {
                cl = getOffsetForChild(position) - scroll;
                cr = cl + mChildLayoutParams.width;

                if (mGravityHorizontal == GRAVITY_BOTTOM) {
                    ct = (int) (h - mEdgeOffsetHorizontal - mChildLayoutParams.height); // bottom align images
                } else {
                    ct = (int) mEdgeOffsetHorizontal; // top align images
                }
                cb = ct + mChildLayoutParams.height;

            }

            child.layout(cl, ct, cr, cb);
        }
        // This must follow the child.layout calls, because the main item is chosen from the
        // children's new bounds.
        updateMainItem();

    }

    /**
     * Distance from the start of the strip to the item's leading edge, for example width 120,
     * spacing 10 and position 4 give 520; negative positions give negative offsets.
     */
    private int getOffsetForChild(int position) {
        int offset;
        if (mVertical) {
            offset = mChildLayoutParams.height * position + mItemSpacingVertical * position;
        } else {
            offset = mChildLayoutParams.width * position + mItemSpacingHorizontal * position;
        }
        return offset;
    }

    private int getScroll() {
        return mVertical ? mScrollY : mScrollX;
    }

    /**
     * Moves the window of attached children to follow the scroll. It computes the new first item
     * and window length, removes or adds views at the start and at the end of the child list, and
     * finally stores the new first item.
     */
    private void attachAndDetachChildren() {
        if (mAdapter == null) {
            detachAllViewsFromParent();
            mMaxScrollX = 0;
            mMaxScrollY = 0;
            return;
        }

        int w = getWidth();
        int h = getHeight();

        int scroll = getScroll();

        int spacing = mVertical ? mItemSpacingVertical : mItemSpacingHorizontal; // spacing between items

        int visibleItems = 0;
        int itemSize;

        if (mVertical) {
            itemSize = mChildLayoutParams.height + spacing;
            // Two extra items cover the partly visible items at both ends, for example a height of
            // 400 with 90 px per item gives 4+2 = 6.
            visibleItems = h / itemSize + 2;
        } else {
            itemSize = mChildLayoutParams.width + spacing;
            visibleItems = w / itemSize + 2;
        }

        // Integer division truncates toward zero, so a negative scroll is moved down by one, for
        // example -50/90 gives 0, which is corrected to -1.
        int newFirstItem = scroll / itemSize;
        int newLastItem = newFirstItem + visibleItems;
        if (scroll < 0) {
            newFirstItem--;
            newLastItem--;
        }
        int numAtStart;
        int numAtEnd;

        // With no children yet, the whole window is attached at the start and nothing at the end.
        if (getChildCount() == 0) {
            numAtStart = newLastItem - newFirstItem;
            numAtEnd = 0;
        } else {
            // A positive numAtStart means items before the old first must be added; a negative one
            // means leading children scrolled out. Example: old first 2, new first 3, 6 visible
            // gives -1 at the start, lastPosition 8 and newLast 9, so one is added at the end.
            numAtStart = mFirstChildPosition - newFirstItem;
            int lastPosition = mFirstChildPosition + visibleItems;
            // A jump past the old window keeps none of it, so the end starts at the new first item.
            lastPosition = Math.max(lastPosition, newFirstItem);
            numAtEnd = newLastItem - lastPosition;
        }

        View child;

        if (numAtStart < 0) {
            int num = Math.abs(numAtStart);
            Log.d(TAG, "detachint " + num + " at start");

            View[] detachViews = new View[num];
            for (int c = 0; c < num; c++) {
                child = getChildAt(c);
                detachViews[c] = child;
            }

            // The removal is capped at the attached count, because after a long jump num can
            // exceed it.
            if (getChildCount() != 0) {
                if (getChildCount() < num) {
                    removeViews(0, getChildCount());
                } else {
                    removeViews(0, num);
                }
            }
            recycleViews(detachViews);
        } else if (numAtStart > 0) {
            Log.d(TAG, "attaching " + numAtStart + " at start");

            // Children are measured to exactly the item size before they are added, because the
            // layout pass only positions them.
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mChildLayoutParams.width, MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mChildLayoutParams.height, MeasureSpec.EXACTLY);
            for (int c = 0; c < numAtStart; c++) {
                View recycledView = getRecycledView();
                // Views go in at index c in ascending position, so the new views come before the
                // kept ones in position order.
                child = mAdapter.getView(c + newFirstItem, recycledView, this);
                child.setLayoutParams(mChildLayoutParams);

                child.measure(widthMeasureSpec, heightMeasureSpec);
                // addViewInLayout adds the child without requesting another layout during this
                // pass.
                addViewInLayout(child, c, mChildLayoutParams);
            }
        }

        // remove or add views at end of list

        if (numAtEnd < 0) {
            int num = Math.abs(numAtEnd);

            View[] detachViews = new View[num];
            for (int c = 0; c < num; c++) {
                // The trailing views are collected from the last child backwards, matching the
                // views that removeViews drops from the end.
                child = getChildAt(getChildCount() - c - 1);
                detachViews[c] = child;
            }

            removeViews(getChildCount() - num, num);
            recycleViews(detachViews);
        } else if (numAtEnd > 0) {
            // New items continue right after what is kept of the old window.
            int startPos = newLastItem - numAtEnd;
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mChildLayoutParams.width, MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mChildLayoutParams.height, MeasureSpec.EXACTLY);
            for (int c = 0; c < numAtEnd; c++) {
                View recycledView = getRecycledView();
                int pos = startPos + c;
                child = mAdapter.getView(pos, recycledView, this);
                child.setLayoutParams(mChildLayoutParams);
                child.measure(widthMeasureSpec, heightMeasureSpec);
                // An index of -1 appends the view after the kept children.
                addViewInLayout(child, -1, mChildLayoutParams);
            }
        }
        // Stored only after both ends are adjusted, because numAtStart and numAtEnd were measured
        // against the old value.
        mFirstChildPosition = newFirstItem;
    }

    private void calcScrollExtents() {
        int spacing = mVertical ? mItemSpacingVertical : mItemSpacingHorizontal; // spacing between items
        // With wrap-around the scroll may take any int value; the wrapped index is folded back in
        // updateMainItem.
        if (mWrapAround) {
            mMaxScrollX = Integer.MAX_VALUE;
            mMaxScrollY = Integer.MAX_VALUE;
            mMinScrollX = Integer.MIN_VALUE;
            mMinScrollY = Integer.MIN_VALUE;
        } else {
            // Strip length plus 95% of the view size, clamped at zero, for example 10 items of
            // width 120 with spacing 10 and a width of 480 give 1300-10+456 = 1746; both axes use
            // the spacing of the current orientation.
            int maxW = Math.max(0, mAdapter.getCount()
                    * (mChildLayoutParams.width + spacing)
                    - spacing + (int) (getWidth() * 0.95));
            int maxH = Math.max(0, mAdapter.getCount()
                    * (mChildLayoutParams.height + spacing)
                    - spacing + (int) (getHeight() * 0.95));

            mMaxScrollX = maxW;
            mMaxScrollY = maxH;
            mMinScrollX = 0;
            mMinScrollY = 0;
        }
    }

    private void recycleViews(View[] views) {
        // Once the stack holds MAX_RECYCLED_VIEWS views, further detached views are dropped rather
        // than kept.
        if (mRecycledViews.size() < MAX_RECYCLED_VIEWS) {
            for (int c = 0; c < views.length; c++) {
                mRecycledViews.add(views[c]);
            }
        }
    }

    private static final int MAX_RECYCLED_VIEWS = 5;

    private View getRecycledView() {
        // Returns null when the stack is empty, which under the ListAdapter contract makes getView
        // create a new view.
        return mRecycledViews.size() > 0 ? mRecycledViews.pop() : null;
    }

    // end layout internals

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // One tracker serves each gesture; handleFlingOnUp recycles it and clears the field.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        Log.d(TAG, "onTouchEvent: " + action + " " + y);

        mVelocityTracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastX = x;
                mLastY = y;
                mScrolled = false;
                mTouching = true;
                handled = true;
                // A new touch first ends any running fling, so the finger takes over from where
                // the fling left the strip.
                endFling();
                break;
            case MotionEvent.ACTION_UP:
                handleFlingOnUp();
                // A tap is an up with no drag beyond the slop, arriving within ten tap timeouts of
                // the down.
                if (!mScrolled) {
                    long elapsed = ev.getEventTime() - ev.getDownTime();
                    if (elapsed < mTapTimeout * 10) {
                        sendOnTap();
                    }
                }
                mTouching = false;
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:

                // The delta is previous minus current, so a finger moving from y 300 to 280 adds
                // 20 to the scroll and the items move up by 20.
                int delta = 0;
                if (mVertical) {
                    delta = mLastY - y;
                } else {
                    delta = mLastX - x;
                }

                if (mVertical) {
                    scrollBy(0, delta);
                } else {
                    scrollBy(delta, 0);
                }

                // Scrolling starts with the first move, but mScrolled is decided by the total
                // distance from the down point on either axis.
                if (Math.abs(mDownX - x) > mSlop ||
                        Math.abs(mDownY - y) > mSlop) {
                    mScrolled = true;
                }
                mLastX = x;
                mLastY = y;
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only ends the touch; no fling starts and no tap is sent.
                mTouching = false;
                handled = true;
        }

        return handled;

    }

    private void handleFlingOnUp() {
        final VelocityTracker velocityTracker = mVelocityTracker;
        // Velocity is taken in pixels per 500 ms and capped at the maximum fling velocity.
        velocityTracker.computeCurrentVelocity(500, mMaximumVelocity);

        int initialVelocity = 0;
        if (mVertical) {
            initialVelocity = (int) velocityTracker.getYVelocity();
        } else {
            initialVelocity = (int) velocityTracker.getXVelocity();
        }

        // A release above the minimum velocity starts a fling on the strip's axis; a slower one
        // settles at once on the current main item.
        if (Math.abs(initialVelocity) > mMinimumVelocity) {
            if (mFlingRunnable == null) {
                mFlingRunnable = new FlingRunnable(this);
            }

            if (mVertical) {
                mFlingRunnable.start(0, initialVelocity);
            } else {
                mFlingRunnable.start(initialVelocity, 0);
            }
        } else {
            sendLockedOnNewMainItem();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void endFling() {
        // Runs the fling one more time and then ends it; clearing the field also makes shouldFling
        // answer false for that runnable.
        if (mFlingRunnable != null) {
            mFlingRunnable.run(); // force it
            mFlingRunnable.endFling();
            mFlingRunnable = null;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        Log.d(TAG, "setAdapter");
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // data changes trigger a layout.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
        mAdapterChanged = true;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setSelection(int position) {
        // Applied at the next relayout in onLayout.
        mMainItemIndex = position;
        // The flag forces the next onLayout to relayout even when nothing else changed.
        mNeedToInitScroll = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No view is reported as selected; the main item is exposed through getMainItemIndex.
        return null;
    }

    @Override
    public int getFirstVisiblePosition() {
        // The position of child 0, which can be a partly hidden leading item or a negative
        // position.
        return mFirstChildPosition;
    }

    /**
     * Picks the main item from the laid-out children relative to the line from getItemPosition.
     * Vertical strips and horizontal strips with top gravity scan forward for the first child
     * whose top or left is at or past the line; horizontal strips with bottom gravity scan
     * backward for the last child whose left is at or before it. Example, vertical with the line
     * at 100 and children tops at -40, 50 and 140: child 2 wins.
     */
    private void updateMainItem() {
        int mainItemIndex = Integer.MIN_VALUE;
        int itemPos = getItemPosition();
        if (mVertical || (!mVertical && mGravityHorizontal == GRAVITY_TOP)) {
            for (int c = 0; c < getChildCount() && mainItemIndex == Integer.MIN_VALUE; c++) {
                View child = getChildAt(c);
                if (mVertical) {
                    if (child.getTop() >= itemPos) {
                        mainItemIndex = c + mFirstChildPosition;
                    }
                } else {
                    if (child.getLeft() >= itemPos) {
                        mainItemIndex = c + mFirstChildPosition;
                    }
                }

            }
        } else {
            for (int c = getChildCount() - 1; c >= 0 && mainItemIndex == Integer.MIN_VALUE; c--) {
                View child = getChildAt(c);
                if (mVertical) {
                    if (child.getBottom() <= itemPos) {
                        mainItemIndex = c + mFirstChildPosition;
                    }
                } else {
                    if (child.getLeft() <= itemPos) {
                        mainItemIndex = c + mFirstChildPosition;
                    }
                }
            }
        }

        if (mainItemIndex == Integer.MIN_VALUE) {
            Log.w(TAG, "no main item found!");
        } else {
            int count = mAdapter.getCount();
            if (count > 0) {
                // Folds wrapped positions back into 0..count-1, for example with count 8, -3
                // becomes 5 and 11 becomes 3.
                while (mainItemIndex < 0) {
                    mainItemIndex += count;
                }
                while (mainItemIndex >= count) {
                    mainItemIndex -= count;
                }
            }

            // The listener only hears real changes; onLayout resets the field to MIN_VALUE so that
            // the first result is always sent.
            if (mainItemIndex != mMainItemIndex) {
                mMainItemIndex = mainItemIndex;
                sendNewMainItem();
            }

            // The lock is sent only when neither a fling nor a finger is moving the strip;
            // otherwise it comes from the up event or from onFlingEnd.
            if (mFlingRunnable == null && !mTouching) {
                sendLockedOnNewMainItem();
            }
        }

    }

    /**
     * Main-item line in view coordinates; from the bottom, a measured height of 600 and a value of
     * 150 give 450.
     */
    private int getItemPosition() {
        int pos;
        if (mVertical) {
            if (mItemPositionFromBottom) {
                pos = (int) (getMeasuredHeight() - mItemPositionV);
            } else {
                pos = (int) mItemPositionV;
            }
        } else {
            if (mItemPositionFromRight) {
                pos = (int) (getMeasuredWidth() - mItemPositionH);
            } else {
                pos = (int) mItemPositionH;
            }
        }
        return pos;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Relative to the strip's own scroll values; this is also how TouchLayer drives the strip
        // as a FlingTarget.
        scrollTo(mScrollX + x, mScrollY + y);
    }

    @Override
    public void scrollTo(int x, int y) {
        // keep in bounds

        if (mWrapAround) {
            while (x < mMinScrollX) {
                x = mMaxScrollX;
                Log.w(TAG, "wrap around");
            }
            while (y < mMinScrollY) {
                y = mMaxScrollY;
                Log.w(TAG, "wrap around");
            }
            while (x > mMaxScrollX) {
                x = mMaxScrollX;
                Log.w(TAG, "wrap around");
            }
            while (y > mMaxScrollY) {
                y = mMaxScrollY;
                Log.w(TAG, "wrap around");
            }
        } else {
            // Without wrap-around the scroll is clamped to the extents, for example a maximum of
            // 1746 turns a request for 1800 into 1746.
            if (x < mMinScrollX) {
                x = mMinScrollX;
            }
            if (y < mMinScrollY) {
                y = mMinScrollY;
            }
            if (x > mMaxScrollX) {
                x = mMaxScrollX;
            }
            if (y > mMaxScrollY) {
                y = mMaxScrollY;
            }
        }

        // Only the stored offsets change; the view's own scroll is never set, and children move in
        // the next layout.
        mScrollX = x;
        mScrollY = y;

        // The layout that follows sees a scroll different from mLastScroll, so it rebuilds and
        // repositions the children.
        requestLayout();
        invalidate();
    }

    public void setListener(StripListListener l) {
        // Held weakly, so the caller must keep its own reference or the callbacks stop.
        mListener = new WeakReference<StripListListener>(l);
    }

    private void sendNewMainItem() {
        StripListListener l = mListener.get();
        if (l != null) {
            // The index is passed both as the position and as the id.
            l.onMainItemChanged(mMainItemIndex, mMainItemIndex);
        }
    }

    private void sendLockedOnNewMainItem() {
        // Reported once for each new index; settling again on the same item sends nothing.
        if (mMainItemIndex != mLockedItemIndex) {
            mLockedItemIndex = mMainItemIndex;
            StripListListener l = mListener.get();
            if (l != null) {
                l.onLockedOnNewMainItem(mMainItemIndex, mMainItemIndex);
            }
        }
    }

    private void sendOnTap() {
        StripListListener l = mListener.get();
        if (l != null) {
            l.onClick();
        }
    }

    public int getMainItemIndex() {
        // Can still be Integer.MIN_VALUE after the first relayout if no child reached the item
        // line.
        return mMainItemIndex;
    }

    public int getItemHeight() {
        return mChildLayoutParams.height;
    }

    public int getItemWidth() {
        return mChildLayoutParams.width;
    }

    public void scrollToItem(int position) {
        if (mVertical) {
            // Puts the item's top on the item line, for example height 80, spacing 10, position 5
            // and a line at 100 give 450-100 = 350, and a child top of 450-350 = 100.
            int y = position * (mChildLayoutParams.height + mItemSpacingVertical);
            y -= getItemPosition();
            scrollTo(0, y);
        } else {
            int x = position * (mChildLayoutParams.width + mItemSpacingHorizontal);
            // With top gravity the main item is the first one starting at or past the line, so
            // the item starts there; with bottom gravity it ends there.
            x -= getItemPosition() - (mGravityHorizontal == GRAVITY_TOP ? 0 : mChildLayoutParams.width);
            // Example with bottom gravity, width 120, spacing 10, position 5 and a line at 300:
            // 650-(300-120) = 470, so the item spans 180 to 300.
            scrollTo(x, 0);
        }
    }

    /**
     * Holds the view weakly, so a registered adapter does not keep the view alive. Both callbacks
     * mark the data changed and request a layout.
     */
    private static class DataObserver extends DataSetObserver {

        WeakReference<StripListView> mViewReference;

        public DataObserver(StripListView view) {
            mViewReference = new WeakReference<StripListView>(view);
        }

        @Override
        public void onChanged() {
            super.onChanged();
            StripListView view = mViewReference.get();
            if (view != null) {
                view.mAdapterChanged = true;
                view.requestLayout();
            }
        }

        @Override
        public void onInvalidated() {
            super.onChanged();
            StripListView view = mViewReference.get();
            if (view != null) {
                view.mAdapterChanged = true;
                view.requestLayout();
            }
        }
    }

    @Override
    public void onFlingEnd(FlingRunnable r) {
        // When a fling finishes, the main item it came to rest on is reported as locked.
        sendLockedOnNewMainItem();
    }

    @Override
    public boolean shouldFling(FlingRunnable r) {
        // Only the runnable this view holds right now may continue; a fling that was replaced or
        // ended gets false.
        return mFlingRunnable == r;
    }

    /**
     * Values of the orientation attribute.
     */
    private static final int ORIENT_ROTATE = 0;
    private static final int ORIENT_LOCK_VERTICAL = 1;
    private static final int ORIENT_LOCK_HORIZONTAL = 2;

    /**
     * LEFT/RIGHT are the values of mGravityVertical and TOP/BOTTOM those of mGravityHorizontal.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;
    private static final int GRAVITY_TOP = 0;
    private static final int GRAVITY_BOTTOM = 1;

    public interface StripListListener {
        /**
         * onMainItemChanged fires on each change of main item, including during drags;
         * onLockedOnNewMainItem fires once the strip comes to rest on a new one; onClick fires on
         * a tap.
         */
        public void onMainItemChanged(int position, long id);

        public void onLockedOnNewMainItem(int position, long id);

        public void onClick();
    }

}
