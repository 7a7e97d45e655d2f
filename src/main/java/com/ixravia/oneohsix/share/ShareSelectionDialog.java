/*
 * Built with its owning activity, a URL and a text; each button in dialog_share_selection
 * dismisses the dialog and starts one way of sharing. Twitter and Facebook go to this app's own
 * activities through extras, while e-mail and the last option use ACTION_SEND: e-mail is typed
 * message/rfc822 so that mail apps answer, and the last is plain text shown through a chooser.
 * Cancel and any unknown id only dismiss.
 */
package com.ixravia.oneohsix.share;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.twitter.TwitterActivity;

/**
 * BaseActivity.DIALOG_SHARE: shares a link and its text through Twitter, Facebook, e-mail or any
 * other app that takes ACTION_SEND.
 */
public class ShareSelectionDialog extends Dialog implements View.OnClickListener {

	private BaseActivity mActivity;
	private String mUrl;
	private String mText;

	public ShareSelectionDialog(BaseActivity activity, String url, String text) {
		super(activity);
		mActivity = activity;
		mUrl = url;
		mText = text;

		setTitle(R.string.share_title);
		setContentView(R.layout.dialog_share_selection);
		findViewById(R.id.share_twitter).setOnClickListener(this);
		findViewById(R.id.share_facebook).setOnClickListener(this);
		findViewById(R.id.share_email).setOnClickListener(this);
		findViewById(R.id.share_more).setOnClickListener(this);
		findViewById(R.id.share_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed before the switch, so the dialog closes whichever button was pressed, before
		// any other activity starts.
		dismiss();
		switch (v.getId()) {
		case R.id.share_twitter:
			shareTwitter();
			break;
		case R.id.share_facebook:
			shareFacebook();
			break;
		case R.id.share_email:
			shareEmail();
			break;
		case R.id.share_more:
			shareMore();
			break;
		case R.id.share_cancel:
		default:
			break;
		}
	}

	private void shareTwitter() {
		Intent intent = new Intent(mActivity, TwitterActivity.class);
		// One space-separated line: for text "Hi", URL "u" and hashtag "#h" the message is "Hi u
		// #h".
		intent.putExtra(TwitterActivity.EXTRA_TWITTER_MESSAGE,
				mText + " " + mUrl + " " + mActivity.getString(R.string.share_hashtag));
		mActivity.startActivity(intent);
	}

	private void shareFacebook() {
		Intent intent = new Intent(mActivity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_LINK, mUrl);
		intent.putExtra(FacebookActivity.EXTRA_TEXT, mText);
		mActivity.startActivity(intent);
	}

	private void shareEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, mText);
		intent.putExtra(Intent.EXTRA_TEXT,
				mText + "\n" + mUrl + "\n\n" + mActivity.getString(R.string.share_email_body));
		mActivity.startActivity(intent);
	}

	private void shareMore() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mText);
		intent.putExtra(Intent.EXTRA_TEXT, mText + " " + mUrl);
		// createChooser makes the system show the app picker each time instead of going straight
		// to a default app.
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_title)));
	}
}
