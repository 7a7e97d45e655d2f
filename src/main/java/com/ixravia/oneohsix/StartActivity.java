/*
 * Launch screen that waits for two conditions before leaving: a usable network and a downloaded
 * config feed. onCreate starts the config download, and onResume checks the network. On a slow
 * link, onResume may defer to a warning dialog whose dismissal checks connectivity again. Each
 * path sets its flag and calls tryToMoveOn, which goes ahead only once both flags are true. It
 * then picks the next screen, finishes this one and starts fetching the home feed.
 */
package com.ixravia.oneohsix;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ixravia.oneohsix.home.HomeActivity;
import com.ixravia.oneohsix.home.HomeFeed;

public class StartActivity extends BaseActivity
{
    private static final String TAG = "StartActivity";
    /**
     * Both flags must be true before tryToMoveOn leaves; the network checks and the feed callback
     * set them independently, in either order.
     */
    private boolean mNetworkIsOkay = false;
    private boolean mFeedDownloaded;
    private String mFeedUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mFeedUrl = getString(R.string.feedConfigURL);
        FeedDownloadService.downloadFeed(getApplicationContext(), mFeedUrl, ConfigFeed.CACHE_LIFETIME);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(NetworkTools.isNetworkConnected(this))
        {
            // A 3G or faster link goes ahead at once; on a slower link a false result from
            // displaySlowNetworkConnected also goes ahead, while a true one leaves mNetworkIsOkay
            // unchanged here.
            if(NetworkTools.is3GOrBetterConnected(this))
            {
                mNetworkIsOkay = true;
                tryToMoveOn();
            }
            else if(!displaySlowNetworkConnected())
            {
                mNetworkIsOkay = true;
                tryToMoveOn();
            }
        }
        else
        {
            // mNetworkIsOkay is not set on this path.
            displayNetworkNotConnected();
        }
    }

    @Override
    protected void onFeedDownloadFailure(String feedName, int statusCode)
    {
    }

    @Override
    protected void onFeedDownloadSuccess(String feedName, int statusCode, String content)
    {
        // Callbacks can arrive for other feeds; only the config URL requested in onCreate is
        // parsed.
        if(mFeedUrl.equals(feedName))
        {
            ConfigFeed.parseJSON(getApplicationContext(), content);
            mFeedDownloaded = true;
            tryToMoveOn();
        }
    }

    @Override
    protected void onDismissNetworkDialog()
    {
        // After a network dialog closes, any connected network is accepted, with no 3G check.
        mNetworkIsOkay = NetworkTools.isNetworkConnected(getApplicationContext());
        tryToMoveOn();
    }
    
    private void tryToMoveOn()
    {
        if (mNetworkIsOkay && mFeedDownloaded) 
        {
            Intent intent;
            // Low-density screens and 320x480 medium-density screens skip the video and go to the
            // first step not yet done: terms, then location confirmation, then home.
            if (shouldSkipVideoSplash())
            {
                if (!TOSActivity.hasUserAcceptedTOS(this))
                {
                    intent = new Intent(this, TOSActivity.class);
                }
                else if (!LocationMonitor.hasUserConfirmed(this))
                {
                    intent = new Intent(this, LocationAgreementActivity.class);
                    intent.putExtra(LocationAgreementActivity.EXTRA_FORWARD_TO_HOME, true);
                }
                else
                {
                    intent = new Intent(this, HomeActivity.class);
                }
            }
            else
            {
                intent = new Intent(this, VideoSplashActivity.class);
                // True for every density except low.
                intent.putExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, (getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // If the activity is already finishing, the next screen is not started, but finish and
            // the home feed prefetch still run.
            if(!isFinishing())
            {
                startActivity(intent);
            }
            else
            {
                Log.w(TAG, "not starting next intent because already finishing");
            }
            finish();
            // Passing zero for both animations removes the transition away from the start screen.
            overridePendingTransition(0, 0);
            String homeScreenFeedURL = ConfigFeed.getUrl(this, ConfigFeed.Feed.HOME_SCREEN_FEED);
            // The home feed is fetched ahead of time.
            FeedDownloadService.downloadFeed(getApplicationContext(), homeScreenFeedURL, HomeFeed.CACHE_LIFETIME);
        }
    }

    private boolean shouldSkipVideoSplash()
    {
        // E.g. any low-density screen returns true, as does a 320x480 medium-density screen; a
        // 480x800 medium-density screen returns false.
        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW)
        {
            return true;
        }
        else if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM && getResources().getDisplayMetrics().widthPixels == 320 && getResources().getDisplayMetrics().heightPixels == 480)
        {
            return true;
        }
        return false;
    }
}
