/*
 * A vertical slider drawn at the right edge of the view, with an up-vote image above its rail and
 * a down-vote image below. Dragging it so its top comes within the trigger window of either end
 * casts one vote through OnVoteCastListener and fades in a glow. Further votes stay latched off
 * until the slider comes back near the centre. On release, a Scroller-driven runnable animates the
 * slider back to the centre. Both runnables are tracked in fields and stop once they are no longer
 * the current one. When disabled, the view draws the disabled images and ignores touches.
 */
package com.ixravia.oneohsix.interactivevote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.ixravia.oneohsix.R;

public class VoteSliderView extends FrameLayout {
    
    private static final String TAG = "VoteSliderView";
    
    public static final int VOTE_UP = 1;
    public static final int VOTE_DOWN = 2;
    
    /**
     * Fractions of the view height, turned into pixel windows in onLayout.
     */
    private static final float VOTE_TRIGGER_WINDOW_PERCENTAGE = .0625f;
    private static final float VOTE_RELEASE_WINDOW_PERCENTAGE = .08025f;
    /**
     * Fade length in milliseconds of the vote glow, which runs from alpha 255 to 0.
     */
    private static final int VOTE_GLOW_DURATION = 500;
    
    /**
     * Milliseconds to wait after release before the slider starts returning, and how long the
     * return takes.
     */
    private static final int SLIDER_RETURN_START_DELAY = 20;
    private static final int SLIDER_RETURN_DURATION = 100;
    
    /**
     * The coordinate of the slider when the touch is moved over or under the
     * vote trigger windows a vote is sent or unlocked, respectively.
     */
    private int mVoteTriggerWindow = 20;
    /**
     * The 20-pixel defaults apply only until the first onLayout replaces both windows.
     */
    private int mVoteReleaseWindow = 20;
    
	private Bitmap mSliderEnabledImage, mSliderDisabledImage;
	private Bitmap mVotePosEnabledImage, mVotePosDisabledImage, mVotePosGlowingImage;
	private Bitmap mVoteNegEnabledImage, mVoteNegDisabledImage, mVoteNegGlowingImage;

	/**
	 * Converts between the slider's top and its centre; moveSlider and the return scroll work with
	 * centre values.
	 */
	private int mSliderHalfHeight;
	
	/**
	 * Glow alpha from 0 to 255; 0 means the glow is not drawn.
	 */
	private int mPosGlowOpacity = 0;
	private int mNegGlowOpacity = 0;
	private int mVotePosHalfWidth;
    private int mVoteNegHalfWidth;
    private int mVoteGlowHalfWidth;

    private int mVotePosHeight;
    private int mVoteGlowHeight;

    private int mPaddingTop;
    private int mPaddingBottom;
	private int mPaddingRight;
	
	/**
	 * The center of the slider rail.
	 */
	private int mSliderRailX;
	
	/**
	 * The leftmost point of the slider.
	 */
	private int mSliderLeftX;
	
	/**
	 * The slider top when at the center of the rail.
	 */
	private int mSliderCenterTopY;
	
	/**
	 * The slider top when at the top of the rail.
	 */
	private int mSliderMinY;
	
	/**
	 * The slider top when at the bottom of the rail.
	 */
	private int mSliderMaxY;
	
	/**
	 * The current y position of the slider.
	 */
	private int mSliderY;
	
	/**
	 * Latch that makes each excursion to an end cast at most one vote. It is cleared only near the
	 * centre.
	 */
	private boolean mVoteSent = false;
	
	private OnVoteCastListener mOnVoteCastListener;
	
	/**
	 * The runnables currently in charge. Each runnable checks it is still the one referenced here
	 * before acting.
	 */
	private GlowAlphaRunnable mGlowAlphaRunnable;
	private SliderReturnRunnable mSliderReturnRunnable;
	
	public VoteSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.VoteSliderView);
		Drawable sliderEnabled, sliderDisabled;
		Drawable votePosEnabled, votePosDisabled, votePosGlowing;
		Drawable voteNegEnabled, voteNegDisabled, voteNegGlowing;
		
		int i = 0;
		
		// Indices 0 to 7 follow the attribute order of R.styleable.VoteSliderView, so reordering
		// that declaration reorders the images.
		sliderEnabled = ta.getDrawable(i++);
		sliderDisabled = ta.getDrawable(i++);
		votePosEnabled = ta.getDrawable(i++);
		votePosDisabled = ta.getDrawable(i++);
		votePosGlowing = ta.getDrawable(i++);
        voteNegEnabled = ta.getDrawable(i++);
		voteNegDisabled = ta.getDrawable(i++);
        voteNegGlowing = ta.getDrawable(i++);
		
		// The TypedArray must be recycled once the drawables are read.
		ta.recycle();
		
		initVoteSlider(sliderEnabled, sliderDisabled, votePosEnabled,
				votePosDisabled, votePosGlowing, voteNegEnabled, 
				voteNegDisabled, voteNegGlowing);
	}

	private void initVoteSlider(Drawable sliderEnabled,
			Drawable sliderDisabled, Drawable votePosEnabled,
			Drawable votePosDisabled, Drawable votePosGlowing,
			Drawable voteNegEnabled, Drawable voteNegDisabled,
			Drawable voteNegGlowing) {
	    
		mSliderEnabledImage = ((BitmapDrawable) sliderEnabled).getBitmap();
		mSliderDisabledImage = ((BitmapDrawable) sliderDisabled).getBitmap();
		
		mVotePosEnabledImage = ((BitmapDrawable) votePosEnabled).getBitmap();
		mVotePosDisabledImage = ((BitmapDrawable) votePosDisabled).getBitmap();
		mVotePosGlowingImage = ((BitmapDrawable) votePosGlowing).getBitmap();
		
		mVoteNegEnabledImage = ((BitmapDrawable) voteNegEnabled).getBitmap();
        mVoteNegDisabledImage = ((BitmapDrawable) voteNegDisabled).getBitmap();
        mVoteNegGlowingImage = ((BitmapDrawable) voteNegGlowing).getBitmap();
        
        mSliderHalfHeight = mSliderEnabledImage.getHeight()/2;
        
        // The up-vote half width is widened by 5%. A 101-pixel image gives 50 * 1.05 = 52.5,
        // truncated to 52, which shifts the image slightly left of centre.
        mVotePosHalfWidth = (int) (mVotePosEnabledImage.getWidth()/2 * 1.05);
        mVotePosHeight = mVotePosEnabledImage.getHeight();
		
        mVoteNegHalfWidth = mVoteNegEnabledImage.getWidth()/2;
		
		mVoteGlowHalfWidth = mVotePosGlowingImage.getWidth()/2;
		mVoteGlowHeight = mVotePosGlowingImage.getHeight();
		
		// Padding is captured once here, so later padding changes are not reflected in the layout
		// maths.
		mPaddingTop = getPaddingTop();
		mPaddingBottom = getPaddingBottom();
		mPaddingRight = getPaddingRight();
		
		// Zero marks the slider as not yet positioned; the first onLayout replaces it with the
		// centre.
		mSliderY = 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		calcCenter();
		if (mSliderY == 0) {
			mSliderY = mSliderCenterTopY;
		}
		
		// Calculate the trigger window for each vote.
		mVoteTriggerWindow = (int)(getHeight() * VOTE_TRIGGER_WINDOW_PERCENTAGE);
		// For example, a height of 800 gives a trigger window of 50 and a release window of 64.
		mVoteReleaseWindow = (int)(getHeight() * VOTE_RELEASE_WINDOW_PERCENTAGE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		calcCenter();
		
		if (isEnabled()) {
	        // The up-vote image ends exactly at the top padding edge, and the down-vote image
	        // starts at the bottom padding edge.
	        canvas.drawBitmap(mVotePosEnabledImage, mSliderRailX
	                - mVotePosHalfWidth, mPaddingTop - mVotePosHeight, null);
	        canvas.drawBitmap(mVoteNegEnabledImage, mSliderRailX
                    - mVoteNegHalfWidth, getHeight() - mPaddingBottom, null);
	        Paint glowPaint = new Paint();
	        // Only one glow is drawn at a time, and the up glow wins if both are non-zero.
	        if (mPosGlowOpacity > 0) {
	            glowPaint.setAlpha(mPosGlowOpacity);
	            canvas.drawBitmap(mVotePosGlowingImage, mSliderRailX
	                    - mVoteGlowHalfWidth, 0, glowPaint);
	        } else if (mNegGlowOpacity > 0) {
	            glowPaint.setAlpha(mNegGlowOpacity);
	            canvas.drawBitmap(mVoteNegGlowingImage, mSliderRailX
                        - mVoteGlowHalfWidth, getHeight() - mVoteGlowHeight, glowPaint);
            }
	        // The slider is drawn last so it sits above the vote images and glow.
	        canvas.drawBitmap(mSliderEnabledImage, mSliderLeftX, mSliderY, null);
		} else {
			canvas.drawBitmap(mVotePosDisabledImage, mSliderRailX
					- mVotePosHalfWidth, mPaddingTop - mVotePosHeight, null);
			canvas.drawBitmap(mVoteNegDisabledImage, mSliderRailX
                    - mVoteNegHalfWidth, getHeight() - mPaddingBottom, null);
			canvas.drawBitmap(mSliderDisabledImage, mSliderLeftX, mSliderY, null);
		}
	}

	private void calcCenter() {
		// For example, with width 300, right padding 10, a 40x60 slider, height 800 and top and
		// bottom padding 100: railX = 270, leftX = 250, centreTop = 370, minY = 100 and maxY =
		// 640.
		mSliderRailX = getWidth() - mPaddingRight
				- mSliderEnabledImage.getWidth() / 2;
		mSliderLeftX = mSliderRailX - mSliderEnabledImage.getWidth()/2;
		mSliderCenterTopY = getHeight() / 2 - mSliderHalfHeight;
		
		mSliderMinY = mPaddingTop;
		mSliderMaxY = getHeight() - mPaddingBottom - mSliderEnabledImage.getHeight();
	}
	
	private void moveSlider(int newY) {
	    // newY is where the slider centre should be. It is turned into a top, clamped to the rail,
	    // and then vote-checked. Redrawing is left to the caller.
	    mSliderY = newY - mSliderHalfHeight;
	    if (mSliderY < mSliderMinY) {
	        mSliderY = mSliderMinY;
	    } else if (mSliderY > mSliderMaxY) {
	        mSliderY = mSliderMaxY;
	    }
	    checkVote(mSliderY);
	}
	
	/**
	 * Check if a vote is cast or if the vote lock can be released.
	 * 
	 * @param newY the new top of the slider
	 */
	private void checkVote(int newY) {
	    // With the values above and a trigger window of 50, a top below 150 votes up and a top
	    // above 590 votes down. The latch releases when the top lies strictly between 306 and 434.
	    if (newY - mSliderMinY < mVoteTriggerWindow) {
	        sendVoteCast(VOTE_UP);
	    } else if (mSliderMaxY - newY < mVoteTriggerWindow) {
	        sendVoteCast(VOTE_DOWN);
	    } else if (mVoteSent && Math.abs(newY - mSliderCenterTopY) < mVoteReleaseWindow) {
	        // If it is in the middle, reset mVoteSent 
	        mVoteSent = false;
	    }
	}
	
	/**
	 * Set a listener to listen for vote casts.
	 * 
	 * @param listener The listener to set.
	 */
	public void setOnVoteCastListener(OnVoteCastListener listener) {
		mOnVoteCastListener = listener;
	}
	
	/**
	 * Any running glow is ended first, which zeroes both opacities, so a new vote restarts its
	 * fade from full strength.
	 */
	public void startVoteAlphaAnimation(int mode) {
		if (mGlowAlphaRunnable != null) {
			mGlowAlphaRunnable.endAlpha();
		}
		
		mGlowAlphaRunnable = new GlowAlphaRunnable(mode == VOTE_UP);
		mGlowAlphaRunnable.start();
	}
	
	private void sendVoteCast(int type) {
		if (mOnVoteCastListener != null && !mVoteSent) {
			mOnVoteCastListener.onVoteCast(type);
			startVoteAlphaAnimation(type);
		}
		// The latch is set even without a listener, so attaching one later does not fire for a
		// position already at an end.
		mVoteSent = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returning false lets a disabled slider's touches reach other views.
	    if (!isEnabled()) {
	        return false;
	    }
		boolean consumed = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only allow the slider to move if the event occurred on it.
			if (event.getY() < mSliderY
					|| event.getY() > mSliderY
							+ mSliderEnabledImage.getHeight()) {
				// A down press outside the slider's vertical span is not consumed, so the rest of
				// that gesture is not delivered to this view. The x position is not checked.
				break;
			}
			if (mSliderReturnRunnable != null) {
				// Cancels a return in progress so the finger takes over the slider.
				mSliderReturnRunnable.endScroll();
			}
			moveSlider((int) event.getY());
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			moveSlider((int) event.getY());
			invalidate();
			consumed = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		    // Replacing the field makes any older return runnable stop at its identity check.
		    mSliderReturnRunnable = new SliderReturnRunnable();
		    mSliderReturnRunnable.start();
		    consumed = true;
		    break;
		}
		return consumed;
	}
	
	private class SliderReturnRunnable implements Runnable {
	    
	    Scroller mScroller;
	    boolean restartScroll = false;
	    
        public SliderReturnRunnable() {
            mScroller = new Scroller(VoteSliderView.this.getContext());
        }

        public void start() {
	        // The scroll is set up on first run, after the start delay, so it starts from wherever
	        // the slider is at that moment.
	        restartScroll = true;
	        VoteSliderView.this.postDelayed(this, SLIDER_RETURN_START_DELAY);
	    }
	    
	    public void endScroll() {
        	VoteSliderView.this.removeCallbacks(this);
        	// Clears the current-runnable field, which also stops any post already queued before
        	// removal.
        	mSliderReturnRunnable = null;
        }

		@Override
		public void run() {
		    if (mSliderReturnRunnable == this) {
		        if (restartScroll) {
		            // The scroll runs in centre coordinates. For example, with top 100, half
		            // height 30 and centre top 370, it starts at 130 and moves by 270 to 400, the
		            // centred slider's middle. Each step goes through moveSlider, so passing the
		            // centre releases the vote latch.
		            mScroller.startScroll(
		                    0, mSliderY + mSliderHalfHeight,
		                    0, mSliderCenterTopY - mSliderY,
		                    SLIDER_RETURN_DURATION);
		            restartScroll = false;
		        }
		        boolean scrollRemains = mScroller.computeScrollOffset();
		        moveSlider(mScroller.getCurrY());
                if (scrollRemains) {
                    VoteSliderView.this.invalidate();
                    VoteSliderView.this.post(this);
                } else {
                    endScroll();
                }
    		}
		}
	}
	
	
	
	private class GlowAlphaRunnable implements Runnable {

		private boolean mVotePos;
		private Scroller mScroller;
		private boolean mRestartAlpha = false;
		
		public GlowAlphaRunnable(boolean votePos) {
			mVotePos = votePos;
			mScroller = new Scroller(VoteSliderView.this.getContext());
		}
		
		public void start() {
			mRestartAlpha = true;
			VoteSliderView.this.post(this);
		}

		public void endAlpha() {
			VoteSliderView.this.removeCallbacks(this);
			mPosGlowOpacity = 0;
			mNegGlowOpacity = 0;
			mGlowAlphaRunnable = null;
			invalidate();
		}

		@Override
		public void run() {
			if (mGlowAlphaRunnable == this) {
				if (mRestartAlpha) {
					// Scrolls y from 255 down to 0 so the current y can be used directly as the
					// glow alpha.
					mScroller.startScroll(0, 255, 0, -255, VOTE_GLOW_DURATION);
					mRestartAlpha = false;
				}
				boolean scrollRemains = mScroller.computeScrollOffset();
				if (mVotePos) {
					mPosGlowOpacity = mScroller.getCurrY();
				} else {
					mNegGlowOpacity = mScroller.getCurrY();
				}
                if (scrollRemains) {
					invalidate();
                    VoteSliderView.this.post(this);
                } else {
                	// Ending the animation zeroes both opacities, clears the field and redraws
                	// without the glow.
                	endAlpha();
                }
				
			}
		}
	}
	
	public interface OnVoteCastListener {
		/**
		 * Called when a vote is cast.
		 * 
		 * @param type the type of vote that was cast, 
		 * {@link VoteSliderView#VOTE_UP} or {@link VoteSliderView#VOTE_DOWN}.
		 */
		public void onVoteCast(int type);
	}
	
}
