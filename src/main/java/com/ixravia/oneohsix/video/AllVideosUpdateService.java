/*
 * Refreshes the all-videos rows of the content provider from a downloaded JSON feed. startUpdate
 * sends an intent, and onStartCommand uses the force flag and the cache age to decide whether to
 * register a broadcast receiver and ask FeedDownloadService for the feed. The receiver matches the
 * broadcast's URL, unregisters itself and passes the feed text through the mFeedData field to a
 * background thread. That thread parses the feed, replaces every provider row and stops the
 * service. The receiver is held in a static field, so only one registration exists at a time.
 */
package com.ixravia.oneohsix.video;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * A Service for updates of the All Videos feed into the content provider.
 * 
 * The feed is cached for a certain amount of time ("TIME_TO_CACHE"
 * below). Before downloading the feed, we check if the feed is in cache
 * and is unexpired.
 * 
 */
public class AllVideosUpdateService
        extends
        Service {

    /**
     * Extra key for a boolean; when the extra is absent the update is not forced.
     */
    public static final String PARAM_FORCE_UPDATE =
            AllVideosUpdateService.class.getCanonicalName()
                    + ".forceUpdate"; // boolean
    private static final String TAG =
            AllVideosUpdateService.class.getSimpleName();

    private String mFeedUrl;
    private String mFeedData;
    private ProcessFeedThread mProcessFeedThread;

    /**
     * Null means no receiver is registered; both register and unregister check it to avoid double
     * registration or unregistering twice.
     */
    private static FeedDownloadReceiver sFeedDownloadReceiver;

    // 1 hour
    private static final long TIME_TO_CACHE =
            60 * 60 * 1000;

    /**
     * Starts the service, which runs an update if :
     * 
     * 1. The force update option is on. 2. The cached feed is not current.
     * 
     * Otherwise, an update is not started.
     */
    public static void startUpdate(final Context context,
            final boolean forceUpdate) {
        // Explicit intent, so it is delivered to this service class.
        final Intent updaterService =
                new Intent(context, AllVideosUpdateService.class);

        updaterService.putExtra(PARAM_FORCE_UPDATE, forceUpdate);

        context.startService(updaterService);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Unregisters here so a receiver still waiting for a download is not left registered after
        // the service ends.
        unregisterFeedDownloadReceiver();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
            int flags,
            int startId) {

        // get All Videos feed URL from global application settings.
        mFeedUrl =
                ConfigFeed.getUrl(this, "allVideosFeed");

        // parse passed-in intent.
        final Bundle extras = intent.getExtras();
        // Defaults to false when the intent carries no extras.
        boolean forceUpdate = false;

        if (extras != null) {
            forceUpdate = extras.getBoolean(PARAM_FORCE_UPDATE);
        }

        // update data if flag is set OR if the cached feed is not current.
        if (forceUpdate || !FeedDownloadService.isCacheOk(this, mFeedUrl, TIME_TO_CACHE)) {

            Log.d(TAG, "Updating database...");

            // The receiver is registered before the download starts so that a fast broadcast is
            // not missed.
            registerFeedDownloadReceiver();

            Log.d(TAG, "Registered Receiver");

            // TIME_TO_CACHE is 60 * 60 * 1000 = 3,600,000 ms, and the downloader caches the result
            // for that long.
            FeedDownloadService.downloadFeed(this, mFeedUrl, TIME_TO_CACHE);

            Log.d(TAG, "Started Service");

        }
        else {

            Log.d(TAG, "Cache has not expired. Data in content provider is current.");

            // The provider is already current, so the service ends at once without touching it.
            stopSelf();

        }

        // If the process is killed, the service is not restarted and the pending update is dropped
        // until the next startUpdate call.
        return Service.START_NOT_STICKY;
    }

    private void registerFeedDownloadReceiver() {
        // A second start command while a download is pending reuses the existing registration.
        if (sFeedDownloadReceiver == null) {
            sFeedDownloadReceiver = new FeedDownloadReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(FeedDownloadService.BCAST_INTENT);
            registerReceiver(sFeedDownloadReceiver, intentFilter);
        }
    }

    private void unregisterFeedDownloadReceiver() {
        if (sFeedDownloadReceiver != null) {
            unregisterReceiver(sFeedDownloadReceiver);
        }
        // Cleared in every case, so the next update registers a fresh receiver.
        sFeedDownloadReceiver = null;
    }

    private void startFeedParse(String feedData) {
        Log.d(TAG, "Processing Feed");
        // Hands the feed text to ProcessFeedThread, which reads it from this field once it runs.
        mFeedData = feedData;
        mProcessFeedThread =
                new ProcessFeedThread();
        mProcessFeedThread.start();
    }

    /**
     * Parsing and database writes run here, away from the main thread, which delivers broadcasts
     * to the receiver.
     */
    private class ProcessFeedThread
            extends
            Thread {

        @Override
        public void run() {
            // Only logs; execution continues into the parse below.
            if (mFeedData == null) {
                Log.d(TAG, "Null mFeedData provided");
            }

            Log.d(TAG, "ProcessFeedThread Started");
            try {
                final AllVideosFeed videosFeed =
                        new AllVideosFeed(mFeedData);
                final List<ContentValues> videoList = new ArrayList<ContentValues>();
                for (VideoFeedItem v : videosFeed.videos) {
                    videoList.add(v.getSqlCv());
                }

                // Rows are deleted only after the whole feed has parsed, so a parse failure leaves
                // the old rows in place; the null selection deletes every row.
                AllVideosUpdateService.this.getContentResolver()
                        .delete(AllVideosContentProvider.Video.CONTENT_URI, null,
                                null);
                AllVideosUpdateService.this.getContentResolver()
                        .bulkInsert(AllVideosContentProvider.Video.CONTENT_URI,
                                videoList.toArray(new ContentValues[videoList.size()]));

            }
            catch (Exception ex) {
                // Any exception from parsing or the provider is logged and otherwise ignored.
                Log.e(TAG, "database error",
                        ex);
            }

            // Stops the service whether or not the update succeeded, which also runs onDestroy.
            stopSelf();
        }
    }

    private class FeedDownloadReceiver
            extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                Intent intent) {

            Log.d(TAG, "Broadcast Received");

            Bundle extras = intent.getExtras();

            if (extras != null) {

                // get status code for request result
                int statusCode =
                        extras.getInt(FeedDownloadService.BCAST_EXTRA_STATUS);

                // get url for feed request
                String feedUrl =
                        extras.getString(FeedDownloadService.BCAST_EXTRA_URL);

                Log.d(TAG, "Verifying URL: " + feedUrl);

                // compare url
                if (mFeedUrl.equals(feedUrl)) {

                    // is a match

                    unregisterFeedDownloadReceiver();

                    String feedData =
                            extras.getString(FeedDownloadService.BCAST_EXTRA_FEED);

                    switch (statusCode) {

                        case FeedDownloadService.STATUS_SUCCESS:
                            startFeedParse(feedData);
                            break;

                        // The download failed, but the stale cached copy it returned is still
                        // parsed into the provider.
                        case FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE:
                            startFeedParse(feedData);
                            break;

                        // use the cached feed instead
                        case FeedDownloadService.STATUS_SUCCESS_TOO_LARGE_TO_BCAST:
                            // The feed was too large to carry in the broadcast, so it is read from
                            // the cache by URL.
                            feedData =
                                    FeedDownloadService.getCachedFeed(getApplicationContext(),
                                            feedUrl);
                            startFeedParse(feedData);
                            break;

                        // Any other status leaves the provider unchanged and ends the service.
                        default:
                            Log.i(TAG, "Feed Download Failed");
                            stopSelf();
                            break;
                    }
                }
            }
        }
    }

    // service binder implementation
    private final IBinder mAllVideosUpdateServiceBinder =
            new AllVideosUpdateServiceBinder();

    /**
     * Returns the service instance itself to clients that bind from the same process.
     */
    public class AllVideosUpdateServiceBinder
            extends
            Binder {

        AllVideosUpdateService getService() {
            return AllVideosUpdateService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAllVideosUpdateServiceBinder;
    }

}
