package com.ixravia.oneohsix.artist;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.ImageDownloadService;
import com.ixravia.oneohsix.R;

import java.util.Formatter;

/**
 * Activity that is used for an artist tab while the image for it is loading.
 */
public class ArtistSplashActivity extends BaseActivity {
	private static final String TAG = ArtistSplashActivity.class.getSimpleName();

	public static final String PARAM_FEED_URL = ArtistSplashActivity.class.getCanonicalName() + ".feedUrl";

	protected String mFeedUrl;
	protected ArtistFeed mArtistFeed;
	private ImageView mMainImage;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_splash);
		mMainImage = (ImageView) findViewById(R.id.artist_splash_image);
		mProgressBar = (ProgressBar) findViewById(R.id.artist_progress);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFeedUrl = extras.getString(PARAM_FEED_URL);
			// Any value starting with http, https included, is left unchanged.
			if (!mFeedUrl.startsWith("http")) {
				// prepend the scheme when it is missing
				mFeedUrl = "http://" + mFeedUrl;
			}
			loadCachedFeed(mFeedUrl);
		} else {
			Log.i(TAG, "No extras provided.");
			finish();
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
			// The tag is set before the download is requested so the success callback can match
			// the URL against it.
			mMainImage.setTag(mArtistFeed.mUrl);
			if (TextUtils.isEmpty(mArtistFeed.mUrl)) {
				Log.w(TAG, "The artist image URL is null or empty.");
				mProgressBar.setVisibility(View.INVISIBLE);
			} else {
				ImageDownloadService.downloadImage(this, mArtistFeed.mUrl);
			}
		} catch (Exception e) {
			Log.e(TAG, "parse error", e);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {

	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {

	}

	@Override
	protected void onImageDownloadSuccess(String url, int status, String localPath) {
		if (mMainImage != null) {
			if (mMainImage.getTag() != null && ((String)mMainImage.getTag()).equals(url)) {
				mProgressBar.setVisibility(View.INVISIBLE);
				try {
					mMainImage.setImageURI(Uri.parse(localPath));
					mMainImage.getDrawable().setCallback(null);
				} catch (OutOfMemoryError e) {
					Log.w(TAG, "out of memory");
					finish();
				}
			}
		}
	}

	@Override
	protected void onImageDownloadFailure(String url, int status) {

	}

	@Override
	protected String getAnalyticsPageName() {
		String name = super.getAnalyticsPageName();
		// Without a feed the page name is returned unformatted.
		return mArtistFeed == null ? name : new Formatter().format(name, mArtistFeed.artist).toString();
	}
}
