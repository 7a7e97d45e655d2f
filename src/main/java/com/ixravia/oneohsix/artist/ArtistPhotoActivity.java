/*
 * Shows up to fifteen of an artist's photos as a pile, reading the artist feed already cached
 * under the URL passed in the intent. onCreate parses that feed and wires the pile. onResume
 * either shows a no-photos message or, once per instance, requests each image through the image
 * manager. Each download callback adds a resized bitmap to the pile and reveals the pile once a
 * minimum count has arrived. Selecting a photo opens ViewPhotoActivity at that photo's index with
 * the full photo list.
 */
package com.ixravia.oneohsix.artist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.photos.PhotoFeedItem;
import com.ixravia.oneohsix.photos.ViewPhotoActivity;
import com.ixravia.oneohsix.ui.PhotoPile;

import java.text.ParseException;
import java.util.Formatter;

import org.json.JSONException;

/**
 * Activity that displays the photos for the artist.
 */
public class ArtistPhotoActivity extends BaseActivity implements PhotoPile.OnPhotoSelectedListener {
	private static final String TAG = ArtistPhotoActivity.class.getSimpleName();

	public static final String PARAM_FEED_URL = ArtistPhotoActivity.class.getCanonicalName() + ".feedUrl";

	private static final int MAX_PHOTOS = 15;
	
	/**
	 * The pile becomes visible once this many photos are in it, or fewer when the feed has fewer
	 * photos.
	 */
	private static final int MIN_NUMBER_BEFORE_SHOWN = 4;

	private ArtistFeed mArtistFeed;
	private PhotoPile mPhotoPileView;
	private String mFeedUrl;
	/**
	 * Set after the requests are issued so a later onResume does not request the images again.
	 */
	private boolean mDownloadedPhotos;
	private TextView mArtistName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);
		// Runs before setContentView; if parsing fails, loadCachedFeed calls finish and
		// mArtistFeed stays null, which the check below allows for.
		loadCachedFeed(mFeedUrl);

		// display pile of photos
		setContentView(R.layout.activity_artist_photo);
		mPhotoPileView = (PhotoPile) findViewById(R.id.artist_photo_pile);
		mPhotoPileView.setOnPhotoSelectedListener(this);
		
		
		//set up left menu
		if (mArtistFeed != null) {
			mArtistName = (TextView) findViewById(R.id.artist_about_name);
			mArtistName.setText(mArtistFeed.artist);
		}
	}

	/**
	 * Load feed out of the cache.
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
	protected void onResume() {
		super.onResume();
		// A feed with zero photos shows the message and starts no downloads, so the progress is
		// hidden here because no image callback will hide it.
		if (mArtistFeed != null && mArtistFeed.photos != null && mArtistFeed.photos.size() == 0) {
			Log.v(TAG, "no photos");
			hideProgress();
			TextView noFeedText = (TextView) findViewById(R.id.artist_photo_txt_no_photos);
			noFeedText.setText(getString(R.string.artist_photos_no_photos, mArtistFeed.artist));
			findViewById(R.id.artist_photo_no_photos).setVisibility(View.VISIBLE);
		} else if (!mDownloadedPhotos) {
			downloadPhotos();
		}
	}

	/**
	 * Request that the photos get downloaded.
	 */
	private void downloadPhotos() {
		// Caps the requests at MAX_PHOTOS: a feed of 40 photos requests 15, and a feed of 3
		// requests 3.
		int numberToUse = Math.min(MAX_PHOTOS, mArtistFeed.photos.size());
		for (int i = 0; i < numberToUse; i++) {
			// A final copy of the loop index lets the callback, which may run later, pick the
			// photo at this position.
			final int index = i;
			getImageManager().getImage(mArtistFeed.photos.get(i).getFullImageUrl(), new BaseActivity.ImageManager.ImageRunnable() {
				@Override
				public void run() {
					// The downloaded image is requested at the pile's maximum photo width and
					// height before it is added.
					mPhotoPileView.addPhoto(mArtistFeed.photos.get(index), getResizedBitmap(mPhotoPileView.getMaxPhotoWidth(),
							mPhotoPileView.getMaxPhotoHeight()));
					showPileIfAllDownloaded();
				}
			});
		}
		mDownloadedPhotos = true;
	}

	/**
	 * If the photos have all been downloaded, show the pile.
	 */
	protected void showPileIfAllDownloaded() {
		// Threshold is the smallest of 15, the photo count and 4: with 10 photos the pile shows
		// after 4 arrive, with 2 photos after both arrive. Later arrivals call this again and
		// reapply the same visibility.
		final int minNumber = Math.min(Math.min(MAX_PHOTOS, mArtistFeed.photos.size()), MIN_NUMBER_BEFORE_SHOWN);
		if (mPhotoPileView.getPhotoCount() >= minNumber) {
			hideProgress();
			mPhotoPileView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Feed download results are ignored; this screen only reads the cached feed.
	 */
	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
		return;
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
		return;
	}

	@Override
	public void onPhotoSelected(PhotoFeedItem photo, Bitmap bitmap) {
		// Finds the selected photo's position with equals so the viewer opens at that index; if no
		// entry matches, nothing is launched.
		for (int i = 0; i < mArtistFeed.photos.size(); i++) {
			if (mArtistFeed.photos.get(i).equals(photo)) {
				Intent intent = new Intent(this, ViewPhotoActivity.class);
				intent.putExtra("extra_photo_list_start", i);
				intent.putExtra("extra_photo_list", mArtistFeed.photos);
				intent.putExtra("extra_pre_decode", bitmap);
				intent.putExtra("extra_full_screen", true);
				intent.putExtra("extra_gallery_name", mArtistFeed.artist);
				// The no-animation flag together with overridePendingTransition(0, 0) switches to
				// the viewer without a transition.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				this.overridePendingTransition(0, 0);
				break;
			}
		}
	}
	
	@Override
	protected String getAnalyticsPageName() {
		String name = super.getAnalyticsPageName();
		// The base page name is used as a format string with the artist name as its argument.
		return new Formatter().format(name, mArtistFeed.artist).toString();
	}
}
