package com.ixravia.oneohsix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ixravia.oneohsix.artist.ArtistActivityGroup;
import com.ixravia.oneohsix.artist.FeaturedArtistsActivity;
import com.ixravia.oneohsix.heatmap.HeatMapActivity;
import com.ixravia.oneohsix.home.HomeActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteResultActivity;
import com.ixravia.oneohsix.photos.FeaturedPhotosActivity;
import com.ixravia.oneohsix.twitter.TwitterWallActivity;
import com.ixravia.oneohsix.video.FeaturedVideosActivity;
import com.ixravia.oneohsix.video.VideoPlayerActivity;
import com.ixravia.oneohsix.videovote.Top10ListActivity;
import com.ixravia.oneohsix.videovote.VideoVoteListActivity;

import java.util.HashMap;

public class Action {
    
    public final static boolean sPreventVideoStreaming = false;
    public final static boolean sEnableTestMode = true;
    
    static final String CONFIG_FEED_FILE = "ConfigFeed";
    public static final String FEED_CACHE_FILE = "FeedCache";
    public static final String AIRSHIP_CONFIG_FILE="AirshipConfig";
    public static final String TWITTER_CONFIG_FILE="TwitterConfig";
    public static final String TWITTER_TT_FILE="TTFile";
    public static String HOME_SCREEN_FILE = "HomeFeed";

    
    /**
     * Scheme names recognised by startAction. The part of an action string before the first "://"
     * must match one of these exactly, case included, because lookups go through a HashMap.
     */
    public static final String URI_ARTIST = "bet106artist";
    public static final String URI_ARTIST_FEATURED = "bet106artistfeatured";
    public static final String URI_NATION = "bet106nation";
    public static final String URI_HOME = "bet106home";
    public static final String URI_COUNTDOWN_RESULTS = "bet106countdownresults";
    public static final String URI_COUNTDOWN = "bet106countdown";
    public static final String URI_INTERACT = "bet106interact";
    public static final String URI_INTERACT_RESULTS = "bet106interactresults";
    public static final String URI_FLIPBOOK = "bet106flipbook";
    public static final String URI_FLIPBOOK_FEATURED = "bet106flipbookfeatured";
    public static final String URI_INTERSTITIAL = "bet106interstitial";
    public static final String URI_TICKETS = "bet106tickets";
    public static final String URI_VIDEO = "bet106video";
    public static final String URI_VIDEO_MENU = "bet106videomenu";
    public static final String URI_VIDEO_SEARCH = "bet106videosearch";
    public static final String URI_SCANNER = "bet106scanner";
    public static final String URI_TWITTER = "bet106twitter";
    public static final String URI_SETTINGS = "bet106settings";
    public static final String URI_LINKS = "bet106links";
    public static final String URI_ABOUT = "bet106about";
    public static final String URI_BROWSER = "bet106browser";
    public static final String URI_HTTP = "http";
    /**
     * Scheme to activity class. A key mapped to null, or a scheme not present at all, makes
     * startAction show an "Action not implemented" toast and start nothing.
     */
    private static HashMap<String, Class<?>> sUriToActivityMap;
    /**
     * Scheme to the name of the intent extra that receives the target. Schemes absent here launch
     * without the target, even when one was given.
     */
    private static HashMap<String, String> sActionTargetExtraName;
    
    static {
        sUriToActivityMap = new HashMap<String, Class<?>>();
        //ARTIST is ArtistActivityGroup
        sUriToActivityMap.put(URI_ARTIST, com.ixravia.oneohsix.artist.ArtistActivityGroup.class);
        sUriToActivityMap.put(URI_ARTIST_FEATURED, com.ixravia.oneohsix.artist.FeaturedArtistsActivity.class);   
        sUriToActivityMap.put(URI_NATION, com.ixravia.oneohsix.heatmap.HeatMapActivity.class);    
        sUriToActivityMap.put(URI_HOME, com.ixravia.oneohsix.home.HomeActivity.class);    
        sUriToActivityMap.put(URI_COUNTDOWN_RESULTS, com.ixravia.oneohsix.videovote.Top10ListActivity.class);
        //COUNTDOWN is VideoVoteListActivity
        sUriToActivityMap.put(URI_COUNTDOWN, com.ixravia.oneohsix.videovote.VideoVoteListActivity.class);    
        //INTERACT is InteractiveVoteActivity
        sUriToActivityMap.put(URI_INTERACT, com.ixravia.oneohsix.interactivevote.InteractiveVoteActivity.class);    
        sUriToActivityMap.put(URI_INTERACT_RESULTS, com.ixravia.oneohsix.interactivevote.InteractiveVoteResultActivity.class);    
        sUriToActivityMap.put(URI_FLIPBOOK, null);
        sUriToActivityMap.put(URI_FLIPBOOK_FEATURED, com.ixravia.oneohsix.photos.FeaturedPhotosActivity.class);    
        sUriToActivityMap.put(URI_INTERSTITIAL, com.ixravia.oneohsix.InterstitialActivity.class);    
        sUriToActivityMap.put(URI_TICKETS, com.ixravia.oneohsix.TicketRequestActivity.class);
        sUriToActivityMap.put(URI_VIDEO, com.ixravia.oneohsix.video.VideoPlayerActivity.class);
        sUriToActivityMap.put(URI_VIDEO_MENU, com.ixravia.oneohsix.video.FeaturedVideosActivity.class);  
        sUriToActivityMap.put(URI_VIDEO_SEARCH, null); 
        sUriToActivityMap.put(URI_SCANNER, com.ixravia.oneohsix.Code106Activity.class);  
        sUriToActivityMap.put(URI_TWITTER, com.ixravia.oneohsix.twitter.TwitterWallActivity.class);
        //web urls opened in embedded browser
        sUriToActivityMap.put(URI_BROWSER, com.ixravia.oneohsix.WebBrowserActivity.class);
        sUriToActivityMap.put(URI_HTTP, com.ixravia.oneohsix.WebBrowserActivity.class);
        sUriToActivityMap.put(URI_SETTINGS, com.ixravia.oneohsix.SettingsActivity.class);
        sUriToActivityMap.put(URI_LINKS,  com.ixravia.oneohsix.LinksActivity.class);
        sUriToActivityMap.put(URI_ABOUT,  com.ixravia.oneohsix.AboutActivity.class);

        sActionTargetExtraName = new HashMap<String, String>();
        sActionTargetExtraName.put(URI_ARTIST, ArtistActivityGroup.PARAM_FEED_URL); 
        sActionTargetExtraName.put(URI_INTERACT, InteractiveVoteActivity.PARAM_FEED_URL);
        sActionTargetExtraName.put(URI_INTERACT_RESULTS, InteractiveVoteResultActivity.PARAM_FEED_URL);
        sActionTargetExtraName.put(URI_INTERSTITIAL, InterstitialActivity.PARAM_FEED_URL);
        sActionTargetExtraName.put(URI_VIDEO, VideoPlayerActivity.PARAM_VIDEO_URL);
        sActionTargetExtraName.put(URI_BROWSER, WebBrowserActivity.PARAM_WEB_URL);
        sActionTargetExtraName.put(URI_HTTP, WebBrowserActivity.PARAM_WEB_URL);
        sActionTargetExtraName.put(URI_COUNTDOWN_RESULTS, Top10ListActivity.PARAM_FEED_URL);
    }

    public static void startAction(Activity sourceActivity, String actionString) {
        if (actionString == null) {
            Log.w("Action", "no actionString");
        } else {
            String action = null;
            String target = null;
            String[] split = actionString.split("://");
            action = split[0];

            Log.d("ACTION", actionString + " Type: " + action);
            if (split.length > 1) {
                target = split[1];
                for (int i = 2; i < split.length; i++) {
                    target += "://" + split[i];
                }
                Log.d("ACTION", "Target: " + target);
            }

          //launch activity, use extra param if any
            Class<?> activityClass = sUriToActivityMap.get(action);
            // The toast does not end the method. A null class simply skips both launch branches
            // below.
            if (activityClass == null) {
                Toast.makeText(sourceActivity, "Action not implemented",
                        Toast.LENGTH_SHORT).show();
            }

            // If the user has not accepted the location agreement, the map is not opened directly.
            // The class is cleared so the normal launch is skipped, and the agreement screen is
            // started with a flag asking it to forward to the map.
            if(activityClass == HeatMapActivity.class && !LocationMonitor.hasUserConfirmed(sourceActivity))
            {
                // user hasn't confirmed the privacy agreement, show it, and forward on to heatmap
                // if the user confirms it
                activityClass = null;
                Intent agreementIntent = new Intent(sourceActivity, LocationAgreementActivity.class);
                agreementIntent.putExtra(LocationAgreementActivity.EXTRA_FORWARD_TO_HEATMAP, true);
                sourceActivity.startActivity(agreementIntent);
            }
            if (activityClass != null) {
                Intent intent = new Intent(sourceActivity, activityClass);           
                // Home is brought back by clearing the activities above it in the task rather than
                // stacking another copy. No target is attached, because home has no extra name.
                if (activityClass == HomeActivity.class) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (target != null) {
                    if (action.equals(URI_HTTP)) {
                        target = "http://" + target; 
                    } else if (action.equals(URI_VIDEO)){ 
                        if (!target.startsWith("http") && !target.startsWith("rtsp"))   
                            target = "http://" + target;    
                    }
                }
                String extraParamName = sActionTargetExtraName.get(action);
                //if there's a mapping from the uri action to an intent parameter, then fill that param with the
                //target (for example http://, artist name, etc)
                if (extraParamName != null && target != null) {
                    intent.putExtra(extraParamName, target);
                }
                sourceActivity.startActivity(intent);
            }
        }
    }
}
