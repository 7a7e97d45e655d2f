/*
 * Lays out Block children at absolute positions, tracks the ones that are buttons, and turns taps
 * on the tilted grid into button clicks. After inflation the button blocks are kept sorted by
 * index; that list backs image setting and the start and stop of their pulses. Every touch is
 * intercepted: moves scroll the content within clamped extents, and a short, nearly still touch is
 * mapped through a 15-degree rotation around the logo view to a row and column. The first button
 * at that cell is reported to a listener held only weakly.
 */
package com.ixravia.oneohsix.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

import com.ixravia.oneohsix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/***
 * handle layout of blocks and redirect clicks
 */
public class BlockGrid extends AbsoluteLayout {
	private static final String TAG = "BlockGrid";
	/**
	 * Pi divided by 180.
	 */
	private static final double DEGREES_TO_RADIANS = 0.017453292519943295769236907684886127134428718885417;

	private float mDensityFactor;
	private float mPixelDensityFactor;
	private float mColWidth;
	private float mRowHeight;
	private WeakReference<BlockGridListener> mListener;
	private Matrix mTouchMatrix = null;
	private float[] mTouchIn = new float[2];
	private float[] mTouchOut = new float[2];
	private int mTouchedCol;
	private int mTouchedRow;
	private ArrayList<Block> mButtons;
	private int mMinScrollX;
	private int mMaxScrollX;
	private int mMinScrollY;
	private int mMaxScrollY;
	private boolean mAllowUserScrollHorizontal = false;
	private boolean mAllowUserScroll;
	private int mSlop = 6;
	private float mLastX;
	private float mLastY;
	private int mDownScrollX;
	private int mDownScrollY;
	private long mTapTime;

	private int mAdHeight;

	public BlockGrid(Context context) {
		this(context, null);
	}

	public BlockGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlockGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mListener = new WeakReference<BlockGridListener>(null);
		mDensityFactor = getResources().getDisplayMetrics().density;
		// A tap may last twice the system tap timeout, but never less than 500 ms.
		mTapTime = 2 * ViewConfiguration.getTapTimeout();
		if (mTapTime < 500) {
			mTapTime = 500;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable._home_BlockGrid);
		// Defaults are raw pixels, since getDimension returns its default unchanged.
		mColWidth = a.getDimension(R.styleable._home_BlockGrid_colWidth, 180);
		mRowHeight = a.getDimension(R.styleable._home_BlockGrid_rowHeight, 180);
		a.recycle();

		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		float offsetX = 0.f - 2 * mDensityFactor;
		float offsetY = 96.f * mDensityFactor;
		// Offsets and scroll permission depend on exact screen sizes. The 320x480 branch leaves
		// mAllowUserScroll at its default false, and its 106 offset is in raw pixels.
		if ((screenWidth == 480) && (screenHeight == 800)) {
			mAllowUserScroll = false;
		} else if ((screenWidth == 480) && (screenHeight == 854)) {
			// At density 1.5 this lifts the content by 40.5 px.
			offsetY -= 27.f * mDensityFactor; // push everything up a bit
			mAllowUserScroll = false;
		} else if ((screenWidth == 320) && (screenHeight == 480)) {
			offsetY = 106;
			offsetX = offsetX + 6;
		} else {
			mAllowUserScroll = true;
		}
		// Calls the unclamped scrollTo, so this start position can lie outside the extents
		// computed afterwards.
		scrollTo((int) offsetX, (int) offsetY);
		init();
	}

	private void init() {
		mPixelDensityFactor = getResources().getDisplayMetrics().density;
		mButtons = new ArrayList<Block>();
		setScrollContainer(true);
		setWillNotDraw(false);
		calcScrollExtents();
	}

	private void calcScrollExtents() {
		mMinScrollX = (int) (-40 * mDensityFactor);
		mMaxScrollX = (int) (36 * mDensityFactor);
		// Measured height is 0 during construction, so the first call takes the 190 branch;
		// onSizeChanged recomputes it with the real height.
		if (getMeasuredHeight() > 720) {
			// E.g. density 1.5 and ad height 100 give 180 + 70 = 250.
			mMaxScrollY = (int) (120 * mDensityFactor + mAdHeight * 0.7);
		} else {
			mMaxScrollY = (int) (190 * mDensityFactor + mAdHeight * 0.7);
		}
		// At density 1.5 this is 67, as the cast drops the .5.
		mMinScrollY = (int) (45 * mDensityFactor);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		int count = getChildCount();
		for (int x = 0; x < count; ++x) {
			View child = getChildAt(x);
			if (child instanceof Block) {
				Block b = (Block) child;
				if (b.isButton()) {
					mButtons.add(b);
				}
			}
		}
		// Sorting uses Block.compareTo (ascending index), so the list position passed to
		// setButtonImage* follows this order.
		Collections.sort(mButtons);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int count = getChildCount();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int x = 0; x < count; ++x) {
			View child = getChildAt(x);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Children with a positive layout width are measured exactly at their declared width
			// and height; the rest may take any size they want.
			if (lp.width > 0) {
				child.measure(
						MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
			} else {
				child.measure(unspecified, unspecified);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calcScrollExtents();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children never receive touches; clicks are resolved by position in onTouchEvent instead.
		return true;		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setTouchedRowCol(x, y);
			mLastX = x;
			mLastY = y;
			mDownScrollX = getScrollX();
			mDownScrollY = getScrollY();
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
			int dx = Math.abs(getScrollX() - mDownScrollX);
			int dy = Math.abs(getScrollY() - mDownScrollY);
			// E.g. down at scroll Y 100, up at 102 after 200 ms counts as a click; a 4 px scroll
			// or a touch longer than mTapTime does not.
			if (dx < 4 && dy < 4 && (event.getEventTime() - event.getDownTime()) < mTapTime) {
				onClick();
			}

			handled = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is previous minus current, so moving the finger up scrolls the content
			// down. The last point moves only with a scroll, so slow moves add up past the slop.
			int deltaX = (int) (mLastX - x);
			int deltaY = (int) (mLastY - y);

			if (mAllowUserScroll && (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop)) {
				if (mAllowUserScrollHorizontal) {
					scrollBy(deltaX, deltaY);
				} else {
					scrollBy(0, deltaY);
				}
				mLastX = x;
				mLastY = y;
			}
			handled = true;
			break;
		default:
			handled = super.onTouchEvent(event);
			break;
		}
		return handled;
	}

	private void setTouchedRowCol(float x, float y) {
		Log.d(TAG, "touch: " + x + "," + y);
		// Converts view coordinates into content coordinates, which the block positions use.
		x += getScrollX();
		y += getScrollY();
		// Requires a child with this id; the logo centre is the pivot for undoing the tilt.
		View logo = findViewById(R.id.shadow_logo);
		int centerX = logo.getLeft() + (logo.getWidth() / 2);
		int centerY = logo.getTop() + (logo.getHeight() / 2);
		Log.d(TAG, "center: " + centerX + "," + centerY);
		// rotate the touch point around the logo center to undo the grid's tilt
		int recenteredX = (int) (x - centerX);
		int recenteredY = (int) (y - centerY);
		double r = 15f * DEGREES_TO_RADIANS;
		float rx = (int) (Math.cos(r) * recenteredX - Math.sin(r) * recenteredY) + centerX;
		float ry = (int) (Math.sin(r) * recenteredX + Math.cos(r) * recenteredY) + centerY;
		// E.g. with 180 px cells, rx 400 gives column 400/180 + 1 = 3 and ry 200 gives row 1.
		mTouchedCol = (int) (rx / mColWidth) + 1;
		mTouchedRow = (int) (ry / mRowHeight);
	}

	@Override
	public void scrollBy(int x, int y) {
		// Converts the relative move into an absolute target and clamps it, e.g. scroll Y 80 moved
		// by -30 becomes 50, raised to a minimum of 67.
		x = x + getScrollX();
		y = y + getScrollY();
		x = Math.max(mMinScrollX, x);
		x = Math.min(mMaxScrollX, x);
		y = Math.max(mMinScrollY, y);
		y = Math.min(mMaxScrollY, y);
		super.scrollTo(x, y);
	}

	public void onClick() {
		// Stops at the first button at the touched cell; the listener is called only if it is
		// still reachable.
		for (Block block : mButtons) {
			if (block.isAtRowCol(mTouchedRow, mTouchedCol)) {
				BlockGridListener listener = mListener.get();
				if (listener != null) {
					listener.onGridButtonClick(this, block.getButtonIndex());
				}
				break;
			}
		}
	}

	public interface BlockGridListener {

		public void onGridButtonClick(BlockGrid blockGrid, int index);
	}

	public void setListener(BlockGridListener listener) {
		// The grid holds only a weak reference, so the caller must keep the listener alive itself.
		mListener = new WeakReference<BlockGridListener>(listener);
	}

	public void setButtonImageURI(int button, String uri) {
		setButtonImageURI(button, Uri.parse(uri));
	}

	public void setButtonImageURI(int button, Uri uri) {
		// The argument is a position in the index-sorted list, not a button index; positions out
		// of range throw from ArrayList.get.
		Block b = mButtons.get(button);
		b.setImageURI(uri);
	}

	public void setButtonImage(int button, Bitmap bitmap) {
		Block b = mButtons.get(button);
		b.setImageBitmap(bitmap);
	}

	public void startAnimating() {
		for (Block b : mButtons) {
			b.startAnimating();
		}
	}

	public void stopAnimating() {
		for (Block b : mButtons) {
			b.stopAnimating();
		}
	}

	public void setAdHeight(int height) {
		if (height != mAdHeight) {
			int delta = height - mAdHeight;
			// Scrolls by half the change in ad height, e.g. 0 to 100 moves the content 50 px,
			// still clamped to the current extents.
			scrollBy(0, delta / 2);
			mAdHeight = height;
			mMaxScrollX += delta;
		}
		// Runs even when the height is unchanged, and recomputes every extent from mAdHeight.
		calcScrollExtents();
	}

}
