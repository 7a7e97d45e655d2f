/*
 * Shows a fixed list of link rows and turns a tap into an action: an email chooser for feedback or
 * for telling a friend, or a browser launch for the three URL rows. The static items array drives
 * both sides. LinksListAdapter renders each string resource in array order, and the click listener
 * maps the tapped position back to the same array to pick the action. Adding a row therefore means
 * adding to the array and adding a matching case.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class LinksActivity extends BaseActivity {
	public static final String TAG = LinksActivity.class.getSimpleName();

	/**
	 * Order here is the on-screen order; each entry is a string resource id, used both as the row
	 * text and as the row id.
	 */
	private static final int[] items = new int[] { R.string.links_feedback,
			R.string.links_faq, R.string.links_tell_a_friend,
			R.string.links_terms_of_use, R.string.links_privacy_policy };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this comes first; the custom
		// title is set only after the layout exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_links);

		setCustomTitle(this);

		ListAdapter adapter = new LinksListAdapter();

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position,
					long id) {
				// Disabled rows ignore taps.
				if (view.isEnabled()) {
					// Switching on the resource id rather than the position keeps dispatch correct
					// if the array is reordered; an id with no case does nothing.
					switch (items[position]) {
					case R.string.links_feedback:
						doFeedback();
						break;
					case R.string.links_faq:
						doBrowser(ConfigFeed.getUrl(LinksActivity.this,
								ConfigFeed.FAQS));
						break;
					case R.string.links_tell_a_friend:
						doTellAFriend();
						break;
					case R.string.links_terms_of_use:
						doBrowser(ConfigFeed.getUrl(LinksActivity.this,
								ConfigFeed.TERMS_OF_USE));
						break;
					case R.string.links_privacy_policy:
						doBrowser(ConfigFeed.getUrl(LinksActivity.this,
								ConfigFeed.PRIVACY_POLICY));
						break;
					}
				}
			}
		});
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int downloadStatus,
			String feed) {
	}

	@Override
	protected void onFeedDownloadFailure(String url, int downloadStatus) {
	}

	/**
	 * Puts the browser scheme and "://" in front of the feed value so Action.startAction opens it
	 * in a browser.
	 */
	private void doBrowser(String url) {
		Action.startAction(this, Action.URI_BROWSER + "://" + url);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent; with null recipients no EXTRA_EMAIL is added, so the
	 * user fills in the address.
	 */
	private Intent createEmailIntent(String[] recipients, String subject,
			String body) {
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("text/plain");
		if (recipients != null) {
			email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		}
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, body);
		return email;
	}

	private void doFeedback() {
		// The subject resource takes the app version name as its format argument.
		String messageSubject = getString(R.string.links_feedback_subject,
				Util.getVersionName(this));
		String[] messageRecipient = { getString(R.string.links_feedback_recipient) };
		String messageBody = getString(R.string.links_feedback_body);
		Intent email = createEmailIntent(messageRecipient, messageSubject,
				messageBody);
		// Wrapping the intent in a chooser lets the user pick the mail app each time.
		startActivity(Intent.createChooser(email,
				getString(R.string.email_chooser_title)));
	}

	private void doTellAFriend() {
		String gPlayURL = getString(R.string.android_market_link);
		String appleStoreURL = ConfigFeed.getUrl(this, ConfigFeed.TELL_FRIEND_URL);
		// The body resource is formatted with two links: the store link from resources and the one
		// from the config feed.
		String messageBody = getString(R.string.links_tell_a_friend_body, gPlayURL, appleStoreURL);
		// No recipients are set, so the user picks who receives it.
		Intent email = createEmailIntent(null,
				getString(R.string.links_tell_a_friend_subject), messageBody);
		startActivity(Intent.createChooser(email,
				getString(R.string.email_chooser_title)));
	}

	private class LinksListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// The row id is the string resource id itself, the same value getItem returns.
			return items[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is offered and inflates only when it is null.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_links, null);
			}
			// The cast requires item_links to have a TextView as its root view.
			TextView text = (TextView) view;
			text.setText(items[position]);
			return view;
		}
	}
}
