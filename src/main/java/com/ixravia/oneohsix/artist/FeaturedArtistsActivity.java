/*
 * Shows featured artists in a horizontal gallery, with a large image of the selected artist above
 * it. The feed is either restored from saved instance state or downloaded when onCreate starts
 * with none. onFeedDownloadSuccess parses the download and only then fills the gallery;
 * onSaveInstanceState stores the parsed feed, so a recreated activity can skip the download.
 * Selecting a gallery item loads its full image into the main view, and mMainImageId drops images
 * that arrive for an earlier selection. Tapping the main image or the main gallery item opens that
 * artist's screen, while the menu item and action button replace this screen with the full artist
 * list.
 */
package com.ixravia.oneohsix.artist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ui.BRGallery;
import com.ixravia.oneohsix.ui.FadeInImageView;

import java.util.List;

public class FeaturedArtistsActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	private static final String TAG = "FeaturedArtistsActivity";

	private static final String SAVED_FEED = "saved_feed";

	private String mFeedUrl;

	private FeaturedArtistsFeed mFeaturedArtistFeed;

	private BRGallery mGallery;

	private FadeInImageView mImageView;
	private int mMainImageId;

	private ScaleAnimation mAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// shorter screens get a smaller layout
		if (getWindowManager().getDefaultDisplay().getHeight() < 533) {
			setContentView(R.layout.activity_artist_featured_normalsm);
		} else {
			setContentView(R.layout.activity_artist_featured_normal);
		}

		setCustomTitle(true);

		// Kept so the download callbacks can ignore results for other URLs.
		mFeedUrl = ConfigFeed.getUrl(this, "featuredArtistsFeed");

		if (savedInstanceState != null) {
			mFeaturedArtistFeed = (FeaturedArtistsFeed) savedInstanceState
					.getSerializable(SAVED_FEED);
		}

		if (mFeaturedArtistFeed == null) {
			// Only downloads when nothing was restored; the spinner shown here is hidden by either
			// download callback for this URL.
			FeedDownloadService.downloadFeed(this, mFeedUrl, FeedDownloadService.DEFAULT_CACHE_LIFETIME);
			showProgress();
		}

		// Runs with or without a feed; without one the gallery gets no adapter until the download
		// is parsed.
		setupUI();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Performs all of the UI init
	 */
	private void setupUI() {

		mGallery = (BRGallery) findViewById(R.id.artist_featured_list);
		if (mFeaturedArtistFeed != null) {
			initGalleryView();
		}

		mImageView = (FadeInImageView) findViewById(R.id.artist_featured_img);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the gallery's current selection; showArtist checks that it is in range
				// and that a feed is loaded.
				showArtist(mGallery.getSelectedItemPosition());

			}
		});

	}

	/**
	 * Sets the gallery view according to data retrieved from the feed
	 */
	private void initGalleryView() {
		if (mGallery != null) {
			mGallery.setAdapter(new ArtistImageAdapter(
					FeaturedArtistsActivity.this,
					mFeaturedArtistFeed.profiles));
			mGallery.setOnItemClickListener(this);
			mGallery.setOnItemSelectedListener(this);
			// Moves the selection to the first artist so its image can be shown in the main view.
			mGallery.setSelection(0);
		}
	}

	@Override
	protected void populateActionButtons(ViewGroup actionButtons) {
		View btnList = LayoutInflater.from(this).inflate(
				R.layout.action_bar_button_artist_list, null);
		actionButtons.addView(btnList);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mAnim != null) {
			mAnim.setFillAfter(false);
			mAnim = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null when the download has not finished; onCreate then downloads again.
		// Serializing works because the feed and its profiles are Serializable.
		outState.putSerializable(SAVED_FEED, mFeaturedArtistFeed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.featured_artists, menu);
		return true;
	}

	/**
	 * Handles any selections in the main options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_list: {
			switchToAllArtists();
			break;
		}
		default:
			break;
		}
		// The parent is called even after menu_list is handled, so the return value is whatever
		// the parent gives.
		return super.onOptionsItemSelected(item);
	}

	public void switchToAllArtists() {
		Intent intent = new Intent(FeaturedArtistsActivity.this,
				AllArtistsActivity.class);
		startActivity(intent);
		// Finishing replaces this screen rather than stacking the list on top of it;
		// overridePendingTransition(0, 0) after the start suppresses the switch animation.
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int statusCode,
			String feedData) {
		if (mFeedUrl.equals(url)) {
			// On a parse failure the gallery keeps whatever adapter it had (none on a first load),
			// and parseFeed has already shown the failure dialog.
			if (parseFeed(feedData)) {
				initGalleryView();
			}
			hideProgress();
		}
	}

	@Override
	protected void onFeedDownloadFailure(String url, int statusCode) {
		Log.w(TAG, "feed download failed");
		if (mFeedUrl.equals(url)) {
			hideProgress();
		}
	}

	/**
	 * Turns the feed data retrieved into full FeaturedArtistFeed data
	 * 
	 * @param feedData
	 *            feed data retrieved from server
	 * @return true if no errors were found in processing
	 */
	private boolean parseFeed(String feedData) {
		boolean success = false;
		try {
			// The field is assigned only if the constructor returns, so a bad download leaves the
			// previous feed in place.
			mFeaturedArtistFeed = new FeaturedArtistsFeed(feedData);
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "parse error", e);
			showDialog(DIALOG_DL_FAILURE);
		}
		return success;
	}

	protected void showArtist(int pos) {
		// The adapter stays null until a feed is loaded, so tapping the main image before then
		// does nothing, nor does it when no artist is selected (an empty feed).
		if (mFeaturedArtistFeed != null && mGallery.getAdapter() != null
				&& pos >= 0 && pos < mGallery.getAdapter().getCount()) {
			startArtistActivity(pos);
		}
	}

	public void startArtistActivity(int pos) {
		if (mFeaturedArtistFeed != null
				&& mFeaturedArtistFeed.profiles != null) {

			// pos must be a valid index; showArtist checks this, but direct callers of this public
			// method must check it themselves.
			FeaturedArtistsFeed.Profile profile = mFeaturedArtistFeed.profiles.get(pos);
			Intent intent = new Intent(FeaturedArtistsActivity.this,
					ArtistActivityGroup.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(ArtistActivityGroup.PARAM_ARTIST_NAME,
					profile.getArtistName());
			intent.putExtra(ArtistActivityGroup.PARAM_FEED_URL,
					profile.getArtistFeedUrl());
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v,
			final int position, long id) {
		try {
			FeaturedArtistsFeed.Profile profile = mFeaturedArtistFeed.profiles.get(position);
			// Records the newest selection, which each image callback compares against its own
			// captured position.
			mMainImageId = position;

			// When the full image is not cached, the main view is cleared first so the previous
			// artist's image is not shown while loading.
			if (!getImageManager().isLocalImageAvailable(
					profile.getFullImageUrl())) {
				mImageView.showImageResource(R.drawable.transparent_background);
			}

			getImageManager().getImage(profile.getFullImageUrl(),
					new BaseActivity.ImageManager.ImageRunnable(BaseActivity.ImageManager.ImageRunnable.MAIN_IMAGE_ON_SCREEN) {
						@Override
						public void run() {
							// Example: select 2, then 3; if image 2 arrives late, 2 !=
							// mMainImageId 3 and it is dropped.
							if (position == mMainImageId) {
								mImageView.showBitmap(getBitmap());
							}
						}
					});

		} catch (Exception ex) {
			// could not show the profile data in the main page
			Log.e(TAG, "count not show profile in main area", ex);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// Only a click on the item at the gallery's main index opens the artist; clicks on other
		// items do nothing here.
		if (pos == mGallery.getMainItemIndex()) {
			showArtist(pos);
		}
	}

	public void onClickActionList(View view) {
		switchToAllArtists();
	}

	private class ArtistImageAdapter extends
			ArrayAdapter<FeaturedArtistsFeed.Profile> {

		Context mContext;

		public ArtistImageAdapter(Context context,
				List<FeaturedArtistsFeed.Profile> artists) {
			super(context, 0, artists);
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new ImageView is made on every call; convertView is never reused.
			final ImageView iv = new ImageView(mContext);

			String url = mFeaturedArtistFeed.profiles.get(position)
					.getThumbnailUrl();
			Bitmap b = getImageManager().getLocalImage(url);
			if (b != null) {
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageBitmap(b);
			} else {
				iv.setImageResource(R.drawable.rotate_spinner);
				iv.setScaleType(ImageView.ScaleType.CENTER);

				// Starting the spinner is posted to the handler, so it runs after getView returns;
				// the instanceof check guards the cast.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (iv.getDrawable() instanceof AnimationDrawable) {
							AnimationDrawable animation = (AnimationDrawable) iv
									.getDrawable();
							animation.start();
						}
					}
				});
				// The fixed id 1234 lets setListItemBitmap find this view inside the gallery child
				// for the position once the image arrives.
				iv.setId(1234);
				getImageManager().getImage(url, new BaseActivity.ImageManager.ImageRunnable() {
					@Override
					public void run() {
						setListItemBitmap(mGallery, position,
								1234, getBitmap(),
								ImageView.ScaleType.FIT_CENTER);
						// Forces a redraw so the newly set bitmap shows.
						mGallery.invalidate();
					}
				});
			}
			return iv;
		}
	}
}
