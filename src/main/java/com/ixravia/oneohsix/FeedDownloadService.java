package com.ixravia.oneohsix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service to download JSON feeds and manage their caching. Use the
 * downloadFeed() helper method.
 * 
 * - check intent.extra's shown below for detailed parameters.
 *  
 */

public class FeedDownloadService extends Service {
    public static final String TAG = "FeedDownloadService";

    /* Default Values for Download Parameters and Settings */
    public static final int DEFAULT_MAX_ATTEMPTS = 1;
    /**
     * Default wait between attempts is 2000 ms. Only used when maxAttempts is above 1.
     */
    public static final int DEFAULT_RETRY_DELAY = 2000;
    /**
     * 20000 ms, applied separately to the connect timeout and the read timeout.
     */
    public static final int DEFAULT_TIMEOUT = 20000;
    /**
     * 60000 ms, so a cached feed younger than one minute is reused.
     */
    public static final long DEFAULT_CACHE_LIFETIME = 60000;
    
    // by default feeds will not force download and will be cached
    public static final boolean DEFAULT_FORCE_DOWNLOAD = false;
    public static final boolean DEFAULT_DO_NOT_CACHE = false;

    /* Use this Intent.extra if sending service the URL to download. */
    public static final String CANONICAL_NAME = FeedDownloadService.class.getCanonicalName();
    /**
     * Extra keys are prefixed with the class's canonical name, for example
     * "com.ixravia.oneohsix.FeedDownloadService.URL".
     */
    public static final String PARAM_URL = CANONICAL_NAME + ".URL";
    public static final String PARAM_CACHE_LIFETIME = CANONICAL_NAME + ".lifetime";
    public static final String PARAM_TIMEOUT = CANONICAL_NAME + ".timeout";
    public static final String PARAM_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload"; // ignores
                                                                                         // lifetime
    public static final String PARAM_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
    public static final String PARAM_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";
    // used to decide if max size during broadcast, & in cache
    public static final String PARAM_DO_NOT_CACHE = CANONICAL_NAME + ".doNotCache";

    /* Use this string for the Action of the BroadcastResults */

    public static final String BCAST_INTENT = CANONICAL_NAME + ".broadcast";
    /**
     * Every broadcast carries the url, the feed text (possibly null or the "too large"
     * placeholder) and one of the STATUS_ codes.
     */
    public static final String BCAST_EXTRA_URL = CANONICAL_NAME + ".url";
    public static final String BCAST_EXTRA_FEED = CANONICAL_NAME + ".feed";
    public static final String BCAST_EXTRA_STATUS = CANONICAL_NAME + ".status";

 // Return Codes Used in Status, either in DownloadResults, Intent, or Broadcast
    public static final int STATUS_SUCCESS = 1;      // download good and broadcast
    public static final int STATUS_FAILED_WITH_STALE_CACHE = 2;  // downlaod failed, broadcast with cache
    public static final int STATUS_SUCCESS_TOO_LARGE_TO_BCAST = 3;   // feed too large to broadcast, but cached
    /**
     * On failure codes the feed extra is null, unless a cached copy existed. In that case the
     * status is replaced by STATUS_FAILED_WITH_STALE_CACHE.
     */
    public static final int STATUS_INTERNAL_ERROR = 13;
    public static final int STATUS_NETWORK_OFFLINE = 14;
    public static final int STATUS_FAILED_TOO_LARGE_TO_BCAST = 15; // not cached, was too large
    public static final int STATUS_SERVER_ERROR = 11;
    public static final int STATUS_TIMEOUT = 12;

    /**
     * Timestamp key is url + this suffix. The file flag key uses IS_STORED_IN_FILE as a prefix
     * instead.
     */
    private static final String CACHE_FIELD_TIMESTAMP = "FDS_Timestamp";
    static private final String CACHE_FILE = "FeedCache"; 
    /**
     * Broadcast payloads longer than this many characters are replaced with a placeholder JSON
     * error.
     */
    private static final int MAX_BROADCAST_JSON_LENGTH = 50000;
    private static final String IS_STORED_IN_FILE = "stored_in_file";
    /**
     * Feeds longer than 1000 characters go to a file in the cache dir, and the prefs hold that
     * file's path under the url key.
     */
    private static final int FEED_TOO_LARGE_FOR_SHARED_PREFS = 1000;
    // this array of tasks allows multiple requests at a time.
    private HashMap<String, DownloadFeedTask> mDownloadTasks;

    // allows us to debug feeds
    private static boolean sUseCachedFeeds = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Keyed by URL, so at most one task runs per URL. Different URLs download in parallel.
        mDownloadTasks = new HashMap<String, DownloadFeedTask>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DownloadSettings downloadSettings;
        Bundle extras = intent.getExtras();

        // No extras means no URL, so an error broadcast goes out with a null url.
        if (extras == null) {
            Log.i(TAG, "Service started without extras.");
            DownloadResult result = new DownloadResult(null, null, STATUS_INTERNAL_ERROR);
            sendBroadcastResult(result);
        } else {
            downloadSettings = new DownloadSettings(extras);
            // skip if there is already a task running
            if (mDownloadTasks.containsKey(downloadSettings.url)) {
                Log.i(TAG, "Download already in progress, skipping download.");
            }
            // skip if caching is on and we have a feed that is ok
            else if (downloadSettings.forceDownload == DEFAULT_FORCE_DOWNLOAD && FeedDownloadService.isCacheOk(
                    getApplicationContext(), downloadSettings.url, downloadSettings.cacheLifetime)) {
                Log.d(TAG, "Used Cache: " + Util.truncateForLog(downloadSettings.url));
                DownloadResult result = new DownloadResult(downloadSettings.url,
                        FeedDownloadService.getCachedFeed(getApplicationContext(), downloadSettings.url), STATUS_SUCCESS);
                sendBroadcastResult(result);
            }
            else if (!NetworkTools.isNetworkConnected(this)) {
                // Going through downloadCompleted lets an offline request still receive any stale
                // cached copy.
                downloadCompleted(new DownloadResult(downloadSettings.url, null, STATUS_NETWORK_OFFLINE));
            }
            else {
                // if all of that fails we start the download
                DownloadFeedTask downloadFeedTask = new DownloadFeedTask();
                // Registered before execute so that repeat requests are skipped. downloadCompleted
                // removes the entry.
                mDownloadTasks.put(downloadSettings.url, downloadFeedTask);
                downloadFeedTask.execute(downloadSettings);
            }
        }
        // If the process is killed, pending requests are not redelivered. Callers must ask again.
        return START_NOT_STICKY;
    }

    /**
     * Start the service with this helper method. This helper will request the
     * feed be downloaded with the default download parameters.
     * 
     * @param context this should be the application context to avoid leaks
     * @param url The URL to download.
     */
    static public void downloadFeed(Context context, String url) {
        // Omitted extras fall back to the DEFAULT_ values in DownloadSettings.
        downloadFeed(context, url, DEFAULT_CACHE_LIFETIME);
    }

    /**
     * Start the service with this helper method. This helper will request the
     * feed be downloaded with the default download parameters.
     * 
     * @param context this should be the application context to avoid leaks
     * @param url The URL to download.
     * @param cacheLifetime duration (milliseconds) Cache is valid when
     *            forceDownload is false and if a cache exists that is newer
     *            than this lifetime. The default is 1000*60 (1 minute)
     */
    static public void downloadFeed(Context context, String url, long cacheLifetime) {
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_CACHE_LIFETIME, cacheLifetime);
        context.startService(intent);
    }

    /**
     * Start the service with this helper method.
     * 
     * @param context this should be the application context to avoid leaks
     * @param url The URL to download.
     * @param cacheLifetime duration (milliseconds) Cache is valid when
     *            forceDownload is false and if a cache exists that is newer
     *            than this lifetime.  the default is 1000*60 (1 minute)
     * @param forceDownload if you want to force a download even if in the 
     *        cache, set to true.
     */
    static public void downloadFeed(
            Context context,
            String url, 
            long cacheLifetime,
            boolean forceDownload) {
        
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_CACHE_LIFETIME, cacheLifetime);
        intent.putExtra(PARAM_FORCE_DOWNLOAD, forceDownload);
        context.startService(intent);
    }

    
    
    /**
     * Start the service with this helper method.
     * 
     * @param context this should be the application context to avoid leaks
     * @param url The URL to download.
     * @param cacheLifetime duration (milliseconds) Cache is valid when
     *            forceDownload is false and if a cache exists that is newer
     *            than this lifetime. the default is 1000*60 (1 minute)
     * @param timeout milliseconds for http connect(), and http read.
     * @param maxAttempts times to attempt the download. Attempts are made until the
     *            download succeeds or maxAttempts is reached.
     * @param retryDelay milliseconds to between download attempts.
     * @param forceDownload if you want to force a download even if in the 
     *        cache, set to true.
     * @param doNotCache if you do not want to store this feed as a cached feed 
     *         or exceeds the maximum serializable Intent size, set this to true.       
     */
    static public void downloadFeed(
            Context context,
            String url, 
            long cacheLifetime,
            int timeout, 
            int maxAttempts, 
            int retryDelay, 
            boolean forceDownload, 
            boolean doNotCache) {
        
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_CACHE_LIFETIME, cacheLifetime);
        intent.putExtra(PARAM_TIMEOUT, timeout);
        intent.putExtra(PARAM_MAX_ATTEMPTS, maxAttempts);
        intent.putExtra(PARAM_RETRY_DELAY, retryDelay);
        intent.putExtra(PARAM_FORCE_DOWNLOAD, forceDownload);
        intent.putExtra(PARAM_DO_NOT_CACHE, doNotCache);
        context.startService(intent);
    }

    
    private class DownloadSettings {
        public String url;
        public int timeout;
        public int maxAttempts;
        public int retryDelay;
        public long cacheLifetime;
        public boolean forceDownload;
        public boolean doNotCache;
        
        /**
         * Every missing extra takes its default. url may still be null, which the task reports as
         * STATUS_INTERNAL_ERROR.
         */
        public DownloadSettings(Bundle bundle) {
            url = bundle.getString(PARAM_URL);
            cacheLifetime = bundle.getLong(PARAM_CACHE_LIFETIME, DEFAULT_CACHE_LIFETIME);
            timeout = bundle.getInt(PARAM_TIMEOUT, DEFAULT_TIMEOUT);
            maxAttempts = bundle.getInt(PARAM_MAX_ATTEMPTS, DEFAULT_MAX_ATTEMPTS);
            retryDelay = bundle.getInt(PARAM_RETRY_DELAY, DEFAULT_RETRY_DELAY);
            forceDownload = bundle.getBoolean(PARAM_FORCE_DOWNLOAD, DEFAULT_FORCE_DOWNLOAD);
            doNotCache = bundle.getBoolean(PARAM_DO_NOT_CACHE, DEFAULT_DO_NOT_CACHE);
        }
    }

    private class DownloadResult {
        public int statusCode;
        public String url;
        public String jsonFeed;
        public boolean doNotCache;

        /**
         * If the statusCode passed is STATUS_SUCCESS, then resultString must not
         * be null.
         * 
         * @param url
         * @param resultString
         * @param statusCode
         */
        public DownloadResult(String url, String resultString, int statusCode) {
            this(url, resultString, statusCode, false);
        }
        
        /**
         * If the statusCode passed is STATUS_SUCCESS, then resultString must not
         * be null.
         * 
         * @param url
         * @param resultString
         * @param statusCode
         */
        public DownloadResult(String url, String resultString, int statusCode, boolean doNotCache) {
            this.url = url;
            this.jsonFeed = resultString;
            this.statusCode = statusCode;
            this.doNotCache = doNotCache;
        }
    }

    /**
     * Feeds over 50000 characters are replaced before sending. The status becomes 3 when the feed
     * may be cached, or 15 when doNotCache is set. A stale cache copy that is too large is also
     * reported as 3.
     */
    public void sendBroadcastResult(DownloadResult result) {
        // do not set status to success if the JSON is too large
        if (result.jsonFeed != null && (result.statusCode == STATUS_SUCCESS || result.statusCode == STATUS_FAILED_WITH_STALE_CACHE)
                && result.jsonFeed.length() > MAX_BROADCAST_JSON_LENGTH) {
            Log.d(TAG, "Cannot send JSON with Intent due to size: " + result.jsonFeed.length() + " for: " + Util.truncateForLog(result.url));
            result.jsonFeed = "{ \"error\" : \"JSON too large\"}";

            // Results built with the three-argument constructor always have doNotCache false.
            if (result.doNotCache == true) {
                result.statusCode = STATUS_FAILED_TOO_LARGE_TO_BCAST;
            } else {
                // set status to be cached but not broadcastable
                result.statusCode = STATUS_SUCCESS_TOO_LARGE_TO_BCAST;                
            }
        }

        Intent intent = new Intent(BCAST_INTENT);
        intent.putExtra(BCAST_EXTRA_URL, result.url);
        intent.putExtra(BCAST_EXTRA_FEED, result.jsonFeed);
        intent.putExtra(BCAST_EXTRA_STATUS, result.statusCode);
        sendBroadcast(intent);
    }

    /**
     * Called on the main thread, from onPostExecute or onStartCommand. The URL is unregistered
     * first so a new request can start. Any failure falls back to the cached copy regardless of
     * its age.
     */
    private void downloadCompleted(DownloadResult result) {
        mDownloadTasks.remove(result.url);
        if (result.statusCode != STATUS_SUCCESS) {
            // Send Stale Cache, if one exists
            result.jsonFeed = getCachedFeed(getApplicationContext(), result.url);
            if (result.jsonFeed != null) {
                Log.d(TAG, "Sending Stale Cache");
                result.statusCode = STATUS_FAILED_WITH_STALE_CACHE;
            }
        } else if (!result.doNotCache )
            // only store this download to cache if it passes do not cache
            storeFeed(result.url, result.jsonFeed);

        // this must remain broadcast to catch cases where re-download not forced and cache is good
        sendBroadcastResult(result);
    }

    
    
    private class DownloadFeedTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> {
        @Override
        protected DownloadResult doInBackground(DownloadSettings... params) {
            // Only the first settings object is used; execute is always called with one.
            final DownloadSettings downloadSettings = params[0];

            // This status is returned unchanged when url is null or not a valid URI, or maxAttempts
            // is 0 or less.
            DownloadResult result = new DownloadResult(downloadSettings.url, null, STATUS_INTERNAL_ERROR, downloadSettings.doNotCache);
            Log.d(TAG, "Downloading: " + Util.truncateForLog(downloadSettings.url));
            if (downloadSettings.url == null)
                Log.i(TAG, "Null URL parameter");
            else { // We have a legal URL, start attempts...

                HttpEntity entity;
                HttpResponse response;
                BufferedReader inputReader;
                StringBuilder jsonStringBuilder = null;

                HttpGet httpGet;
                try {
                    httpGet = new HttpGet(URI.create(downloadSettings.url));
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "bad url", ex);
                    return result;
                }
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, downloadSettings.timeout);
                HttpConnectionParams.setSoTimeout(httpParams, downloadSettings.timeout);

                // Start attempts
                for (int i = 0; i < downloadSettings.maxAttempts; i++) {
                    /* variables reset at top of loop for retry support */
                    DefaultHttpClient httpClient;
                    // Reset on each pass so a failed attempt cannot leave a reader or partial body
                    // behind for the next one.
                    entity = null;
                    response = null;
                    inputReader = null;
                    jsonStringBuilder = null;
                    httpClient = new DefaultHttpClient(httpParams);

                    try {
                        response = httpClient.execute(httpGet);
                        // A non-200 response reads no body. The loop still retries if attempts
                        // remain.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            result.statusCode = STATUS_SERVER_ERROR;
                        } else {
                            entity = response.getEntity();
                            final InputStream inputStream = entity.getContent();
                            inputReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "download error", ex);
                    }

                    if (inputReader != null) {
                        jsonStringBuilder = new StringBuilder();

                        try {
                            String line;
                            // readLine drops line breaks. JSON parsing is unaffected because raw
                            // newlines are only whitespace between tokens.
                            while ((line = inputReader.readLine()) != null)
                                jsonStringBuilder.append(line);
                            result.statusCode = STATUS_SUCCESS;
                            result.jsonFeed = jsonStringBuilder.toString();
                            // The first attempt that reads a full body ends the loop. Later
                            // attempts are never made.
                            return result;
                        } catch (Exception ex) {
                            Log.e(TAG, "download build error", ex);
                        }
                    }
                    // only sleep if attempts are remaining.
                    if (i < downloadSettings.maxAttempts - 1) {
                        try {
                            Log.d(TAG, "Retrying in " + downloadSettings.retryDelay + "ms");
                            syncWait(downloadSettings.retryDelay);
                        } catch (InterruptedException e) {
                            result.statusCode = STATUS_INTERNAL_ERROR;
                            Log.d(TAG, "retry interrupted",e);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            downloadCompleted(result);
        }

        /**
         * wait needs the task's monitor, which synchronized provides. Nothing calls notify, so
         * this acts as a sleep. A delay of 0 or less does not wait, as wait(0) would wait forever.
         */
        private synchronized void syncWait(int delay) throws InterruptedException {
            if (delay > 0)
                wait(delay);
        }
    }
    
    // ----------------------------------------------------------------
    // Feed caching methods below, for caching a feed
    // ----------------------------------------------------------------

    public void storeFeed(String url, String feed) {
        // The timestamp is written on every call, and removed again when the file write below
        // fails, so the cache no longer counts as fresh.
        final SharedPreferences settings = getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putLong(url + CACHE_FIELD_TIMESTAMP, System.currentTimeMillis());
        // Example: a 1200-character feed goes to a file, while an 800-character feed is stored
        // inline under the url key.
        if (feed.length() > FEED_TOO_LARGE_FOR_SHARED_PREFS) {
            boolean writeOk = true;
            String filepath = getCacheFilePath(this,url);
            try {
                File file = new File(filepath);
                FileOutputStream fos = new FileOutputStream(file);
                // Written with the default charset. getCachedFeed reads back with the default
                // charset as well.
                fos.write(feed.getBytes());
                fos.close();
            } catch (Exception e) {
                Log.e(TAG, "cache error",e);
                writeOk = false;
            }
            if (!writeOk) {
                Log.w(TAG, "feed not cached. ignoring");
                editor.remove(url + CACHE_FIELD_TIMESTAMP);
            } else {
                // feed is too large for shared prefs, keep the file path instead
                editor.putBoolean(IS_STORED_IN_FILE + url, true);
                editor.putString(url,filepath);
            }
        } else {
            editor.remove(IS_STORED_IN_FILE + url);
            editor.putString(url, feed);
        }
        editor.commit();
    }
    
    /**
     * Returns the inline feed, the file contents when flagged, or null when nothing is stored or
     * the file cannot be read. Age is not checked here.
     */
    public static String getCachedFeed(Context context, String url) {
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
        String path = settings.getString(url, null);
        if (settings.getBoolean(IS_STORED_IN_FILE + url, false)) {
            Log.v(TAG, "reading feed from file");
            try {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(fis);
                BufferedReader buffreader = new BufferedReader(inputreader, 4096);
                String line;
                StringBuilder builder = new StringBuilder();
    
                while ((line = buffreader.readLine()) != null) {
                    builder.append(line);
                }
                try {
                    inputreader.close();
                    fis.close();
                } catch (Exception e) {
                    Log.e(TAG, "could not close");
                }
                return builder.toString();
            } catch (Exception e) {
                Log.e(TAG, "cache error",e);
                // ignore, fall through to return null
                path = null;
            }
        }
        // For feeds not flagged as stored in a file, this holds the feed text itself.
        return path;
    }

    /**
     * Test a url to see if there is a cache entry that is less time in 
     * milliseconds than the cacheThreshold. 
     * 
     * @param context application context to load cache
     * @param url
     * @param cacheThreshold how old the data can be to return true (milliseconds).
     * @return true if the URL has a valid entry in the cache, false otherwise.
     */
    public static boolean isCacheOk(Context context, String url, long cacheThreshold) {

    	// When false, every request downloads, because no cache entry is ever reported as fresh.
    	if (!sUseCachedFeeds) {
    		return false;
    	}
    	
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
        long cacheTimestamp = settings.getLong(url + CACHE_FIELD_TIMESTAMP, 0);
        // A missing timestamp reads as 0, so the age equals the current time and any realistic
        // threshold fails. Example: stored at 1000, now 50000, threshold 60000 gives 49000 <
        // 60000, so the entry is fresh.
        boolean recentEnough = System.currentTimeMillis() - cacheTimestamp < cacheThreshold;
        if (!recentEnough) {
            return false;
        }
        boolean fileOk = true;
        // The system may delete files in the cache dir, so a file-backed entry only counts while
        // its file still exists.
        if (settings.getBoolean(IS_STORED_IN_FILE + url, false)) {
            // check that the cache file still exists
            if (url == null) {
                fileOk = false;    
            } else {
                fileOk = new File(getCacheFilePath(context,url)).exists();                
            }
        }
        return fileOk;
    }

    private static String getCacheFilePath(Context context, String url) {
        // The path is rebuilt from the url, so writing, reading and the existence check all map
        // one URL to the same file.
        return context.getCacheDir().getAbsolutePath() + "/" + getCacheFileName(url);
    }
    
    /**
     * Deterministic per URL. Base64 first keeps slashes and other URL characters out of the file
     * name.
     */
    private static String getCacheFileName(String url) {
        return Uri.encode(Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));        
    }
    
    // ----------------------------------------------------------------
    // Binder functionality below, for external link to a running service
    // ----------------------------------------------------------------

    private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();

    /**
     * Gives components bound in the same process direct access to the running service instance.
     */
    public class CachingDownloadServiceBinder extends Binder {
        FeedDownloadService getService() {
            return FeedDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mCachingDownloadServiceBinder;
    }
}
