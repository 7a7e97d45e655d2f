package com.ixravia.oneohsix.twitter;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the public and celebrity feeds on its own looper thread. Parsed tweets are stored through
 * the provider, and the results go out as BCAST_INTENT broadcasts.
 */
public class BetTwitterService extends Service {

	public static final String TAG = "BetTwitterService";
	
	public static final String BCAST_INTENT = "com.ixravia.oneohsix.BetTwitterService";
	public static final String BCAST_EXTRA_FEED_TYPE = "com.ixravia.oneohsix.BetTwitterFeedType";
	public static final String BCAST_EXTRA_FIRST_NEW_TWEET_ID = "com.ixravia.oneohsix.BetTwitterFeedId";
	public static final String BCAST_EXTRA_FAILURE = "com.ixravia.oneohsix.Failure";
	
    public static final String PARAM_PUBLIC_URL = "com.ixravia.oneohsix.BETTwitterFeedURL";
	public static final String PARAM_PUBLIC_INTERVAL = "com.ixravia.oneohsix.BETTwitterInterval";
	public static final String PARAM_CELEBRITY_URL = "com.ixravia.oneohsix.BETTwitterCelebrityFeedURL";
	public static final String PARAM_CELEBRITY_INTERVAL = "com.ixravia.oneohsix.BETTwitterCelebrityInterval";
    public static final String PARAM_UPDATE_MSG = "com.ixravia.oneohsix.BETTwitterUpdateMsg";
    
    public static final int FEED_TYPE_PUBLIC = 1;
    public static final int FEED_TYPE_CELEBRITY = 2;
    public static final int[] FEED_TYPES = { FEED_TYPE_PUBLIC, FEED_TYPE_CELEBRITY };
    
    public static final String FEED_RESULTS = "results";
    
    public static final String FEED_REFRESH_URL = "refresh_url";
    
    private static final String CONFIG_FEED_URL = "feedUrl";
    private static final String CONFIG_REFRESH_URL = "refreshUrl";
    private static final String CONFIG_UPDATE_INTERVAL = "updateInterval";
    /**
     * Delay between downloads, in milliseconds, because it is passed to sendMessageDelayed. 10000
     * is 10 seconds.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 10000;
    private static final String DEFAULT_REFRESH_URL = null;
    
    /**
     * A failure broadcast goes out only when failureCount exceeds this, so on the fifth failure in
     * a row.
     */
    private static final int MAX_FEED_FAILURES_BEFORE_ERROR = 4;
    /**
     * Milliseconds to wait before the first download when stored tweets were just broadcast.
     */
    private static final int DELAY_FIRST_DOWNLOAD_INTERVAL = 2000;
    
	private HashMap<Integer,BetTwitterFeed> mBetFeeds;
	private Context mContext;
    private UpdateThread mUpdateThread;
    private boolean mFirstStart;
    private boolean mDelayFirstDownload;
    private Handler mUpdateHandler;
    
    /**
     * Limit on the row count across all feed types together. Above it, every stored tweet is
     * dropped on start.
     */
    private static final int DBG_MAX_TWITTER_ROWS = 1000;
    
	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate()");
		
        mBetFeeds = loadFeedConfig();
        mContext = getApplicationContext();
        
        mFirstStart = true;
        mDelayFirstDownload = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand()");
		
		// This gets called by the app starting up, or by a subsequent bind-and-send-message.
		// 1. Update URLs in config store, started if needed.
		// 2. If msg param present, send message to the update handler.
		// 3. Else on a first start, or if there is too much Twitter data in db, drop data from db.
		// 4. Else (later start with reasonable amount of Twitter data) broadcast existing tweets and delay the first download.
		
		Bundle extras = intent.getExtras();
		// Fallbacks so that missing entries can still take URLs and intervals from the extras.
		BetTwitterFeed fpublic = mBetFeeds.get(FEED_TYPE_PUBLIC);
		if(fpublic == null)
			fpublic = new BetTwitterFeed();
		BetTwitterFeed fcelebrity = mBetFeeds.get(FEED_TYPE_CELEBRITY);
		if(fcelebrity == null)
			fcelebrity = new BetTwitterFeed();
        
        // Only keys present in the extras override the values loaded from preferences or set by an
        // earlier start.
        if(extras.containsKey(PARAM_PUBLIC_URL))
        	fpublic.feedUrl = extras.getString(PARAM_PUBLIC_URL);
        if(extras.containsKey(PARAM_PUBLIC_INTERVAL))
        	fpublic.updateInterval = extras.getInt(PARAM_PUBLIC_INTERVAL);
        
        if(extras.containsKey(PARAM_CELEBRITY_URL))
        	fcelebrity.feedUrl = extras.getString(PARAM_CELEBRITY_URL);
        if(extras.containsKey(PARAM_CELEBRITY_INTERVAL))
        	fcelebrity.updateInterval = extras.getInt(PARAM_CELEBRITY_INTERVAL);
        
        mBetFeeds.put(FEED_TYPE_PUBLIC, fpublic);
        mBetFeeds.put(FEED_TYPE_CELEBRITY, fcelebrity);
        
        // The message is forwarded only after the update thread has created its handler. Before
        // that it is dropped.
        if(extras.containsKey(PARAM_UPDATE_MSG)) {	// resume
        	if(mUpdateHandler != null)
        		mUpdateHandler.sendMessage(mUpdateHandler.obtainMessage(extras.getInt(PARAM_UPDATE_MSG)));
        	// Do not schedule regular updates. That was (should have been) already done at the first startup.
        } else {
        	// mFirstStart is set in onCreate, so the first start in each service instance always
        	// discards stored tweets.
        	if(mFirstStart == true || isTwitterDBTooLarge()) {
        		for(int feedType : FEED_TYPES)
        			clearTweets(feedType);
        	} else if(mFirstStart == false) {
        		// OR keeps the delay if any feed type already had tweets.
        		for(int feedType : FEED_TYPES)
        			mDelayFirstDownload |= checkExistingTweets(feedType);
        	}
        	// Start the thread if it is not already running.
        	if(mUpdateThread == null) {
                // TODO save it, send messages to shut it down during onDestroy()
                mUpdateThread = new UpdateThread();
                // The thread reads mDelayFirstDownload when it starts, so that flag must be
                // settled before this call.
                mUpdateThread.start();
        	} // if(thread == null)
        }
		
        if(mFirstStart)
        	mFirstStart = false;
        
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;	// stops the service if killed.
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");
		// Only drops references. The looper thread ends when MSG_SHUTDOWN or MSG_PAUSE quits its
		// looper.
		mUpdateThread = null;
		mUpdateHandler = null;
	}

	private HashMap<Integer,BetTwitterFeed> loadFeedConfig() {
        // Keys carry the feed type as a suffix, e.g. "feedUrl1" or "updateInterval2". Mode 0 is
        // private to the app.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("TwitterConfig", MODE_PRIVATE);
        // Empty URL means Twitter feed is inactive
        
        HashMap<Integer, BetTwitterFeed> feeds = new HashMap<Integer, BetTwitterFeed>();
        for(int feedType : FEED_TYPES) {
        	BetTwitterFeed feed = new BetTwitterFeed();
        	feed.feedUrl = settings.getString(CONFIG_FEED_URL + feedType, null);
        	feed.refreshUrl = settings.getString(CONFIG_REFRESH_URL + feedType, DEFAULT_REFRESH_URL);
        	feed.updateInterval = settings.getInt(CONFIG_UPDATE_INTERVAL + feedType, DEFAULT_UPDATE_INTERVAL);
        	feeds.put(feedType, feed);
        }
		return feeds;
	}
	
	private void storeFeedConfig() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("TwitterConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes every entry in mBetFeeds. commit() writes synchronously on the calling thread.
        for(int feedType : mBetFeeds.keySet()) {
        	BetTwitterFeed feed = mBetFeeds.get(feedType);
        	editor.putString(CONFIG_FEED_URL + feedType, feed.feedUrl);
        	editor.putString(CONFIG_REFRESH_URL + feedType, feed.refreshUrl);
        	editor.putInt(CONFIG_UPDATE_INTERVAL + feedType, feed.updateInterval);
        }
        editor.commit();
	}
	
    /**
     * Downloads on the calling thread, so it belongs on the update thread. Returns false only for
     * an unknown type or an inactive one (no URL). Unless the failure limit is passed, it
     * schedules its own next run.
     */
    private boolean updateFeed(int feedType) {
    	BetTwitterFeed feed = mBetFeeds.get(feedType);
    	if(feed == null || feed.feedUrl == null) {
    		Log.d(TAG,"Attempted to download invalid feedType: " + feedType);
    		return false;
    	}
    	String feedData = downloadFeedString(feed.getFullUrl());
    	if(feedData != null) {
    		try {
    			// Parse the feed and send update broadcast if tweets added.
    			long firstNewTweetId = parseFeed(feedType, new JSONObject(feedData));
    			// Broadcasts only when at least one tweet with a positive id was parsed.
    			if(firstNewTweetId > 0)
    				sendUpdateBroadcast(feedType, firstNewTweetId);
    			feed.failureCount = 0;
			} catch (JSONException e) {
				feed.failureCount++;
				Log.e(TAG,"",e);
				// continue on to reschedule update
			}
    	} else {
    		feed.failureCount++;
    	}
    	// Example: failures one to four reschedule; the fifth broadcasts, resets the count to 0
    	// and schedules nothing, which stops polling for this type.
    	if(feed.failureCount > MAX_FEED_FAILURES_BEFORE_ERROR) {
    		sendFailureBroadcast(feedType);
    		feed.failureCount = 0;
    	} else { // Schedule another download
    		scheduleUpdate(feedType, feed.updateInterval);
    	}
    	return true;
    }
    
    /**
     * updateInterval is in milliseconds. arg1 carries the feed type for handleMessage.
     */
    private void scheduleUpdate(int feedType, int updateInterval) {
    	if(mUpdateHandler != null) {
        	mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(UpdateThread.MSG_UPDATE_FEED, feedType, 0, null), updateInterval);
    	} else
    		Log.w(TAG,"Missing update handler.");
    }
    
    private void sendUpdateBroadcast(int feedType, long firstNewTweetID) {
		Intent intent = new Intent(BetTwitterService.BCAST_INTENT);
		intent.putExtra(BetTwitterService.BCAST_EXTRA_FEED_TYPE, feedType);
		intent.putExtra(BetTwitterService.BCAST_EXTRA_FIRST_NEW_TWEET_ID, firstNewTweetID);
		mContext.sendBroadcast(intent);
    }
    
    private void sendFailureBroadcast(int feedType) {
		Intent intent = new Intent(BetTwitterService.BCAST_INTENT);
		intent.putExtra(BetTwitterService.BCAST_EXTRA_FEED_TYPE, feedType);
		intent.putExtra(BetTwitterService.BCAST_EXTRA_FAILURE, true);
		mContext.sendBroadcast(intent);
    }
    
    // Downloads the feed on the calling thread. Returns null on failure.
    private String downloadFeedString(String url){
        String feedData = null;
        HttpGet request = new HttpGet(URI.create(url).toASCIIString());
        
	    HttpParams httpParameters = new BasicHttpParams();
	    // A 2 second connect timeout and a 10 second read timeout keep a stalled request from
	    // holding the looper thread long.
	    int connectionTimeoutMillis = 2000;
	    int socketTimeoutMillis = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeoutMillis);
	    HttpConnectionParams.setSoTimeout(httpParameters, socketTimeoutMillis);
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

	    BufferedReader in = null;
	    try {
	      HttpResponse response = httpClient.execute(request);
	      InputStream inputStream = response.getEntity().getContent();
          in = new BufferedReader(new InputStreamReader(inputStream), 8192);
	    } catch (Exception e) {
	      Log.e(TAG,"download error", e);
	    }

        if(in != null) {
        	StringBuilder sb = new StringBuilder();
        	try {
        		String line;
        		// readLine drops line breaks, so lines are joined without separators. JSON parsing
        		// does not need them.
        		while ((line = in.readLine()) != null)
        			sb.append(line);
        		feedData = sb.toString();
        	} catch (IOException e) {
        		Log.e(TAG,"download parse error", e);
        	}
        }
        
        return feedData;
    }

    // Returns the lowest tweet ID found in the feed, or 0 if none was parsed.
    private long parseFeed(int feedType, JSONObject feedData) throws JSONException {
    	long firstId = 0;
    	BetTwitterFeed feed = mBetFeeds.get(feedType);
        try {
            JSONArray feedArray = feedData.getJSONArray(FEED_RESULTS);
            
            ArrayList<ContentValues> cVec = new ArrayList<ContentValues>();
            BetTweet tweet = new BetTweet();
            for (int i = 0; i < feedArray.length(); i++) {
            	tweet.parse(feedType, feedArray.getJSONObject(i));
            	cVec.add(tweet.getSqlCv());
        		// The zero check takes the first id, then keeps the smallest.
        		if(firstId == 0 || tweet.id < firstId)
        			firstId = tweet.id;
            }
            if(firstId > 0)
            	feed.firstTweetIdOfLastUpdate = firstId;
            
            if(cVec.isEmpty() == false)
                storeTweets(feedType, cVec);

            // A missing refresh_url throws here after the tweets are already stored. The update
            // then counts as a failure and no broadcast is sent.
            feed.refreshUrl = feedData.getString(FEED_REFRESH_URL);
            
            mBetFeeds.put(feedType, feed);	// Save modified struct!
        } catch (Exception e) {
        	Log.e(TAG,"parse error",e);
        	throw new JSONException(e.toString());
        }

        return firstId;
    }

    // Deletes only tweets of the given type and resets its refresh URL.
    private void clearTweets(int feedType) {
    	Log.d(TAG,"clearTweets("+feedType+")");
    	getContentResolver().delete(BetTwitterProvider.Tweets.CONTENT_URI, "type=" + feedType, null);
    	// With no refresh URL, the next download uses the bare feedUrl.
    	mBetFeeds.get(feedType).refreshUrl = null;
    }
    
    // Returns false if db had no tweet of specified type.
    private boolean checkExistingTweets(int feedType) {
    	Log.d(TAG,"checkExistingTweets("+feedType+")");
    	boolean haveTweetsOfType = false;
    	String minTid = "minId";
    	String[] projection = { "Min(_id) AS " + minTid };
    	
    	// The aggregate query returns a single row even when no tweets match. A NULL minimum then
    	// reads as 0 and fails the check below. The else branch runs only if the provider returns
    	// no row.
    	Cursor c = getContentResolver().query(BetTwitterProvider.Tweets.CONTENT_URI, projection, "type=" + feedType, null, null);
    	
    	if(c.moveToFirst()) {
    		long tid = c.getLong(c.getColumnIndex(minTid));
    		Log.d(TAG,"Type: " + feedType + " min existing Id " + tid);
    		if(tid > 0) {
    			sendUpdateBroadcast(feedType, tid);
    			haveTweetsOfType = true;
    		}
    	} else {
    		// No tweets for feed, clear refresh URL
    		clearTweets(feedType);
    	}
    	c.close();
    	return haveTweetsOfType;
    }
    
    /**
     * Counts rows of every feed type together.
     */
    private boolean isTwitterDBTooLarge() {
    	Log.d(TAG,"isTwitterDBTooLarge()");
    	boolean isTooLarge = false;
    	String rowCount = "rows";
    	String[] projection = { "Count(*) AS " + rowCount };
    	
    	Cursor c = getContentResolver().query(BetTwitterProvider.Tweets.CONTENT_URI, projection, null, null, null);
    	if(c.moveToFirst()) {
    		long count = c.getLong(c.getColumnIndex(rowCount));
    		Log.d(TAG,"Tweet count: " + count);
    		isTooLarge = count > DBG_MAX_TWITTER_ROWS;
    		c.close();
    	} else
    		c.close();
    	
    	return isTooLarge;
    }
    
    private void storeTweets(int feedType, List<ContentValues> cVec) {
        // flush to db here
        getContentResolver().bulkInsert(BetTwitterProvider.Tweets.CONTENT_URI,
        		cVec.toArray(new ContentValues[cVec.size()]));
        Log.d(TAG,"Stored " + cVec.size() + " tweets");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
    /**
     * Quitting the looper in handlePause ends run(), which clears the handler and thread
     * references.
     */
    private void handleShutdown() {
		Log.d(TAG,"handleShutdown()");
		handlePause();
		stopSelf();
    }
    
    /**
     * Pause also quits the looper. Updates restart only through a start without PARAM_UPDATE_MSG,
     * once mUpdateThread is null again.
     */
    private void handlePause() {
		Log.d(TAG,"handlePause()");
		clearUpdates();
		storeFeedConfig();
        if(mUpdateHandler != null)	// not really necessary for pause, but must do for shutdown
        	mUpdateHandler.getLooper().quit();
    }
    
    /**
     * Removes pending updates for every feed type, not just one.
     */
    private void clearUpdates() {
    	// TODO do not clear the other feed!
    	mUpdateHandler.removeMessages(UpdateThread.MSG_UPDATE_FEED);
    }
    
	// Thread which does regular updates of Twitter feed.
	public class UpdateThread extends Thread {
	
	    public static final int MSG_SHUTDOWN = 301;		// kill thread and stop service
	    public static final int MSG_PAUSE = 302;		// stop the update thread and save the feed config
		
		/**
		 * arg1 of this message is the feed type to download.
		 */
		private static final int MSG_UPDATE_FEED = 300;

		@Override
		public void run() {
			
	        // Must come before the Handler is created, because the Handler binds to this thread's
	        // looper.
	        Looper.prepare();
	        // Until this assignment runs, scheduleUpdate only logs a warning and forwarded
	        // messages are dropped.
	        mUpdateHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	            	switch(msg.what) {
	            	case MSG_UPDATE_FEED:
	            		updateFeed(msg.arg1);
	            		break;
	            	case MSG_SHUTDOWN:
	            		handleShutdown();
	            		break;
	            	case MSG_PAUSE:
	            		handlePause();
	            		break;
	                default:
	                	super.handleMessage(msg);
	            	}
	            }
	        };
	        
	        // Finish initialization by kicking off (or re-kicking) requests
	        if(mDelayFirstDownload) {
	        	// Stored tweets were already broadcast, so downloads start after the delay instead
	        	// of at once.
	        	for(int feed : FEED_TYPES)
	        		scheduleUpdate(feed, DELAY_FIRST_DOWNLOAD_INTERVAL);
	        } else {
	        	// Downloads immediately on this thread. Each call schedules the next one.
	        	for(int feed : FEED_TYPES)
	        		updateFeed(feed);
	        }
	        
	        // Blocks until the looper is quit by handlePause.
	        Looper.loop();
	        mUpdateHandler = null;
	        mUpdateThread = null;
		}

	}	// class UpdateThread
	
    /**
     * Per-feed state, keyed by feed type in mBetFeeds. failureCount counts consecutive failures.
     */
    private class BetTwitterFeed {
        public String feedUrl;
        public String refreshUrl;
        public int updateInterval;
        public int failureCount;
        public long firstTweetIdOfLastUpdate = 0;
        public String getFullUrl() {
        	// The refresh URL is appended to feedUrl with spaces turned into %20. Example: "?q=a
        	// b" becomes "?q=a%20b".
        	return refreshUrl != null ? feedUrl.concat(refreshUrl.replace(" ", "%20")) : feedUrl;
        }
    }
    
    /**
     * Gives in-process clients direct access to the service instance.
     */
    public class BetTwitterServiceBinder extends Binder {
        BetTwitterService getService() {
            return BetTwitterService.this;
        }
    }
    private final IBinder mBinder = new BetTwitterServiceBinder();

};
