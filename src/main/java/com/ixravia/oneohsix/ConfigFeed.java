/*
 * Parses a JSON configuration document and caches selected values in a private SharedPreferences
 * file named by Action.CONFIG_FEED_FILE. Each key in sKnownURLS is read from the "feeds" object
 * and each key in sKnownOthers from the "other" object, and each value is stored under that same
 * key. The ad timing value goes to AdFrequency rather than the preferences file. getUrl later
 * reads a value back by key, and flushCache empties the file, so getUrl returns null until
 * parseJSON runs again.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixravia.oneohsix.ads.AdFrequency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper class to grab the urls from the json and cache them in sharedprefs. a 'known' url or value that
 * cannot be pulled is logged and skipped; the others are still updated.
 */
public abstract class ConfigFeed extends BaseFeed {
    /**
     * 1000 * 60 * 30 is 1,800,000 milliseconds, which is 30 minutes; it fits in an int before
     * being widened to long.
     */
    public static final long CACHE_LIFETIME = 1000 * 60 * 30;
    static private final String TAG = "FeedConfig";
    // keys of the "other" config values
    public static final String PRIVACY_POLICY = "privacyPolicy";
    public static final String TERMS_OF_USE = "termsOfUse";
    public static final String FAQS = "faqs";
    public static final String TELL_FRIEND_URL = "tellFriendURL";
    public static final String TIME_BETWEEN_ADS_SECONDS = "timeBetweenVideoAdsSeconds";

    /**
     * Field name inside each entry of the "feeds" object, for example
     * {"feeds":{"homeScreenFeed":{"url":"..."}}}.
     */
    private static final String URL = "url";
    /**
     * Keys looked up under "feeds" and used as the preference keys, so any caller can read a
     * stored URL with getUrl and the same constant.
     */
    private static final String[] sKnownURLS = new String[]{
            Feed.ALL_ARTISTS_FEED,
            Feed.ALL_VIDEOS_FEED,
            Feed.BET_COUNTDOWN_VOTE_SUBMIT_URL,
            Feed.BET_HEATMAP_GEOLOCATION_URL,
            Feed.BET_HEATMAP_INSERT_URL,
            Feed.BET_HEATMAP_OVERVIEW_URL,
            Feed.BET_HEATMAP_UPDATE_URL,
            Feed.BET_HEATMAP_URL,
            Feed.BET_INTERACTIVE_VOTE_SUBMIT_URL,
            Feed.BET_TWITTER_CELEBRITY_FEED,
            Feed.BET_TWITTER_FEED,
            Feed.BET_TWITTER_FEED_PARAMS,
            Feed.FEATURED_ARTISTS_FEED,
            Feed.FEATURED_GALLERY_FEED,
            Feed.FEATURED_VIDEOS_FEED,
            Feed.HOME_SCREEN_FEED,
            Feed.INTERACTIVE_RESULTS_FEED,
            Feed.INTERACTIVE_VOTE_FEED,
            Feed.LIMELIGHT_FEED,
            Feed.TICKET_REQUEST_FEED,
            Feed.TOP_TEN_RESULTS_FEED,
            Feed.TOP_TEN_RESULTS_WEST_FEED,
            Feed.TWITTER_FEED,
            Feed.VIDEO_VOTE_FEED,
            Feed.BET_INTERACTIVE_VOTE_CURRENT_RESULTS_URL
    };

    /**
     * Keys looked up under "other"; every one except TIME_BETWEEN_ADS_SECONDS is stored as a
     * string preference.
     */
    private static final String[] sKnownOthers = new String[]{
            PRIVACY_POLICY,
            TERMS_OF_USE,
            FAQS,
            TELL_FRIEND_URL,
            TIME_BETWEEN_ADS_SECONDS
    };
    
    public static class Feed {

        public static final String ALL_ARTISTS_FEED = "allArtistsFeed";
        public static final String ALL_VIDEOS_FEED = "allVideosFeed";
        public static final String BET_COUNTDOWN_VOTE_SUBMIT_URL = "BETCountdownVoteSubmitURL";
        public static final String BET_HEATMAP_GEOLOCATION_URL = "BETHeatMapGeolocationURL";
        public static final String BET_HEATMAP_INSERT_URL = "BETHeatMapInsertURL";
        public static final String BET_HEATMAP_OVERVIEW_URL = "BETHeatMapOverviewURL";
        public static final String BET_HEATMAP_UPDATE_URL = "BETHeatMapUpdateURL";
        public static final String BET_HEATMAP_URL = "BETHeatMapURL";
        public static final String BET_INTERACTIVE_VOTE_SUBMIT_URL = "BETInteractiveVoteSubmitURL";
        public static final String BET_TWITTER_CELEBRITY_FEED = "BETTwitterCelebrityFeedURL";
        public static final String BET_TWITTER_FEED = "BETTwitterFeedURL";
        public static final String BET_TWITTER_FEED_PARAMS = "BETTwitterFeedParametersURL";
        public static final String FEATURED_ARTISTS_FEED = "featuredArtistsFeed";
        public static final String FEATURED_GALLERY_FEED = "featuredGalleryFeed";
        public static final String FEATURED_VIDEOS_FEED = "featuredVideosFeed";
        public static final String HOME_SCREEN_FEED = "homeScreenFeed";
        public static final String INTERACTIVE_RESULTS_FEED = "interactiveResultsFeed";
        public static final String INTERACTIVE_VOTE_FEED = "interactiveVoteFeed";
        public static final String LIMELIGHT_FEED = "limelightFeed";
        public static final String TICKET_REQUEST_FEED = "ticketRequestFeed";
        public static final String TOP_TEN_RESULTS_FEED = "topTenResultsFeed";
        public static final String TOP_TEN_RESULTS_WEST_FEED = "topTenResultsFeedWest";
        public static final String TWITTER_FEED = "twitterFeed";
        public static final String VIDEO_VOTE_FEED = "videoVoteFeed";
        public static final String BET_INTERACTIVE_VOTE_CURRENT_RESULTS_URL = "BETInteractiveVoteCurrentResultsURL";
        
    }

    /**
     * Returns false without committing anything when the text is not a JSON object or lacks a
     * "feeds" or "other" object. Otherwise it returns the result of commit. A key that cannot be
     * read is skipped, and its previously stored value stays in the file, because nothing is
     * removed.
     */
    public static boolean parseJSON(Context context, String feed) {

        final SharedPreferences settings = context.getSharedPreferences(Action.CONFIG_FEED_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {
            JSONObject json = new JSONObject(feed);
            JSONObject urls = json.getJSONObject("feeds");
            for (String key : sKnownURLS) {
                try {
                    // Throws JSONException when the key is missing, when it is not an object, or
                    // when it has no "url" field; the catch below limits that to this one key.
                    String url = urls.getJSONObject(key).getString(URL);
                    editor.putString(key, url);
                } catch (JSONException jex) {
                    Log.w(TAG, "problem parsing: " + key);
                }
            }
            // other config values
            JSONObject other = json.getJSONObject("other");
            for (String key : sKnownOthers) {
                try {
                    // Comparing by reference works because key and TIME_BETWEEN_ADS_SECONDS are
                    // the same constant from sKnownOthers.
                    if (key == TIME_BETWEEN_ADS_SECONDS) {
                        // A missing value yields "", which skips the update silently with no
                        // warning logged.
                        String sSeconds = other.optString(TIME_BETWEEN_ADS_SECONDS,"");
                        if (!TextUtils.isEmpty(sSeconds)) {
                            try {
                                // A value such as "30s" throws NumberFormatException, which the
                                // catch below logs, leaving the previous ad timing unchanged.
                                long lSeconds = Long.parseLong(sSeconds);
                                // The feed gives seconds and AdFrequency receives milliseconds, so
                                // "45" becomes 45000. This applies at once, apart from the
                                // preferences commit, so it holds even if commit later fails.
                                AdFrequency.updateTimeBetweenRewards(context, lSeconds * 1000);
                            } catch (Exception e) {
                                Log.w(TAG, "could not parse time in feed");
                            }
                        }
                    } else {
                        String value = other.getString(key);
                        editor.putString(key, value);
                    }
                } catch (JSONException jex) {
                    Log.w(TAG, "problem parsing: " + key);                    
                }
            }
        } catch (JSONException jex) {
            Log.w(TAG, "major parse failure: " + jex.getMessage());
            return false;
        }
        // commit writes synchronously and reports whether the write succeeded, so this is the
        // method's success value.
        return editor.commit();
    }

    //call to get the url from an action
    public static String getUrl(Context context, String action) {
        final SharedPreferences settings = context.getSharedPreferences(Action.CONFIG_FEED_FILE, Context.MODE_PRIVATE);
        // Null when the key was never stored, could not be parsed, or was cleared by flushCache.
        return settings.getString(action, null);
    }

    public static void flushCache(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(Action.CONFIG_FEED_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every entry in the config file, including values kept from earlier feeds, but
        // leaves the ad timing already passed to AdFrequency untouched.
        editor.clear();
        editor.commit();        
    }
}
