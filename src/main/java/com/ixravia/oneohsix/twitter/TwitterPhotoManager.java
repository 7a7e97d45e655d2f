/*
 * Keeps profile photos for the wall view in three tiers: remote URLs, files in a cache
 * subdirectory, and decoded bitmaps held in memory. requestPhoto returns a bitmap it already
 * holds; otherwise it queues the URL for a download or a decode and returns null, and listeners
 * later get the bitmap through onNewPhoto. Downloads run one at a time as AsyncTasks, and each one
 * that finishes records the file, queues a decode and starts the next download. Decodes run one at
 * a time on the Handler, with a longer delay while the view is touched, flung or animated. The
 * in-memory set is trimmed only while the view is still. doInBackground touches none of the shared
 * collections; they are changed only by callers, the Handler runnable and the task's finish and
 * cancel callbacks.
 */
package com.ixravia.oneohsix.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixravia.oneohsix.ImageDownloadService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manages downloaded twitter photos
 */
public class TwitterPhotoManager {
    private static final String TAG = "TwitterPhotoManager";
    /**
     * Upper bound for mNumDecodedPhotos, whatever hint setInMemoryPhotoCacheHint receives.
     */
    private static final int MAX_NUM_DECODED_PHOTOS = 400;
    /**
     * Decode delays chosen by getDecodeDelay: 100 ms while the view is in any state other than
     * still, and 30 ms while it is still.
     */
    private static final int DECODE_DELAY_THROTTLED_MS = 100;
    private static final int DECODE_DELAY_FAST_MS = 30;
    /**
     * With a limit of 1, downloads are strictly serial; scheduleNextDownload starts a new task
     * only when a slot is free.
     */
    private static final int MAX_NUM_ACTIVE_DOWNLOADS = 1;

    private String mPhotoCacheDir;

    public final static int DRAW_STATE_STILL = 0;
    public final static int DRAW_STATE_TOUCHING = 1;
    public final static int DRAW_STATE_FLINGING = 2;
    public final static int DRAW_STATE_ANIMATING = 3;

    private ArrayList<PhotoRequestListener> mListeners = new ArrayList<PhotoRequestListener>();

    /**
     * Keyed by remote URL. A TreeMap is used so that firstKey gives the eviction candidate in
     * dropOldPhotos.
     */
    private TreeMap<String, Bitmap> mDecodedPhotos = new TreeMap<String, Bitmap>();

    /**
     * Holds each URL at most once, through addToDownloadQueue. prioritizeImageDownloads can move
     * entries to the head, and poll takes from the head.
     */
    private LinkedList<String> mDownloadQueue = new LinkedList<String>();
    private LinkedList<String> mDecodeQueue = new LinkedList<String>();

    /**
     * Image keys, meaning file names, of the files in the cache directory. It is filled from disk
     * in the constructor and extended after each successful download. isDownloaded checks this
     * list and does not look at the disk.
     */
    private ArrayList<String> mPhotoFiles = new ArrayList<String>();

    /**
     * Holds one of the DRAW_STATE_* values and starts at 0, which is DRAW_STATE_STILL.
     */
    private int mCurrentDrawState;

    Handler mHandler = new Handler();

    /**
     * Set to true when mDecodeRunnable is posted and cleared when it runs, so at most one decode
     * is pending on the Handler.
     */
    boolean mIsDecodeScheduled = false;

    /**
     * Target size of mDecodedPhotos, which dropOldPhotos enforces. It stays 50 until a hint
     * arrives.
     */
    private int mNumDecodedPhotos = 50;

    /**
     * Tasks started and not yet finished. Each one is removed in onPostExecute or onCancelled.
     */
    private ArrayList<DownloadPhotoTask> mActiveDownloadTasks = new ArrayList<DownloadPhotoTask>();

    private BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

    /**
     * The directory path must be set before the file listing reads it, so the two calls must stay
     * in this order.
     */
    public TwitterPhotoManager(Context context) {
        setupPhotoCacheDir(context);
        readPhotoCacheFileList(context);
    }

    /**
     * Clean up references
     */
    public void onDestroy() {
        mListeners.clear();
    }

    private void setupPhotoCacheDir(Context context) {
        String cacheDir = context.getCacheDir().getAbsolutePath();
        // Fixed location: the app cache directory plus "/twitter_photos". getLocalUri and the
        // decode runnable build file paths under it.
        mPhotoCacheDir = cacheDir + "/twitter_photos";
        File dir = new File(mPhotoCacheDir);
        dir.mkdir();
        dir.deleteOnExit();
    }

    private void readPhotoCacheFileList(Context context) {
        File dir = new File(mPhotoCacheDir);
        File[] files = dir.listFiles();
        for (File file : files) {
            mPhotoFiles.add(file.getName());
        }
    }

    /**
     * Keeps three decoded photos per attached view. For example, 20 views give 60, and 200 views
     * give 600, which is capped to 400. The new limit takes effect at the next dropOldPhotos.
     */
    public void setInMemoryPhotoCacheHint(int numViewsAttached) {
        mNumDecodedPhotos = numViewsAttached * 3;
        if (mNumDecodedPhotos > MAX_NUM_DECODED_PHOTOS) {
            mNumDecodedPhotos = MAX_NUM_DECODED_PHOTOS;
        }
    }

    /**
     * Returns at once. A null result means the photo is not in memory yet, and a listener will be
     * called when it is decoded. An item with no URL yields null and queues nothing.
     */
    Bitmap requestPhoto(TwitterWallView.BubbleItem item) {
        String remoteUrl = item.getProfilePhotoUrl();
        if (remoteUrl != null) {
            // Check mem cache
            Bitmap bitmap = mDecodedPhotos.get(remoteUrl);
            if (bitmap != null) {
                return bitmap;
            }

            // Whether a file exists is decided from mPhotoFiles, which was filled at startup and
            // after downloads.
            boolean downloaded = isDownloaded(remoteUrl);
            if (downloaded) {
                addToDecodeQueue(remoteUrl);
                scheduleNextDecode();
            } else {
                addToDownloadQueue(remoteUrl);
                scheduleNextDownload();
            }
        }
        return null;
    }

    String getLocalUri(String remoteUrl) {
        // Builds the same path that mDecodeRunnable decodes from and that DownloadPhotoTask writes
        // to.
        return mPhotoCacheDir + "/" + getImageKey(remoteUrl);
    }

    static String getImageKey(String imageUrl) {
        return ImageDownloadService.getImageKey(imageUrl);
    }

    /** Is the image already downloaded? */
    boolean isDownloaded(String remoteUrl) {
        // Only the key is compared, so two URLs that map to the same key count as the same
        // downloaded file.
        String localFileName = getImageKey(remoteUrl);
        return mPhotoFiles.contains(localFileName);
    }

    void unrequestPhoto(long tweetId) {
    }

    void unrequestAllPhotos() {
    }

    public void setDrawingStateHint(TwitterWallView view, int drawStateHint) {
        // If we were previously still and now we aren't, repost
        // the pending decode at the throttled speed.

        if (mCurrentDrawState == DRAW_STATE_STILL && drawStateHint != DRAW_STATE_STILL
                && mIsDecodeScheduled) {
            // The pending post is removed before it is reposted, so it runs once at the throttled
            // delay. mIsDecodeScheduled stays true throughout.
            mHandler.removeCallbacks(mDecodeRunnable);
            mHandler.postDelayed(mDecodeRunnable, getDecodeDelay(drawStateHint));
        }
        mCurrentDrawState = drawStateHint;

        // The download queue is reordered on every state hint, whatever the state, using the
        // view's current priority list.
        prioritizeImageDownloads(view.getPriorityImages());
    }

    private void prioritizeImageDownloads(List<String> priorityImages) {
        if (priorityImages == null || priorityImages.size() == 0) {
            return;
        }

        // The image download queue is prioritized in reverse order
        // from the view priority list indexes.
        for (int i = priorityImages.size() - 1; i >= 0; i--) {
            // Each URL is moved to the front while walking backwards, so index 0 ends at the head.
            // For priority [A,B] and queue [C,B,A]: B gives [B,C,A], then A gives [A,B,C]. URLs
            // that are not queued are skipped, and no download is started here.
            String url = priorityImages.get(i);
            if (mDownloadQueue.contains(url)) {
                Log.v(TAG, "prioritizing: " + url);
                mDownloadQueue.remove(url);
                mDownloadQueue.add(0, url);
            }
        }
    }

    public void addPhotoRequestListener(PhotoRequestListener listener) {
        // Listeners are called in the order they were added, from sendNewPhoto. onDestroy drops
        // them all.
        mListeners.add(listener);
    }

    public void removePhotoRequestListener(PhotoRequestListener listener) {
        mListeners.remove(listener);
    }

    private void addToDecodeQueue(String remoteUrl) {
        // Don't enqueue it more than once
        if (!mDecodeQueue.contains(remoteUrl)) {
            mDecodeQueue.add(remoteUrl);
        }
    }

    private void addToDownloadQueue(String remoteUrl) {
        // Don't enqueue it more than once
        if (!mDownloadQueue.contains(remoteUrl)) {
            mDownloadQueue.add(remoteUrl);
        }
    }

    private void scheduleNextDownload() {
        // When a download is already active, the URL stays queued. onPostExecute calls this method
        // again when the task ends.
        if (mDownloadQueue.size() == 0) {
            Log.d(TAG, "no downloads to schedule.");
        } else if (mActiveDownloadTasks.size() < MAX_NUM_ACTIVE_DOWNLOADS) {
            DownloadPhotoTask downloadTask = new DownloadPhotoTask();
            // Takes the head of the queue, which is the URL most recently moved forward by
            // prioritizeImageDownloads.
            String remoteUrl = mDownloadQueue.poll();
            String localFileName = getImageKey(remoteUrl);
            downloadTask.remoteUrl = remoteUrl;
            // The parameter order must match doInBackground: the URL, the directory, then the file
            // name.
            downloadTask.execute(remoteUrl, mPhotoCacheDir, localFileName);
            mActiveDownloadTasks.add(downloadTask);
        }
    }

    private void scheduleNextDecode() {
        // Called after each enqueue and at the end of every decode, so the queue drains one entry
        // per post.
        if (mDecodeQueue.size() == 0) {
            // Nothing to decode
        } else if (!mIsDecodeScheduled) {
            // Only one decode is pending at a time; setDrawingStateHint
            // reposts it when the state leaves still.
            int delay = getDecodeDelay(mCurrentDrawState);
            mHandler.postDelayed(mDecodeRunnable, delay);
            mIsDecodeScheduled = true;
        }
    }

    private static int getDecodeDelay(int drawState) {
        // For example, DRAW_STATE_FLINGING (2) gives 100 ms, and DRAW_STATE_STILL (0) gives 30 ms.
        return drawState == DRAW_STATE_STILL ? DECODE_DELAY_FAST_MS
                : DECODE_DELAY_THROTTLED_MS;
    }

    Runnable mDecodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Decodes one URL from the head of the queue per run. Running on the Handler lets it
            // share the queues and map with the callers.
            String remoteUrl = mDecodeQueue.poll();
            if (remoteUrl != null) {
                String fileUri = mPhotoCacheDir + "/" + getImageKey(remoteUrl);

                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(fileUri, mBitmapOptions);
                    mDecodedPhotos.put(remoteUrl, bitmap);
                    // The trim runs after the put, so the new bitmap counts toward the limit.
                    // Listeners are still notified with it even if its key sorted first and it was
                    // dropped.
                    dropOldPhotos();

                    sendNewPhoto(bitmap, remoteUrl);
                } catch (Exception e) {
                    Log.w(TAG, "bitmap decode failed", e);
                }
            }

            // The flag is cleared before rescheduling so that the next entry can be posted. A
            // failed decode is logged, and the queue still advances.
            mIsDecodeScheduled = false;
            scheduleNextDecode();
        }
    };

    protected void sendNewPhoto(Bitmap bitmap, String remoteUrl) {
        // Calls each listener synchronously on the thread that ran the decode.
        for (PhotoRequestListener listener : mListeners) {
            listener.onNewPhoto(bitmap, remoteUrl);
        }
    }

    protected void dropOldPhotos() {
        // Only drop old photos when it's not being actively used
        if (mCurrentDrawState == DRAW_STATE_STILL) {
            // Drop photos (in key order) until the cache fits the limit
            while (mDecodedPhotos.size() > mNumDecodedPhotos) {
                mDecodedPhotos.remove(mDecodedPhotos.firstKey());
            }
        }
    }

    /**
     * Parameters are the URL, the directory and the file name. The result is the file name on
     * success, or null.
     */
    private class DownloadPhotoTask extends AsyncTask<String, Object, Object> {
        private static final String TAG = "TwitterPhotoManagerDownloadPhotoTask";
        String remoteUrl;

        @Override
        protected Object doInBackground(String... params) {
            String urlString = params[0];
            String outputPath = params[1];
            String outputFile = params[2];

            // outputPath now holds the full file path under the cache directory.
            outputPath += "/" + outputFile;

            DefaultHttpClient client = new DefaultHttpClient();

            BufferedInputStream stream = null;
            try {
                HttpGet get = new HttpGet(URI.create(urlString));
                HttpResponse response = client.execute(get);
                // An error status gives no photo, so its body is not saved.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }
                // Left null if the request threw, so nothing is written and the method returns
                // null.
                stream = new BufferedInputStream(response.getEntity().getContent(), 8192);
            } catch (Exception e) {
                Log.e(TAG, "download error", e);
            }
            int totalBytesRead = 0;
            if (stream != null) {
                try {
                    int bytesRead;
                    byte[] buf = new byte[2000];
                    // Creates or overwrites the cache file for this key.
                    OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(new File(outputPath)), 8192);
                    while ((bytesRead = stream.read(buf)) != -1) {
                        totalBytesRead += bytesRead;
                        out.write(buf, 0, bytesRead);
                    }
                    out.close();
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "download build error", e);
                    // a file cut short is no photo
                    new File(outputPath).delete();
                    return null;
                }
            }

            // Success only if the whole photo was read, at least one byte. On null the URL is in
            // neither queue nor mPhotoFiles, so a later requestPhoto queues it again.
            return (totalBytesRead > 0) ? outputFile : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only frees the slot. Unlike onPostExecute, it does not start the next download.
            mActiveDownloadTasks.remove(this);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The task is removed first so that scheduleNextDownload at the end sees a free slot.
            mActiveDownloadTasks.remove(this);

            if (!isCancelled()) {
                if (result != null) {
                    String outputFile = (String) result;
                    // Recording the name makes isDownloaded true for this URL from now on, so
                    // later requests go to the decode queue.
                    mPhotoFiles.add(outputFile);
                    addToDecodeQueue(remoteUrl);

                    scheduleNextDecode();
                }
            }

            // The next download starts whether or not this one succeeded, so one failure does not
            // stall the queue.
            scheduleNextDownload();
        }
    }

    /**
     * Implemented by callers that want the bitmaps as decodes finish.
     */
    interface PhotoRequestListener {
        public void onNewPhoto(Bitmap bitmap, String remoteUrl);
    }
}
