/*
 * Parses the interstitial feed's JSON into the image URL, action URL and timeout, and copies those
 * three fields to and from a Bundle so InterstitialActivity can rebuild the feed after recreation.
 */
package com.ixravia.oneohsix;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialFeed extends BaseFeed
{   
    public static final long CACHE_LIFETIME = 10 * 1000; // 10 seconds

    private static final String FEED_ACTION_TIMEOUT = "time";
    private static final String FEED_ACTION_URL = "action";
    private static final String FEED_IMAGE_URL = "iURL";

    private static final String STATE_ACTION_TIMEOUT = "time";
    private static final String STATE_ACTION_URL = "action";
    /**
     * Package-visible because InterstitialActivity checks for this key to tell whether saved state
     * holds a feed.
     */
    static final String STATE_IMAGE_URL = "imageUrl";
    
    
    public String imageUrl;
    public String actionUrl;
    public int actionTimeout = 0;
    public String imageLocalUrl;
    
    public InterstitialFeed(String feedData)
    throws JSONException
    {
        JSONObject feedObject = new JSONObject(feedData);
        this.imageUrl = feedObject.getString(FEED_IMAGE_URL);
        this.actionUrl = feedObject.getString(FEED_ACTION_URL);
        // getString and getInt throw JSONException when a key is missing, so all three keys are
        // required. "time" is given in seconds and stored in milliseconds, so 5 becomes 5000.
        this.actionTimeout = feedObject.getInt(FEED_ACTION_TIMEOUT) * 1000;
    }
    
    public InterstitialFeed(Bundle state)
    {
        actionTimeout = state.getInt(STATE_ACTION_TIMEOUT);
        actionUrl = state.getString(STATE_ACTION_URL);
        imageUrl = state.getString(STATE_IMAGE_URL);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(STATE_ACTION_URL, actionUrl);
        outState.putInt(STATE_ACTION_TIMEOUT, actionTimeout);
        outState.putString(STATE_IMAGE_URL, imageUrl);
    }
}
