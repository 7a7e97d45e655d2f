/*
 * Builds and sends page-view tracking through the Omniture AppMeasurement library. A static table
 * gives each activity class a page name, some of them templates with %s placeholders. initOmniture
 * creates and configures a measurement object only when none exists yet. sendAnalyticsPageView
 * sets a page name on that object and fires a track call.
 */
package com.ixravia.oneohsix;

import android.app.Application;
import android.util.Log;

import com.ixravia.oneohsix.artist.AllArtistsActivity;
import com.ixravia.oneohsix.artist.ArtistAboutActivity;
import com.ixravia.oneohsix.artist.ArtistArticleActivity;
import com.ixravia.oneohsix.artist.ArtistPhotoActivity;
import com.ixravia.oneohsix.artist.ArtistSplashActivity;
import com.ixravia.oneohsix.artist.ArtistTwitterActivity;
import com.ixravia.oneohsix.artist.ArtistVideoActivity;
import com.ixravia.oneohsix.artist.FeaturedArtistsActivity;
import com.ixravia.oneohsix.heatmap.HeatMapActivity;
import com.ixravia.oneohsix.heatmap.RegisterActivity;
import com.ixravia.oneohsix.home.HomeActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteResultActivity;
import com.ixravia.oneohsix.photos.FeaturedPhotosActivity;
import com.ixravia.oneohsix.photos.PhoneGalleryActivity;
import com.ixravia.oneohsix.photos.ViewPhotoActivity;
import com.ixravia.oneohsix.twitter.TwitterTweetActivity;
import com.ixravia.oneohsix.twitter.TwitterWallActivity;
import com.ixravia.oneohsix.video.FeaturedVideosActivity;
import com.ixravia.oneohsix.video.VideoPlayerActivity;
import com.ixravia.oneohsix.videovote.RecordScratchActivity;
import com.ixravia.oneohsix.videovote.Top10ListActivity;
import com.ixravia.oneohsix.videovote.VideoVoteListActivity;
import com.omniture.AppMeasurement;

import java.util.HashMap;

public class Analytics {

    private static String TAG = "Analytics";

    /**
     * Page-name templates whose %s slots take String.format arguments, one for the featured video
     * and two for the artist video.
     */
    public static final String FEATURED_VIDEO_PAGE_NAME = "Video Carousel Video Views: %s"; 
    public static final String ARTIST_VIDEO_PAGE_NAME = "Artist: %s : Videos %s";

    /**
     * Activity class to page name. Lookups use the exact class, so a subclass of a listed activity
     * gets null.
     */
    private static final HashMap<Class<?>, String> sActivityToPageName;
    static {
        sActivityToPageName = new HashMap<Class<?>, String>();
        sActivityToPageName.put(TOSActivity.class, "First Launch TOS");
        sActivityToPageName.put(HomeActivity.class, "Home Main");
        sActivityToPageName.put(InterstitialActivity.class, "Interstitial: %s");
        sActivityToPageName.put(VideoVoteListActivity.class, "Countdown Voting List Main");
        sActivityToPageName.put(RecordScratchActivity.class, "Countdown Voting Sessions: %s: %s>");
        sActivityToPageName.put(Top10ListActivity.class, "Top 10 Results");
        sActivityToPageName.put(InteractiveVoteActivity.class, "Live Vote Main");
        sActivityToPageName.put(InteractiveVoteResultActivity.class, "Live Vote Results");
        sActivityToPageName.put(HeatMapActivity.class, "106 Nation Main");
        sActivityToPageName.put(RegisterActivity.class, "106 Nation Registration Interim Pages");
        sActivityToPageName.put(Code106Activity.class, "Code106 Main");
        sActivityToPageName.put(Code106HelpActivity.class, "Code106 Help");
        sActivityToPageName.put(TwitterWallActivity.class, "Tweet Wall Main");
        sActivityToPageName.put(TwitterTweetActivity.class, "Twitter Wall Individual Tweet View: %s");
        sActivityToPageName.put(FeaturedVideosActivity.class, "Video Carousel Main");
        sActivityToPageName.put(TicketRequestActivity.class, "Ticket Request Views");
        sActivityToPageName.put(SettingsActivity.class, "Settings");
        sActivityToPageName.put(LinksActivity.class, "FAQ, TOU and Privacy Policy Views");
        sActivityToPageName.put(FeaturedPhotosActivity.class, "Photos Main");
        sActivityToPageName.put(PhoneGalleryActivity.class, "Photos : %s : small");
        sActivityToPageName.put(ViewPhotoActivity.class, "Photos : %s : fullscreen");
        sActivityToPageName.put(FeaturedArtistsActivity.class, "Artists Main");
        sActivityToPageName.put(AllArtistsActivity.class, "Artist List");
        sActivityToPageName.put(ArtistSplashActivity.class, "Artist : %s : Main");
        sActivityToPageName.put(ArtistAboutActivity.class, "Artist : %s: About");
        sActivityToPageName.put(ArtistArticleActivity.class, "Artist : %s : About: <headline>");
        sActivityToPageName.put(ArtistTwitterActivity.class, "Artist : %s : Tweets");
        sActivityToPageName.put(ArtistPhotoActivity.class, "Artist : %s : Photos");
        sActivityToPageName.put(ArtistVideoActivity.class, "Artist : %s : Videos");
        sActivityToPageName.put(WebBrowserActivity.class, "Webview : %s");
        sActivityToPageName.put(VideoPlayerActivity.class, "Video: %s");    
    }

    /**
     * Returns existingOmniture untouched when it is non-null, so the settings below are applied
     * only to a newly built object. A null packageName or className leaves pageName or pageURL at
     * the AppMeasurement default.
     */
    public static AppMeasurement initOmniture(Application application, AppMeasurement existingOmniture, String packageName, String className) {
        AppMeasurement omniture = existingOmniture;
        if(omniture == null) {
            omniture = new AppMeasurement(application);
            omniture.account = "YOUR_OMNITURE_ACCOUNT";
            if(packageName != null)
                omniture.pageName = packageName;
            if(className != null)
                omniture.pageURL = className;
            omniture.currencyCode = "USD";
            omniture.debugTracking = false; 
            omniture.trackingServer = "tracking.example";                   
        }
        return omniture;
    }
    
    /**
     * Does nothing when either argument is null. channel and prop1 are cleared before track() so
     * that values from an earlier call are not sent with this page. Any Throwable from tracking is
     * logged and swallowed, so a tracking failure cannot crash the calling screen.
     */
    public static void sendAnalyticsPageView(AppMeasurement omniture, String activityLabel) {
        if (activityLabel != null) {
            if (omniture != null) {
                try {
                    Log.d(TAG, "activitypage view: " + activityLabel);
                    omniture.pageName = activityLabel;
                    omniture.channel = null;
                    omniture.prop1 = null;
                    omniture.track();
                } catch (Throwable t) {
                    Log.e(TAG, "send page error", t);
                }
            }
        }
    }
    
    /**
     * Returns the stored string unformatted, so any placeholders are left for the caller to fill.
     * An activity with no entry gives null, and sendAnalyticsPageView does nothing for a null
     * label.
     */
    public static String getPageName(Class<?> activityClass) {
        return sActivityToPageName.get(activityClass);
    }
}
