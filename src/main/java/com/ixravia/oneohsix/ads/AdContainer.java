/*
 * Hosts a MoPub banner inside a frame that stays invisible until the banner reports a load, then
 * shows it with an orange outline and a close-X background drawn on top. A tap on the container,
 * or a touch in the top-left close area, collapses it to zero height. The host activity calls
 * onResume to build and load the banner, which is retried once later if memory is low, and calls
 * onStop or onDestroy to tear it down. setKeyword has to be called before onResume because the
 * keyword is read only when the banner is built. Size changes are passed to a weakly held listener
 * so the parent can adjust its layout.
 */
package com.ixravia.oneohsix.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixravia.oneohsix.InterstitialActivity;
import com.ixravia.oneohsix.LocationMonitor;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;
import com.ixravia.oneohsix.artist.FeaturedArtistsActivity;
import com.ixravia.oneohsix.home.HomeActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteActivity;
import com.ixravia.oneohsix.photos.ViewPhotoActivity;
import com.ixravia.oneohsix.twitter.TwitterActivity;
import com.ixravia.oneohsix.twitter.TwitterTweetActivity;
import com.ixravia.oneohsix.twitter.TwitterWallActivity;
import com.ixravia.oneohsix.videovote.Top10ListActivity;
import com.ixravia.oneohsix.videovote.VideoVoteListActivity;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AdContainer extends FrameLayout implements View.OnClickListener {
    /**
     * AdContainer is a drop in control that displays the current
     * active ad. Currently the ad is loaded from mopub.com.
     **/
    private final static String TAG = "AdContainer";

    /**
     * Set to true only by the load callback that attachAd registers, and never reset; it gates
     * visibility, the background and the outline drawn in draw.
     */
    private boolean mAdLoaded = false;

    private MoPubView mAdView;
    private String mKeyword;

    private Paint mPaint;
    private Rect mRect;

    /**
     * createAd resets this to false when it starts a new banner; while it is true, the load
     * callback leaves the height at zero.
     */
    private boolean mClosed; // true if the close X was clicked

    /**
     * Starts out wrapping null so that get() can be called safely before any listener is set, and
     * the weak reference does not keep the listener alive.
     */
    private WeakReference<OnSizeChangedListener> mSizeChangedListener = new WeakReference<OnSizeChangedListener>(null);

    /**
     * True when the height exceeds 40dp; at density 2 the threshold is 80px, so a container 100px
     * tall counts as expanded.
     */
    private boolean mAdLoadedAndExpanded;
    private Drawable mBackgroundDrawable;
    /**
     * These boundaries stay 0 until the first onSizeChanged, so until then no touch falls in the
     * close area.
     */
    private int mRightCloseBoundary;
    private int mBottomCloseBoundary;
    /**
     * When true this overrides the loaded state and forces GONE.
     */
    private boolean mAdHidden = false;

    /**
     * When this is false, createAd builds no banner and LoadFullScreenInterstitialActivity
     * finishes at once.
     */
    public static boolean sEnableAds = true;
    
    public static final String MOPUB_BANNER_UNIT_ID      = "YOUR_MOPUB_BANNER_UNIT_ID";
    public static final String MOPUB_INTERSTITIAL_UNIT_ID = "YOUR_MOPUB_INTERSTITIAL_UNIT_ID";
    
    public static final String MOPUB_MEDIUM_UNIT_ID      = "YOUR_MOPUB_MEDIUM_UNIT_ID";
    

    
    /**
     * Called from onSizeChanged only when the ad is expanded or the height is under 5px, so sizes
     * in between are not reported.
     */
    public interface OnSizeChangedListener {
        /**
         * called when the ad has expanded or has collapsed to
         * (almost) nothing so that the parent can adjust its layout.
         */
        void onSizeChanged(View sizedView, int w, int h, int oldw, int oldh);
    }
    
    /**
     * Map activity to keywords.
     */
    private static final HashMap<Class<?>, String> sActivityToKeyword = new HashMap<Class<?>, String>();

    static {
        // Several screens share one keyword; getAdKeyword returns null for any class that is not
        // listed here.
        sActivityToKeyword.put(HomeActivity.class, "homebanner");
        sActivityToKeyword.put(TwitterTweetActivity.class, "tweetwallbanner");
        sActivityToKeyword.put(TwitterWallActivity.class, "tweetwallbanner");
        sActivityToKeyword.put(InterstitialActivity.class, "interstitialbanner");
        sActivityToKeyword.put(VideoVoteListActivity.class, "votebanner");
        sActivityToKeyword.put(Top10ListActivity.class, "votebanner");
        sActivityToKeyword.put(FeaturedArtistsActivity.class, "artistbanner");
        sActivityToKeyword.put(InteractiveVoteActivity.class, "votedfull");
        sActivityToKeyword.put(ViewPhotoActivity.class, "picsfull");
        sActivityToKeyword.put(TwitterActivity.class, "tweetedfull");
        
    }

    
    public AdContainer(Context context) {
        this(context, null);
    }
    
    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Makes the container clickable so that a tap reaching it, including one intercepted in
        // the close corner, runs onClick and closes the ad.
        setClickable(true);
        setOnClickListener(this);
        setBackgroundResource(R.drawable.adcontainer);

        // Stays hidden until the banner reports a load through setVisibility().
        setVisibility(View.INVISIBLE);

        // The drawable is kept because setVisibility() swaps the background between this drawable
        // and null.
        mBackgroundDrawable = getBackground();
    }
    
    public void onResume() {
    	createAd();
    }

    public void onStop() {
    	/**
    	 * onStop called at end of life cycle.
    	 */
    	onDestroy();
    	// Collapses the container to zero height so it takes no space after teardown.
    	getLayoutParams().height = 0;
        requestLayout();
    	if (mAdView != null) {
    		mAdView.destroy();
    	}
    	System.gc();
    }
    
    public void onDestroy() {
         if (mAdView != null) {
    		mAdView.destroy();
    		removeView(mAdView);
    		mAdView = null;
    	}
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thresholds are in dp and are converted to pixels with the display density.
        if (h > 40 * getContext().getResources().getDisplayMetrics().density) {
            mAdLoadedAndExpanded = true;
        }
        else {
            mAdLoadedAndExpanded = false;
        }
        
        if (h > 60 * getContext().getResources().getDisplayMetrics().density &&
            h < 140 * getContext().getResources().getDisplayMetrics().density) {
            Log.w(TAG, "------ hiding ad at bad size  ----");
        }
        setVisibility();
        
        // The close area is the intrinsic size of the background drawable plus a 16px margin,
        // measured from the top-left corner.
        mRightCloseBoundary = mBackgroundDrawable.getIntrinsicWidth() + 16;
        mBottomCloseBoundary = mBackgroundDrawable.getIntrinsicHeight() + 16;
        
        // Heights under 5px are passed on so the parent also learns when the ad has collapsed.
        if (mAdLoadedAndExpanded || h < 5) {
            OnSizeChangedListener listener = mSizeChangedListener.get();
            if (listener != null) {
                listener.onSizeChanged(this, w, h, oldw, oldh);
            }            
        }
    }
    
    /**
     * hide the ad.
     * @param hidden
     */
    public void setAdHidden(boolean hidden) {
        mAdHidden = hidden;
        setVisibility();
    }

    @Override
    public void onClick(View v) {
        // Closing sets the height to 0 and marks the ad closed, so a later load callback will not
        // expand it again.
        mClosed = true;
        getLayoutParams().height = 0;
        setVisibility();
        requestLayout();
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mRect == null) {
            mRect = new Rect();
        }
        if(mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.argb(255, 247, 153, 31));
            mPaint.setStrokeWidth(1);
            mPaint.setStyle(Paint.Style.STROKE);
        }
        
        // super.draw has already drawn the background and the banner; drawing the background again
        // places the close X over the ad. The 1px outline is inset by one pixel so its right and
        // bottom edges stay inside the view.
        if (mAdLoaded && ! mClosed && mAdLoadedAndExpanded) {
            mRect.left = 0;
            mRect.top = getPaddingTop();
            mRect.bottom = getMeasuredHeight() - 1;
            mRect.right = getMeasuredWidth() - 1;            
            canvas.drawRect(mRect, mPaint);
            getBackground().draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // a touch in the top left corner hits the close X
            if (x < mRightCloseBoundary && y < mBottomCloseBoundary) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes a pending low-memory retry so it cannot run after the view has left the window.
        if (mCheckAgainRunnable != null) {
            removeCallbacks(mCheckAgainRunnable);
        }
    }
    
    private Runnable mCheckAgainRunnable;

    private void createAd() {
        try {
            
            // One retry is scheduled 3s later. If memory is still low on the retry,
            // mCheckAgainRunnable is still set (it is cleared only after createAd returns), so the
            // warning branch runs and no further retry is queued.
            if (Util.isMemoryLow(getContext())) {
                // invoke the ad at a later date.
                if (mCheckAgainRunnable == null) {
                    mCheckAgainRunnable = new Runnable() {
                        @Override
                        public void run() {
                            createAd();
                            mCheckAgainRunnable = null;
                        }
                    };
                    Log.v(TAG, "low memory. will try again.");
                    postDelayed(mCheckAgainRunnable, 3000); // try again
                }
                else {
                    Log.w(TAG, "not loading ad due to low memory.");
                }
            }
            else {
                // onDestroy sets mAdView to null, so the next onResume builds a fresh banner;
                // while one exists, nothing happens here.
                if (mAdView == null && sEnableAds) {
                    mAdView = new MoPubView(getContext());
                    mAdView.setBackgroundColor(Color.BLACK);
                    mAdView.setAdUnitId(MOPUB_BANNER_UNIT_ID);
                    mAdView.setLocationPrecision(3);
                    mAdView.setLocationAwareness(getLocationAwarenessSetting(getContext()));
                    mAdView.setKeywords(mKeyword);
                    
                    // The view is attached before loadAd so that the load listener is in place
                    // before loading starts.
                    attachAd(mAdView);
                    mAdView.loadAd();
                    mClosed = false;
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "The ad platform threw an exception", e);
        }
    }
    
    public void attachAd(MoPubView view) {
        // If a child is already present, the view is not added and no load listener is set.
        if (getChildCount() == 0) {
            addView(view);
            view.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
                @Override
                public void OnAdLoaded(MoPubView view) {
                    AdContainer.this.mAdLoaded = true;
                    setVisibility();
                    if (! mClosed) {
                        // Restores the natural height that onClick or onStop set to zero, unless
                        // the user closed the ad.
                        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        requestLayout();
                    }            
                }
            });
        }
    }

    /**
     * GONE is applied last, so an ad hidden with setAdHidden stays gone whatever its loaded state.
     */
    private void setVisibility() {
        if(mAdLoaded) {
            setVisibility(VISIBLE);
        }
        else {
            setVisibility(INVISIBLE);
        }
        
        if (mAdLoaded && mAdLoadedAndExpanded) {
            setBackgroundDrawable(mBackgroundDrawable);
        }
        else {
            setBackgroundDrawable(null);
        }
        
        if (mAdHidden) {
            setVisibility(View.GONE);
        }
    }
    
    /**
     * set the listner that will retrieve
     * notification of ad size changes.
     * @param listener
     */
    public void setSizeChangedListener(OnSizeChangedListener listener) {
        // The listener is held weakly, so the caller must keep its own reference for notifications
        // to keep arriving.
        mSizeChangedListener = new WeakReference<OnSizeChangedListener>(listener);
    }
    
    /**
     * set the keyword for the ad.
     * the keyword controls what kinds of
     * ads will be returned from the server side
     * ad platform.
     * @param adKeyword
     */
    public void setKeyword(String adKeyword) {
        mKeyword = adKeyword;
    }
    
    /**
     * helper method to get the keyword for the activity.
     * @param clazz
     * @return
     */
    public static String getAdKeyword(Class<?> clazz) {
        return sActivityToKeyword.get(clazz);
    }
    
    public static MoPubView.LocationAwareness getLocationAwarenessSetting(Context context) {
      // Location is sent to the ad server truncated only when tracking for advertising is allowed;
      // otherwise location is turned off.
      return (LocationMonitor.canTrackUser(context, LocationMonitor.TRACK_ADVERTISING)) ? 
              MoPubView.LocationAwareness.LOCATION_AWARENESS_TRUNCATED : 
              MoPubView.LocationAwareness.LOCATION_AWARENESS_DISABLED;
    }
}
