/*
 * Shows one artist article. It reads the headline, thumbnail, URLs, timestamp and artist name from
 * the launching intent, starts a download of the article body, and fills the header views at once.
 * When the result for the article URL reaches the onFeedDownloadSuccess override, the body is
 * wrapped in a styled HTML page and loaded into a WebView whose client sends http links to an
 * external browser action instead. The options menu shares the share URL and headline, and the
 * analytics page name is filled with the artist and headline.
 */
package com.ixravia.oneohsix.artist;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.Action;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class ArtistArticleActivity extends BaseActivity {

	/*
	 * Static Variables
	 */
	private static final String TAG = ArtistArticleActivity.class.getSimpleName();
	public static final String CANONICAL_NAME = ArtistArticleActivity.class.getCanonicalName();
	public static final String PARAM_ARTICLE_HEADLINE = CANONICAL_NAME + ".headline";
	public static final String PARAM_ARTICLE_THUMBNAIL_URL = CANONICAL_NAME + ".thumbnailUrl";
	public static final String PARAM_ARTICLE_URL = CANONICAL_NAME + ".articleUrl";
	public static final String PARAM_ARTICLE_SHARE_URL = CANONICAL_NAME + ".shareUrl";
	public static final String PARAM_ARTICLE_TIMESTAMP = CANONICAL_NAME + ".timestamp";
	public static final String PARAM_ARTIST_NAME = CANONICAL_NAME + ".artistName";

	/*
	 * Instance Variables
	 */
	private TextView mHeadlineView;
	private String mHeadline, mShareUrl;
	private WebView mArticleBody;
	private TextView mArticleTimestamp;
	private ImageView mThumbnailView;
	private String mThumbnailUrl;
	private String mArticleUrl;
	private Date mTimestamp;
	private ProgressBar mIndeterminateProgress;
	private String mArtistName;
	private String mFeedUrl;

	/*
	 * Activity Lifecycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_artist_article);

		mHeadlineView = (TextView) findViewById(R.id.artist_article_headline);
		mArticleBody = (WebView) findViewById(R.id.artist_article_body);
		mArticleTimestamp = (TextView) findViewById(R.id.artist_article_timestamp);
		mThumbnailView = (ImageView) findViewById(R.id.artist_article_thumbnail);
		mIndeterminateProgress = (ProgressBar) findViewById(R.id.artist_article_progress);

		Intent intent = getIntent();
		mArtistName = intent.getStringExtra(PARAM_ARTIST_NAME);
		mHeadline = intent.getStringExtra(PARAM_ARTICLE_HEADLINE);
		mThumbnailUrl = intent.getStringExtra(PARAM_ARTICLE_THUMBNAIL_URL);
		mArticleUrl = intent.getStringExtra(PARAM_ARTICLE_URL);
		mShareUrl = intent.getStringExtra(PARAM_ARTICLE_SHARE_URL);
		// A missing timestamp extra defaults to the current time.
		mTimestamp = new Date(intent.getLongExtra(PARAM_ARTICLE_TIMESTAMP, System.currentTimeMillis()));

		// download article contents
		FeedDownloadService.downloadFeed(this, mArticleUrl);

		// populate headline, timestamp, use thumbnail if it exists
		mHeadlineView.setText(mHeadline);
		// Uses the default locale and time zone with a month/day/year pattern.
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		mArticleTimestamp.setText(displayDateFormat.format(mTimestamp));
		// Without a thumbnail URL the image view is removed from the layout; otherwise the image
		// manager fetches it and the runnable puts the bitmap in the view.
		if (TextUtils.isEmpty(mThumbnailUrl)) {
			mThumbnailView.setVisibility(View.GONE);
		} else {
			BaseActivity.ImageManager.ImageRunnable r = new BaseActivity.ImageManager.ImageRunnable() {
				@Override
				public void run() {
					mThumbnailView.setImageBitmap(getBitmap());
				}
			};

			getImageManager().getImage(mThumbnailUrl, r);
		}

		// populate header text
		TextView artistName = (TextView) findViewById(R.id.artist_about_name);
		artistName.setText(mArtistName);
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
		// Results for any other URL are ignored.
		if (mArticleUrl.equals(url)) {
			mIndeterminateProgress.setVisibility(View.INVISIBLE);

			Resources res = getResources();
			// Masking off the alpha byte leaves only the RGB digits for CSS, e.g. 0xFFFF8800
			// becomes 0x00FF8800, which toHexString prints as ff8800.
			int linkColor = res.getColor(R.drawable.bet_orange) & 0x00FFFFFF;
			int bgColor = res.getColor(R.drawable.bet_soft_gray) & 0x00FFFFFF;

			// construct a page with specified styles
			feed = Util.escapeHybridHtml(feed);
			String styleLinks = "a {" + "text-decoration: none; " + "color:#" + Integer.toHexString(linkColor) + ";"
					+ "}";
			String styleBody = "body {" + "color:#ffffff; " + "background-color:#" + Integer.toHexString(bgColor) + ";"
					+ "}";
			// App cache is disabled for this view before the page is loaded.
			mArticleBody.getSettings().setAppCacheEnabled(false);
			mArticleBody.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			// The body is placed in a page whose inline CSS sets white text, the orange links and
			// the soft gray background. The page goes in base64, so the '#' of its colours does not
			// end it as a URL fragment.
			mArticleBody.loadData(Base64.encodeToString(("<html><head><style type='text/css'>" + styleLinks + styleBody
					+ "</style></head>" + "<body>" + feed + "</body></html>").getBytes(), Base64.DEFAULT),
					"text/html; charset=UTF-8", "base64");

			// Link taps in the loaded page go through this client.
			mArticleBody.setWebViewClient(new SandboxedWebViewClient());
		}
	}

	// opens http links outside the article view instead of loading them in place
	private class SandboxedWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && (url.startsWith("http"))) {
				launchUrl(url);
			}
			// Returning true for every URL keeps the WebView from navigating; links that are not
			// http are just dropped.
			return true;
		}
	}

	/*
	 * Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share menu is inflated; its item is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_share:
			// Shares the share URL with the headline, not the download URL.
			displayShareDialog(mShareUrl, mHeadline);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected String getAnalyticsPageName() {
		// the artist's name and the headline fill the base page name's two placeholders
		return new Formatter().format(super.getAnalyticsPageName().replace("<headline>", "%s"), mArtistName, mHeadline).toString();
	}

	private void launchUrl(String url) {
		String openUrl = "bet106browser://" + url;
		Action.startAction(this, openUrl);
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
	}
}
