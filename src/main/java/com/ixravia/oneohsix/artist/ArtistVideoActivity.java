/*
 * Shows the list of one artist's videos, built only from a feed already in the cache. onCreate
 * reads the feed URL from the intent. loadCachedFeed parses the cached text into an ArtistFeed,
 * and initListView then shows either the list or an empty-state message. VideoAdapter fills each
 * row's title and asks the image manager for a thumbnail. The image callback goes through
 * setBitmap, which finds the row only if it is still on screen. Tapping a row starts playback and
 * sends an analytics page view; the download callbacks are empty, so this screen never reacts to a
 * fresh download.
 */
package com.ixravia.oneohsix.artist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.Analytics;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.video.VideoPlayerActivity;

import java.util.Formatter;
import java.util.List;

public class ArtistVideoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = ArtistVideoActivity.class.getSimpleName();

	/**
	 * Intent extra key, prefixed with the class name so it cannot clash with other extras; its
	 * value must be the URL under which the feed was cached.
	 */
	public static final String PARAM_FEED_URL = ArtistVideoActivity.class.getCanonicalName() + ".feedUrl";
	
	private ArtistFeed mArtistFeed;
	private String mFeedUrl;
	
	private ListView mListView;
	private ProgressBar mIndeterminateProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_video);

		mIndeterminateProgress =  (ProgressBar)findViewById(R.id.artist_video_progress);
		mListView =  (ListView)findViewById(R.id.artist_video_list);

		// When the extra is absent this is null, and it is passed to the cache lookup unchanged.
		mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);
		
		loadCachedFeed(mFeedUrl);

		// mArtistFeed stays null when parsing failed, so the name is only set after a successful
		// parse; note the check is on articles, not videos.
		if (mArtistFeed != null && mArtistFeed.articles != null) {
			TextView artistName = (TextView)findViewById(R.id.artist_about_name);
			artistName.setText(mArtistFeed.artist);
		}
	}

	/**
	 * Any exception from reading, parsing or building the list is logged and swallowed; the list
	 * is then never built and the progress bar stays visible.
	 */
	protected void loadCachedFeed(String url) {
		try {
			mArtistFeed = new ArtistFeed(FeedDownloadService.getCachedFeed(this, url));
			initListView();
		}
		catch (Exception ex) {
			Log.e(TAG, "parse error", ex);
		}
	}
	
	@Override
	protected void onFeedDownloadSuccess(String url, int statusCode, String feedData) {
	}

	@Override
	protected void onFeedDownloadFailure(String url, int statusCode) {
	}
	
	private void initListView() {
		// Hidden in both branches, since the data is already loaded from the cache.
		mIndeterminateProgress.setVisibility(View.INVISIBLE);
		Log.d(TAG, "Videos:" + mArtistFeed.videos.size());
		// With zero videos the list is hidden and the empty view shows a message with the artist
		// name formatted into it.
		if (mArtistFeed.videos.size() == 0) {
			mListView.setVisibility(View.INVISIBLE);

			TextView noFeedText = (TextView)findViewById(R.id.artist_video_txt_no_videos);
			noFeedText.setText(getString(R.string.artist_video_no_videos, mArtistFeed.artist));
			
			findViewById(R.id.artist_video_empty).setVisibility(View.VISIBLE);
		} else {
			VideoAdapter headlineAdapter = new VideoAdapter(this, R.layout.item_artist_video,R.id.artist_video_title, mArtistFeed.videos);
			mListView.setAdapter(headlineAdapter);
			mListView.setOnItemClickListener(this);
		}
	}
	

	private class VideoAdapter extends ArrayAdapter<ArtistFeed.Video> {

		private List<ArtistFeed.Video> mVideos;
		private int mResource;
		private int mTextViewResource;

		public VideoAdapter(Context context, int resource, int textViewResourceId,
				List<ArtistFeed.Video> objects) {
			super(context, resource, textViewResourceId, objects);

			// Its own reference to the list, used in getView to read each title and thumbnail URL
			// by position.
			mVideos = objects;
			mResource = resource;
			mTextViewResource = textViewResourceId;
			
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(mResource, null);
			}
			TextView headline = (TextView)convertView.findViewById(mTextViewResource);
			headline.setText(mVideos.get(position).title);

			ImageView iv = (ImageView)convertView.findViewById(R.id.artist_video_thumbnail);
			// Hidden until a bitmap arrives, so a recycled row does not show the thumbnail left
			// from its previous position.
			iv.setVisibility(View.INVISIBLE);
			getImageManager().getImage(mVideos.get(position).tUrl, new BaseActivity.ImageManager.ImageRunnable() {
				@Override
				public void run() {
					// Goes through setBitmap with the position rather than using iv directly,
					// because by the time the image arrives this row view may have been recycled
					// for another position.
					ArtistVideoActivity.this.setBitmap(position, getBitmap());
				}
			});
			return convertView;
		}
	}

	private void setBitmap(int position, Bitmap bitmap) {
		if (bitmap == null) {
			Log.i(TAG, "Null bitmap returned");
		} 
		else {
			// Maps the adapter position to a child index. Example: first visible 10, position 12
			// gives child 2; an off-screen position falls outside 0..childCount-1 and is skipped.
			int firstPosition = mListView.getFirstVisiblePosition();
			int offset = position - firstPosition;

			if (offset >= 0 && offset < mListView.getChildCount()) {
				ImageView iv = (ImageView)mListView.getChildAt(offset).findViewById(R.id.artist_video_thumbnail);
				if (iv != null) {
					iv.setImageBitmap(bitmap);
					iv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter wraps this same list, so the clicked position indexes it directly.
		ArtistFeed.Video video = mArtistFeed.videos.get(position);
		VideoPlayerActivity.playVideo(this, video.vUrl, video.sUrl, video.title, true, false);
		
		Analytics.sendAnalyticsPageView(mOmnitureAppMeasurement, new Formatter().format("Artist: %s : Videos %s", mArtistFeed.artist, video.title).toString());
	}
	
	@Override
	protected String getAnalyticsPageName() {
		String pagename = super.getAnalyticsPageName();
		// The parent's page name is used as a format string with the artist name substituted;
		// mArtistFeed must be non-null here.
		return new Formatter().format(pagename,mArtistFeed.artist).toString();
	}

}
