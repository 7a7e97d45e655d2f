/*
 * Base screen for the app's activities, which connects them to the feed and image download
 * services, the ad container, analytics and a custom title bar. Two broadcast receivers are
 * registered in onCreate and removed in onDestroy. Feed results go to the subclass hooks, and a
 * failure can raise a throttled dialog. Image results go first to the ImageManager, which serves
 * each request from bitmaps kept across a configuration change, from the disk cache or by asking
 * for a download. Background decodes run through a queue that handles one task at a time. Kept
 * bitmaps are passed on through onRetainNonConfigurationInstance, read back in onCreate, and
 * dropped at the first onPause.
 */
package com.ixravia.oneohsix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravia.oneohsix.ads.AdContainer;
import com.ixravia.oneohsix.heatmap.RegisterActivity;
import com.ixravia.oneohsix.share.ShareSelectionDialog;
import com.mopub.mobileads.MoPubInterstitial;
import com.omniture.AppMeasurement;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Subclasses must implement the two feed hooks. The image hooks are empty by default and only
 * matter for downloads the ImageManager did not ask for.
 */
public abstract class BaseActivity extends Activity {
	
	/**
	 * Called by FeedDownloadReceiver for a plain success, for a failure that still has a stale
	 * cached copy, and for a success too large to broadcast, where feedXml is read back from the
	 * cache.
	 */
	protected abstract void onFeedDownloadSuccess(String feedUrl, int downloadStatus, String feedXml);
	/**
	 * Called for every other status, after any failure dialog has been decided.
	 */
	protected abstract void onFeedDownloadFailure(String feedUrl, int downloadStatus);
	/**
	 * Reached only when no ImageRunnable was waiting on this URL.
	 */
	protected void onImageDownloadSuccess(String url, int downloadStatus, String imagePath){}
	protected void onImageDownloadFailure(String url, int downloadStatus){}
	
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog, so subclass dialog ids must not
	 * reuse these values.
	 */
	public static final int DIALOG_SHARE = 1091;
	public static final int DIALOG_DL_FAILURE = 1092;
	public static final int DIALOG_NO_NETWORK = 1093;
	public static final int DIALOG_SLOW_NETWORK = 1094;
	
	public static final int DIALOG_BASE_START = 1090;
	
	
	/**
	 * The only type values createActionBarButton accepts; any other value throws.
	 */
	public static final int ACTION_BUTTON_SEARCH = 1;
	public static final int ACTION_BUTTON_SHARE = 2;
		
	/**
	 * Set by initAnalytics and may stay null, which sendAnalyticsPageView checks before use.
	 */
	protected AppMeasurement mOmnitureAppMeasurement;
	
	
	/**
	 * One preferences file is shared by every subclass, so the failure-dialog throttle and the
	 * slow-network opt-out apply across the whole app, not per screen.
	 */
	private static final String ACTIVITY_PREFS = "BaseActivityPrefs";
	private static final String ACTIVITY_PREFS_LAST_FAILURE_DIALOG = "LastFailureTime";
	private static final String ACTIVITY_PREFS_SHOW_SLOW_DIALOG = "ShowSlowDialog";
	/**
	 * 30 seconds, that is 30,000 ms between failure dialogs.
	 */
	private static final long MINIMUM_TIME_BETWEEN_FAILURE_DIALOGS_MS = DateUtils.SECOND_IN_MILLIS * 30;
	
	private FeedDownloadReceiver mFeedDownloadReceiver;
	private Handler mHandler;
	private ImageDownloadReceiver mImageDownloadReceiver;
	

	
	private static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Read only when onCreateDialog builds DIALOG_SHARE, which is why displayShareDialog sets it
	 * before showing.
	 */
	private String mDialogShareUrl = "";
	private String mDialogShareText = "";
	/**
	 * Built at field initialisation with this activity, so it lives exactly as long as the
	 * activity instance.
	 */
	private ImageManager mImageManager = new ImageManager(this);
	/**
	 * True from onPause until the next onResume. While true, no feed failure dialog is shown and
	 * network polling stops.
	 */
	private boolean mIsPaused = false;
	

	/* Ad Container */
	protected AdContainer mAdContainer = null;

	private static final String SAVED_SHOWING_ADS = "BaseActivity.showingAds";
	/**
	 * Defaults to true and is restored from the saved state in onCreate, so a hidden ad stays
	 * hidden after recreation.
	 */
	private boolean mShowingAds = true;
	private MoPubInterstitial mInterstitial = null;
	private boolean mShowingInterstitial = false;
	
	/**
	 * Wraps the subclass's retained object together with the ImageManager's retained bitmaps, so
	 * both can go through the single retain slot the platform offers.
	 */
	private class NonConfigurationInstance{
		Object subClassObject;
		HashMap<String,Bitmap> retainedBitmaps;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Util.logMemory(this.getClass().getSimpleName());

		
		/* feed service */
		registerFeedDownloadReceiver();
		
		/* image service */
		registerImageDownloadReceiver();	
				
		// Calls super directly because this class's override returns only the subclass object, not
		// the wrapper.
		Object o = super.getLastNonConfigurationInstance();
		if(o != null){
			NonConfigurationInstance nonConfig = (NonConfigurationInstance)o;
			// Bitmaps kept by the previous instance become "old" ones here. getImage can still
			// hand them out until onPause clears them.
			mImageManager.mOldRetainedBitmaps = nonConfig.retainedBitmaps;
		}
		
		/* OMNITURE */
		initAnalytics();
		// Subclasses that send their own page views return false from
		// letBaseActivityHandleAnalytics.
		if (letBaseActivityHandleAnalytics()) {
			sendAnalyticsPageView();
		}
		
		// Restored before onResume, so setAdContainerVisibility applies the saved choice on the
		// first resume.
		if(savedInstanceState != null){
			mShowingAds = savedInstanceState.getBoolean(SAVED_SHOWING_ADS, true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.logMemory("onResume " + this.getClass().getSimpleName());
		mIsPaused = false;
		
		// No user or ad work is done for an activity that is already finishing.
		if(isFinishing() == false){
			
			RegisterActivity.setUserAsActive(this);
	
			// Looked up on every resume. If the layout has no adview_container, the field stays
			// null and all ad calls are skipped.
			mAdContainer = (AdContainer)findViewById(R.id.adview_container);
			if(mAdContainer != null){
				mAdContainer.setKeyword(getAdKeyword());
				mAdContainer.onResume();
				setAdContainerVisibility();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_SHOWING_ADS, mShowingAds);
	}
	
	@Override
	protected void onPause() {
		Util.logMemory("onPause " + this.getClass().getSimpleName());
		// Bitmaps carried over from the previous configuration are only reusable until the first
		// pause; any not claimed by getImage by then are dropped.
		mImageManager.mOldRetainedBitmaps.clear();
		mIsPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		// The ad container is stopped before super.onStop, mirroring the order used in onResume.
		if(mAdContainer != null){
			mAdContainer.onStop();
		}
		
		super.onStop();
		Util.logMemory("onStop " + this.getClass().getSimpleName());
		
		mIsPaused = true;
		
	}
	
	@Override
	protected void onDestroy() {
		// Marks every runnable still waiting for a download as canceled and forgets it, so none of
		// them will run after the screen is gone.
		mImageManager.onDestroy();
		mIsPaused = true;
		unregisterFeedDownloadReceiver();
		unregisterImageDownloadReceiver();

		if(mAdContainer != null){
			mAdContainer.onDestroy();
			mAdContainer = null;
		}
		super.onDestroy();
	}
	protected boolean isPaused() {
		return mIsPaused;
	}
	

	
	/**
	 * Call showAds(false) in your onCreate to turn off ads before onResume()
	 * This will cause all ads to be hidden before being displayed in onResume.
	 */
	protected void showAds(boolean show){
		
		// The flag changes only on a real transition, but visibility is always reapplied. Calling
		// this in onCreate is harmless because mAdContainer is still null then.
		if(mShowingAds == true && show == false){
			mShowingAds = false;
		}
		else if(mShowingAds == false && show == true){
			mShowingAds = true;
		}
		setAdContainerVisibility();
	}
	/**
	 * setAdHidden is called only when the current visibility differs from the wanted one. Repeated
	 * calls therefore do not toggle the ad again.
	 */
	private void setAdContainerVisibility(){
		if(mAdContainer != null){
			if(mShowingAds == true && mAdContainer.getVisibility() != View.VISIBLE){
				mAdContainer.setAdHidden(false);
			}
			else if(mShowingAds == false && mAdContainer.getVisibility() != View.GONE){
				mAdContainer.setAdHidden(true);
			}
		}
	}
	// *** Omniture *** //	
	private void initAnalytics() {
		// The existing measurement object is passed in and may be null on the first call; the
		// returned object is the one kept.
		mOmnitureAppMeasurement = Analytics.initOmniture(getApplication(), mOmnitureAppMeasurement, getPackageName(), getAnalyticsPageUrl());
	}
	protected void sendAnalyticsPageView() {
		// Posted to the handler, so the page view is sent after onCreate returns. Any exception
		// from sending is logged and not thrown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(mOmnitureAppMeasurement != null){
					try{
						Analytics.sendAnalyticsPageView(mOmnitureAppMeasurement, getAnalyticsPageName());
					}
					catch(Exception ex){
						Log.w(TAG, "did not send analytics page view");
					}
				}
			}
		});
	}
	/**
	 * Most subclasses won't need to override this method. The page name that is send in
	 * Omniture is based off of the class name.
	 */
	protected String getAnalyticsPageName() {
		return Analytics.getPageName(this.getClass());
	}
	/**
	 * This can/should be overriden for Activties that set their contentView dynamically.
	 */
	protected String getAnalyticsPageUrl() {
		// Returns an empty URL by default, which initAnalytics passes on as-is.
		return "";
	}
	/**
	 * This returns true in the base class always, but there are occasions where subclasses
	 * handle their own page metric stuff.
	 */
	protected boolean letBaseActivityHandleAnalytics() {
		return true;
	}
	
	/* ADS END */
	
	protected String getAdKeyword(){
		return AdContainer.getAdKeyword(this.getClass());
	}
	

	@Override
	public final Object onRetainNonConfigurationInstance() {
		NonConfigurationInstance nonConfig = new NonConfigurationInstance();
		nonConfig.subClassObject = getRetainNonConfigurationInstanceSubclass();
		nonConfig.retainedBitmaps = mImageManager.mRetainedBitmaps;
		return nonConfig;
	}
	/**
	 * If you want to send your own stuff along on a configuration change,
	 * override this method.
	 */
	public Object getRetainNonConfigurationInstanceSubclass(){
		return null;
	}

	
	@Override
	public Object getLastNonConfigurationInstance() {
		Object o = super.getLastNonConfigurationInstance();
		if(o != null && o instanceof NonConfigurationInstance){
			NonConfigurationInstance nonConfig = (NonConfigurationInstance)o;
			o = nonConfig.subClassObject;
		}
		return o;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_SHARE:
			dialog = new ShareSelectionDialog(this, mDialogShareUrl, mDialogShareText);
			break;
		case DIALOG_DL_FAILURE:
			dialog = downloadFailureDialog();
			break;
		case DIALOG_NO_NETWORK:
			dialog = noNetworkDialog();
			break;
		case DIALOG_SLOW_NETWORK:
			dialog = slowNetworkDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * removeDialog discards any cached share dialog, so onCreateDialog builds a new one with this
	 * URL and text. Without it, showDialog would reuse the first dialog's values.
	 */
	protected void displayShareDialog(String sUrl, String sText) {
		mDialogShareUrl = sUrl;
		mDialogShareText = sText;
		removeDialog(DIALOG_SHARE);
		showDialog(DIALOG_SHARE);
	}
	/**
	 * Also starts the 500 ms connectivity polling that closes this dialog once the network
	 * returns.
	 */
	protected void displayNetworkNotConnected(){
		showDialog(DIALOG_NO_NETWORK);
		startMonitoringForNetworkConnection();
	}
	/**
	 * Returns false without showing anything once the user has ticked the "don't remind" box.
	 */
	protected boolean displaySlowNetworkConnected(){
		boolean showing = false;
		if(shouldShowSlowNetworkDialog() == true){
			showDialog(DIALOG_SLOW_NETWORK);
			showing = true;
		}
		return showing;
	}
	 /**
	  * Created lazily. A Handler built without arguments binds to the looper of the thread that
	  * first calls this method.
	  */
	 public Handler getHandler(){
	    	if(mHandler == null){
	    		mHandler = new Handler();
	    	}
	    	return mHandler;
	 }
	
	
/**
 * Registered in onCreate and removed only in onDestroy, so broadcasts also arrive while the
 * activity is paused. The receiver checks mIsPaused itself for that reason.
 */
private void registerFeedDownloadReceiver() {
		
		mFeedDownloadReceiver = new FeedDownloadReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FeedDownloadService.BCAST_INTENT);
		registerReceiver(mFeedDownloadReceiver, intentFilter);
	}
/**
 * A RuntimeException from unregisterReceiver, such as one for a receiver that is not registered,
 * is only logged.
 */
private void unregisterFeedDownloadReceiver() {
	try{
			
		if(mFeedDownloadReceiver != null){
		unregisterReceiver(mFeedDownloadReceiver);
		}
		
	}
	catch(RuntimeException ex){
		Log.w(TAG, "unregister feed receiver failed.");
	}
}
/**
 * Turns a download broadcast into one of the feed hooks. A broadcast without extras is ignored.
 */
private class FeedDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	// A missing status reads as 0 from the Bundle.
        	int downloadStatus = bundle.getInt(FeedDownloadService.BCAST_EXTRA_STATUS);
        	
        	String feedUrl = bundle.getString(FeedDownloadService.BCAST_EXTRA_URL);

        	String feedXml;
        	
        	switch (downloadStatus) {
            	case FeedDownloadService.STATUS_SUCCESS:
            	// A stale cached feed counts as success; the hook still receives the status so it
            	// can tell the two cases apart.
            	case FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE:
                //We actually have a feed.
            		feedXml = bundle.getString(FeedDownloadService.BCAST_EXTRA_FEED);
                	onFeedDownloadSuccess(feedUrl, downloadStatus, feedXml);
                break;
            	// The feed was too large to send in the broadcast extras, so it is read back from
            	// the service cache by URL.
            	case FeedDownloadService.STATUS_SUCCESS_TOO_LARGE_TO_BCAST:
            		feedXml = FeedDownloadService.getCachedFeed(getApplicationContext(), feedUrl);
            		onFeedDownloadSuccess(feedUrl, downloadStatus, feedXml);
            		break;
            	default:
            		Log.i(TAG, "Feed Download Failed: " + feedUrl);
            		// A dialog appears only while in the foreground and at most once per 30 s
            		// app-wide. For example, failures at 0 s, 20 s and 31 s show dialogs at 0 s
            		// and 31 s only.
            		if(mIsPaused == false && shouldShowFailure(feedUrl) == true){
            			recordFailureDialogShown(); //prevent dialog from being posted multiple times
                		// When a subclass returns true from checkNetworkOnFailure, an offline
                		// device gets the no-network dialog and polling instead of the generic
                		// failure dialog.
                		if(checkNetworkOnFailure() == true){
		        			if(NetworkTools.isNetworkConnected(BaseActivity.this) == false){
		        				displayNetworkNotConnected();
		        			}
		        			else{
		        				showDialog(DIALOG_DL_FAILURE);
		        		}	
		        		}
		        		else{
		        			showDialog(DIALOG_DL_FAILURE);
		        		}
	        		
            		}
            		// The failure hook runs whether or not a dialog was shown.
            		onFeedDownloadFailure(feedUrl, downloadStatus);
                break;
        	}
        }
    }
}
/**
 * Returns false by default, so a throttled failure always shows DIALOG_DL_FAILURE.
 */
protected boolean checkNetworkOnFailure(){
	return false;
}

/**
 * Cannot be cancelled. Its only button finishes the activity, so a failed feed ends the screen.
 */
protected Dialog downloadFailureDialog(){
	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	alertDialog.setTitle(R.string.feed_download_error_title);
	alertDialog.setMessage(getString(R.string.feed_download_error_content));
	alertDialog.setCancelable(false);
	
	alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	});
	
	return alertDialog;
}
/**
 * Both Back and OK finish the activity only if the device is still offline. Otherwise the dialog
 * just closes and the screen stays.
 */
protected Dialog noNetworkDialog(){
	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	alertDialog.setTitle(R.string.no_network_title);
	alertDialog.setMessage(getString(R.string.no_network_message));
	
	alertDialog.setCancelable(true);
	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if(NetworkTools.isNetworkConnected(getApplicationContext()) == false){
				finish();
			}
		}
	});
	
	alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(NetworkTools.isNetworkConnected(getApplicationContext()) == false){
				finish();
			}
		}
	});
	
	return alertDialog;
}
/**
 * Layout built in code: a message and a "don't remind" checkbox that the cancel and OK handlers
 * read when the dialog closes.
 */
protected Dialog slowNetworkDialog(){

	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	alertDialog.setTitle(R.string.slow_network_title);
	
	LinearLayout layout = new LinearLayout(this);
	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	layout.setOrientation(LinearLayout.VERTICAL);
	
	TextView textView = new TextView(this);
	textView.setText(R.string.slow_network_message);
	layout.addView(textView);
	textView.setTextSize(16);
	
	final CheckBox checkBox = new CheckBox(this);
	checkBox.setText(R.string.slow_network_dont_remind);
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	// LayoutParams margins are in raw pixels, not dp.
	params.topMargin = 6;
	checkBox.setLayoutParams(params);
	
	checkBox.setTextSize(16);
	
	
	layout.addView(checkBox);
	
	// The four spacing values passed with the view are also pixels.
	alertDialog.setView(layout, 6, 6, 6, 6);
	alertDialog.setCancelable(true);
	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {

			if(NetworkTools.isNetworkConnected(getApplicationContext()) == false){
				finish();
			}
			else{
				// Only a ticked box writes to preferences, and it writes false. Nothing in this
				// dialog turns the reminder back on.
				if(checkBox.isChecked() == true){
					saveShowSlowConnection(false);
				}
				// Called only when the device is online, after the opt-out has been saved.
				onDismissNetworkDialog();
			}
		}
	});
	
	alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if(NetworkTools.isNetworkConnected(getApplicationContext()) == false){
				finish();
			}
			else{
				if(checkBox.isChecked() == true){
					saveShowSlowConnection(false);
				}
				onDismissNetworkDialog();
			}
			
		}
	});
			
	return alertDialog;
}
/**
 * commit writes synchronously on the calling thread.
 */
protected void saveShowSlowConnection(boolean show){
	SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(ACTIVITY_PREFS_SHOW_SLOW_DIALOG, show);
    editor.commit();

}

private boolean shouldShowSlowNetworkDialog(){
	SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
	// True when the key was never saved, so the dialog shows until the user opts out.
	return settings.getBoolean(ACTIVITY_PREFS_SHOW_SLOW_DIALOG, true); //Default show.	
}

/**
 * Reads the last dialog time from the shared preferences file; 0 means no dialog was ever
 * recorded.
 */
protected boolean shouldShowFailure(String feedUrl){
	boolean show = false;
	
	long now = System.currentTimeMillis();
	SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
	long lastFeedFailureTime = settings.getLong(ACTIVITY_PREFS_LAST_FAILURE_DIALOG, 0);
	
	if(lastFeedFailureTime == 0){
		show = true;
	}
	else if(now - lastFeedFailureTime > MINIMUM_TIME_BETWEEN_FAILURE_DIALOGS_MS){
		show = true;
	}
	
	
	return show;
}
/**
 * Called before the dialog is shown, so a second failure broadcast right behind the first finds a
 * fresh timestamp and is suppressed.
 */
protected void recordFailureDialogShown(){
	SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(ACTIVITY_PREFS_LAST_FAILURE_DIALOG, System.currentTimeMillis());
    editor.commit();
}
/**
 * Same lifetime as the feed receiver: registered in onCreate, removed in onDestroy.
 */
private void registerImageDownloadReceiver() {
	
	mImageDownloadReceiver = new ImageDownloadReceiver();
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction(ImageDownloadService.BCAST_INTENT);
	registerReceiver(mImageDownloadReceiver, intentFilter);
}

private void unregisterImageDownloadReceiver() {
	try{
		
		if(mImageDownloadReceiver != null){
			unregisterReceiver(mImageDownloadReceiver);
		}
	}
	catch(RuntimeException ex){
		Log.w(TAG, "unregister image receiver failed.");
	}
}
/**
 * Passes image results to the ImageManager first and to the subclass hooks only when no request
 * was waiting on that URL.
 */
private class ImageDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	int downloadStatus = bundle.getInt(ImageDownloadService.BCAST_EXTRA_STATUS);
        	
        	String imageUrl = bundle.getString(ImageDownloadService.BCAST_EXTRA_URL);
        	
        	String imagePath = bundle.getString(ImageDownloadService.BCAST_EXTRA_PATH);
 
        	
        	// the image manager gets the first chance to handle the download
        	if(mImageManager.handle(imageUrl, imagePath, downloadStatus) == false){
                	
	        	// Reached only for downloads with no waiting ImageRunnable. Any status other than
	        	// success goes to the failure hook.
	        	switch (downloadStatus) {
	        	case ImageDownloadService.STATUS_SUCCESS:
	                	onImageDownloadSuccess(imageUrl, downloadStatus, imagePath);
	                break;	
	        	default:
	        		Log.i(TAG, "Image Download Failedffff");
	        		onImageDownloadFailure(imageUrl, downloadStatus);

	            break;
	    	}
        	}
        }    
    }
}
public ImageManager getImageManager(){
	return mImageManager;
}

/**
 * showDialog throws BadTokenException once the window is gone. That exception is ignored, and any
 * other exception is only logged.
 */
protected void tryShowDialog(int id){
	try{
		showDialog(id);
	}
	catch(WindowManager.BadTokenException ex){
		// the window is gone, nothing to show the dialog on
	}
	catch(Exception ex){
		Log.w(TAG, "could not show dialog: " + id, ex);
	}
}
/**
 * dismissDialog throws IllegalArgumentException for an id that was never shown; that case is
 * ignored.
 */
protected void tryDismissDialog(int id){
	try{
		dismissDialog(id);
	}
	catch(IllegalArgumentException ex){
		// the dialog was never shown
	}
}
/**
 * Sets the bitmap on the image view of a list item, if that item is on screen.
 */
	public void setListItemBitmap(AdapterView<?> listView, int listViewPos, int imageViewId, Bitmap bitmap){
		setListItemBitmap(listView, listViewPos, imageViewId, bitmap, ImageView.ScaleType.MATRIX);
	}
	/**
	 * The list position is turned into a child index. With first visible position 10 and
	 * listViewPos 12, the index is 2. If the item is off screen the bitmap is not set.
	 */
	public void setListItemBitmap(AdapterView<?> listView, int listViewPos, int imageViewId, Bitmap bitmap, ImageView.ScaleType scaletype){
		  if(bitmap == null){
			    Log.i(TAG, "Null bitmap returned");
		  }
		  else
		  {
			  int firstPos = listView.getFirstVisiblePosition();
			  int wantedChild = listViewPos - firstPos;
			  if (wantedChild >= 0 && wantedChild <= listView.getChildCount()) {
				  //This means that the corresponding view is showing at the moment.
				  View v = listView.getChildAt(wantedChild);			  
				  if(v != null){
						ImageView image = (ImageView) v.findViewById(imageViewId);
						if(image != null){
							// MATRIX works as "leave the current scale type", which is what the
							// four-argument overload relies on.
							if(scaletype != ImageView.ScaleType.MATRIX){
							      image.setScaleType(scaletype);
							}
							image.setImageBitmap(bitmap);
							image.setVisibility(View.VISIBLE);

						}
				  }
				  else{
					  Log.w(TAG, "not target for bitmap");
				  }
			  }
		  }  
	}
	
	/**
	 * This seems to be a consistent implementation of the progress dialog
	 */
	protected void showProgress() {
		/* action bar */
    	setViewVisibility(R.id.progress, true);
	}
	/**
	 * Uses GONE, so a hidden progress view takes no layout space.
	 */
	protected void hideProgress() {
		/* action bar */
    	setViewVisibility(R.id.progress, false);
	}
	
	/**
	 * Does nothing when the current layout has no view with resId.
	 */
	private void setViewVisibility(int resId, boolean show) {
		
		View view = findViewById(resId);
		if (view != null) {
			if (show)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		}
	}
    /**
     * Called after a network dialog closes while the device is online; empty by default.
     */
    protected void onDismissNetworkDialog(){}
    
    public void setCustomTitle(BaseActivity baseActivity) {
    	setCustomTitle();
    }
    
    public void setCustomTitle() {
    	setCustomTitle(false);
    }
  /**
   * Picks the small or normal title layout and then finds action_bar_root in it. If that view is
   * absent, the getParent call throws a NullPointerException.
   */
  public void setCustomTitle(boolean smallTitle) {

	  if(smallTitle)
	    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_sm_title);
	  else 
		  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar);
	
    	ViewGroup actionBarRoot = (ViewGroup) findViewById(R.id.action_bar_root);
    	// The parent is the window's title container. Its padding is cleared and its height is set
    	// to the action bar's own height.
    	ViewGroup parent = (ViewGroup) actionBarRoot.getParent();
    	parent.setPadding(0, 0, 0, 0);
    	parent.setMinimumHeight(actionBarRoot.getLayoutParams().height);
    	parent.getLayoutParams().height = actionBarRoot.getLayoutParams().height;
    	
    	parent.setBackgroundColor(Color.GREEN);
    	Display display = getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	// 32 dp converted to pixels; at density 1.5 this gives 48 px.
    	int height = (int) (32 * getResources().getDisplayMetrics().density);

    	// Both views are measured with the exact display width and this height.
    	parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    	
    	MainApplication theApp = (MainApplication) this.getApplication();
		// The application supplies the drawable, so every screen shows the same title background.
		parent.setBackgroundDrawable(theApp.getActionBarDrawable());
    	

    	actionBarRoot.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    	
    	TextView actionBarText = (TextView) findViewById(R.id.action_bar_text);
    	actionBarText.setText(getTitle());

    	// Buttons are added by subclasses that override populateActionButtons, usually with views
    	// from createActionBarButton.
    	populateActionButtons(actionBarRoot);
    	}
    protected void populateActionButtons(ViewGroup actionBar) {
		
	}
    /**
     * Final. Inflates without a parent, so the caller must add the returned view to the action
     * bar.
     */
    protected final View createActionBarButton(int type) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View button;
		switch (type) {
		
		case ACTION_BUTTON_SEARCH:
			button = inflater.inflate(R.layout.action_bar_button_search, null);
			break;
		case ACTION_BUTTON_SHARE:
			button = inflater.inflate(R.layout.action_bar_button_share, null);
			break;
		
		default:
			throw new RuntimeException("Unknown action bar button");
		}
		return button;
	}

/**
 * Re-posts itself every 500 ms until the device is online, then dismisses the no-network dialog
 * and calls the hook. Polling stops for good once the activity pauses.
 */
protected void startMonitoringForNetworkConnection() {
	
	getHandler().postDelayed(new Runnable() {
		
		@Override
		public void run() {
			
			if (NetworkTools.isNetworkConnected(getApplicationContext()) == true) {
				dismissDialog(DIALOG_NO_NETWORK);
				onDismissNetworkDialog();
			}
			else if(mIsPaused == false){
				startMonitoringForNetworkConnection();
				}
			
		}
	}, 500); // half a sec delay
}

	/**
	 * Decodes the bitmap of an ImageRunnable off the main thread and reports back to its queue.
	 */
	static class DecodeImageTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * A weak reference, so a running task does not keep the decode queue alive; the
		 * constructor replaces the empty reference.
		 */
		private WeakReference<ImageManager.DecodeQueue> mQueue = new WeakReference<ImageManager.DecodeQueue>(null);
		protected ImageManager.ImageRunnable mImageRunnable;

		public DecodeImageTask(ImageManager.DecodeQueue queue, ImageManager.ImageRunnable runnable) {
			mQueue = new WeakReference<ImageManager.DecodeQueue>(queue);
			mImageRunnable = runnable;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs on a background thread and decodes, resized if the runnable has a target size.
			return mImageRunnable.getResizedBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// the runnable's getBitmap() hands out this decode instead of decoding again
			mImageRunnable.mBitmap = result;
			ImageManager.DecodeQueue queue = mQueue.get();
			if(queue != null){
				// Lets the queue run the runnable and start the next task.
				queue.decodeFinished(this);
			}
		}
	}

	/**
	 * Finds a bitmap for each request, in this order: kept from this instance, kept from the
	 * previous one, disk cache, then a download whose broadcast comes back through handle.
	 */
	public static class ImageManager {
		private DecodeQueue mDecodeQueue;
		/**
		 * Maps a remote URL to every runnable waiting for its download. Each new request adds to
		 * the list and asks the service again.
		 */
		private HashMap<String, ArrayList<ImageRunnable>> mOpenRunnableRequests = new HashMap<String, ArrayList<ImageRunnable>>();
		/**
		 * Filled by retainBitmap and passed to the next instance on a configuration change.
		 */
		private HashMap<String, Bitmap> mRetainedBitmaps = new HashMap<String, Bitmap>();
		/**
		 * The previous instance's map, cleared at the first onPause.
		 */
		private HashMap<String, Bitmap> mOldRetainedBitmaps = new HashMap<String, Bitmap>();
		private final BitmapFactory.Options defaultOptions = new BitmapFactory.Options();
		private BaseActivity mActivity;

		public ImageManager(BaseActivity baseActivity) {
			mActivity = baseActivity;
		}

		public void getImage(String remoteUrl, ImageRunnable runnable) {
			if(TextUtils.isEmpty(remoteUrl)){
				Log.w(TAG, "tried to download empty image url");
			}
			else{
				String localUrl = ImageDownloadService.getLocalPath(mActivity, remoteUrl);
				// A kept bitmap is removed from its map when handed out, so it serves only one
				// request.
				if(mRetainedBitmaps.containsKey(remoteUrl)){
					runnable.mBitmap = mRetainedBitmaps.remove(remoteUrl);
					runnable.setUrls(localUrl, remoteUrl);
					runRunnable(runnable);
				}
				else if(mOldRetainedBitmaps.containsKey(remoteUrl)){
					runnable.mBitmap = mOldRetainedBitmaps.remove(remoteUrl);
					runnable.setUrls(localUrl, remoteUrl);
					runRunnable(runnable);
				}
				else if(ImageDownloadService.isCacheOk(mActivity, remoteUrl)){
					runnable.setUrls(localUrl, remoteUrl);
					if(runnable.decodeInBackground){
						decodeInBackground(runnable);
					}
					else if(runnable.decodeNow){
						runRunnable(runnable);
					}
					else{
						postRunnable(runnable);
					}
				}
				else{
					// not cached yet, wait for the download broadcast
					ArrayList<ImageRunnable> runnableList = mOpenRunnableRequests.get(remoteUrl);
					if(runnableList == null){
						runnableList = new ArrayList<ImageRunnable>();
					}
					runnableList.add(runnable);
					mOpenRunnableRequests.put(remoteUrl, runnableList);
					// A runnable built with MAIN_IMAGE_ON_SCREEN asks the service for a priority
					// download.
					if(runnable.mIsPriorityDownload){
						ImageDownloadService.downloadImage(mActivity, remoteUrl, true);
					}
					else{
						ImageDownloadService.downloadImage(mActivity, remoteUrl);
					}
				}
			}
		}

		/**
		 * The decode queue is created on the first background decode.
		 */
		private void decodeInBackground(ImageRunnable runnable) {
			if(mDecodeQueue == null){
				mDecodeQueue = new DecodeQueue();
			}
			mDecodeQueue.add(runnable);
		}

		/**
		 * getBitmap decodes now if the runnable has no bitmap yet. The entry is keyed by remote
		 * URL, so a later getImage for the same URL gets it back.
		 */
		public void retainBitmap(ImageRunnable runnable) {
			Bitmap bitmap = runnable.getBitmap();
			mRetainedBitmaps.put(runnable.getRemoteUrl(), bitmap);
			checkRetainedBitmaps();
		}

		public void clearUnusedRetainedBitmaps() {
			mOldRetainedBitmaps.clear();
		}

		private void checkRetainedBitmaps() {
		}

		/**
		 * Only runnables still waiting for a download are reached here. Runnables already posted
		 * or queued for decode are not in this map.
		 */
		private void onDestroy() {
			Collection<ArrayList<ImageRunnable>> runnableLists = mOpenRunnableRequests.values();
			for(ArrayList<ImageRunnable> runnables : runnableLists){
				for(ImageRunnable runnable : runnables){
					runnable.cancel();
				}
			}
			mOpenRunnableRequests.clear();
		}

		/**
		 * Removes the waiting list, so each broadcast resolves its requests once. Every runnable
		 * gets the status and paths and is then run or queued, even on failure, so run() must
		 * check failed(). Returns false when nothing was waiting.
		 */
		public boolean handle(String url, String localUrl, int statusCode) {
			ArrayList<ImageRunnable> runnables = mOpenRunnableRequests.remove(url);
			boolean handled;
			if(runnables != null){
				for(ImageRunnable runnable : runnables){
					runnable.mStatusCode = statusCode;
					runnable.setUrls(localUrl, url);
					if(runnable.decodeInBackground){
						decodeInBackground(runnable);
						continue;
					}
					// runRunnable skips runnables that were canceled.
					runRunnable(runnable);
				}
				handled = true;
			}
			else{
				handled = false;
			}
			return handled;
		}

		private void postRunnable(ImageRunnable runnable) {
			mActivity.getHandler().post(runnable);
		}

		private void runRunnable(ImageRunnable runnable) {
			if(!runnable.isCanceled()){
				runnable.run();
			}
		}

		/**
		 * Checks only that the file exists, not that it decodes.
		 */
		public boolean isLocalImageAvailable(String remoteUrl) {
			String localUrl = ImageDownloadService.getLocalPath(mActivity, remoteUrl);
			File file = new File(localUrl);
			return file.exists();
		}

		public Bitmap getLocalImage(String remoteUrl) {
			return getLocalImage(remoteUrl, defaultOptions);
		}

		/**
		 * Returns null when the file is missing or cannot be decoded, and also when decoding runs
		 * out of memory.
		 */
		public Bitmap getLocalImage(String remoteUrl, BitmapFactory.Options options) {
			String localUrl = ImageDownloadService.getLocalPath(mActivity, remoteUrl);
			Bitmap bitmap = null;
			try{
				bitmap = BitmapFactory.decodeFile(localUrl, options);
			}
			catch(OutOfMemoryError e){
				Log.w(TAG, "could not decode bitmap");
			}
			return bitmap;
		}

		/**
		 * Decodes one runnable at a time; queued runnables for the same file are run together.
		 */
		private class DecodeQueue {
			/**
			 * At most one decode runs at a time; null means the queue is idle.
			 */
			private DecodeImageTask mRunningTask;
			Queue<ImageRunnable> mQueue = new LinkedList<ImageRunnable>();

			public void add(ImageRunnable runnable) {
				mQueue.add(runnable);
				tryRunNext();
			}

			/**
			 * Starts the head of the queue only when no task is running; poll removes it from the
			 * queue.
			 */
			private void tryRunNext() {
				if(mRunningTask == null){
					ImageRunnable runnable = mQueue.poll();
					if(runnable != null){
						DecodeImageTask nextTask = new DecodeImageTask(this, runnable);
						mRunningTask = nextTask;
						// The empty argument array is ignored, because doInBackground takes its
						// work from the runnable.
						nextTask.execute(new String[0]);
					}
				}
			}

			/**
			 * Cancels the running task and empties the queue. A cancelled AsyncTask gets
			 * onCancelled instead of onPostExecute, so decodeFinished is not reached for it.
			 */
			public void cancelAll() {
				mRunningTask.cancel(true);
				mRunningTask = null;
				mQueue.clear();
			}

			public void decodeFinished(DecodeImageTask task) {
				// The identity check ignores results from a task that is no longer the current
				// one.
				if(mRunningTask == task){
					// The decoded bitmap is already in mBitmap, so this runnable's getBitmap
					// returns without decoding again.
					mRunningTask.mImageRunnable.run();
					LinkedList<ImageRunnable> toRemove = new LinkedList<ImageRunnable>();
					// Queued runnables for the same local file run now as well, but without a
					// decoded bitmap, so their own getBitmap decodes on this thread. Example: with
					// queue [C(file1), B(file2)], when A(file1) finishes, C runs and B starts.
					for(ImageRunnable otherRunnable : mQueue){
						if(TextUtils.equals(otherRunnable.getLocalUrl(), mRunningTask.mImageRunnable.getLocalUrl())){
							otherRunnable.run();
							toRemove.add(otherRunnable);
						}
					}
					// Removed after the loop, because removing during iteration would throw
					// ConcurrentModificationException.
					mQueue.removeAll(toRemove);
					mRunningTask = null;
					tryRunNext();
				}
				else{
					Log.w(TAG, "decode finished on unexpected task");
				}
			}
		}

		public static abstract class ImageRunnable implements Runnable {
			/**
			 * Separate bits that can be combined with OR; for example DECODE_IN_BACKGROUND |
			 * MAIN_IMAGE_ON_SCREEN gives 257.
			 */
			public static final int DECODE_IN_BACKGROUND = 1;
			public static final int DECODE_NOW_IF_DOWNLOADED = 16;
			public static final int MAIN_IMAGE_ON_SCREEN = 256;
			public static final int NO_FLAGS = 0;
			private Bitmap mBitmap;
			private String mLocalUrl;
			private String mUrl;
			private boolean decodeNow = false;
			private boolean mIsCanceled = false;
			/**
			 * Defaults to success, so a cache hit that never goes through handle reports success.
			 */
			public int mStatusCode = ImageDownloadService.STATUS_SUCCESS;
			private boolean mIsPriorityDownload = false;
			private final BitmapFactory.Options defaultOptions = new BitmapFactory.Options();
			/**
			 * Zero means no target size; getResizedBitmap then decodes at full size.
			 */
			private int mWidth = 0;
			private int mHeight = 0;
			private boolean decodeInBackground;

			/**
			 * No flags: a cached image is posted to the handler instead of decoded in the
			 * background or run at once.
			 */
			public ImageRunnable() {
			}

			public ImageRunnable(int flags, int width, int height) {
				if((flags & DECODE_IN_BACKGROUND) != 0){
					decodeInBackground = true;
				}
				if((flags & DECODE_NOW_IF_DOWNLOADED) != 0){
					decodeNow = true;
				}
				if((flags & MAIN_IMAGE_ON_SCREEN) != 0){
					mIsPriorityDownload = true;
				}
				// A width or height that is zero or negative is ignored and stays 0.
				if(width > 0){
					mWidth = width;
				}
				if(height > 0){
					mHeight = height;
				}
			}

			public ImageRunnable(int flags) {
				this(flags, 0, 0);
			}

			/**
			 * Private, but ImageManager can call it because it encloses this class.
			 */
			private void setUrls(String localUrl, String remoteUrl) {
				mLocalUrl = localUrl;
				mUrl = remoteUrl;
			}

			public void cancel() {
				mIsCanceled = true;
			}

			public boolean isCanceled() {
				return mIsCanceled;
			}

			public String getRemoteUrl() {
				// Returns an empty string, not null, before setUrls has run.
				return mUrl == null ? "" : mUrl;
			}

			public String getLocalUrl() {
				return mLocalUrl == null ? "" : mLocalUrl;
			}

			/**
			 * True for any status other than success, as copied in by ImageManager.handle.
			 */
			protected boolean failed() {
				return mStatusCode != ImageDownloadService.STATUS_SUCCESS;
			}

			protected Bitmap getBitmap() {
				return getBitmap(null);
			}

			/**
			 * The first decode is cached in mBitmap and returned on later calls, whatever options
			 * those calls pass.
			 */
			public Bitmap getBitmap(BitmapFactory.Options options) {
				if(options == null){
					options = defaultOptions;
				}
				if(mBitmap != null){
					return mBitmap;
				}
				try{
					mBitmap = BitmapFactory.decodeFile(mLocalUrl, options);
					// A null result means the file could not be decoded. It is deleted and null is
					// returned, with no second attempt.
					if(mBitmap == null){
						// the cached file can't be decoded, drop it
						Log.i(TAG, "Deleting cached file: " + mUrl + " ---- " + mLocalUrl);
						ImageDownloadService.deleteCachedFile(mLocalUrl);
						return null;
					}
				}
				catch(OutOfMemoryError e){
					// After an OutOfMemoryError the method asks for garbage collection once and
					// tries a second decode.
					Log.w(TAG, "low memory on bitmap decode " + options.outWidth + "x" + options.outHeight);
					mBitmap = null;
				}
				try{
					if(mBitmap == null){
						// one more try after freeing memory
						System.gc();
						mBitmap = BitmapFactory.decodeFile(mLocalUrl, options);
					}
				}
				catch(OutOfMemoryError e){
					Log.w(TAG, "low memory");
				}
				return mBitmap;
			}

			public Bitmap getResizedBitmap() {
				// Resizes only when both target dimensions are set; otherwise it decodes at full
				// size through getBitmap.
				return mHeight > 0 && mWidth > 0 ? getResizedBitmap(mWidth, mHeight) : getBitmap();
			}

			/**
			 * Three steps: read the image size only, decode with a power-of-two sample size, then
			 * scale to fit. Example: 1600x1200 into 200x200 gives ratios 8 and 6, a target of
			 * 200x150 and sample size 8.
			 */
			public Bitmap getResizedBitmap(int maxWidth, int maxHeight) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try{
					BitmapFactory.decodeFile(mLocalUrl, options);
				}
				catch(OutOfMemoryError e){
					Log.w(TAG, "could not decode bitmap");
					System.gc();
					return null;
				}
				Bitmap resizedBitmap;
				// The size fields stay -1 when the size-only read fails, and the method then
				// returns null.
				if(options.outHeight != -1 && options.outWidth != -1){
					// fit inside maxWidth x maxHeight, keeping the aspect ratio
					double widthRatio = (double) options.outWidth / maxWidth;
					double heightRatio = (double) options.outHeight / maxHeight;
					double targetWidth;
					double targetHeight;
					if(widthRatio > heightRatio){
						targetWidth = maxWidth;
						targetHeight = options.outHeight / widthRatio;
					}
					else{
						targetHeight = maxHeight;
						targetWidth = options.outWidth / heightRatio;
					}
					// The checks run from 2 up to 8, so the largest passing sample size wins. The
					// sampled image stays at least as large as the target, so the last step only
					// shrinks it.
					if(targetWidth <= options.outWidth / 2 && targetHeight <= options.outHeight / 2){
						Log.v("bitmap", "decoding half size");
						options.inSampleSize = 2;
					}
					if(targetWidth <= options.outWidth / 4 && targetHeight <= options.outHeight / 4){
						Log.v("bitmap", "decoding quarter size");
						options.inSampleSize = 4;
					}
					if(targetWidth <= options.outWidth / 8 && targetHeight <= options.outHeight / 8){
						Log.v("bitmap", "decoding eighth size");
						options.inSampleSize = 8;
					}
					options.inJustDecodeBounds = false;
					Bitmap fullBitmap = null;
					try{
						fullBitmap = BitmapFactory.decodeFile(mLocalUrl, options);
					}
					catch(OutOfMemoryError e){
						Log.w(TAG, "could not decode file", e);
					}
					if(fullBitmap != null){
						// The target is truncated to whole pixels; for example 150.9 becomes 150.
						int scaledWidth = (int) targetWidth;
						int scaledHeight = (int) targetHeight;
						try{
							resizedBitmap = Bitmap.createScaledBitmap(fullBitmap, scaledWidth, scaledHeight, true);
						}
						catch(Exception e){
							Log.w(TAG, "could not scale bitmap", e);
							// If scaling fails, the sampled bitmap is returned unscaled.
							resizedBitmap = fullBitmap;
							return resizedBitmap;
						}
						// a decode already at the target size comes back as the same bitmap
						if(resizedBitmap != fullBitmap){
							// Frees the sampled intermediate bitmap once the scaled copy exists.
							fullBitmap.recycle();
						}
					}
					else{
						// The sampled decode failed, so null is returned.
						resizedBitmap = fullBitmap;
					}
				}
				else{
					resizedBitmap = null;
				}
				return resizedBitmap;
			}
		}

		/**
		 * Callbacks keyed by remote URL for three events: a bitmap is ready, a local file is
		 * ready, or getting the local file failed.
		 */
		public interface ImageManagerListener {
			void onBitmapAvailable(String remoteUrl, Bitmap bitmap);

			void onLocalUrlAvailable(String remoteUrl, String localUrl);

			void onLocalUrlFailed(String remoteUrl);
		}
	}

}
