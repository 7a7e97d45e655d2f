/*
 * Shows adapter items as one strip, horizontal or vertical, scrolled through a private offset
 * (mScrollX/mScrollY) instead of the View's own scroll. Touch moves in onTouchEvent change the
 * offset through scrollBy and scrollTo, and these request a layout. onLayout then computes the
 * scroll range, attaches or detaches children so only a window around the offset exists, places
 * each child from its adapter position, and picks the main item nearest the center. On release a
 * FlingRunnable or ScrollRunnable starts, and their callbacks into this view end them and start a
 * snap that centers a child. An adapter or data change sets a flag that makes the next layout
 * rebuild the children.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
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

/**
 * Serves as the target of both runnables: each passes itself to shouldScroll or shouldFling, and
 * only the instance held in the matching field gets true.
 */
public class BRGallery extends AdapterView<ListAdapter> implements ScrollRunnable.ScrollTarget,
		FlingRunnable.FlingTarget {
	private static final String TAG = "BRGallery";

	/**
	 * Orientation modes from the orientation attribute; ROTATE is resolved once in
	 * onAttachedToWindow from the device configuration.
	 */
	private static final int ORIENT_ROTATE = 0;
	private static final int ORIENT_LOCK_VERTICAL = 1;
	private static final int ORIENT_LOCK_HORIZONTAL = 2;

	/**
	 * Left and top share 0, and right and bottom share 1, so each axis reads its own gravity field
	 * rather than comparing across them.
	 */
	private static final int GRAVITY_LEFT = 0;
	private static final int GRAVITY_RIGHT = 1;
	private static final int GRAVITY_TOP = 0;
	private static final int GRAVITY_BOTTOM = 1;

	/**
	 * Values handed to startScrollToSlot, chosen from the sign of the release velocity.
	 */
	private static final int PREFER_SCROLL_NONE = 0;
	private static final int PREFER_SCROLL_INCREASE = 1;
	private static final int PREFER_SCROLL_DECREASE = 2;

	/**
	 * Checked before a batch of removed views is pushed onto the recycle stack.
	 */
	private static final int MAX_RECYCLED_VIEWS = 2;

	/**
	 * Set in onAttachedToWindow; picks the axis used by scrolling, layout, touch handling and the
	 * main-item search.
	 */
	private boolean mVertical;
	ListAdapter mAdapter;
	private int mItemSpacingVertical;
	private int mItemSpacingHorizontal;
	ViewGroup.LayoutParams mChildLayoutParams = null;

	/**
	 * Adapter position of child 0. With wrap-around it may be negative or past the count, so
	 * positions go through wrapPosition before reaching the adapter.
	 */
	private int mFirstChildPosition;
	/**
	 * Set by setAdapter and DataObserver; the next layout removes all children and rebuilds them.
	 */
	private boolean mAdapterChanged;

	private int mOrientationMode;
	private int mGravityHorizontal;
	private int mGravityVertical;
	/**
	 * Before the first layout and after setSelection this is the item to scroll to; afterwards it
	 * is the centered item found by updateMainItem, as a wrapped position.
	 */
	private int mMainItemIndex;
	private boolean mWrapAround;

	/**
	 * Children are positioned against these in onLayout; scrollTo is overridden without calling
	 * super, so the View's own scroll is left alone here.
	 */
	private int mScrollX, mScrollY;

	/**
	 * Scroll value seen by the previous onLayout, used to skip repositioning when nothing moved.
	 */
	private int mLastScroll;

	Stack<View> mRecycledViews;
	/**
	 * True until a layout with a size and an adapter has applied the initial scroll, and set again
	 * by setSelection.
	 */
	private boolean mNeedToInitScroll;
	/**
	 * Reset on down and set once a move leaves the touch slop around the down point.
	 */
	private boolean mScrolled;
	/**
	 * Clamp bounds for scrollTo, filled by calcScrollExtents.
	 */
	private int mMaxScrollX;
	private int mMaxScrollY;
	private int mMinScrollX;
	private int mMinScrollY;
	private VelocityTracker mVelocityTracker;

	DataObserver mDataObserver;

	/**
	 * Current fling; shouldFling compares against this field, so clearing or replacing it stops
	 * the old runnable from moving the view.
	 */
	private FlingRunnable mFlingRunnable;
	private int mMinimumVelocity;
	private float mMaximumVelocity;
	private ScrollRunnable mScrollRunnable;

	private int mLastX;
	private int mLastY;

	private int mSlop;
	/**
	 * Longest press still treated as a tap: twice the system tap timeout, raised to at least 500
	 * ms.
	 */
	private int mTapTimeout;
	private int mDownX;
	private int mDownY;

	/**
	 * Held weakly, so the view does not keep a listener alive; the caller must keep its own
	 * reference or callbacks stop once the listener is collected.
	 */
	private WeakReference<AdapterView.OnItemSelectedListener> mOnItemSelectedListener;
	private WeakReference<AdapterView.OnItemClickListener> mOnItemClickListener;

	public BRGallery(Context context) {
		this(context, null);
	}

	public BRGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Fields get defaults here and readAttributes then overrides several of them, so a view built
	 * without attributes ends up horizontal-locked and without wrap-around despite the values set
	 * first.
	 */
	public BRGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOrientationMode = ORIENT_ROTATE;
		mVertical = false;
		mFirstChildPosition = 0;
		mAdapterChanged = false;
		mWrapAround = true;
		mGravityHorizontal = GRAVITY_TOP;
		mGravityVertical = GRAVITY_LEFT;
		mRecycledViews = new Stack<View>();
		mMainItemIndex = 0;
		mNeedToInitScroll = true;
		mDataObserver = new DataObserver(this);

		// Touch thresholds come from ViewConfiguration already scaled to screen density.
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mSlop = configuration.getScaledTouchSlop();
		// Example: a system tap timeout of 100 ms doubles to 200 and is then raised to 500.
		mTapTimeout = ViewConfiguration.getTapTimeout() * 2;
		if (mTapTimeout < 500) {
			mTapTimeout = 500;
		}
		readAttributes(attrs, defStyle);
		// Lets children draw beyond their own bounds.
		setClipChildren(false);
	}

	/**
	 * Per-axis spacing falls back to the shared itemSpacing, and item width and height fall back
	 * to MATCH_PARENT; the sizes become mChildLayoutParams, which getItemWidth and getItemHeight
	 * read.
	 */
	private void readAttributes(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.StripListView);
			mOrientationMode = attributes.getInt(R.styleable.StripListView_orientation, ORIENT_LOCK_HORIZONTAL);
			mWrapAround = attributes.getBoolean(R.styleable.StripListView_wrapAround, false);
			mGravityVertical = attributes.getInt(R.styleable.StripListView_gravityWhenVertical, GRAVITY_LEFT);
			mGravityHorizontal = attributes.getInt(R.styleable.StripListView_gravityWhenHorizontal, GRAVITY_TOP);
			float itemSpacing = attributes.getDimension(R.styleable.StripListView_itemSpacing, 0.0f);
			mItemSpacingVertical = (int) attributes.getDimension(R.styleable.StripListView_itemSpacingWhenVertical, itemSpacing);
			mItemSpacingHorizontal = (int) attributes.getDimension(R.styleable.StripListView_itemSpacingWhenHorizontal, itemSpacing);
			// A missing size yields the MATCH_PARENT constant as a float, which the int cast
			// keeps, so getItemWidth then uses the full inner width.
			float itemWidth = attributes.getDimension(R.styleable.StripListView_itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			float itemHeight = attributes.getDimension(R.styleable.StripListView_itemHeight, ViewGroup.LayoutParams.MATCH_PARENT);
			// Item size comes only from these params or from this view's measured size, not from
			// measuring the child, so WRAP_CONTENT is rejected.
			if (itemHeight == ViewGroup.LayoutParams.WRAP_CONTENT
					|| itemWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
				throw new RuntimeException("BRGallery does not support WRAP_CONTENT for its children");
			}
			mChildLayoutParams = new ViewGroup.LayoutParams((int) itemWidth, (int) itemHeight);
			// Releases the TypedArray; the values above are already stored in fields.
			attributes.recycle();
		} else {
			mOrientationMode = ORIENT_LOCK_HORIZONTAL;
			mWrapAround = false;
			mGravityVertical = GRAVITY_LEFT;
			mGravityHorizontal = GRAVITY_TOP;
			mChildLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// ROTATE is read only here: vertical unless the current configuration is landscape.
		if (mOrientationMode == ORIENT_ROTATE) {
			mVertical = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		} else {
			mVertical = (mOrientationMode == ORIENT_LOCK_VERTICAL);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the parent gives no width limit, a positive width from the layout params is used as
		// an exact width.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null && params.width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Returns early without touching any flag when the view has no size or no adapter, so a
	 * pending initial scroll or adapter change waits for a later layout.
	 */
	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		int height = getHeight();
		int width = getWidth();
		if (height == 0 || width == 0 || mAdapter == null) {
			return;
		}
		// Extents come first because scrollToItem below clamps through scrollTo against them.
		calcScrollExtents();
		int currentScroll = getScroll();
		// Children are only repositioned when the size, scroll, adapter, its data or pending initial
		// scroll changed.
		boolean needsLayout = !(!isChanged && mLastScroll == currentScroll);
		needsLayout |= mAdapterChanged;
		needsLayout |= mNeedToInitScroll;
		if (mAdapterChanged) {
			// A new adapter or changed data: the attached items are fetched again.
			removeAllViewsInLayout();
		}
		// Recorded even when the pass is skipped, so the next call compares against the latest
		// scroll.
		mLastScroll = currentScroll;
		mAdapterChanged = false;
		if (!needsLayout) {
			return;
		}
		// Applies a pending selection; mMainItemIndex is then set to MIN_VALUE so updateMainItem
		// sees a change and reports the centered item, and the scroll is re-read because
		// scrollToItem moved it.
		if (mNeedToInitScroll) {
			scrollToItem(mMainItemIndex);
			mMainItemIndex = Integer.MIN_VALUE;
			mNeedToInitScroll = false;
			currentScroll = getScroll();
		}
		attachAndDetachChildren();
		int childOffset = 0;
		int childHeight = getItemHeight();
		int childWidth = getItemWidth();
		// Without wrap-around item 0 is centered at scroll 0: width 1000 and item width 400 give
		// an offset of 300. With wrap-around the offset stays 0.
		if (!mWrapAround) {
			if (mVertical) {
				childOffset = height / 2 - childHeight / 2;
			} else {
				childOffset = width / 2 - childWidth / 2;
			}
		}
		// Each child goes to offset + position * (size + spacing) - scroll. Example: offset 300,
		// position 3, width 400, spacing 20 and scroll 1260 give left 300, so item 3 is centered.
		for (int c = 0; c < getChildCount(); c++) {
			View child = getChildAt(c);
			int childPosition = mFirstChildPosition + c;
			if (childPosition >= mAdapter.getCount()) {
			}
			int top;
			int bottom;
			int left;
			int right;
			if (mVertical) {
				top = childOffset + getOffsetForChild(childPosition) - currentScroll;
				bottom = top + childHeight;
				if (mGravityVertical == GRAVITY_LEFT) {
					left = getPaddingLeft();
					right = left + childWidth;
				} else {
					right = width - getPaddingRight();
					left = right - childWidth;
				}
			} else {
				left = childOffset + getOffsetForChild(childPosition) - currentScroll;
				right = left + childWidth;

				if (mGravityHorizontal == GRAVITY_BOTTOM) {
					top = height - getPaddingBottom() - childHeight;
				} else {
					top = getPaddingTop();
				}
				bottom = top + childHeight;
			}
			child.layout(left, top, right, bottom);
		}
		// Runs after placement because it reads the children's new bounds.
		updateMainItem();
	}

	/**
	 * Leading edge of a position along the axis, before centering and scroll; negative positions,
	 * used with wrap-around, give negative offsets.
	 */
	private int getOffsetForChild(int childPosition) {
		int offset;
		if (mVertical) {
			offset = (getItemHeight() * childPosition) + (mItemSpacingVertical * childPosition);
		} else {
			offset = (getItemWidth() * childPosition) + (mItemSpacingHorizontal * childPosition);
		}
		return offset;
	}

	private int getScroll() {
		return mVertical ? mScrollY : mScrollX;
	}

	/**
	 * Keeps the children a contiguous run of positions starting at mFirstChildPosition, growing or
	 * shrinking it at either end so only the part around the scroll offset exists. Children are
	 * measured when added and placed later by onLayout.
	 */
	private void attachAndDetachChildren() {
		if (mAdapter == null) {
			detachAllViewsFromParent();
			mMaxScrollX = 0;
			mMaxScrollY = 0;
		} else {
			// we don't need to always have the max number of views added;
			// just enough to fill the screen. Scrolling will cause the views to be
			// reused but we don't want to have 100 views taking up memory when there are
			// very few in sight.

			int width = getWidth();
			int height = getHeight();
			int currentScroll = getScroll();
			// Exclusive end of the window when not wrapping.
			int lastPossibleChild = mAdapter.getCount();
			
			int itemSpacing;
			if (mVertical) {
				itemSpacing = mItemSpacingVertical;
			} else {
				itemSpacing = mItemSpacingHorizontal;
			}

			int childHeight = getItemHeight();
			int childWidth = getItemWidth();

			// Items that fit, plus extras for partly visible ones: two vertically, three
			// horizontally.
			int itemsOnScreen;
			int itemSize;
			if (mVertical) {
				itemSize = childHeight + itemSpacing;
				itemsOnScreen = (height / itemSize) + 2;
			} else {
				itemSize = childWidth + itemSpacing;
				itemsOnScreen = (width / itemSize) + 3;
			}

			// Window start from the scroll; without wrap-around it moves back by half the window
			// to match the centering offset in onLayout. Example: scroll 1260, item size 420 and
			// width 1000 give 5 items on screen, a first of 3 - 2 = 1 and a last of 6.
			int newFirstChild = currentScroll / itemSize;
			if (!mWrapAround) {
				newFirstChild -= itemsOnScreen / 2;
				if (newFirstChild < 0) {
					newFirstChild = 0;
				}
			}
			int newLastChild = newFirstChild + itemsOnScreen;

			if (currentScroll < 0) {
				// need to pad so the items scroll on to the screen smoother
				newFirstChild--;
				newLastChild--;
			}

			// Clamps both ends into 0..count; with 5 items the example's last of 6 becomes 5.
			if (!mWrapAround) {
				newLastChild = Math.min(newLastChild, lastPossibleChild);
				newFirstChild = Math.min(newFirstChild, lastPossibleChild);

				newLastChild = Math.max(newLastChild, 0);
				newFirstChild = Math.max(newFirstChild, 0);
			}

			int newItemsAtStart;
			int newItemsAtEnd;
			// With no children the whole window is added at the front.
			if (getChildCount() == 0) {
				newItemsAtStart = newLastChild - newFirstChild;
				newItemsAtEnd = 0;
			} else {
				// Old first minus new first: positive adds items before child 0, negative removes
				// from the front. Example: old first 1 and new first 2 give -1, so one child is
				// removed.
				newItemsAtStart = mFirstChildPosition - newFirstChild;
				// Estimated end of the previous window, assuming it held itemsOnScreen children;
				// newItemsAtEnd compares the new end against it.
				int lastItem = mFirstChildPosition + itemsOnScreen;
				if (!mWrapAround) {
					lastItem = Math.min(lastPossibleChild, lastItem);
				}
				// A jump past the previous window keeps none of it, so the tail starts at the new
				// first item.
				lastItem = Math.max(lastItem, newFirstChild);
				newItemsAtEnd = newLastChild - lastItem;
			}

			// Children are measured at exactly the item size.
			int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

			// Views are collected before removal so they can go to the recycle stack afterwards.
			if (newItemsAtStart < 0) {
				int numberToRemove = Math.abs(newItemsAtStart);
				View[] views = new View[numberToRemove];
				for (int i = 0; i < numberToRemove; i++) {
					views[i] = getChildAt(i);
				}
				numberToRemove = Math.min(getChildCount(), numberToRemove);
				removeViews(0, numberToRemove);
				recycleViews(views);
			} else if (newItemsAtStart > 0) {
				// Inserting at index c keeps the new front items in position order.
				for (int c = 0; c < newItemsAtStart; c++) {
					View recycledView = getRecycledView();
					// A recycled view, or null when the stack is empty, is offered to the adapter
					// for reuse.
					View view = mAdapter.getView(wrapPosition(c + newFirstChild), recycledView, this);
					view.setLayoutParams(mChildLayoutParams);
					view.measure(childWidthSpec, childHeightSpec);
					addViewInLayout(view, c, mChildLayoutParams);
				}
			}

			// A negative end count removes from the tail, last child first.
			if (newItemsAtEnd < 0) {
				int numberToRemove = Math.abs(newItemsAtEnd);
				View[] views = new View[numberToRemove];
				for (int i = 0; i < numberToRemove; i++) {
					views[i] = getChildAt(getChildCount() - i - 1);
				}
				removeViews(getChildCount() - numberToRemove, numberToRemove);
				recycleViews(views);
			} else if (newItemsAtEnd > 0) {
				// New tail items fill the positions just below newLastChild and are appended.
				int startOfNewItems = newLastChild - newItemsAtEnd;
				for (int c = 0; c < newItemsAtEnd; c++) {
					View recycledView = getRecycledView();
					int itemIndex = startOfNewItems + c;
					View view = mAdapter.getView(wrapPosition(itemIndex), recycledView, this);
					view.setLayoutParams(mChildLayoutParams);
					view.measure(childWidthSpec, childHeightSpec);
					addViewInLayout(view, -1, mChildLayoutParams);
				}
			}

			// Updated only after both ends changed, since the counts above were based on the old
			// value.
			mFirstChildPosition = newFirstChild;
		}
	}

	/**
	 * Maps an unwrapped position into 0..count-1, negatives included: with 5 items -1 gives 4 and
	 * 7 gives 2; with 0 items the position passes through.
	 */
	private int wrapPosition(int position) {
		int count = mAdapter.getCount();
		// With wrap-around the window runs past both ends, where the adapter's items repeat.
		return count > 0 ? ((position % count) + count) % count : position;
	}

	private void calcScrollExtents() {
		int childHeight = getItemHeight();
		int childWidth = getItemWidth();
		
		int itemSpacing;
		if (mVertical) {
			itemSpacing = mItemSpacingVertical;
		} else {
			itemSpacing = mItemSpacingHorizontal;
		}
		
		// With wrap-around the bounds span the whole int range, so once these are set scrollTo
		// does not clamp.
		if (mWrapAround) {
			mMaxScrollX = Integer.MAX_VALUE;
			mMaxScrollY = Integer.MAX_VALUE;
			mMinScrollX = Integer.MIN_VALUE;
			mMinScrollY = Integer.MIN_VALUE;
		} else {
			// Scroll range ends where the last item starts. Example: 5 items, width 400, spacing
			// 20 gives 4 * 420 = 1680; an empty adapter is held at 0.
			mMaxScrollX = Math.max(0, (mAdapter.getCount() - 1) * (childWidth + (itemSpacing)));
			mMaxScrollY = Math.max(0, (mAdapter.getCount() - 1) * (childHeight + (itemSpacing)));
			mMinScrollX = 0;
			mMinScrollY = 0;
		}
	}

	/**
	 * Removed views are kept only if the stack holds fewer than MAX_RECYCLED_VIEWS when the batch
	 * arrives; otherwise the whole batch is dropped.
	 */
	private void recycleViews(View[] views) {
		if (mRecycledViews.size() < MAX_RECYCLED_VIEWS) {
			for (int i = 0; i < views.length; i++) {
				mRecycledViews.add(views[i]);
			}
		}
	}

	/**
	 * Most recently recycled view first; null when none are kept.
	 */
	private View getRecycledView() {
		return mRecycledViews.size() > 0 ? mRecycledViews.pop() : null;
	}

	/**
	 * The velocity tracker is obtained on the first event, fed every event, and released in
	 * handleFlingOnUp.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mLastX = x;
			mLastY = y;
			mScrolled = false;
			// A new touch finishes any running fling or snap before dragging starts.
			endMotion();
			handled = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Delta is previous minus current, so moving the finger left or up increases the
			// scroll: last x 300 and now 280 give +20.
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

			// Distance is measured from the down point on either axis.
			if (Math.abs(mDownX - x) > mSlop || Math.abs(mDownY - y) > mSlop) {
				mScrolled = true;
			}
			mLastX = x;
			mLastY = y;
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
			// A release ends in a fling or a snap before the tap check.
			handleFlingOnUp();
			long time = event.getEventTime() - event.getDownTime();
			// A tap needs horizontal movement under the slop and a duration under mTapTimeout.
			if (Math.abs(mDownX - x) < mSlop && time < mTapTimeout) {
				sendOnClick(x, y);
			}
			handled = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			handleFlingOnUp();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Hit-tests children with inclusive bounds and takes the first match in child order. A miss
	 * still calls the listener with a null view and -1 for position and id; a hit reports the
	 * wrapped adapter position and its id.
	 */
	private void sendOnClick(int x, int y) {
		if (mOnItemClickListener == null) {
			return;
		}
		OnItemClickListener listener = mOnItemClickListener.get();
		if (listener == null) {
			return;
		}
		View childView = null;
		int index = -1;
		boolean foundView = false;
		for (int c = 0; c < getChildCount() && !foundView; c++) {
			View child = getChildAt(c);
			if (x >= child.getLeft() && x <= child.getRight()) {
				if (y >= child.getTop() && y <= child.getBottom()) {
					childView = child;
					index = c;
					foundView = true;
				}
			}
		}
		if (index == -1) {
			childView = null;
			listener.onItemClick(this, childView, -1, -1);
		} else {
			int position = wrapPosition(index + mFirstChildPosition);
			listener.onItemClick(this, childView, position, mAdapter.getItemId(position));
		}
	}

	/**
	 * Velocity along the scroll axis is computed in pixels per 500 ms and compared with the system
	 * minimum; above it a fling starts on that axis, otherwise a snap to the nearest slot.
	 */
	private void handleFlingOnUp() {
		VelocityTracker velocityTracker = mVelocityTracker;
		velocityTracker.computeCurrentVelocity(500, mMaximumVelocity);
		int initialVelocity;
		if (mVertical) {
			initialVelocity = (int) velocityTracker.getYVelocity();
		} else {
			initialVelocity = (int) velocityTracker.getXVelocity();
		}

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
			startScrollToSlot(initialVelocity > 0 ? PREFER_SCROLL_INCREASE : PREFER_SCROLL_DECREASE);
		}

		// The tracker is released and cleared so the next gesture obtains a fresh one.
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Snaps horizontally only: finds the child spanning the view center, or else the first one
	 * right of it, and scrolls by the distance from its center to the view center.
	 */
	private void startScrollToSlot(int preference) {
		int center = getWidth() / 2;
		if (mVertical) {
			Log.w(TAG, "not supported");
		} else {
			// A running snap is stepped and ended first.
			if (mScrollRunnable != null) {
				mScrollRunnable.run();
				mScrollRunnable.endScroll();
			}

			View centerChild = null;

			// first child spanning the center, or else the first child right of it
			for (int c = 0; c < getChildCount() && centerChild == null; c++) {
				View child = getChildAt(c);
				if (child.getLeft() < center && child.getRight() > center) {
					centerChild = child;
				}
				if (centerChild == null) {
					if (child.getLeft() > center) {
						centerChild = child;
					}
				}
			}
			if (centerChild == null) {
				Log.w(TAG, "no center child found!");
			} else {

				// Example: width 1000 gives center 500; a child with left 460 and width 400 has
				// center 660, so the distance is -160.
				int centerOfChild = centerChild.getLeft() + (centerChild.getWidth() / 2);
				int distanceFromSlot = center - centerOfChild;
				// A new snap starts only when no ScrollRunnable is held after the step above; its
				// duration is the distance times 15.
				if (mScrollRunnable == null) {
					mScrollRunnable = new ScrollRunnable(this);
					int duration = distanceFromSlot * 15;
					mScrollRunnable.startScrollBy(distanceFromSlot, duration);
				}
			}
		}
	}

	/**
	 * Each runnable is stepped once, then ended and dropped. The fields are checked again because
	 * onFlingEnd and onScrollEnd set them to null.
	 */
	private void endMotion() {
		if (mFlingRunnable != null) {
			mFlingRunnable.run();
		}
		if (mFlingRunnable != null) {
			mFlingRunnable.endFling();
			mFlingRunnable = null;
		}
		if (mScrollRunnable != null) {
			mScrollRunnable.run();
		}
		if (mScrollRunnable != null) {
			mScrollRunnable.endScroll();
			mScrollRunnable = null;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		Log.d(TAG, "setAdapter");
		// The old adapter stops notifying this view before the new one is registered.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		// The next layout drops all children and rebuilds them from the new adapter.
		mAdapterChanged = true;
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
		// The position is applied at the next layout through scrollToItem.
		mMainItemIndex = position;
		mNeedToInitScroll = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public int getFirstVisiblePosition() {
		// Raw window start, which with wrap-around can be negative or past the count.
		return mFirstChildPosition;
	}

	/**
	 * Finds the main item from the children's bounds against the view center. Left or top gravity
	 * scans forward for the first child whose right edge passes the center (horizontal) or whose
	 * top is at or below it (vertical). The other gravity scans backward for the last child whose
	 * left edge or bottom is at or before the center. A changed result is stored and reported to
	 * the selection listener.
	 */
	private void updateMainItem() {
		int index = Integer.MIN_VALUE;
		int itemPosition = getItemPosition();
		if ((mVertical && mGravityVertical == GRAVITY_LEFT)
				|| (!mVertical && mGravityHorizontal == GRAVITY_TOP)) {
			for (int c = 0; c < getChildCount() && index == Integer.MIN_VALUE; c++) {
				View child = getChildAt(c);
				if (mVertical) {
					if (child.getTop() >= itemPosition) {
						index = c + mFirstChildPosition;
					}
				} else {
					if (child.getRight() > itemPosition) {
						index = c + mFirstChildPosition;
					}
				}
			}
		} else {
			for (int c = getChildCount() - 1; c >= 0 && index == Integer.MIN_VALUE; c--) {
				View child = getChildAt(c);
				if (mVertical) {
					if (child.getBottom() <= itemPosition) {
						index = c + mFirstChildPosition;
					}
				} else {
					if (child.getLeft() <= itemPosition) {
						index = c + mFirstChildPosition;
					}
				}
			}
		}
		if (index == Integer.MIN_VALUE) {
			Log.w(TAG, "no main item found!");
		} else {
			// Wrapped into 0..count-1 by repeated steps: -1 with 5 items gives 4.
			int count = mAdapter.getCount();
			if (count > 0) {
				// cheap mod
				while (index < 0) {
					index += count;
				}
				while (index >= count) {
					index -= count;
				}
			}
			if (index != mMainItemIndex) {
				mMainItemIndex = index;
				sendOnItemSelected();
			}
		}
	}

	/**
	 * Center of the measured size on the scroll axis.
	 */
	private int getItemPosition() {
		return mVertical ? getMeasuredHeight() / 2 : getMeasuredWidth() / 2;
	}

	@Override
	public void scrollBy(int x, int y) {
		// Children move only when onLayout reruns, so a layout is requested after the offset
		// changes.
		scrollTo(mScrollX + x, mScrollY + y);
		requestLayout();
	}

	/**
	 * Replaces View.scrollTo without calling super, storing the offset for onLayout.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Once calcScrollExtents has run in wrap mode the bounds are the int extremes and these
		// loops change nothing; before that the bounds hold 0.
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
			// Without wrap-around the offset is clamped: with a maximum of 1680, 1800 becomes
			// 1680.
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
		mScrollX = x;
		mScrollY = y;
		requestLayout();
		invalidate();
	}

	/**
	 * Reports the current main item with a null view and the adapter id for its position.
	 */
	private void sendOnItemSelected() {
		if (mOnItemSelectedListener != null) {
			OnItemSelectedListener listener = mOnItemSelectedListener.get();
			if (listener != null) {
				listener.onItemSelected(this, null, mMainItemIndex, mAdapter.getItemId(mMainItemIndex));
			}
		}
	}

	public int getMainItemIndex() {
		return mMainItemIndex;
	}

	/**
	 * MATCH_PARENT means the measured height minus padding, so it is 0 until the view is measured;
	 * any other value is used as a fixed size.
	 */
	public int getItemHeight() {
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		return mChildLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ? height
				: mChildLayoutParams.height;
	}

	/**
	 * Same rule as getItemHeight on the horizontal axis.
	 */
	public int getItemWidth() {
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		return mChildLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ? width
				: mChildLayoutParams.width;
	}

	/**
	 * Converts a position to a scroll offset: horizontal position 2 with width 400 and spacing 20
	 * gives 840, which with the centering offset puts that item in the middle. The vertical branch
	 * also subtracts half the view height, and scrollTo clamps the result.
	 */
	public void scrollToItem(int position) {
		if (mVertical) {
			int y = position * (getItemHeight() + mItemSpacingVertical);
			y -= getItemPosition();
			scrollTo(0, y);
		} else {
			int x = position * (getItemWidth() + mItemSpacingHorizontal);
			scrollTo(x, 0);
		}
	}

	@Override
	public void onScrollEnd(ScrollRunnable scrollRunnable) {
		// Clearing the field lets startScrollToSlot start the next snap.
		mScrollRunnable = null;
	}

	@Override
	public boolean shouldScroll(ScrollRunnable scrollRunnable) {
		// Identity check, so a runnable that was replaced or cleared is told to stop.
		return mScrollRunnable == scrollRunnable;
	}

	@Override
	public void onFlingEnd(FlingRunnable flingRunnable) {
		// Takes the sign of the fling's initial velocity on the axis that was used; the field is
		// cleared before the snap so shouldFling rejects this runnable from then on.
		int velocity = flingRunnable.getInitialVelocityX();
		if (velocity == 0) {
			velocity = flingRunnable.getInitialVelocityY();
		}
		mFlingRunnable = null;
		startScrollToSlot(velocity > 0 ? PREFER_SCROLL_INCREASE : PREFER_SCROLL_DECREASE);
	}

	@Override
	public boolean shouldFling(FlingRunnable flingRunnable) {
		return mFlingRunnable == flingRunnable;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = new WeakReference<AdapterView.OnItemSelectedListener>(listener);
	}

	@Override
	public int getSelectedItemPosition() {
		// Recomputed from the children unless an initial scroll is pending, in which case the
		// requested position is returned as stored.
		if (!mNeedToInitScroll) {
			updateMainItem();
		}
		return mMainItemIndex;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = new WeakReference<AdapterView.OnItemClickListener>(listener);
	}

	/**
	 * Uses the same unwrapped numbering as getFirstVisiblePosition; a position outside the
	 * attached window gives getChildAt's null.
	 */
	public View getViewAtPosition(int position) {
		return getChildAt(position - mFirstChildPosition);
	}

	/**
	 * The new size is read at the next layout for offsets and scroll extents; children are
	 * measured to it when attached.
	 */
	public void setItemSize(int width, int height) {
		mChildLayoutParams = new ViewGroup.LayoutParams(width, height);
		requestLayout();
	}

	/**
	 * No layout is requested; the new mode takes effect at the next layout or scroll.
	 */
	public void setWrapAround(boolean wraparound) {
		mWrapAround = wraparound;
	}

	/**
	 * Holds the view weakly, so registration does not keep it alive; both change and invalidation
	 * mark the adapter changed and request a layout.
	 */
	private static class DataObserver extends DataSetObserver {
		WeakReference<BRGallery> mViewReference;

		public DataObserver(BRGallery view) {
			mViewReference = new WeakReference<BRGallery>(view);
		}

		@Override
		public void onChanged() {
			super.onChanged();
			BRGallery view = mViewReference.get();
			if (view != null) {
				view.mAdapterChanged = true;
				view.requestLayout();
			}
		}

		@Override
		public void onInvalidated() {
			super.onChanged();
			BRGallery view = mViewReference.get();
			if (view != null) {
				view.mAdapterChanged = true;
				view.requestLayout();
			}
		}

	}

}
