/*
 * Hosts an artist's screen as an ActivityGroup: it asks FeedDownloadService for the artist feed,
 * receives the result broadcast in an inner receiver, parses it into mArtistFeed, and then swaps
 * child activities (about, photos, videos, twitter) into the main view area as nav-bar buttons are
 * pressed. mArtistFeed doubles as a loaded flag: nav clicks do nothing until it is set, and later
 * success broadcasts are dropped once it is. The subscribe button opens dialogs instead of a
 * child; they restore the previous selection from mLastButtonId and refresh the button icon from
 * AirshipManager's state. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ixravia.oneohsix.artist;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.Analytics;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.urbanairship.AirshipManager;
import com.omniture.AppMeasurement;

public class ArtistActivityGroup extends ActivityGroup {

	/*
	 * Static Variables
	 */
	private static final String TAG = ArtistActivityGroup.class.getSimpleName();

	// intent parameters
	public static final String PARAM_FEED_URL = ArtistActivityGroup.class.getCanonicalName() + ".feedUrl";
	public static final String PARAM_ARTIST_NAME = ArtistActivityGroup.class.getCanonicalName() + ".name";

	// activity ids for child activities
	private static final String ACTIVITY_ID_ABOUT = "About";
	/**
	 * Ids under which LocalActivityManager keeps each child; each nav target always uses the same
	 * id.
	 */
	private static final String ACTIVITY_ID_PHOTOS = "Photos";
	private static final String ACTIVITY_ID_VIDEOS = "Videos";
	private static final String ACTIVITY_ID_TWITTER = "Twitter";
	static final String ACTIVITY_ID_SPLASH = "Splash";

	// dialog ids
	private static final int DIALOG_CONFIRM_SUBSCRIPTION = 100;
	private static final int DIALOG_ACK_SUBSCRIPTION = 101;
	private static final int DIALOG_REPEAT_SUBSCRIPTION = 102;
	private static final int DIALOG_DL_FAILURE = 103;

	/*
	 * Instance Variables
	 */
	private LinearLayout mLayoutNavBar;
	private TextView mArtistName;
	private View mMainView;
	private ImageView mSwoopImage;
	private ProgressBar mIndeterminateProgress;
	/**
	 * Null until the first matching download parses; also read as the "feed loaded" flag.
	 */
	private ArtistFeed mArtistFeed;
	private FeedDownloadReceiver mFeedDownloadReceiver;
	private String mFeedUrl;

	/**
	 * Set in onPause and cleared in onResume; the receiver reads it so the failure dialog is not
	 * shown while the screen is paused.
	 */
	private boolean mIsPaused = false;
	/**
	 * Last selected nav button other than subscribe; 0 means none, and setButtonPressed then
	 * disables nothing.
	 */
	private int mLastButtonId = 0;

	/*
	 * Activity Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_artist_group);

		mMainView = findViewById(R.id.artist_main_view);
		mLayoutNavBar = (LinearLayout) findViewById(R.id.artist_layout_nav_bar);
		mIndeterminateProgress = (ProgressBar) findViewById(R.id.artist_group_progress);
		mArtistName = (TextView) findViewById(R.id.artist_about_name);
		mSwoopImage = (ImageView) findViewById(R.id.artist_bottom_swoop);

		// Registered before the download starts, so the completion broadcast cannot arrive before
		// there is a receiver.
		registerFeedDownloadReceiver();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String artistName = extras.getString(PARAM_ARTIST_NAME);
			mArtistName.setText(artistName);

			mFeedUrl = extras.getString(PARAM_FEED_URL);
			if (!mFeedUrl.startsWith("http")) {
				mFeedUrl = "http://" + mFeedUrl;
			}

			// The result does not come back from this call; it arrives later as a broadcast
			// handled by FeedDownloadReceiver.
			FeedDownloadService.downloadFeed(this, mFeedUrl, ArtistFeed.CACHE_LIFETIME, 100000, 2, 500, false, false);
		} else {
			Log.i(TAG, "No extras provided.");
			// With no extras there is no feed to load, so the screen closes.
			finish();
		}
		
		// Analytics
        Handler handler = new Handler();
        // Posted to this thread's queue, so analytics setup runs after onCreate returns instead of
        // delaying it.
        handler.post(new Runnable(){
			@Override
			public void run() {
				AppMeasurement aMeasurement = Analytics.initOmniture(getApplication(), null, Analytics.getPageName(ArtistActivityGroup.this.getClass()), "");
				Analytics.sendAnalyticsPageView(aMeasurement, Analytics.getPageName(ArtistActivityGroup.this.getClass()));
				}   	
			});
		// End Analytics
	}

	@Override
	protected void onResume() {
		mIsPaused = false;

		super.onResume();

		// Recomputed on each resume so the icon matches the current subscription state whenever
		// the screen comes back.
		setSubscribeButtonImage();
	}

	private void setSubscribeButtonImage() {
		Button b = (Button) findViewById(R.id.artist_button_subscribe);
		Drawable image = null;

		// The subscribed icon needs a parsed feed, a non-null artist and a subscription in
		// AirshipManager; before the feed loads the plain icon is shown.
		if (mArtistFeed != null && mArtistFeed.artist != null && AirshipManager.isSubscribedToArtist(mArtistFeed.artist)) {
			image = getResources().getDrawable(R.drawable.artist_rss_button_subscribed);
		} else {
			image = getResources().getDrawable(R.drawable.artist_rss_button);
		}

		// The icon goes in the bottom compound-drawable slot, replacing any earlier one.
		b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
	}

	@Override
	protected void onPause() {
		mIsPaused = true;

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterFeedDownloadReceiver();
		super.onDestroy();
	}

	void startChildActivity(String activityId, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The window is null when the manager starts nothing, and then the current main view
		// stays.
		Window window = getLocalActivityManager().startActivity(activityId, intent);
		if (window != null) {
			replaceMainView(window.getDecorView());
		}
	}

	private void replaceMainView(View v) {
		// The new view takes the old view's index in the same parent, so it keeps its place among
		// its siblings; mMainView then points at it so the next swap removes it.
		ViewGroup parent = (ViewGroup) mMainView.getParent();
		int index = parent.indexOfChild(mMainView);
		parent.removeView(mMainView);
		parent.addView(v, index);
		mMainView = v;
	}

	protected void onFeedDownloadSuccess(String url, int status, String feed) {
		// The callback should not be processed more than once
		if ((mArtistFeed == null) && (mFeedUrl.equals(url))) {
			// The receiver gets every FeedDownloadService broadcast, so results for other URLs
			// must be ignored here.
			try {
				// If parsing throws, mArtistFeed stays null and the catch shows the failure
				// dialog.
				mArtistFeed = new ArtistFeed(feed);

				// Once the feed exists, the nav bar and swoop appear and the progress bar and name
				// header go away.
				mLayoutNavBar.setVisibility(View.VISIBLE);
				mSwoopImage.setVisibility(View.VISIBLE);
				mIndeterminateProgress.setVisibility(View.GONE);
				mArtistName.setVisibility(View.GONE);

				Intent intent = new Intent(ArtistActivityGroup.this, ArtistAboutActivity.class);
				intent.putExtra(ArtistAboutActivity.PARAM_FEED_URL, mFeedUrl);
				startChildActivity(ACTIVITY_ID_ABOUT, intent);
				// About is the first child shown, so its button is marked as selected.
				setButtonPressed(R.id.artist_button_about);

				// Redone now that the artist name is known.
				setSubscribeButtonImage();
			} catch (Exception e) {
				showDialog(DIALOG_DL_FAILURE);
				Log.e(TAG, "parse error", e);
			}
		}
	}

	public void onNavButtonClick(View v) {
		// Before the feed is parsed, clicks change neither the child nor the selection.
		if (mArtistFeed == null) {
			Log.d(TAG, "Feed not parsed yet");
		} else {
			int buttonId = v.getId();

			switch (buttonId) {
			case R.id.artist_button_photos: {
				Intent intent = new Intent(this, ArtistPhotoActivity.class);
				intent.putExtra(ArtistPhotoActivity.PARAM_FEED_URL, mFeedUrl);
				startChildActivity(ACTIVITY_ID_PHOTOS, intent);
				break;
			}

			case R.id.artist_button_videos: {
				Intent intent = new Intent(this, ArtistVideoActivity.class);
				intent.putExtra(ArtistVideoActivity.PARAM_FEED_URL, mFeedUrl);
				startChildActivity(ACTIVITY_ID_VIDEOS, intent);
				break;
			}

			case R.id.artist_button_about: {
				Intent intent = new Intent(this, ArtistAboutActivity.class);
				intent.putExtra(ArtistAboutActivity.PARAM_FEED_URL, mFeedUrl);
				startChildActivity(ACTIVITY_ID_ABOUT, intent);
				break;
			}

			case R.id.artist_button_twitter: {
				Intent intent = new Intent(this, ArtistTwitterActivity.class);
				intent.putExtra(ArtistTwitterActivity.PARAM_SCREEN_NAME, mArtistFeed.twitter);
				intent.putExtra(ArtistTwitterActivity.PARAM_FEED_URL, mFeedUrl);
				startChildActivity(ACTIVITY_ID_TWITTER, intent);
				break;
			}

			case R.id.artist_button_subscribe: {
				// Without an artist name, nothing opens, but the subscribe button is still marked
				// pressed below.
				if (mArtistFeed != null && !TextUtils.isEmpty(mArtistFeed.artist)) {
					if (AirshipManager.isSubscribedToArtist(mArtistFeed.artist)) {
						showDialog(DIALOG_REPEAT_SUBSCRIPTION);
					} else {
						showDialog(DIALOG_CONFIRM_SUBSCRIPTION);
					}
				}
				break;
			}

			default:
				break;
			}

			// Runs for every id, subscribe included. Subscribe stays disabled while its dialog is
			// open, but mLastButtonId is kept so the dialog handlers can restore the earlier
			// selection.
			setButtonPressed(buttonId);
		}
	}

	private void setButtonPressed(int id) {
		// Re-enables every Button in the nav bar, so afterwards only id is disabled; disabled is
		// how a button shows it is selected.
		for (int ii = 0; ii < mLayoutNavBar.getChildCount(); ii++) {
			if (mLayoutNavBar.getChildAt(ii) instanceof Button) {
				mLayoutNavBar.getChildAt(ii).setEnabled(true);
			}
		}

		// An id of 0 leaves every button enabled.
		if (id != 0) {
			findViewById(id).setEnabled(false);
		}

		// prevent selection saving for subscribe button
		if (id != R.id.artist_button_subscribe) {
			mLastButtonId = id;
		}
	}

	/*
	 * Alert Dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Unknown ids fall back to the superclass.
		switch (id) {
		case DIALOG_CONFIRM_SUBSCRIPTION:
			dialog = confirmSubscriptionDialog();
			break;

		case DIALOG_ACK_SUBSCRIPTION:
			dialog = ackSubscriptionDialog();
			break;

		case DIALOG_REPEAT_SUBSCRIPTION:
			dialog = repeatSubscriptionDialog();
			break;

		case DIALOG_DL_FAILURE:
			dialog = downloadFailureDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	public Dialog confirmSubscriptionDialog() {
		String artistName = "";
		// Falls back to an empty name when the feed or artist is missing.
		if ((mArtistFeed != null) && (!(TextUtils.isEmpty(mArtistFeed.artist)))) {
			artistName = mArtistFeed.artist;
		}
		// A final copy is needed for use inside the listener.
		final String _artistName = artistName;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ua_confirm_artist_subscription, artistName)).setTitle(R.string.ua_guest_notification).setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Subscribes, shows the acknowledgement and refreshes the icon; the
						// earlier selection is restored when that acknowledgement is dismissed.
						dialog.cancel();
						AirshipManager.subscribeArtist(_artistName);
						showDialog(DIALOG_ACK_SUBSCRIPTION);
						setSubscribeButtonImage();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Declining restores the earlier selection, which re-enables subscribe.
						setButtonPressed(mLastButtonId);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setButtonPressed(mLastButtonId);
					}
				});

		AlertDialog alert = builder.create();

		return alert;
	}

	// clear the selected button
	void clearSelectedButton() {
		// Passing the subscribe id enables every other nav button, disables subscribe and leaves
		// mLastButtonId unchanged.
		setButtonPressed(R.id.artist_button_subscribe);
	}

	public Dialog ackSubscriptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ua_ack_artist_subscription).setTitle(R.string.ua_guest_notification).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setButtonPressed(mLastButtonId);
				setSubscribeButtonImage();
			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	public Dialog repeatSubscriptionDialog() {
		// Android builds a managed dialog once per id, so the name captured here is reused each
		// time it is shown again.
		final String artistName = mArtistFeed.artist;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ua_repeat_artist_subscription).setTitle(R.string.ua_guest_notification)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setButtonPressed(mLastButtonId);
					}
				}).setNegativeButton(R.string.unsubscribe, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Unsubscribes, restores the earlier selection and switches the icon back.
						AirshipManager.unsubscribeArtist(artistName);
						setButtonPressed(mLastButtonId);
						setSubscribeButtonImage();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setButtonPressed(mLastButtonId);
					}
				});

		AlertDialog alert = builder.create();

		return alert;
	}

	/*
	 * Feed Download Support
	 */

	// receive notifications of download completion
	private class FeedDownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				int status = extras.getInt(FeedDownloadService.BCAST_EXTRA_STATUS);
				String url = extras.getString(FeedDownloadService.BCAST_EXTRA_URL);
				String feed = extras.getString(FeedDownloadService.BCAST_EXTRA_FEED);

				switch (status) {
				case FeedDownloadService.STATUS_SUCCESS:
				case FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE:
					onFeedDownloadSuccess(url, status, feed);
					break;

				// feed is taken from the cache
				case FeedDownloadService.STATUS_SUCCESS_TOO_LARGE_TO_BCAST:
					onFeedDownloadSuccess(url, status, FeedDownloadService.getCachedFeed(getApplicationContext(), url));
					break;

				default:
					Log.i(TAG, "Feed Download Failed");
					// Only this screen's own feed, while not yet loaded, shows the dialog.
					// onFeedDownloadFailure is still called when the dialog is suppressed.
					if (!mIsPaused && mArtistFeed == null && TextUtils.equals(mFeedUrl, url)) {
						showDialog(DIALOG_DL_FAILURE);
					}
					onFeedDownloadFailure(url, status);
					break;
				}
			}
		}
	}

	/**
	 * Empty hook; the failure dialog itself is handled in the receiver.
	 */
	protected void onFeedDownloadFailure(String url, int status) {
	}

	// handle the download failure scenario
	protected Dialog downloadFailureDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.feed_download_error_title);
		alertDialog.setMessage(getString(R.string.feed_download_error_content));
		// Not cancelable, so OK is the only way out, and it closes the screen.
		alertDialog.setCancelable(false);
		alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		return alertDialog;
	}

	private void registerFeedDownloadReceiver() {
		mFeedDownloadReceiver = new FeedDownloadReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction(FeedDownloadService.BCAST_INTENT);
		// Only FeedDownloadService.BCAST_INTENT is accepted, but that covers results for every
		// URL.
		registerReceiver(mFeedDownloadReceiver, f);
	}

	private void unregisterFeedDownloadReceiver() {
		// A RuntimeException from unregistering is logged rather than thrown, so onDestroy still
		// reaches super.
		try {
			if (mFeedDownloadReceiver != null) {
				unregisterReceiver(mFeedDownloadReceiver);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "unregister feed receiver failed.");
		}
	}
}
