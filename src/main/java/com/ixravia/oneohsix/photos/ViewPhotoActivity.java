package com.ixravia.oneohsix.photos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.AdFrequency;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;
import com.ixravia.oneohsix.ui.GalleryAdapter;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * Full-screen photo viewer: a Gallery over a list of photos, starting at a given one. The
 * pre-decoded bitmap of that photo, when given, shows at once; otherwise the first photos are
 * preloaded before the gallery shows. On leaving, the result holds the photo last shown and the
 * full-screen ad is asked for.
 */
public class ViewPhotoActivity extends BaseActivity implements GalleryAdapter.GalleryPreLoadListener {

	private static final String EXTRA_PHOTO_LIST = "extra_photo_list";
	private static final String EXTRA_PHOTO_LIST_START = "extra_photo_list_start";
	private static final String EXTRA_PRE_DECODE = "extra_pre_decode";
	private static final String EXTRA_FULL_SCREEN = "extra_full_screen";
	private static final String EXTRA_GALLERY_NAME = "extra_gallery_name";

	private ArrayList<PhotoFeedItem> mPhotos;
	private Gallery mGallery;
	private GalleryAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean fullScreen = intent.getBooleanExtra(EXTRA_FULL_SCREEN, false);
		if (fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.activity_view_photo);
		if (!fullScreen) {
			setCustomTitle(this);
		}

		mPhotos = (ArrayList<PhotoFeedItem>) intent.getSerializableExtra(EXTRA_PHOTO_LIST);
		int start = intent.getIntExtra(EXTRA_PHOTO_LIST_START, 0);
		Bitmap preDecoded = intent.getParcelableExtra(EXTRA_PRE_DECODE);

		mGallery = (Gallery) findViewById(R.id.photo_view_gallery);
		mAdapter = new GalleryAdapter(this, new ArrayList<GalleryAdapter.GalleryItem>(mPhotos), 0);
		if (preDecoded != null) {
			mAdapter.setLowResBitmap(start, preDecoded);
		} else {
			// nothing to show yet: the gallery is laid out once the first photos are in
			mGallery.setVisibility(View.GONE);
			showProgress();
			mAdapter.setPreLoadListener(this);
			mAdapter.preLoadBitmaps();
		}
		mGallery.setAdapter(mAdapter);
		mGallery.setSelection(start);
	}

	@Override
	public void onPreLoadComplete() {
		hideProgress();
		mGallery.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_share:
			// shares the photo shown
			PhotoFeedItem photo = mPhotos.get(mGallery.getSelectedItemPosition());
			displayShareDialog(photo.getFullImageUrl(), "");
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra(EXTRA_PHOTO_LIST_START, mGallery.getSelectedItemPosition());
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the ad is asked for only when the viewer is really closing
		if (isFinishing()) {
			showFullScreenAd();
		}
	}

	protected void showFullScreenAd() {
		Intent adIntent = new Intent(this, LoadFullScreenInterstitialActivity.class);
		adIntent.putExtra(LoadFullScreenInterstitialActivity.EXTRA_KEYWORD, getAdKeyword());
		adIntent.putExtra(LoadFullScreenInterstitialActivity.EXTRA_AD_TYPE, AdFrequency.AD_TYPE_FULL_SCREEN_PHOTO);
		startActivity(adIntent);
	}

	@Override
	protected String getAnalyticsPageName() {
		// the opener's name for the photos (the gallery, as PhoneGalleryActivity names it) fills
		// the placeholder
		return new Formatter().format(super.getAnalyticsPageName(), getIntent().getStringExtra(EXTRA_GALLERY_NAME)).toString();
	}

	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
	}
}
