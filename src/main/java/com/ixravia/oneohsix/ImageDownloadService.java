/*
 * Downloads images over HTTP into the app's cache directory and reports each outcome as a
 * broadcast. Callers start it through the static downloadImage helpers, which pack settings into
 * an Intent. onStartCommand turns those extras into a DownloadSettings, ignores URLs already
 * running, answers from the cache when the file exists, and otherwise starts or queues a
 * DownloadImageTask. The running-task map, the priority queue and the Configuration are shared
 * across requests. Every finished task goes through downloadCompleted, which frees its slot,
 * starts at most one queued download and then broadcasts.
 */
package com.ixravia.oneohsix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloadService extends Service 
{
    public static final String TAG = ImageDownloadService.class.getSimpleName();
    
    private static final int DEFAULT_PRIORITY = 0;
    /**
     * Downloads at this priority skip the concurrency cap in startDownload, so the number of
     * running tasks can exceed getMaxSimultDownloads(). The three-argument downloadImage always
     * sends this priority.
     */
    private static final int HIGHEST_PRIORITY = 1000;
    
    /**
     * Information on service status and settings used by static accessor methods
     */
    public static final String CANONICAL_NAME = ImageDownloadService.class.getCanonicalName();
    /**
     * Extra keys for the start Intent. Any key left out falls back to the current Configuration
     * default, or to DEFAULT_PRIORITY for the priority.
     */
    public static final String PARAM_URL = CANONICAL_NAME + ".URL";
    public static final String PARAM_TIMEOUT = CANONICAL_NAME + ".timeout";
    public static final String PARAM_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload";
    public static final String PARAM_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
    public static final String PARAM_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";
    public static final String PARAM_PRIORITY = CANONICAL_NAME + ".priority";
    /**
     * Action and extra keys of the result broadcast. Receivers get the requested URL, the cache
     * path and one of the STATUS_ codes. The path is null for the missing-extras error and for the
     * offline case.
     */
    public static final String BCAST_INTENT = CANONICAL_NAME + ".broadcast";
    public static final String BCAST_EXTRA_URL = CANONICAL_NAME + ".url";
    public static final String BCAST_EXTRA_PATH = CANONICAL_NAME + ".path";
    public static final String BCAST_EXTRA_STATUS = CANONICAL_NAME + ".status";
    /**
     * Status values carried in BCAST_EXTRA_STATUS. Only STATUS_SUCCESS reports a completed
     * download or a cache hit.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_SERVER_ERROR = 11;
    public static final int STATUS_TIMEOUT = 12;
    public static final int STATUS_INTERNAL_ERROR = 13;
    public static final int STATUS_NETWORK_OFFLINE = 14;
    
    /**
     * Binder to contain service reference 
     * IBinder is needed to get a reference to the service
     */
    private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();
    
    /**
     * Map to keep track of download tasks that are in progress
     */
    private HashMap<String, DownloadImageTask> mDownloadTasks;
    /**
     * Holds requests that found every slot busy. DownloadSettings.compareTo orders it so the
     * highest priority leaves first. Because the queue is unbounded, add never blocks, and
     * PriorityBlockingQueue does not fix the order among equal priorities.
     */
    private PriorityBlockingQueue<DownloadSettings> mPendingDownloads;
    
    /**
     * Tracks network configuration
     */
    private Configuration mConfiguration;
    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Both collections are read and written only from onStartCommand and onPostExecute, which
        // run on the main thread. The plain HashMap is therefore used from one thread only.
        mDownloadTasks = new HashMap<String, DownloadImageTask>();
        mPendingDownloads = new PriorityBlockingQueue<DownloadSettings>();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
        return mCachingDownloadServiceBinder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // The Configuration is built on the first start and rebuilt once it is more than 20000 ms
        // old, so defaults follow the current network type. Requests already queued keep the
        // settings they were created with.
        if(mConfiguration == null || mConfiguration.isOld())
        {
            mConfiguration = new Configuration(this);
        }
        // Missing extras cannot name a URL, so an INTERNAL_ERROR broadcast goes out with a null
        // url and path.
        Bundle extras = intent.getExtras();
        if(extras == null)
        {
            Log.i(TAG, "Service started without extras.");
            sendBroadcastResult(new DownloadResult(null, null, STATUS_INTERNAL_ERROR));
        }
        else
        {    
            DownloadSettings settings = new DownloadSettings(getApplicationContext(), extras, mConfiguration);
            
            // A request for a URL that is already running is dropped without a broadcast of its
            // own. Queued URLs are not in this map, so the same URL can end up in the queue twice.
            if (mDownloadTasks.containsKey(settings.url))
            {
                if (settings.priority == HIGHEST_PRIORITY)
                {
                    Log.i(TAG, "Download already in progress, skipping PRIORTY download.");
                }
                else
                {
                    Log.i(TAG, "Download already in progress, skipping download.");
                }
            }
            else if (settings.forceDownload || !isCacheOk(getApplicationContext(), settings.url))
            {
                // Offline requests fail at once without touching the network. Going through
                // downloadCompleted rather than sendBroadcastResult also lets one queued download
                // start if a slot is free.
                if (!NetworkTools.isNetworkConnected(this))
                {
                    this.downloadCompleted(new DownloadResult(settings.url, null, STATUS_NETWORK_OFFLINE));
                }
                else
                {
                    startDownload(settings);
                }
            }
            else
            {
                // Cache hit: the existing file is reported as a success without downloading,
                // unless forceDownload was set.
                sendBroadcastResult(new DownloadResult(settings.url, settings.localPath, STATUS_SUCCESS));
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these intents.
        return Service.START_NOT_STICKY;
    }

    public static String getImageKey(String url)
    {
        // URL-safe Base64 uses '-' and '_' instead of '+' and '/', so the file name holds no path
        // separator, and NO_PADDING drops '='. For example, "ab" becomes "YWI". Uri.encode leaves
        // these characters unchanged, and getBytes() uses the platform default charset.
        return Uri.encode(Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }
    
    /**
     * @param context The context used to get the cache directory
     * @param url The URL of the image
     * @return The local file path for the cached image
     */
    public static String getLocalPath(Context context, String url) 
    {
        String localPath = "";
        // A null or empty URL gives an empty path rather than the bare cache directory. Any other
        // URL always maps to the same file: the cache directory plus getImageKey(url).
        if (!TextUtils.isEmpty(url))
        {
            String imageName = getImageKey(url);
            localPath = context.getCacheDir().getAbsolutePath() + "/" + imageName;
        }
        return localPath;
    }
    
    /**
     * Start a download with default settings

     * @param imageUrl The URL of the image to be downloaded
     */
    public static void downloadImage(Context context, String imageUrl) 
    {
        Intent downloadIntent = new Intent(context, ImageDownloadService.class);
        // Only the URL is set, so every other setting takes the Configuration default when the
        // service reads the intent.
        downloadIntent.putExtra(ImageDownloadService.PARAM_URL, imageUrl);
        context.startService(downloadIntent);
    }
    
    /**
     * Start a download with the highest priority

     * @param imageUrl The URL of the image to be downloaded
     * @param highPriority Ignored; the download always gets the highest priority
     */
    public static void downloadImage(Context context, String imageUrl, boolean highPriority) 
    {
        Intent downloadIntent = new Intent(context, ImageDownloadService.class);
        downloadIntent.putExtra(ImageDownloadService.PARAM_URL, imageUrl);
        downloadIntent.putExtra(ImageDownloadService.PARAM_PRIORITY, HIGHEST_PRIORITY);
        context.startService(downloadIntent);
    }
    
    /**
     * Start a download using the supplied parameters
     * 
     * @param context The context used to start the service
     * @param url The URL of the image to be downloaded
     * @param timeout The timeout (in milliseconds) for the HTTP connection
     * @param maxAttempts The maximum number of download attempts
     * @param retryDelay The delay (in milliseconds) between download attempts
     * @param forceDownload <code>true</code> to download even if the image is already cached
     * @param priority The priority of the download
     */
    public static void downloadImage(Context context, String url, int timeout, int maxAttempts, int retryDelay, boolean forceDownload, int priority)
    {
        Intent downloadIntent = new Intent(context, ImageDownloadService.class);
        // All six values are sent explicitly, so no Configuration default applies to this request.
        // Passing HIGHEST_PRIORITY as priority also bypasses the concurrency cap.
        downloadIntent.putExtra(ImageDownloadService.PARAM_URL, url);
        downloadIntent.putExtra(ImageDownloadService.PARAM_TIMEOUT, timeout);
        downloadIntent.putExtra(ImageDownloadService.PARAM_MAX_ATTEMPTS, maxAttempts);
        downloadIntent.putExtra(ImageDownloadService.PARAM_RETRY_DELAY, retryDelay);
        downloadIntent.putExtra(ImageDownloadService.PARAM_FORCE_DOWNLOAD, forceDownload);
        downloadIntent.putExtra(ImageDownloadService.PARAM_PRIORITY, priority);
        context.startService(downloadIntent);      
    }
    
    private void sendBroadcastResult(DownloadResult result)
    {
        Intent broadcast = new Intent(BCAST_INTENT);
        broadcast.putExtra(BCAST_EXTRA_URL, result.url);
        broadcast.putExtra(BCAST_EXTRA_PATH, result.localPath);
        broadcast.putExtra(BCAST_EXTRA_STATUS, result.statusCode);
        sendBroadcast(broadcast);
    }
    
    private void startNextQueuedDownload()
    {
        // Starts at most one queued download per call, and it is called once per finished task, so
        // each finished task refills at most one slot. remove() cannot fail here because emptiness
        // is checked first.
        if(!mPendingDownloads.isEmpty() && mDownloadTasks.size() < mConfiguration.getMaxSimultDownloads())
        {
            DownloadSettings nextDownload = mPendingDownloads.remove();
            Log.d(TAG, "Running queued download. Queue length: " + mPendingDownloads.size() + " file " + Util.truncateForLog(nextDownload.url));
            startDownload(nextDownload);
        }
    }
    private void startDownload(DownloadSettings settings)
    {
        // Example with the default cap of 3: with three tasks running, a priority-0 request is
        // queued, but a HIGHEST_PRIORITY request starts as a fourth task. The map entry, keyed by
        // URL, is what onStartCommand checks for duplicates and what downloadCompleted removes.
        if(mDownloadTasks.size() < mConfiguration.getMaxSimultDownloads() || settings.priority == HIGHEST_PRIORITY)
        {
            DownloadImageTask task = new DownloadImageTask();
            mDownloadTasks.put(settings.url, task);
            task.execute(settings);
        }
        else
        {
            mPendingDownloads.add(settings);
            Log.d(TAG, "Adding queued download. Queue length: " + mPendingDownloads.size() + " file " + Util.truncateForLog(settings.url));
        }
    }
    private void downloadCompleted(DownloadResult result)
    {
        // The URL is removed first so the freed slot counts when startNextQueuedDownload checks
        // the cap. The broadcast goes out after the next download has been started.
        mDownloadTasks.remove(result.url);
        startNextQueuedDownload();
        sendBroadcastResult(result);
    }
    /**
     * Holds one request's settings, with missing extras filled from the Configuration current at
     * onStartCommand time. localPath is derived from the URL here, so the task, the cleanup and
     * the broadcast all use the same file.
     */
    private class DownloadSettings implements Comparable<DownloadSettings>
    {
        public String url;
        public String localPath;
        public int timeout;
        public int maxAttempts;
        public int retryDelay;
        public boolean forceDownload;
        public int priority;
        
        public DownloadSettings(Context context, Bundle extras, Configuration config)
        {
            url = extras.getString(PARAM_URL);
            localPath = getLocalPath(context, url);
            timeout = extras.getInt(PARAM_TIMEOUT, config.getDefaultTimeout());
            maxAttempts = extras.getInt(PARAM_MAX_ATTEMPTS, config.getDefaultMaxAttempts());
            retryDelay = extras.getInt(PARAM_RETRY_DELAY, config.getDefaultRetryDelay());
            forceDownload = extras.getBoolean(PARAM_FORCE_DOWNLOAD, config.getDefaultForceDownload());
            priority = extras.getInt(PARAM_PRIORITY, DEFAULT_PRIORITY);
        }
        /**
         * Example: comparing a priority-1000 request with a priority-0 one gives 0 - 1000 = -1000,
         * so the 1000 request leaves the queue first. The subtraction orders correctly only while
         * the difference of two priorities fits in an int.
         */
        @Override
        public int compareTo(DownloadSettings settings)
        {
            // the queue takes the least first, so the higher priority counts as less
            return settings.priority - this.priority;
        }
    }

    /**
     * Carries a task's outcome from doInBackground to onPostExecute and on into the broadcast. The
     * url also keys the map entry that gets removed.
     */
    private class DownloadResult
    {
        public String url;
        public String localPath;
        public int statusCode;
        
        public DownloadResult(String url, String localPath, int statusCode)
        {
            this.url = url;
            this.localPath = localPath;
            this.statusCode = statusCode;
        }
    }
    
    /**
     * AsyncTask to perform the image downloading and writing in a non-blocking manner
     */
    private class DownloadImageTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> 
    {
        /**
         * Synchronized because Object.wait may only be called while holding the object's monitor.
         * No notify is issued in this class, so the wait lasts the full delay unless the thread is
         * interrupted.
         */
        synchronized private void syncWait(int delay) throws InterruptedException
        {
            // wait(0) would wait forever
            if (delay > 0)
            {
                wait(delay);
            }
        }
        /**
         * Perform the actual download of the image
         */
        @Override
        protected DownloadResult doInBackground(DownloadSettings... params)
        {
            DownloadSettings settings = params[0];
            // The status stays INTERNAL_ERROR unless an attempt succeeds or a server error or
            // timeout overwrites it. A later attempt failing with a generic IOException leaves an
            // earlier attempt's status in place.
            DownloadResult result = new DownloadResult(settings.url, settings.localPath, STATUS_INTERNAL_ERROR);

            // A null URL, meaning the start Intent had no PARAM_URL, returns INTERNAL_ERROR
            // without any attempt.
            if(settings.url != null)
            {
                Log.d(TAG, "Downloading: " + Util.truncateForLog(settings.url));

                HttpGet httpGet;
                try
                {
                    // URI.create throws IllegalArgumentException for a malformed URL, which
                    // returns INTERNAL_ERROR at once with no retries. The HttpGet built here is
                    // reused by every attempt.
                    httpGet = new HttpGet(URI.create(settings.url));
                }
                catch (IllegalArgumentException e)
                {
                    Log.d(TAG, "bad url", e);
                    return result;
                }
                BufferedInputStream is = null;
                HttpParams httpParams = new BasicHttpParams();
                int bytesRead = 0;
                int byteCount = 0;
    
                // The same value, in milliseconds, bounds both connecting and each socket read. A
                // slow-network Configuration raises the default from 10000 to 30000.
                HttpConnectionParams.setConnectionTimeout(httpParams, settings.timeout);
                HttpConnectionParams.setSoTimeout(httpParams, settings.timeout);
                
                // Attempt re-download if needed
                for (int attempt = 0; attempt < settings.maxAttempts; attempt++)
                {
                    // byteCount is reset so a failed attempt cannot inherit the previous attempt's
                    // count and be taken for a success.
                    byteCount = 0;

                    // Download the image to the InputStream is
                    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                    try
                    {
                        HttpResponse response = httpClient.execute(httpGet);
                        switch (response.getStatusLine().getStatusCode()) 
                        {
                            // Only 200 yields a stream to read. Any other code marks the attempt
                            // as a server error and leaves nothing to write.
                            case HttpStatus.SC_OK:
                            {
                                is = new BufferedInputStream(response.getEntity().getContent(), 8192);
                                break;
                            }
                            default:
                            {
                                result.statusCode = STATUS_SERVER_ERROR;
                                is = null;
                                break;
                            }
                        }
                    }
                    catch (ClientProtocolException e)
                    {
                        is = null;
                        Log.d(TAG, "download error", e);
                    }
                    catch (IllegalStateException e)
                    {
                        is = null;
                        Log.d(TAG, "download error", e);
                    }
                    catch (SocketTimeoutException e)
                    {
                        is = null;
                        // This catch comes before the one for IOException, its superclass, so that
                        // timeouts get their own status. Only this case reports STATUS_TIMEOUT.
                        Log.d(TAG, "Download timed out", e);
                        result.statusCode = STATUS_TIMEOUT;
                    }
                    catch (IOException e)
                    {
                        is = null;
                        Log.d(TAG, "download error", e);
                    }
    
                    // Write the download to the local file
                    if (is != null)
                    {
                        try
                        {
                            // Write to temp file to allow for partial download detection
                            byte[] b = new byte[2000];
                            // localPath only changes through the rename below, once the whole body
                            // has been copied. Until then the bytes exist only in the .tmp file.
                            File outfile = new File(settings.localPath + ".tmp");
                            outfile.deleteOnExit();
                            FileOutputStream os = new FileOutputStream(outfile);
                            OutputStream bos = new BufferedOutputStream(os, 8192);
    
                            // Copies in 2000-byte chunks, with byteCount summing the bytes
                            // actually read. For example, a 4500-byte body gives 2000 + 2000 + 500
                            // = 4500. An empty body leaves 0, which later counts as a failure.
                            while( (bytesRead = is.read(b)) != -1 ) 
                            {
                                byteCount += bytesRead;
                                bos.write(b, 0, bytesRead);
                            }
    
                            bos.close();
                            os.close();
                            is.close();
                            
                            // Commit the file after the whole download is complete
                            outfile.renameTo(new File(settings.localPath));
                            Log.d(TAG, "finished downloading: " + settings.url);
                        }
                        catch (FileNotFoundException e)
                        {
                            // Resetting the count turns a partly written file into a failed
                            // attempt, so the cleanup below deletes it.
                            byteCount = 0;
                            Log.d(TAG, "download build error", e);
                        }
                        catch (IOException e)
                        {
                            byteCount = 0;
                            Log.d(TAG, "download build error", e);
                        }
                    }
    
                    // Success
                    if (byteCount > 0) 
                    {
                        // Any attempt that copied at least one byte ends the loop with success,
                        // and the remaining attempts are skipped.
                        result.statusCode = STATUS_SUCCESS;
                        break;
                    }
                    else
                    {
                        // Delete any partial files
                        File tempFile = new File(settings.localPath + ".tmp");
                        if (tempFile.exists())
                        {
                            Log.d(TAG, "Deleting partial download: " + settings.localPath + ".tmp");
                            tempFile.delete();
                        }
                        
                        // A failed attempt deletes the file at localPath too. A forced re-download
                        // that fails therefore also removes a previously cached copy, and
                        // isCacheOk then returns false for that URL.
                        File file = new File(settings.localPath);
                        if (file.exists())
                        {
                            Log.d(TAG, "Deleting partial download: " + settings.localPath);
                            file.delete();
                        }
                    }
        
                    // On last attempt no delay/second try
                    if (attempt < settings.maxAttempts - 1) 
                    {
                        // Example with maxAttempts 2 and retryDelay 2000: attempt 0 fails, the
                        // thread waits 2000 ms, then attempt 1 fails and returns without waiting.
                        // With maxAttempts 0 the loop never runs and INTERNAL_ERROR is returned.
                        try 
                        {
                            Log.d(TAG, "Retrying in " + settings.retryDelay + "ms");
                            syncWait(settings.retryDelay);
                        } 
                        catch (InterruptedException e) 
                        {
                            // An interrupted wait marks the result INTERNAL_ERROR but does not
                            // stop the loop. The next attempt still runs and may overwrite that
                            // status.
                            result.statusCode = STATUS_INTERNAL_ERROR;
                            Log.d(TAG, "image re-download error", e);
                        }
                    }
                }
            }
            else
            {
                Log.i(TAG, "Null URL parameter");
            }
            return result;
        }
        /**
         * Notify anyone waiting that this download has completed
         */
        @Override
        protected void onPostExecute(DownloadResult result) 
        {
            // Runs on the main thread after doInBackground, so the map, the queue and the
            // broadcast are handled on the same thread as onStartCommand.
            downloadCompleted(result);
        }
    }
 
    /**
     * Check to see if the requested file already exists in the cache directory
     * 
     * @param context The context used to get the cache directory
     * @param url The URL of the image to look for
     * @return <code>true</code> if the image is in the cache
     *         <code>false</code> if the image needs to be downloaded
     */
    public static boolean isCacheOk (Context context, String url) 
    {
        if (url == null)
        {
            Log.w(TAG, "checking cache for null file");
            return false;
        }
        String localPath = getLocalPath(context, url);

        File checkFile = new File(localPath);

        // The file's presence is the whole test; its size and age are not checked.
        return checkFile.exists();
    }
    
    /**
     * Deletes a cached file, if it exists
     * 
     * @param localUrl The local path of the file to be deleted
     */
    public static void deleteCachedFile(String localUrl)
    {
        if (localUrl == null)
        {
            Log.w(TAG, "trying to delete null file");
            return;
        }        
        // Expects a full local path, as returned by getLocalPath, not a URL. A missing file is
        // skipped without logging.
        File file = new File(localUrl);
        if (file.exists()) { file.delete(); }
    }
    
    /**
     * Returned from onBind. getService is package-private, so only callers in this package that
     * bind in the same process can reach the service instance through it.
     */
    public class CachingDownloadServiceBinder extends Binder 
    {
        ImageDownloadService getService() 
        {            
            return ImageDownloadService.this;            
        }
    }
    
    /**
     * Holds network-dependent defaults captured once, at construction. Without a 3G-or-better
     * connection, as NetworkTools reports it, the timeout is 30000 ms and 2 downloads run in
     * parallel, instead of 10000 ms and 3. Attempts, retry delay and forceDownload are the same in
     * both cases.
     */
    private static class Configuration
    {
        private long mCreationTime;
        /**
         * Milliseconds after which isOld() returns true and onStartCommand builds a fresh
         * instance.
         */
        private static final long TIME_UNTIL_NEED_NEW_CONFIG = 20000;
        
        private static final int SLOW_MAX_SIMULTANEOUS_DOWNLOADS = 2;
        private static final int SLOW_CONNECT_TIMEOUT = 30000;
        private static final int SLOW_CONNECT_MAX_ATTEMPTS = 2;
        private static final int SLOW_CONNECT_RETRY_DELAY = 2000;
        private static final boolean SLOW_CONNECT_FORCE_DOWNLOAD = false;
        
        private static final int DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS = 3;
        private static final int DEFAULT_TIMEOUT = 10000;
        private static final int DEFAULT_MAX_ATTEMPTS = 2;
        private static final int DEFAULT_RETRY_DELAY = 2000;
        private static final boolean DEFAULT_FORCE_DOWNLOAD = false;
        
        private int timeout = DEFAULT_TIMEOUT;
        private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
        private int retryDelay = DEFAULT_RETRY_DELAY;
        private boolean forceDownload = DEFAULT_FORCE_DOWNLOAD;
        private int maxSimultDownloads = DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS;
        
        public Configuration(Context context)
        {
            mCreationTime = System.currentTimeMillis();
            if (!NetworkTools.is3GOrBetterConnected(context))
            {
                Log.v(TAG, "using slow params");
                timeout = SLOW_CONNECT_TIMEOUT;
                maxAttempts = SLOW_CONNECT_MAX_ATTEMPTS;
                retryDelay = SLOW_CONNECT_RETRY_DELAY;
                forceDownload = SLOW_CONNECT_FORCE_DOWNLOAD;
                maxSimultDownloads = SLOW_MAX_SIMULTANEOUS_DOWNLOADS;
            }
        }
        public int getMaxSimultDownloads()
        {
            return maxSimultDownloads;
        }
        public boolean getDefaultForceDownload()
        {
            return forceDownload;
        }
        public int getDefaultRetryDelay()
        {
            return retryDelay;
        }
        public int getDefaultMaxAttempts()
        {
            return maxAttempts;
        }
        public int getDefaultTimeout()
        {
            return timeout;
        }
        public boolean isOld()
        {
            long curTime = System.currentTimeMillis();
            // Example: an instance created at t = 0 is still reused at t = 20000 ms and counts as
            // old at t = 20001 ms.
            return (curTime - mCreationTime) > TIME_UNTIL_NEED_NEW_CONFIG;
        }
    }
}
