/*
 * Shows recent tweets for the screen name passed in the intent, beside the artist name from the
 * cached artist feed. When the screen name is empty it goes straight to a no-feed layout.
 * Otherwise it builds a search URL from the configured feed URL and the screen name and asks
 * FeedDownloadService to fetch it. onFeedDownloadSuccess parses the matching result into an
 * ArtistTwitterFeed and fills the list, or falls back to the no-feed layout on an empty or
 * unparseable result. Links in tweets open through Action with a custom scheme, and timestamps
 * show as relative intervals.
 */
package com.ixravia.oneohsix.artist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.Action;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.ImageTools;
import com.ixravia.oneohsix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import org.json.JSONException;

/**
 * Activity that displays the tweets for the artist.
 */
public class ArtistTwitterActivity extends BaseActivity {
	private static final String TAG = ArtistTwitterActivity.class.getSimpleName();

	public static final String PARAM_SCREEN_NAME = ArtistTwitterActivity.class.getCanonicalName() + ".screenName";
	public static final String PARAM_FEED_URL = ArtistTwitterActivity.class.getCanonicalName() + ".feedUrl";

	private ArtistFeed mArtistFeed;
	private ArtistTwitterFeed mArtistTwitterFeed;
	private String mScreenName;
	private ListView mListView;
	private ProgressBar mIndeterminateProgress;
	private String mTwitterFeedUrl;
	/**
	 * True once the no-feed layout is shown; later callbacks check it so they do not work on views
	 * of the tweet layout, which is no longer in place.
	 */
	private boolean mDisplayingNoFeed;
	private String mFeedUrl;

	/**
	 * Replaces plain URL spans so links draw without underline and a click is routed to launchUrl.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		String url;

		public URLSpanNoUnderline(String url) {
			super(url);
			this.url = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			Log.d(TAG, "User clicked: " + url);
			launchUrl(url);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenName = getIntent().getStringExtra(PARAM_SCREEN_NAME);
		mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);
		// Loaded first because setDisplayingNoFeed reads the artist name from it.
		loadCachedFeed(mFeedUrl);
		if (TextUtils.isEmpty(mScreenName)) {
			Log.i(TAG, "Empty Screen Name provided");
			setDisplayingNoFeed();
		} else {
			mDisplayingNoFeed = false;
			setContentView(R.layout.activity_artist_twitter);
			mIndeterminateProgress = (ProgressBar) findViewById(R.id.artist_twitter_progress);
			mListView = (ListView) findViewById(R.id.artist_twitter_list);
			TextView screenNameView = (TextView) findViewById(R.id.artist_twitter_head_screenname);
			if (mScreenName != null) {
				// Adds a leading @ only when it is missing, so "name" and "@name" both show as
				// "@name".
				if (mScreenName.startsWith("@")) {
					screenNameView.setText(mScreenName);
				} else {
					screenNameView.setText("@" + mScreenName);
				}
			}

			/*
			 * build the twitter feed
			 */
			mTwitterFeedUrl = ConfigFeed.getUrl(this, "BETTwitterCelebrityFeedURL") + "?" + "since_id="
					+ 0 + "&" + "q=" + mScreenName + "&limit=" + 50;

			// The result arrives later in onFeedDownloadSuccess, matched against mTwitterFeedUrl.
			FeedDownloadService.downloadFeed(this, mTwitterFeedUrl, ArtistTwitterFeed.CACHE_LIFETIME);
		}
	}

	/**
	 * Display that there is no feed.
	 */
	private void setDisplayingNoFeed() {
		mDisplayingNoFeed = true;
		// Replaces the whole content view, so the list and progress bar of the tweet layout are no
		// longer on screen.
		setContentView(R.layout.activity_artist_twitter_no_feed);
		TextView noFeedText = (TextView) findViewById(R.id.artist_twitter_txt_no_feed);

		// set up left section
		if (mArtistFeed != null) {
			// If the artist feed failed to load, the message keeps the layout's own text.
			noFeedText.setText(getString(R.string.artist_twitter_no_info, mArtistFeed.artist));
			if (mArtistFeed.artist != null) {
				TextView artistName = (TextView) findViewById(R.id.artist_about_name);
				artistName.setText(mArtistFeed.artist);
			}
		}
	}

	/**
	 * Load feed from cache.
	 * 
	 * @param feedUrl
	 */
	protected void loadCachedFeed(String feedUrl) {
		try {
			mArtistFeed = new ArtistFeed(FeedDownloadService.getCachedFeed(this, feedUrl));
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		} catch (ParseException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
		// Handles only the Twitter search URL, and only while the tweet layout is showing; an
		// empty results array also falls back to the no-feed layout.
		if (mTwitterFeedUrl != null && mTwitterFeedUrl.equals(url) && !mDisplayingNoFeed) {
			try {
				mArtistTwitterFeed = new ArtistTwitterFeed(feed);
				if (mArtistTwitterFeed.tweets.isEmpty()) {
					Log.i(TAG, "No tweets parsed from feed.");
					setDisplayingNoFeed();
				} else {
					initListView();
				}
			} catch (Exception e) {
				Log.e(TAG, "parse error", e);
				setDisplayingNoFeed();
			}
		}
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {}

	/**
	 * Load the header image.
	 * 
	 * @param remoteUrl
	 */
	private void loadHeaderImage(String remoteUrl) {
		getImageManager().getImage(remoteUrl, new BaseActivity.ImageManager.ImageRunnable() {
			@Override
			public void run() {
				ImageView iv = (ImageView) findViewById(R.id.artist_twitter_head_image);
				int ivWidth = iv.getWidth();
				Bitmap headerImage = getBitmap();
				// Scales uniformly so the bitmap width matches the view width: a 48-pixel image in
				// a 96-pixel view gets factor 2.0. With no bitmap the header is left as it is.
				if (headerImage != null) {
					int bmpWidth = headerImage.getWidth();
					int bmpHeight = headerImage.getHeight();

					// scale the image to the width of the view
					float scaleWidth = (float) ivWidth / bmpWidth;

					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(scaleWidth, scaleWidth);

					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(headerImage, 0, 0, bmpWidth, bmpHeight, matrix, true);

					// black background and round corners
					resizedBitmap = ImageTools.getBlackBackgroundBitmap(resizedBitmap);
					// Rounds the corners with radius 10 after the black background step.
					resizedBitmap = ImageTools.getRoundedCornerBitmap(resizedBitmap, 10);

					iv.setImageBitmap(resizedBitmap);
				}
			}
		});
	}

	/**
	 * Initialize the list view of tweets.
	 */
	private void initListView() {
		if (!mDisplayingNoFeed) {
			mIndeterminateProgress.setVisibility(View.INVISIBLE);

			// initListView is only reached with a non-empty tweet list, so getUser returns the
			// first tweet's user rather than null.
			loadHeaderImage(mArtistTwitterFeed.getUser().profileImageUrl);

			// add a blank entry at the end of the list
			if (mArtistTwitterFeed.tweets.size() > 0) {
				// Appends a blank Tweet; its null createdAt makes the adapter show an empty
				// timestamp.
				mArtistTwitterFeed.tweets.add(new ArtistTwitterFeed.Tweet());
			}

			TweetAdapter tweetAdapter = new TweetAdapter(this, R.layout.item_artist_tweet, R.id.artist_tweet_text, mArtistTwitterFeed.tweets);
			mListView.setAdapter(tweetAdapter);
		}
	}

	/**
	 * Replace the URL spans of the text with ones drawn without underline.
	 * 
	 * @param textView
	 */
	private void stripUnderlines(TextView textView) {
		if (textView.getText() instanceof Spannable) {
			Spannable s = (Spannable) textView.getText();
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				// Each span is removed and its replacement is set over the same start and end, so
				// the link covers the same text.
				s.removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL());
				s.setSpan(span, start, end, 0);
			}
			textView.setText(s);
		}
	}

	/**
	 * Launch a url through the bet106browser action.
	 * 
	 * @param url
	 */
	private void launchUrl(String url) {
		Action.startAction(this, "bet106browser://" + url);
	}

	private class TweetAdapter extends ArrayAdapter<ArtistTwitterFeed.Tweet> {
		private List<ArtistTwitterFeed.Tweet> mTweets;

		public TweetAdapter(Context context, int resource, int textViewResourceId, List<ArtistTwitterFeed.Tweet> objects) {
			super(context, resource, textViewResourceId, objects);
			mTweets = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled view is given; recycled rows get every field
				// rewritten below.
				convertView = getLayoutInflater().inflate(R.layout.item_artist_tweet, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.artist_tweet_text);
			// Tweet text is read as HTML, then plain web URLs are linked and their spans are
			// swapped for underline-free ones.
			text.setText(Html.fromHtml(mTweets.get(position).text));
			Linkify.addLinks(text, Linkify.WEB_URLS);
			stripUnderlines(text);

			TextView timestamp = (TextView) convertView.findViewById(R.id.artist_tweet_timestamp);
			if (mTweets.get(position).createdAt != null) {
				timestamp.setText(getIntervalAsString(System.currentTimeMillis(), mTweets.get(position).createdAt.getTime(), getContext()));
			} else {
				timestamp.setText("");
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row reports itself disabled, so rows cannot be selected as list items.
			return false;
		}
	}

	/**
	 * Utility function to return the time interval between now and then.
	 * 
	 * @param now
	 * @param then
	 * @param c
	 * @return Interval that we're formatting.
	 */
	public static String getIntervalAsString(long now, long then, Context c) {
		// Whole seconds, truncated: 90,500 ms gives 90, which falls in the 60 to 119 band and
		// reads as one minute ago.
		long diff = (now - then) / 1000;

		// Checked before the under-60 band so exactly one second uses the singular string; zero
		// and negative differences fall into the seconds band.
		if (diff == 1) {
			return c.getString(R.string.time_second_ago);
		}

		if (diff < 60) {
			return c.getString(R.string.time_seconds_ago, diff);
		}

		if (diff < 120) {
			return c.getString(R.string.time_minute_ago);
		}

		if (diff < 3600) {
			// For example, 3,000 seconds gives 50 minutes, while 7,199 seconds still reads as one
			// hour ago.
			return c.getString(R.string.time_minutes_ago, diff / 60);
		}

		if (diff < 7200) {
			return c.getString(R.string.time_hour_ago);
		}

		if (diff < 86400) {
			// For example, 50,000 seconds gives 13 hours by integer division.
			return c.getString(R.string.time_hours_ago, diff / 3600);
		}

		// A day or more shows the day and short month name of the tweet, in the device's default
		// locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
		return sdf.format(new Date(then));
	}
	
	@Override
	protected String getAnalyticsPageName() {
		String name = super.getAnalyticsPageName();
		// Formats with mScreenName, which is null when no screen name was passed.
		return new Formatter().format(name, mScreenName).toString();
	}
}
