/*
 * Shows a full-screen image described by a JSON feed, then runs the feed's action when the image
 * is tapped or when the feed's timeout elapses. onCreate builds the feed URL from the start
 * extras, then either restores a parsed InterstitialFeed from saved state or asks
 * FeedDownloadService for the feed. The overridden success hook parses the feed, loads the image
 * through the image manager and ImageDownloadService, and arms the timeout. The Handler and
 * Runnable are shared by startActionTimeout, startAction and onDestroy, which cancel a pending
 * timeout when the action runs or the activity is destroyed. A missing or unparsable feed finishes
 * the activity.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Formatter;

import org.json.JSONException;

public class InterstitialActivity extends BaseActivity 
{
    private static final String TAG = "InterstitialActivity";
    
    public static final String PARAM_FEED_URL = "com.ixravia.oneohsix.InterstitialFeedUrl";

    private Context mContext;
    private InterstitialFeed mInterstitialFeed;
    private Runnable mTimeoutRunnable;
    private Handler mTimeoutHandler;
    private String mFeedUrl;
    private ImageView mInterstitialImage;
    private ProgressBar mProgressBar;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_interstitial);
        mContext = getApplicationContext();
                
        mInterstitialImage = (ImageView)findViewById(R.id.interstitial_image);
        mInterstitialImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps before the feed has loaded do nothing.
                if(mInterstitialFeed != null)
                {
                    startAction();
                }
            }
        });
        mProgressBar = (ProgressBar)findViewById(R.id.interstitial_progress);
                
        Bundle extras = getIntent().getExtras();
        
        if(extras.containsKey(PARAM_FEED_URL))
        {
            mFeedUrl = "http://" + extras.getString(PARAM_FEED_URL);
        }
        else
        {
            finish();
        }

        // only a loaded feed was saved; one still downloading is asked for again below
        if (savedInstanceState != null && savedInstanceState.containsKey(InterstitialFeed.STATE_IMAGE_URL)) 
        {
            mInterstitialFeed = new InterstitialFeed(savedInstanceState);
            loadImage();
            startActionTimeout(mInterstitialFeed.actionTimeout);
        }
        if (mInterstitialFeed == null)
        {
            FeedDownloadService.downloadFeed(mContext, mFeedUrl, InterstitialFeed.CACHE_LIFETIME);
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Cancels a pending timeout so startAction does not run after the activity is destroyed.
        if(mTimeoutHandler != null && mTimeoutRunnable != null)
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        if (mInterstitialFeed != null)
        {
            mInterstitialFeed.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    private void loadImage()
    {
        // A null, empty or whitespace-only image URL cannot be shown, so the activity closes
        // instead.
        if(mInterstitialFeed.imageUrl != null && mInterstitialFeed.imageUrl.trim().length() > 0)
        {
            // The callback hides the spinner and shows the bitmap. The download itself is started
            // right after, through ImageDownloadService with default settings.
            getImageManager().getImage(mInterstitialFeed.imageUrl, new ImageManager.ImageRunnable()
            {
                /* (non-Javadoc)
                 * @see com.ixravia.oneohsix.BaseActivity.ImageManager.ImageRunnable#run()
                 */
                @Override
                public void run() 
                {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mInterstitialImage.setImageBitmap(getBitmap());
                }
            });
            ImageDownloadService.downloadImage(mContext, mInterstitialFeed.imageUrl);
        }
        else
        {
            Log.i(TAG, "parseFeed() - Invalid interstitial url");
            finish();
        }
    }
    private void startAction()
    {
        // Cancelling first means a tap and the timeout cannot both run the action.
        if(mTimeoutHandler != null && mTimeoutRunnable != null)
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        if(mInterstitialFeed != null && mInterstitialFeed.actionUrl != null)
        {
            // once run, the action is not timed again when this screen is restored
            mInterstitialFeed.actionTimeout = 0;
            Action.startAction(this, mInterstitialFeed.actionUrl);
        }
        else
        {
            Log.d(TAG, "startAction() - mActionUrl is null");
            finish();
        }
    }
    private void startActionTimeout(int timeout)
    {
        // A timeout of 0 or less arms nothing, so only a tap runs the action. For example, a feed
        // "time" of 5 arrives here as 5000 ms.
        if (timeout > 0)
        {
            mTimeoutHandler = new Handler();
            mTimeoutRunnable = new Runnable()
            {
                @Override
                public void run() 
                {
                    startAction();
                }
            };
            
            mTimeoutHandler.postDelayed(mTimeoutRunnable, timeout);
        }
    }
    @Override
    protected void onFeedDownloadSuccess(String feedUrl, int statusCode,String data) 
    {
        // Results for any other feed URL are ignored.
        if(mFeedUrl.equals(feedUrl))
        {
            try 
            {
                mInterstitialFeed = new InterstitialFeed(data);
                loadImage();
                startActionTimeout(mInterstitialFeed.actionTimeout);
            } catch (JSONException e) 
            {
                Log.e(TAG, "Feed parse error", e);
                finish();
            }
        }
    }
    @Override
    protected void onFeedDownloadFailure(String feed, int statusCode) 
    {
        finish();
    }
    @Override
    protected String getAnalyticsPageName()
    {
        String pageName = super.getAnalyticsPageName();
        // The parent's page name serves as a format pattern, with the feed URL as its argument.
        return new Formatter().format(pageName, mFeedUrl).toString();
    }
}
