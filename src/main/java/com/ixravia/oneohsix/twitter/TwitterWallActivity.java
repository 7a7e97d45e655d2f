/*
 * Hosts the tweet wall. It starts a background update service, listens for that service's
 * broadcasts, reads newly stored tweets from a content provider, and hands them to the wall view
 * in capped batches for each feed type. A drawer lets the user compose a tweet, which is posted
 * through a separate activity. The drawer is prefilled with the current trending topic from a
 * parameters feed, or with a reply mention. Bubble positions, the photo manager and the parameter
 * feed survive configuration changes as a retained object, while the drawer's open state goes
 * through the saved-instance bundle.
 */
package com.ixravia.oneohsix.twitter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class TwitterWallActivity extends BaseActivity implements TwitterWallView.BubbleItemProvider, TwitterWallView.TweetWallListener {
	private static final String TAG = "TwitterWallActivity;";
	/**
	 * The close animation delays its fade by half the move time, so with these values it fades
	 * from 150 ms to 300 ms and ends together with the 300 ms slide.
	 */
	private static final long DRAWER_FADE_ANIM_DURATION_MS = 150L;
	private static final long DRAWER_MOVE_ANIM_DURATION_MS = 300L;
	/**
	 * Request codes let onActivityResult tell a posted tweet apart from a return from the tweet
	 * detail screen.
	 */
	private static final int REQ_CODE_POST_TWEET = 1000;
	private static final int REQ_SHOW_TWEET = 500;
	private static final String SAVED_DRAWER_OPEN = "drawer_open";
	public static final String EXTRA_POSTED_TWEET = "extra_posted_tweet";
	public static final String EXTRA_REPLY_TWEET = "extra_reply_tweet";

	private TwitterWallView mWall;
	private AnimationSet mOpenDrawerAnim;
	private AnimationSet mCloseDrawerAnim;
	/**
	 * Set only by openTwitterDrawerDirect and cleared only by closeTwitterDrawer. The open and
	 * close methods, the back key and the options menu all check it.
	 */
	private boolean mDrawerIsOpen = false;

	private TextView mCharsLeft;
	private EditText mTweetBox;
	private ImageButton mTweetButton;

	/**
	 * Holds the splash view until the wall first displays tweets, then becomes null. The receiver
	 * uses it to decide whether a download failure is still worth a dialog.
	 */
	private ViewGroup mSplashFrame;

	private TextView mTxtTodayTopic;
	private ViewGroup mOpenDrawer;
	private ViewGroup mCloseDrawer;

	/**
	 * Stays null until the parameters feed downloads and parses; while null, updateTrendingTopic
	 * requests it again.
	 */
	private TwitterParamFeed mParamFeed;
	/**
	 * Created once in setupTwitterService; a non-null value stops later resumes from registering
	 * twice or restarting the service.
	 */
	private UpdateListener mUpdateListener;

	private TwitterPhotoManager mPhotoManager;

	/**
	 * Set when the tweet detail screen is launched and cleared on any activity result, so extra
	 * taps before returning open nothing.
	 */
	private boolean mLoadingTweet = false;
	/**
	 * State kept across a configuration change by getRetainNonConfigurationInstanceSubclass and
	 * read back in onCreate.
	 */
	private class NonConfigurationInstance {
		public TreeMap<Integer, TwitterWallView.BubbleItem> locationMap;
		TwitterPhotoManager photoManager;
		TwitterParamFeed paramFeed;
	}

	/**
	 * Per-feed load bookkeeping. The newest id starts at Long.MIN_VALUE so the first "_id>" query
	 * matches every row, the oldest starts at Long.MAX_VALUE so Math.min takes the first real id,
	 * and the date starts at the epoch so any tweet date replaces it.
	 */
	private class TypeValues {
		long firstNewTweetInDb = Long.MIN_VALUE;
		long newestLoadedTweet = Long.MIN_VALUE;
		long oldestLoadedTweet = Long.MAX_VALUE;
		Date newestTweet = new Date(0L);
	}
	private TypeValues mPublicValues = new TypeValues();
	private TypeValues mCelebrityValues = new TypeValues();

	private final int NUMBER_TWEETS_TO_LOAD = 300;
	private class UpdateListener extends BroadcastReceiver {
		private String TAG = TwitterWallActivity.TAG + ".UpdateListener";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");
			// A failure shows a dialog only while the splash is still on screen; once tweets have
			// appeared, failures are ignored. Otherwise a broadcast carrying a feed type triggers
			// a load.
			if (mSplashFrame != null && mSplashFrame.isShown() && intent.hasExtra(BetTwitterService.BCAST_EXTRA_FAILURE)) {
				showDialog(DIALOG_DL_FAILURE);
			}
			else if (intent.hasExtra(BetTwitterService.BCAST_EXTRA_FEED_TYPE)) {
				Log.d(TAG, "Feed " + intent.getIntExtra(BetTwitterService.BCAST_EXTRA_FEED_TYPE, 0)  + " starting at " + intent.getLongExtra(BetTwitterService.BCAST_EXTRA_FIRST_NEW_TWEET_ID, 0L));
				// A missing type or first-id extra reads as 0.
				int type = intent.getIntExtra(BetTwitterService.BCAST_EXTRA_FEED_TYPE, 0);
				long firstNewTweetId = intent.getLongExtra(BetTwitterService.BCAST_EXTRA_FIRST_NEW_TWEET_ID, 0L);
				processNewTweets(firstNewTweetId, type);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_twitter_wall);

		// The flag is restored before setupUI, which reopens the drawer without animation when it
		// is set.
		if (savedInstanceState != null) {
			mDrawerIsOpen = savedInstanceState.getBoolean(SAVED_DRAWER_OPEN, false);
		}

		// After a configuration change the photo manager and parameter feed are reused. On a fresh
		// start only a new photo manager is made, and the feed is fetched on resume.
		NonConfigurationInstance nonConfig = (NonConfigurationInstance)getLastNonConfigurationInstance();
		if (nonConfig != null) {
			mPhotoManager = nonConfig.photoManager;
			mParamFeed = nonConfig.paramFeed;
		}
		else {
			mPhotoManager = new TwitterPhotoManager(this);
		}
		setupUI(nonConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver and service are set up first; updating the topic may start the parameters
		// download.
		setupTwitterService();
		updateTrendingTopic();
		updateCharsLeft();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_DRAWER_OPEN, mDrawerIsOpen);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reply delivered to the running activity prefills the drawer with the author's mention.
		if (intent.hasExtra(EXTRA_REPLY_TWEET)) {
			Tweet tweet = (Tweet)intent.getSerializableExtra(EXTRA_REPLY_TWEET);
			showReply(tweet);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results act: the detail screen may return a tweet to reply to, and the posting
		// screen returns the posted tweet, which the wall shows at once.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQ_SHOW_TWEET:
				if (data.hasExtra(EXTRA_REPLY_TWEET)) {
					Tweet tweet = (Tweet)data.getSerializableExtra(EXTRA_REPLY_TWEET);
					showReply(tweet);
				}
				break;
			case REQ_CODE_POST_TWEET:
				Tweet tweet = (Tweet)data.getSerializableExtra(EXTRA_POSTED_TWEET);
				mWall.showUserPostedTweet(tweet);
				break;
			}
		}
		// Cleared for every result, including a cancel, so tweets can be opened again.
		mLoadingTweet  = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wall's listener is detached before the wall is destroyed, so its callbacks no longer
		// reach this activity.
		mWall.setTweetWallListener(null);
		mWall.onDestroy();
		mPhotoManager.onDestroy();
		// The service is paused only when the activity is really finishing, not when it is
		// recreated for a configuration change.
		if (isFinishing()) {
			pauseTwitterService();
		}
		unregisterReceiver(mUpdateListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.twitter, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adding a tweet from the menu is disabled while the drawer is already open.
		menu.findItem(R.id.menu_add_tweet).setEnabled(!mDrawerIsOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_add_tweet:
			if (!mDrawerIsOpen) {
				updateTrendingTopic();
				openTwitterDrawer();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public Object getRetainNonConfigurationInstanceSubclass() {
		// locationMap stays null when there is no wall; setupUI then passes that null to
		// setLocationMapping.
		NonConfigurationInstance nonConfig = new NonConfigurationInstance();
		if (mWall != null) {
			nonConfig.locationMap = mWall.getLocationMapping();
		}
		if (mPhotoManager != null) {
			nonConfig.photoManager = mPhotoManager;
		}
		nonConfig.paramFeed = mParamFeed;
		return nonConfig;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, and only leaves the screen when the drawer is closed.
		if (mDrawerIsOpen) {
			closeTwitterDrawer();
		}
		else {
			super.onBackPressed();
		}
	}

	private void setupUI(NonConfigurationInstance nonConfig) {
		mCharsLeft = (TextView) this.findViewById(R.id.twall_drawer_txt_chars_left);
		mTweetButton = (ImageButton) this.findViewById(R.id.twall_drawer_btn_tweet);

		mTweetBox = (EditText)this.findViewById(R.id.twall_drawer_edit);
		// Returns false for every key, so key events keep their default handling.
		mTweetBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				}
				return false;
			}
		});

		// Recounts the remaining characters on every text change.
		mTweetBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCharsLeft();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
		// The keyboard's send action posts exactly like the tweet button.
		mTweetBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onTweetDrawerTweet(v);
					handled = true;
				}
				return handled;
			}
		});

		mOpenDrawer = (ViewGroup)this.findViewById(R.id.twall_drawer);
		mCloseDrawer = (ViewGroup)this.findViewById(R.id.twall_closed_drawer);

		mWall  = (TwitterWallView)this.findViewById(R.id.twall_twitter_wall);
		// Bubble positions from the previous instance are restored before the listener and photo
		// manager are attached.
		if (nonConfig != null) {
			mWall.setLocationMapping(nonConfig.locationMap);
		}
		mWall.setTweetWallListener(this);
		mWall.setPhotoManager(mPhotoManager);

		mSplashFrame = (ViewGroup)this.findViewById(R.id.twall_splash);

		Button button = (Button)this.findViewById(R.id.twall_btn_add_tweet);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWall.displayNewBubble();
			}
		});

		mTxtTodayTopic = (TextView)this.findViewById(R.id.twall_closed_drawer_txt_subtitle);

		// Recreated with the drawer open: it is shown directly, with no slide animation.
		if (mDrawerIsOpen) {
			openTwitterDrawerDirect();
		}
	}

	private void updateCharsLeft() {
		// With a 140-character limit, 150 typed characters give -10 and disable the button, while
		// exactly 140 gives 0 and keeps it enabled.
		int left = 140 - mTweetBox.getText().length();
		mCharsLeft.setText(Integer.toString(left) + " characters left");
		mTweetButton.setEnabled(left >= 0);
	}

	private void setupTwitterService() {
		// The public and celebrity feed URLs come from the config and are passed to the service as
		// start extras.
		if (mUpdateListener == null) {
			mUpdateListener = new UpdateListener();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BetTwitterService.BCAST_INTENT);
			this.registerReceiver(mUpdateListener, intentFilter);

			Intent serviceIntent = new Intent(this, BetTwitterService.class);
			serviceIntent.putExtra(BetTwitterService.PARAM_PUBLIC_URL, ConfigFeed.getUrl(this, "BETTwitterFeedURL"));
			serviceIntent.putExtra(BetTwitterService.PARAM_CELEBRITY_URL, ConfigFeed.getUrl(this, "BETTwitterCelebrityFeedURL"));

			startService(serviceIntent);
		}

	}

	private void pauseTwitterService() {
		// The pause request is sent as a start command carrying a message extra, for the service
		// to act on.
		Intent intent = new Intent(this, BetTwitterService.class);
		intent.putExtra(BetTwitterService.PARAM_UPDATE_MSG, BetTwitterService.UpdateThread.MSG_PAUSE);
		startService(intent);
	}

	@Override
	public void onDisplayingTweets() {
		removeProgress();
	}

	private void removeProgress() {
		// Runs once: later calls find the field null and do nothing, and the null also silences
		// the receiver's failure dialog.
		if (mSplashFrame != null) {
			mSplashFrame.setVisibility(View.INVISIBLE);
			ViewGroup group = (ViewGroup)this.findViewById(R.id.layoutRoot);
			group.removeViewInLayout(mSplashFrame);
			mSplashFrame = null;
		}
	}

	/////////// twitter drawer
	public void onClosedDrawerClick(View view) {
		updateTrendingTopic();
		openTwitterDrawer();
	}

	public void onTweetDrawerTweet(View view) {
		// The text is copied into the intent before closeTwitterDrawer empties the box.
		String message = mTweetBox.getText().toString();
		Intent intent = new Intent(this, TwitterActivity.class);
		intent.putExtra(TwitterActivity.EXTRA_TWITTER_MESSAGE, message);
		startActivityForResult(intent, REQ_CODE_POST_TWEET);
		closeTwitterDrawer();
	}

	public void onTweetDrawerCancel(View view) {
		closeTwitterDrawer();
	}

	public void onTweetDrawerClose(View view) {
		closeTwitterDrawer();
	}

	private void showReply(Tweet tweet) {
		// Replaces any draft with the mention; opening the drawer then places the cursor after it.
		mTweetBox.setText("@" + tweet.getUserName() + " ");
		openTwitterDrawer();
	}

	private void openTwitterDrawerDirect() {
		// Shows the keyboard, focuses the box and puts the cursor at the end of the text.
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(mTweetBox, 0);

		mDrawerIsOpen = true;
		mOpenDrawer.setVisibility(View.VISIBLE);
		mTweetBox.requestFocus();
		mTweetBox.setSelection(mTweetBox.getText().length());
	}

	private void openTwitterDrawer() {
		// Ads are hidden even when the drawer is already open.
		showAds(false);
		if (!mDrawerIsOpen) {
			openTwitterDrawerDirect();

			// Built once, on the first open, from the heights measured at that moment. For
			// example, 400 px open minus 100 px closed makes the drawer slide down from 300 px
			// above. Later opens reuse that distance.
			if (mOpenDrawerAnim == null) {
				int distance = mOpenDrawer.getMeasuredHeight() - mCloseDrawer.getMeasuredHeight();

				mOpenDrawerAnim = new AnimationSet(true);
				AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
				fade.setDuration(DRAWER_FADE_ANIM_DURATION_MS);
				mOpenDrawerAnim.addAnimation(fade);

				TranslateAnimation open = new TranslateAnimation(0, 0, -distance, 0);
				open.setDuration(DRAWER_MOVE_ANIM_DURATION_MS);
				mOpenDrawerAnim.addAnimation(open);

				mOpenDrawerAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Focus and cursor position are set again once the slide finishes.
						mTweetBox.requestFocus();
						mTweetBox.setSelection(mTweetBox.getText().length());
					}
				});
			}
			mOpenDrawer.startAnimation(mOpenDrawerAnim);
		}
	}

	private void closeTwitterDrawer() {
		if (mDrawerIsOpen) {
			// Emptying the box lets updateTrendingTopic refill it with the topic the next time the
			// drawer opens.
			mTweetBox.clearComposingText();
			mTweetBox.setText("");

			showAds(true);
			mDrawerIsOpen = false;
			// The drawer is marked invisible right away, and the close animation is then started
			// on it.
			mOpenDrawer.setVisibility(View.INVISIBLE);

			InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(mTweetBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Built once; it slides up by the same measured distance while fading out in the
			// second half of the move.
			if (mCloseDrawerAnim == null) {
				int distance = mOpenDrawer.getMeasuredHeight() - mCloseDrawer.getMeasuredHeight();


				mCloseDrawerAnim = new AnimationSet(true);
				AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
				fade.setDuration(DRAWER_FADE_ANIM_DURATION_MS);
				fade.setStartOffset(DRAWER_MOVE_ANIM_DURATION_MS/2);
				mCloseDrawerAnim.addAnimation(fade);

				TranslateAnimation open = new TranslateAnimation(0, 0, 0, -distance);
				open.setDuration(DRAWER_MOVE_ANIM_DURATION_MS);
				mCloseDrawerAnim.addAnimation(open);
			}
			mOpenDrawer.startAnimation(mCloseDrawerAnim);
		}
	}

	///// TwitterWallListener
	@Override
	public void onTweetClicked(TwitterWallView.BubbleView view) {
		// Prevents a second launch while a tweet screen is already opening.
		if (!mLoadingTweet) {
			Intent intent = new Intent(this, TwitterTweetActivity.class);

			Tweet tweet = (Tweet)view.getTag(R.id.tag_bubble);
			// The local photo URI is passed only when the photo has already been downloaded;
			// otherwise the extra is left out.
			if (mPhotoManager.isDownloaded(tweet.getPhotoUrl())) {
				String userPhotoUri = mPhotoManager.getLocalUri(tweet.getPhotoUrl());
				intent.putExtra(TwitterTweetActivity.EXTRA_PHOTO_URI, userPhotoUri);
			}
			intent.putExtra(TwitterTweetActivity.EXTRA_TWEET, tweet);

			startActivityForResult(intent, REQ_SHOW_TWEET);
			mLoadingTweet = true;
			// Closing the drawer also discards any draft.
			closeTwitterDrawer();
		}
	}

	@Override
	public boolean onNeedMoreBubbles(boolean isForCelebrities) {
		// Always reports that no extra bubbles are supplied.
		return false;
	}

	//// FeedDownloadService methods
	@Override
	protected void onFeedDownloadSuccess(String feedUrl, int feedRequestId, String data) {
		// Only results whose URL starts with the parameters feed URL are handled; other downloads
		// are ignored.
		if (feedUrl.startsWith(ConfigFeed.getUrl(this, "BETTwitterFeedParametersURL")) ) {
			try {
				mParamFeed = new TwitterParamFeed(data);
			} catch (Exception e) {
				// On a parse failure the previous mParamFeed is kept, and the parameters are not
				// asked for again until the next resume.
				Log.e(TAG, "parse error", e);
				return;
			}
			// The newly parsed feed is shown in the drawer subtitle and draft.
			updateTrendingTopic();
		}
	}

	private void updateTrendingTopic() {
		// With a feed, a non-empty topic is shown, and an empty box is prefilled with a fixed
		// mention plus the topic as a hashtag and a trailing space. Without a feed, a download is
		// requested, and its success calls back here.
		if (mParamFeed != null) {
			String topic = mParamFeed.getCurrentTopic();
			if (!TextUtils.isEmpty(topic)) {
				mTxtTodayTopic.setText(this.getString(R.string.twitter_wall_todays_tt, topic));
				mTxtTodayTopic.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(mTweetBox.getText())) {
					mTweetBox.setText("@106andpark #" + topic + " ");
				}
			}
			else {
				mTxtTodayTopic.setVisibility(View.GONE);
			}
		}
		else {
			FeedDownloadService.downloadFeed(this, ConfigFeed.getUrl(this, "BETTwitterFeedParametersURL"));
		}


	}

	@Override
	protected void onFeedDownloadFailure(String feedUrl, int feedRequestId) {
	}

	/**
	 * Records the id of the first new tweet for the given feed type (1 = public,
	 * 2 = celebrity) and loads the new tweets onto the wall.
	 *
	 * @param firstNewTweetId id of the first new tweet in the database
	 * @param type the feed type
	 */
	public void processNewTweets(long firstNewTweetId, int type) {
		// Any other type leaves both first-id values unchanged but still loads.
		if (type == BetTwitterService.FEED_TYPE_PUBLIC) {
			mPublicValues.firstNewTweetInDb = firstNewTweetId;
		} else if (type == BetTwitterService.FEED_TYPE_CELEBRITY){
			mCelebrityValues.firstNewTweetInDb = firstNewTweetId;
		}


		loadNewBubbles(type);
	}

	private void loadNewBubbles(int type) {
		// Every type except celebrity uses the public bookkeeping.
		TypeValues vals = mPublicValues;
		if (type == BetTwitterService.FEED_TYPE_CELEBRITY) {
			vals = mCelebrityValues;
		}
		String typeSelection = " AND type = " + type;
		// Only rows newer than the newest loaded id, newest first. For example, with 120 loaded
		// and rows 121 to 125 stored, the cursor yields 125 down to 121. The newest id becomes 125
		// and the oldest becomes min(previous, 121).
		String selection = "_id>" + vals.newestLoadedTweet;
		Cursor newestTweetsCursor = this.getContentResolver().query(BetTwitterProvider.Tweets.CONTENT_URI,
				null, selection + typeSelection, null, "_id DESC");
		if (newestTweetsCursor != null && newestTweetsCursor.moveToFirst()) {
			ArrayList<TwitterWallView.BubbleItem> newTweets = new ArrayList<TwitterWallView.BubbleItem>();
			// With 450 new rows, only the 300 newest are read; the next query starts above the new
			// newest id, so the other 150 are not read by later loads.
			int numberToLoad = Math.min(NUMBER_TWEETS_TO_LOAD, newestTweetsCursor.getCount());
			Log.d(TAG, "loading " +  numberToLoad + " new tweets.");
			for (int i = 0; i < numberToLoad; i++) {
				Tweet bubble = new Tweet(newestTweetsCursor);
				newTweets.add(bubble);
				if (i == 0){
					vals.newestLoadedTweet  = bubble.getId();
				}
				if (i == numberToLoad-1){
					vals.oldestLoadedTweet = Math.min(vals.oldestLoadedTweet, bubble.getId());
				}
				// The latest tweet date is tracked and only used for logging here.
				if (bubble.getDate().after(vals.newestTweet)) {
					vals.newestTweet  = bubble.getDate();
				}
				newestTweetsCursor.moveToNext();
			}

			if (type == BetTwitterService.FEED_TYPE_PUBLIC) {
				mWall.addPublicItems(newTweets);
				Log.d(TAG, "newest public tweet loaded: " + vals.newestTweet.toLocaleString());
			}
			else if (type == BetTwitterService.FEED_TYPE_CELEBRITY){
				Log.d(TAG, "newest celeb tweet loaded: " + vals.newestTweet.toLocaleString());
				mWall.addCelebrityItems(newTweets);
			}
		}
		// The cursor is closed whether or not it returned rows.
		if (newestTweetsCursor != null) {
			newestTweetsCursor.close();
		}

		// Trimming runs after every load attempt, including empty ones.
		trimOldOnesOffLoadedList();
	}

	private void trimOldOnesOffLoadedList() {
		// Nothing is trimmed here.
	}
}
