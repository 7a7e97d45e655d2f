/*
 * Shows a swipeable gallery of featured photo galleries, each drawn from its wheel image, and
 * opens the tapped gallery in PhoneGalleryActivity. onCreate starts a feed download, and the base
 * class reports back through onFeedDownloadSuccess or onFeedDownloadFailure. A successful parse
 * stores the FeaturedPhotosFeed that the adapter, the page indicator and the click handler all
 * read afterwards. Thumbnails come from the image cache when present; otherwise a spinner is shown
 * and the real bitmap is swapped in when the ImageManager delivers it.
 */
package com.ixravia.oneohsix.photos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.BaseActivity.ImageManager;
import com.ixravia.oneohsix.BaseActivity.ImageManager.ImageRunnable;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.AdContainer;
import com.ixravia.oneohsix.ads.AdContainer.OnSizeChangedListener;
import com.ixravia.oneohsix.photos.FeaturedPhotosFeed.FeaturedGallery;
import com.ixravia.oneohsix.ui.BRGallery;
import com.ixravia.oneohsix.ui.PageIndicator;

import java.util.List;

public class FeaturedPhotosActivity extends BaseActivity implements
		OnItemClickListener, OnSizeChangedListener, OnItemSelectedListener {
	private static final String TAG = FeaturedPhotosActivity.class
			.getSimpleName();

	private ProgressBar mIndeterminateProgress;
	private BRGallery mGallery;
	private PageIndicator mPageIndicator;

	/**
	 * Stays null until a download parses successfully; initGalleryView and the listeners it
	 * installs depend on it being set.
	 */
	private FeaturedPhotosFeed mFeaturedPhotosFeed;
	private String mFeedUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A custom title feature has to be requested before setContentView, so this call must stay
		// above it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	      

		setContentView(R.layout.activity_photo_featured);
		setCustomTitle(this);

		mIndeterminateProgress = (ProgressBar) findViewById(R.id.photo_featured_progress);
		mGallery = (BRGallery) findViewById(R.id.photo_featured_gallery);
		mPageIndicator = (PageIndicator)findViewById(R.id.photo_featured_page_indicator);

		mFeedUrl = ConfigFeed.getUrl(this, "featuredGalleryFeed");
        
        // FeaturedPhotosFeed.CACHE_LIFETIME is passed as the cache lifetime, which works out to 30
        // minutes in milliseconds.
        FeedDownloadService.downloadFeed(this, mFeedUrl,  FeaturedPhotosFeed.CACHE_LIFETIME);
        
        AdContainer adContainer = (AdContainer)findViewById(R.id.adview_container);
        if (adContainer != null) {
        	adContainer.setSizeChangedListener(this);
        }
        
	}

	@Override
    protected void onFeedDownloadSuccess(String feedUrl, int result, String data) {
        // Callbacks can arrive for other feeds, so only the URL this activity requested is handled
        // here.
        if (mFeedUrl.equals(feedUrl))
        {
        	// A parse error shows the download failure dialog, whose OK finishes the activity as a
        	// download failure does.
        	try {
        		mFeaturedPhotosFeed = new FeaturedPhotosFeed(data);
        		initGalleryView();
        	} catch (Exception e) {
        		Log.w(TAG, "parse error", e);
        		showDialog(DIALOG_DL_FAILURE);
        	}
        }
    }

	@Override
    protected void onFeedDownloadFailure(String feedUrl, int result) {
        // A failed download of this activity's feed closes the screen, because it has nothing to
        // show without the feed.
        if (TextUtils.equals(feedUrl, mFeedUrl))
        {
        	Log.w(TAG, "feed download failure");
        	finish();
        }
    }

    /**
     * Runs only after a successful parse, so the adapter, the indicator and the selection all see
     * a non-null feed.
     */
    private void initGalleryView() {
        mIndeterminateProgress.setVisibility(View.INVISIBLE);

        mGallery.setAdapter(new ImageAdapter(this, 0, mFeaturedPhotosFeed.galleries));
        mGallery.setOnItemClickListener(this);
        mGallery.setOnItemSelectedListener(this);

        // The indicator starts on page 0 with one page per gallery that parsed; onItemSelected
        // moves it afterwards.
        mPageIndicator.setPages(0, mFeaturedPhotosFeed.galleries.size());
        
        mGallery.setSelection(0);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent i = new Intent(this, PhoneGalleryActivity.class);
		// A tap only opens a gallery when the feed is loaded and the position lies inside the
		// gallery list.
		if (mFeaturedPhotosFeed != null
				&& mFeaturedPhotosFeed.galleries != null
				&& position < mFeaturedPhotosFeed.galleries.size()) {

			FeaturedGallery g = mFeaturedPhotosFeed.galleries.get(position);
			i.putExtra(PhoneGalleryActivity.EXTRA_FEATURED_GALLERY, g);

			startActivity(i);
		}
	}

	@Override
	public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
	}

	/**
	 * Each row is a FeaturedGallery, and the row's picture is that gallery's wheel image.
	 */
	private class ImageAdapter extends ArrayAdapter<FeaturedGallery> {
		Context mContext;

		public ImageAdapter(Context context, int resId, List<FeaturedGallery> objs) {
			super(context, resId, objs);
			mContext = context;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new ImageView is built on every call and convertView is not used.
			final ImageView iv = new ImageView(mContext);
			final String url = mFeaturedPhotosFeed.galleries.get(position).wheelImage;

			ImageManager im = FeaturedPhotosActivity.this.getImageManager();
			Bitmap bitmap = im.getLocalImage(url);
			if (bitmap != null) {
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageBitmap(bitmap);
			} else {
				// The spinner drawable is shown until the real image arrives.
				iv.setImageResource(R.drawable.rotate_spinner);
				iv.setScaleType(ImageView.ScaleType.CENTER);

				Handler handler = FeaturedPhotosActivity.this.getHandler();

				// The animation is started in a posted runnable, so it begins after getView
				// returns rather than during it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (iv.getDrawable() instanceof AnimationDrawable) {
							final AnimationDrawable ad = (AnimationDrawable) iv
									.getDrawable();
							ad.start();
						}
					}
				});

				// The id 1234 is what setListItemBitmap looks for later, together with the
				// position, to find this view in the gallery.
				iv.setId(1234);
				im.getImage(url, new ImageRunnable() {

					@Override
					public void run() {
						// By the time the image arrives, the view may no longer be in the gallery,
						// so the view is looked up again by position and id instead of writing to
						// the captured iv.
						setListItemBitmap(mGallery, position, 1234, getBitmap(),
								ImageView.ScaleType.FIT_CENTER);

						mGallery.invalidate();
					}
				});
			}

			return iv;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> gallery, View view, int position,
			long id) {
		Log.d(TAG, "onItemSelected: " + position);
		// Keeps the page dots in step with the centred item, for example page 2 of 5 when position
		// is 2.
		mPageIndicator.setPages(position, mFeaturedPhotosFeed.galleries.size());
		mPageIndicator.invalidate();
	}

	@Override
	public void onNothingSelected(AdapterView<?> gallery) {
	}

}
