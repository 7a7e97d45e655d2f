/*
 * Reads the stored access token and asks the Facebook session to sign in only when that token
 * doesn't give a valid session, storing the new token once sign-in succeeds. With EXTRA_LINK set,
 * it then posts the link with EXTRA_TEXT and shows a toast if the post fails. hasLogin and
 * clearLogin let other code check for or drop the stored token without starting the activity.
 */
package com.ixravia.oneohsix.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Facebook;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

/**
 * Signs in to Facebook and keeps the session in its prefs. Started with a link (from the share
 * dialog) it also posts the link and text. It finishes in either case.
 */
public class FacebookActivity extends BaseActivity {

	private static final String TAG = "FacebookActivity";

	public static final String EXTRA_LINK = "facebook_link";
	public static final String EXTRA_TEXT = "facebook_text";

	private static final String PREFS_NAME = "FacebookPrefsFile";
	private static final String PREF_TOKEN = "facebook_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		Facebook facebook = new Facebook();
		facebook.setAccessToken(settings.getString(PREF_TOKEN, null));
		if (!facebook.isSessionValid()) {
			facebook.authorize();
			// The session is checked again after authorize() so that only a valid token is
			// written; otherwise the prefs keep what they had.
			if (facebook.isSessionValid()) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREF_TOKEN, facebook.getAccessToken());
				editor.commit();
			}
		}

		Intent intent = getIntent();
		String link = intent.getStringExtra(EXTRA_LINK);
		if (link != null) {
			// A false return from post is logged and shown as a long toast; the activity still
			// finishes right after.
			if (!facebook.post(link, intent.getStringExtra(EXTRA_TEXT))) {
				Log.w(TAG, "post failed");
				Toast.makeText(this, R.string.share_facebook_error, Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}

	public static boolean hasLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// True whenever the token key is stored, without checking that the token is still valid;
		// clearLogin removes that key, so this then returns false.
		return settings.contains(PREF_TOKEN);
	}

	public static void clearLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_TOKEN);
		editor.commit();
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
	}
}
