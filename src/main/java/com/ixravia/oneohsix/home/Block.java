/*
 * Shows one tile image, drawn tilted 15 degrees at a fixed offset and size, that can act as a
 * numbered grid button and pulse in a repeating shrink-then-bounce loop. The constructor reads
 * position, size and button row, column and index from layout attributes. The pulse is a chain: a
 * posted runnable starts the down animation, its end posts the up animation, and that end posts
 * the next down after a pause. Stopping drops both animations and their listeners, so any runnable
 * still queued finds null and does nothing.
 */
package com.ixravia.oneohsix.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.ixravia.oneohsix.R;

/**
 * Natural order is ascending by button index, because compareTo subtracts the other block's index
 * from this one's.
 */
public class Block extends ImageView implements Comparable<Block> {
	private static final int DEFAULT_IMAGE_WIDTH_MDPI = 108;
	private static final int DEFAULT_IMAGE_HEIGHT_MDPI = 108;

	private int mImageWidth;
	private int mImageHeight;

	private static final float ANIM_SCALE_FACTOR = 0.9f;
	private static final long ANIM_DOWN_DURATION = 500;
	private static final long ANIM_UP_DURATION = 800;
	protected static final long DELAY_BETWEEN_ANIMATIONS_MS = 1100;

	/**
	 * Read at field initialisation, before the constructor body, so the image-size defaults below
	 * can use it.
	 */
	private float mPixelDensityFactor = getResources().getDisplayMetrics().density;

	private AnimationSet mUpAnimation;
	private AnimationSet mDownAnimation;
	private float mImageLeft;
	private float mImageTop;
	private int mButtonIndex;
	private boolean mShouldAnimate;
	private int mButtonRow;
	private int mButtonCol;

	public Block(Context context) {
		this(context, null);
	}

	public Block(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Block(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable._home_Block);
		// -1 is the marker for "not a button", so blocks without these attributes are skipped by
		// isButton and never match isAtRowCol.
		mButtonIndex = a.getInteger(R.styleable._home_Block_button, -1);
		mButtonRow = a.getInteger(R.styleable._home_Block_buttonRow, -1);
		mButtonCol = a.getInteger(R.styleable._home_Block_buttonCol, -1);
		mImageTop = a.getDimension(R.styleable._home_Block_imageTop, 0);
		mImageLeft = a.getDimension(R.styleable._home_Block_imageLeft, 0);
		// The default is 108 density-independent units converted to pixels, e.g. 162 px at density
		// 1.5; a given attribute is already in pixels.
		mImageWidth = (int) a.getDimension(R.styleable._home_Block_imageWidth, DEFAULT_IMAGE_WIDTH_MDPI * mPixelDensityFactor);
		mImageHeight = (int) a.getDimension(R.styleable._home_Block_imageHeight, DEFAULT_IMAGE_HEIGHT_MDPI * mPixelDensityFactor);
		a.recycle();
	}

	public boolean isButton() {
		return mButtonIndex != -1;
	}

	public int getButtonIndex() {
		return mButtonIndex;
	}

	public int compareTo(Block another) {
		return (mButtonIndex - another.mButtonIndex);
	}

	public boolean isAtRowCol(int row, int col) {
		return (row == mButtonRow) && (col == mButtonCol);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the pulse after a re-attach only if mShouldAnimate is still true, since
		// detaching clears the animations but not the flag.
		startAnimatingInternal();
		// clear out any references to drawables set from xml
		if (getBackground() != null) {
			getBackground().setCallback(null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimatingInternal();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure without the drawable so it doesn't affect the view's size
		Drawable d = getDrawable();
		// ImageView sizes itself from its drawable, so the drawable is removed for the measure
		// pass and put back after.
		setImageBitmap(null);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setImageDrawable(d);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// use a consistent size for all images
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Bounds are forced to the configured size every layout, whatever the drawable's own
			// size.
			drawable.setBounds(0, 0, mImageWidth, mImageHeight);
			drawable.setCallback(null);
		}
		if (getBackground() != null) {
			getBackground().setCallback(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Drawable drawable = getDrawable();
		canvas.save();
		// The rotation pivots on the image's top-left corner after translating there; BlockGrid
		// undoes this same 15-degree tilt when mapping touches.
		canvas.translate(mImageLeft, mImageTop);
		canvas.rotate(-15.0f, 0, 0);
		if (drawable != null) {
			drawable.draw(canvas);
		}
		canvas.restore();
	}

	public void startAnimating() {
		mShouldAnimate = true;
		startAnimatingInternal();
	}

	public void stopAnimating() {
		mShouldAnimate = false;
		stopAnimatingInternal();
	}

	/**
	 * Only clears state; pending runnables are left queued but check for null before starting
	 * anything.
	 */
	private void stopAnimatingInternal() {
		if (mDownAnimation != null) {
			mDownAnimation.setAnimationListener(null);
			mDownAnimation = null;
		}
		if (mUpAnimation != null) {
			mUpAnimation.setAnimationListener(null);
			mUpAnimation = null;
		}
	}
	
	/**
	 * Builds each animation once and reuses it; both pivot on the image centre, e.g. left 10 and
	 * width 162 give pivot x 91.
	 */
	private void startAnimatingInternal() {
		if (mShouldAnimate) {
			if (mDownAnimation == null) {
				mDownAnimation = new AnimationSet(false);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, ANIM_SCALE_FACTOR, 1.f, ANIM_SCALE_FACTOR, mImageLeft + (mImageWidth / 2), mImageTop
						+ (mImageHeight / 2));
				scaleAnimation.setDuration(ANIM_DOWN_DURATION);
				scaleAnimation.setFillAfter(false);
				mDownAnimation.addAnimation(scaleAnimation);
			}
			if (mUpAnimation == null) {
				// Shares its bounce interpolator with the child, so the growth back to full size
				// overshoots and settles.
				mUpAnimation = new AnimationSet(true);
				mUpAnimation.setInterpolator(new BounceInterpolator());
				ScaleAnimation scaleAnimation = new ScaleAnimation(ANIM_SCALE_FACTOR, 1.f, ANIM_SCALE_FACTOR, 1.f, mImageLeft + (mImageWidth / 2), mImageTop
						+ (mImageHeight / 2));
				scaleAnimation.setDuration(ANIM_UP_DURATION);
				// Keeps the final full size after the bounce, unlike the down animation.
				scaleAnimation.setFillAfter(true);
				mUpAnimation.addAnimation(scaleAnimation);
			}

			mDownAnimation.setAnimationListener(mDownAnimationListener);
			mUpAnimation.setAnimationListener(mUpAnimationListener);
			// Staggers blocks by index: index 3 starts 300 ms after index 0, so the pulse ripples
			// across the grid.
			postDelayed(mStartDownAnimRunnable, mButtonIndex * 100);
		}
	}

	
	private Runnable mStartUpAnimRunnable = new Runnable() {

		public void run() {
			if (mUpAnimation != null) {
				startAnimation(mUpAnimation);
			}
		}
	};

	private Runnable mStartDownAnimRunnable = new Runnable() {

		public void run() {
			if (mDownAnimation != null) {
				startAnimation(mDownAnimation);
			}
		}
	};

	private Animation.AnimationListener mDownAnimationListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			post(mStartUpAnimRunnable);
		}
	};

	private Animation.AnimationListener mUpAnimationListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// One cycle lasts 500 + 800 + 1100 = 2400 ms, repeating until stopAnimating or detach
			// clears the animations.
			postDelayed(mStartDownAnimRunnable, DELAY_BETWEEN_ANIMATIONS_MS);
		}
	};
}
