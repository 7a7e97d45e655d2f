/*
 * Posts a message or a retweet to Twitter through twitter4j, signing the user in first. onResume
 * starts the flow: start() reads a stored token and either checks it with tryLogin or shows the
 * sign-in dialog, whose button saves the user name and runs tryInitialLogin to trade user name and
 * password for a new token. Both login paths hand a client to doPost, which calls doRetweet when a
 * Tweet extra was given and doPostMessage otherwise. Each network step runs in an AsyncTask held
 * in mTask, whose onPostExecute clears mTask and shows the next dialog. Success shows a toast,
 * then starts a full-screen ad activity and finishes.
 */
package com.ixravia.oneohsix.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.AdFrequency;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends BaseActivity {

	private static final String TAG = "TwitterActivity";

	/**
	 * Intent extra holding a serialized Tweet; when present the activity retweets it instead of
	 * posting the EXTRA_TWITTER_MESSAGE text.
	 */
	public static final String EXTRA_RETWEET = "twitter_retweet";

	/**
	 * Key, in the PREFS_NAME preferences file, of the access token secret; PREF_TOKEN and
	 * PREF_USERNAME live in the same file, and clearLogin removes all three.
	 */
	private static final String PREF_SECRET = "twitter_secret";

	private static final String PREFS_NAME = "TwitterPrefsFile";

	/**
	 * Codes passed to getToastText to pick the success message; they are separate from the dialog
	 * ids and the TWITTER_* result codes.
	 */
	protected static final int RETWEET_OK = 2;

	protected static final int TWEET_OK = 1;

	/**
	 * Request code checked by onActivityResult, which finishes the activity when a result arrives
	 * for it.
	 */
	private static final int REQ_CODE_AD = 600;

	private static final String PREF_USERNAME = "twitter_username";

	private static final String PREF_TOKEN = "twitter_token";

	/**
	 * Returned by getConsumerSecret and getConsumerKey; subclasses can override those protected
	 * getters to supply other app credentials.
	 */
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the two login ids share one
	 * layout, DIALOG_LOGIN_RETRY adding an error line.
	 */
	private static final int DIALOG_RATE_LIMIT = 5;

	private static final int DIALOG_TRY_LATER = 4;

	private static final int DIALOG_POSTING = 3;

	private static final int DIALOG_AUTHENTICATING = 2;

	private static final int DIALOG_LOGIN_RETRY = 1;

	private static final int DIALOG_LOGIN = 0;

	public static final String TWITTER_LOGIN_DIALOG_LAYOUT_ID = "twitter_login_layout_id";
	
	public static final String EXTRA_TWITTER_MESSAGE = "twitter_message";

	/**
	 * Set only by a finished login task; onResume treats a non-null client as signed in and does
	 * not start again.
	 */
	protected Twitter mTwitter = null;

	/**
	 * Password from the sign-in dialog, passed to tryInitialLogin's task; it is not written to
	 * preferences.
	 */
	protected String mUserPass;

	/**
	 * Result of updateStatus, written on the background thread and read by setResult after a
	 * successful post.
	 */
	protected twitter4j.Status mStatus;

	/**
	 * Token and secret from preferences or from a fresh sign-in; doRetweet and doPostMessage
	 * reapply them when the client has no access token.
	 */
	private String mToken;

	private String mTokenSecret;

	/**
	 * Set after handing off to the ad activity; onResume checks it together with isFinishing.
	 */
	private boolean mShowingAd;

	/**
	 * Layout inflated for the sign-in dialogs; it must contain edit_userName, edit_password and
	 * txt_error views.
	 */
	private int mTwitterLoginLayoutId = R.layout.dialog_twitter_login;

	private String mUserName;

	/**
	 * The latest background task, or null; each onPostExecute resets it, and onDestroy and the
	 * progress dialogs' cancel listener cancel it.
	 */
	private AsyncTask<?, ?, ?> mTask;

	private Tweet mReTweet;

	private String mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Either extra may be absent: a null mReTweet means a plain post, and a null message then
		// makes doPostMessage finish without posting.
		mMessage = intent.getStringExtra(EXTRA_TWITTER_MESSAGE);
		mReTweet = (Tweet) intent.getSerializableExtra(EXTRA_RETWEET);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing() || !mShowingAd) {
			// Starts the login flow only while no client exists and no task is running, so coming
			// back to the activity mid-task does not start a second login.
			if (mTwitter == null && mTask == null) {
				start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for the ad request closes this activity.
		if (requestCode == REQ_CODE_AD) {
			finish();
		}
	}

	private void start() {
		// Check for credentials
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mToken = settings.getString(PREF_TOKEN, null);
		mTokenSecret = settings.getString(PREF_SECRET, null);
		// The user name defaults to empty; it pre-fills the sign-in dialog.
		mUserName = settings.getString(PREF_USERNAME, "");
		// An empty token counts as missing, which covers the empty strings clearAccessToken writes
		// before each fresh sign-in.
		if (mToken == null || mToken.length() == 0) {
			// Either no credentials have been stored yet, or they've been
			// cleared
			// Display a dialog to enter the credentials
			showDialog(DIALOG_LOGIN);
		} else {
			// Blindly attempt to authenticate with stored credentials
			showDialog(DIALOG_AUTHENTICATING);
			tryLogin(mToken, mTokenSecret);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no follow-on
			// dialog is shown on the destroyed activity.
			mTask.cancel(true);
		}
	}

	/**
	 * This listener gets called when one of the progress dialogs is
	 * cancelled. It cancels any running task and finishes the activity.
	 */
	private DialogInterface.OnCancelListener mCancelDialogListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mTask != null) {
				mTask.cancel(true);
			}
			TwitterActivity.this.finish();
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Android calls this once per id and caches the dialog until removeDialog, so values set
		// here, such as the pre-filled user name, reflect the state when the id is first shown.
		switch (id) {
		case DIALOG_LOGIN_RETRY:
		case DIALOG_LOGIN:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(mTwitterLoginLayoutId, (ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle(R.string.twitter_signin_prompt);
			builder.setPositiveButton(R.string.twitter_btn_login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText e = (EditText) layout.findViewById(R.id.edit_password);
					// Both fields are read when the button is pressed, and the user name is saved
					// before the sign-in attempt, so it is kept even when that attempt fails.
					mUserPass = e.getText().toString();
					e = (EditText) layout.findViewById(R.id.edit_userName);
					mUserName = e.getText().toString();
					saveUserName(mUserName);
					dialog.dismiss();
					tryInitialLogin();
				}
			});

			// Backing out of the sign-in dialog ends the activity, as nothing can be posted
			// without a login.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			EditText e = (EditText) layout.findViewById(R.id.edit_userName);
			e.setText(mUserName);

			TextView t = (TextView) layout.findViewById(R.id.txt_error);
			// Only the retry variant shows the error line; DIALOG_LOGIN hides it with GONE so it
			// takes no space.
			if (id == DIALOG_LOGIN_RETRY) {
				t.setVisibility(View.VISIBLE);
				t.setText(R.string.twitter_login_failure_try_again);
			} else {
				t.setVisibility(View.GONE);
			}
			dialog = builder.create();
			break;
		case DIALOG_AUTHENTICATING:
			// Indeterminate progress; cancelling it runs mCancelDialogListener, which stops the
			// task and finishes.
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.twitter_authenticating), true);
			dialog.setOnCancelListener(mCancelDialogListener);
			dialog.setCancelable(true);
			break;
		case DIALOG_POSTING:
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.twitter_posting), true);
			dialog.setOnCancelListener(mCancelDialogListener);
			dialog.setCancelable(true);
			break;
		// Shown for network and unknown errors; its only button finishes the activity.
		case DIALOG_TRY_LATER:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.twitter_login_failure_wait).setCancelable(true)
					.setPositiveButton(R.string.twitter_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TwitterActivity.this.finish();
						}
					});
			dialog = b.create();
			break;
		// Shown when a post fails with status 403; its button also finishes the activity.
		case DIALOG_RATE_LIMIT:
			b = new AlertDialog.Builder(this);
			b.setMessage(R.string.twitter_login_failure_rate).setCancelable(true)
					.setPositiveButton(R.string.twitter_btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TwitterActivity.this.finish();
						}
					});
			dialog = b.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	protected String getConsumerKey() {
		return CONSUMER_KEY;
	}

	protected String getConsumerSecret() {
		return CONSUMER_SECRET;
	}

	/**
	 * Result codes returned by the background tasks; analyzeTwitterException produces the three
	 * error values.
	 */
	private static final int TWITTER_NO_ERROR = 0;

	private static final int TWITTER_ERROR_CREDENTIALS = 100;

	private static final int TWITTER_ERROR_NETWORK = 101;

	private static final int TWITTER_ERROR_RATE_LIMIT = 102;

	/**
	 * Maps a twitter exception to an error code: network issues and unknown
	 * causes give TWITTER_ERROR_NETWORK, status 403 gives
	 * TWITTER_ERROR_RATE_LIMIT, status 401 or -1 gives
	 * TWITTER_ERROR_CREDENTIALS.
	 */
	protected Integer analyzeTwitterException(TwitterException e) {
		Log.d(TAG, "twitter exception", e);
		int statusCode = e.getStatusCode();
		Integer error;
		// Checked first, so a network-caused exception maps to TWITTER_ERROR_NETWORK whatever its
		// status code.
		if (e.isCausedByNetworkIssue()) {
			Log.v(TAG, "twitter exception: newtork issue");
			error = new Integer(TWITTER_ERROR_NETWORK);
		} else if (statusCode == 403) {
			Log.v(TAG, "twitter exception: rate limit");
			error = new Integer(TWITTER_ERROR_RATE_LIMIT);
		} else if (statusCode == 401 || statusCode == -1) {
			Log.v(TAG, "twitter exception: credentials");
			error = new Integer(TWITTER_ERROR_CREDENTIALS);
		} else {
			Log.v(TAG, "twitter exception: unknown cause");
			error = new Integer(TWITTER_ERROR_NETWORK);
		}
		return error;
	}

	/**
	 * Writes with commit, which blocks until stored; it is called from the sign-in button on the
	 * UI thread.
	 */
	private void saveUserName(String username) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_USERNAME, username);
		editor.commit();
	}
	
	private void clearUserName() {
		saveUserName("");
	}

	private void saveAccessToken(String token, String tokenSecret) {
		// Store access token
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TOKEN, token);
		editor.putString(PREF_SECRET, tokenSecret);
		editor.commit();
	}
	
	/**
	 * Writes empty strings rather than removing the keys; start and hasLogin both treat an empty
	 * token as no login.
	 */
	private void clearAccessToken() {
		saveAccessToken("", "");
	}

	protected void tryInitialLogin() {
		// Do authenticate with given credentials and ask for new token
		showDialog(DIALOG_AUTHENTICATING);
		if (mTask != null) {
			Log.w(TAG, "a twitter task already was running!");
		}
		// The task receives mUserName and mUserPass as they are at execute time, as params[0] and
		// params[1].
		mTask = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				String userName = params[0];
				String password = params[1];
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setOAuthConsumerKey(getConsumerKey());
				cb.setOAuthConsumerSecret(getConsumerSecret());
				cb.setUser(userName);
				cb.setPassword(password);
				
				// The old token is cleared before the request, so if this sign-in fails the next
				// start() shows the login dialog instead of retrying stale credentials.
				clearAccessToken();

				Configuration conf = cb.build();

				Twitter twitter = new TwitterFactory(conf).getInstance();
				Object o;
				try {
					// Trades the user name and password for an access token; a null token or
					// either half missing is treated as bad credentials.
					AccessToken accessToken = twitter.getOAuthAccessToken(userName, password);
					if (accessToken == null || accessToken.getToken() == null
							|| accessToken.getTokenSecret() == null) {
						o = new Integer(TwitterActivity.TWITTER_ERROR_CREDENTIALS);
					} else {
						twitter.setOAuthAccessToken(accessToken);
						o = twitter;

						// Stored in fields and preferences so later posts and the next launch can
						// use the new token.
						mToken = accessToken.getToken();
						mTokenSecret = accessToken.getTokenSecret();
						saveAccessToken(accessToken.getToken(), accessToken.getTokenSecret());
					}
				} catch (TwitterException e) {
					o = analyzeTwitterException(e);
				}

				return o;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Cleared first so the task started by doPost is not logged as overlapping this
				// one.
				mTask = null;
				if (!isCancelled()) {
					if (result instanceof Twitter) {
						mTwitter = (Twitter) result;
						doPost();
					} else {
						removeDialog(DIALOG_AUTHENTICATING);
						Integer error = (Integer) result;
						// Only a credentials error offers another sign-in; network and rate-limit
						// errors both end at DIALOG_TRY_LATER here.
						if (error == TwitterActivity.TWITTER_ERROR_CREDENTIALS) {
							showDialog(DIALOG_LOGIN_RETRY);
						} else {
							showDialog(DIALOG_TRY_LATER);
						}
					}
				}
			}

		}.execute(mUserName, mUserPass);
	}

	private void tryLogin(String token, String tokenSecret) {
		// Do a test login using stored credentials
		showDialog(DIALOG_AUTHENTICATING);
		if (mTask != null) {
			Log.w(TAG, "a login task already was running!");
		}
		mTask = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				String token = params[0];
				String tokenSecret = params[1];
				// Built from the default configuration plus the consumer pair and stored token; no
				// password is involved.
				TwitterFactory factory = new TwitterFactory();
				Twitter twitter = factory.getInstance();
				twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
				twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
				try {
					// An authenticated call used to check that the stored token still works; an
					// IllegalStateException is only logged and the client is still returned.
					twitter.getScreenName();
				} catch (IllegalStateException e) {
					Log.d(TAG, "illegal state", e);
				} catch (TwitterException e) {
					return analyzeTwitterException(e);
				}
				return twitter;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				mTask = null;
				if (!isCancelled()) {
					if (result instanceof Twitter) {
						mTwitter = (Twitter) result;
						doPost();
					} else {
						removeDialog(DIALOG_AUTHENTICATING);
						Integer error = (Integer) result;
						if (error == TwitterActivity.TWITTER_ERROR_CREDENTIALS) {
							showDialog(DIALOG_LOGIN_RETRY);
						} else {
							showDialog(DIALOG_TRY_LATER);
						}
					}
				}
			}
		}.execute(token, tokenSecret);
	}

	private void doPost() {
		try {
			// Any exception from removing the progress dialog is ignored so posting always goes
			// ahead.
			removeDialog(DIALOG_AUTHENTICATING);
		} catch (Exception e) {
		}// Nothing
		if (mReTweet != null) {
			doRetweet();
		} else {
			doPostMessage();
		}
	}

	private void doRetweet() {
		showDialog(DIALOG_POSTING);
		if (mTask != null) {
			Log.w(TAG, "a twitter task already was running!");
		}
		mTask = new AsyncTask<Tweet, Integer, Object>() {
			@Override
			protected Object doInBackground(Tweet... params) {
				Tweet retweet = params[0];
				try {
					// Restores the token from mToken and mTokenSecret if the client has none set.
					if (mTwitter.getOAuthAccessToken() == null) {
						Log.d(TAG, "setting token");
						mTwitter.setOAuthAccessToken(new AccessToken(mToken, mTokenSecret));
					}
					mTwitter.retweetStatus(retweet.getId());
				} catch (TwitterException e) {
					return analyzeTwitterException(e);
				}
				return new Integer(TWITTER_NO_ERROR);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				mTask = null;
				dismissDialog(DIALOG_POSTING);
				if (!isCancelled()) {
					Integer code = (Integer) result;
					// Success toasts and hands off to the ad, 403 gives the rate-limit dialog,
					// network errors give try-later, and credentials errors fall through to the
					// sign-in retry dialog.
					if (code == TWITTER_NO_ERROR) {
						Toast.makeText(TwitterActivity.this, getToastText(RETWEET_OK), Toast.LENGTH_SHORT).show();
						showFullScreenAdOrFinish();
					} else if (code == TWITTER_ERROR_RATE_LIMIT) {
						showDialog(DIALOG_RATE_LIMIT);
					} else if (code == TWITTER_ERROR_NETWORK) {
						showDialog(DIALOG_TRY_LATER);
					} else {
						showDialog(DIALOG_LOGIN_RETRY);
					}
				}
			}
		}.execute(mReTweet);
	}

	/**
	 * Returns the success text for TWEET_OK or RETWEET_OK and null for any other code; protected
	 * so subclasses can change the wording.
	 */
	protected CharSequence getToastText(int code) {
		String t;
		switch (code) {
		// Tweet posted
		case TWEET_OK:
			t = getString(R.string.twitter_tweet_ok);
			break;
		// Retweet posted
		case RETWEET_OK:
			t = getString(R.string.twitter_retweet_ok);
			break;
		default:
			t = null;
			break;
		}
		return t;
	}

	private void doPostMessage() {
		String tweet = mMessage;
		// With no message and no retweet there is nothing to post, so the activity just finishes.
		if (tweet == null) {
			Log.d(TAG, "No tweet to post");
			finish();
		} else if (mTwitter != null && tweet != null) {

			showDialog(DIALOG_POSTING);
			if (mTask != null) {
				Log.w(TAG, "a twitter task already was running!");
			}

			mTask = new AsyncTask<String, Integer, Object>() {
				@Override
				protected Object doInBackground(String... params) {
					String tweet = params[0];
					try {
						if (mTwitter.getOAuthAccessToken() == null) {
							Log.d(TAG, "setting token");
							mTwitter.setOAuthAccessToken(new AccessToken(mToken, mTokenSecret));
						}
						// Keeps the returned status so setResult can build the posted Tweet from
						// it.
						mStatus = mTwitter.updateStatus(tweet);
					} catch (TwitterException e) {
						return analyzeTwitterException(e);
					}
					return new Integer(TWITTER_NO_ERROR);
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					mTask = null;
					dismissDialog(DIALOG_POSTING);
					if (!isCancelled()) {
						Integer code = (Integer) result;
						// Same mapping as doRetweet, except success also sets the activity result
						// carrying the posted Tweet before the ad hand-off.
						if (code == TWITTER_NO_ERROR) {
							Toast.makeText(TwitterActivity.this, getToastText(TWEET_OK), Toast.LENGTH_SHORT).show();
							setResult();
							showFullScreenAdOrFinish();
						} else if (code == TWITTER_ERROR_RATE_LIMIT) {
							showDialog(DIALOG_RATE_LIMIT);
						} else if (code == TWITTER_ERROR_NETWORK) {
							showDialog(DIALOG_TRY_LATER);
						} else {
							showDialog(DIALOG_LOGIN_RETRY);
						}
					}
				}
			}.execute(tweet);
		}
	}

	/**
	 * Starts the interstitial with the ad keyword and post-tweet ad type, finishes this activity,
	 * and sets mShowingAd, which onResume checks alongside isFinishing.
	 */
	protected void showFullScreenAdOrFinish() {
		Intent i = new Intent(this, LoadFullScreenInterstitialActivity.class);
		i.putExtra(LoadFullScreenInterstitialActivity.EXTRA_KEYWORD, getAdKeyword());
		i.putExtra(LoadFullScreenInterstitialActivity.EXTRA_AD_TYPE, AdFrequency.AD_TYPE_POST_TWEET);
		startActivity(i);
		finish();
		mShowingAd = true;
	}

	protected void setResult() {
		// Pairs the posted text with the status from updateStatus and returns it to the caller
		// under TwitterWallActivity.EXTRA_POSTED_TWEET with RESULT_OK.
		Tweet postedTweet = new Tweet(mMessage, mStatus);
		Intent result = new Intent();
		result.putExtra(TwitterWallActivity.EXTRA_POSTED_TWEET, postedTweet);
		setResult(RESULT_OK, result);
	}

	/**
	 * Removes all three keys; afterwards hasLogin is false and the next start() shows the sign-in
	 * dialog with an empty user name.
	 */
	public static void clearLogin(Context context) {
		// Clear the stored credentials
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_SECRET);
		editor.remove(PREF_USERNAME);
		editor.remove(PREF_TOKEN);
		editor.commit();
	}
	
	/**
	 * True only when a token is stored: the user name saved before a failed sign-in does not
	 * count, nor does the empty token clearAccessToken() leaves.
	 */
	public static boolean hasLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_TOKEN, "").length() > 0;
	}
	
	/**
	 * Both feed callbacks are left empty, so feed download results are ignored here.
	 */
	@Override
	protected void onFeedDownloadSuccess(String url, int type, String feed) {
	}

	@Override
	protected void onFeedDownloadFailure(String url, int type) {
	}

}
