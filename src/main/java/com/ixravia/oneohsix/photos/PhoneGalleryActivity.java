/*
 * Displays one FeaturedGallery, received as a serializable Intent extra, as thumbnails in a
 * PhoneGalleryView placed inside a template picture. onCreate fetches the gallery's select image.
 * When it arrives, the view gets the template, the rectangle and the rotation, and then its
 * adapter. Tapping a thumbnail calls showImage, which starts ViewPhotoActivity for a result. The
 * index that comes back is stored in mPhotoIndex, and onResume then selects it in the gallery.
 */
package com.ixravia.oneohsix.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.BaseActivity.ImageManager;
import com.ixravia.oneohsix.BaseActivity.ImageManager.ImageRunnable;
import com.ixravia.oneohsix.NetworkTools;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.photos.FeaturedPhotosFeed.FeaturedGallery;
import com.ixravia.oneohsix.photos.PhoneGalleryView.PhoneGalleryListener;

import java.util.Formatter;

public class PhoneGalleryActivity extends BaseActivity implements
		PhoneGalleryListener  {

	public static final String EXTRA_FEATURED_GALLERY = "extra_featured_gallery";
	
	private static final String TAG = PhoneGalleryActivity.class.getSimpleName(); 
	
	// request code for launching ViewPhotoActivity
	private static final int REQ_CODE_SHOW_IMAGE = 444;
	
    private FeaturedGallery mGallery;
    private PhoneGalleryView mGalleryView;
    
    /**
     * Starts at 0, so the first onResume selects item 0. After any resume it is -1, and it only
     * changes again when a result sets it.
     */
    private int mPhotoIndex;
    
    protected Bitmap mTemplateBitmap;

    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
    	setContentView(R.layout.activity_phone_gallery);
		setCustomTitle(this);

		mGallery = (FeaturedGallery)getIntent().getSerializableExtra(EXTRA_FEATURED_GALLERY);
		if (mGallery == null) {
			// The activity cannot work without the gallery, so a missing extra makes it fail right
			// away.
			throw new RuntimeException("EXTRA_FEATURED_GALLERY required");
		}
		
		mGalleryView = (PhoneGalleryView)findViewById(R.id.phone_gallery);
		
		ImageManager im = getImageManager();
		im.getImage(mGallery.selectImage,
				new ImageRunnable() {
					public void run() {
						// When the template can't be loaded, the user sees a no-network message if
						// the device is offline, and otherwise the activity closes.
						if (failed()) {
							boolean connected = NetworkTools.isNetworkConnected(PhoneGalleryActivity.this);
	                        if (!connected) {
	                            displayNetworkNotConnected();
	                        } else {
	                            finish();
	                        }
						} else {
							mTemplateBitmap = this.getBitmap();
							Rect pr = new Rect(mGallery.viewRectL, mGallery.viewRectT, mGallery.viewRectR, mGallery.viewRectB);
							
							mGalleryView.setTemplate(mTemplateBitmap, pr, mGallery.viewRot);
							// The adapter is set only after the template is in place, so
							// thumbnails never appear before the frame they sit in.
							mGalleryView.setAdapter(new PhoneGalleryAdapter(PhoneGalleryActivity.this));
							
							hideProgress();
						}
					}
         });
		
		// The listener is attached right away, even though the template and adapter arrive
		// asynchronously.
		mGalleryView.setListener(this);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQ_CODE_SHOW_IMAGE && resultCode == Activity.RESULT_OK) {
    		// Defaults to -1 when the extra is absent; onResume runs after this method and applies
    		// the index.
    		mPhotoIndex = data.getIntExtra("extra_photo_list_start", -1);
    		mGalleryView.setSelection(mPhotoIndex);
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void onResume() {
    	super.onResume();
    	
    	mGalleryView.clearAnimation();
    	
        // An index of -1 means there is nothing to restore; it is reset after use so later resumes
        // keep the current position.
        if (mPhotoIndex != -1) {
        	mGalleryView.setSelection(mPhotoIndex);
        	mPhotoIndex = -1;
        }
    }
    
    protected void onFeedDownloadSuccess(String feedUrl, int result, String data) {
    }
    
    protected void onFeedDownloadFailure(String feedUrl, int result) {
    }

	@Override
	public void showImage(int index) {
		Intent i = new Intent(this, ViewPhotoActivity.class);
		// The full photo list is sent along with the start index, so the viewer can page through
		// it and report back the index it ended on.
		i.putExtra("extra_photo_list", mGallery.photos);
		i.putExtra("extra_photo_list_start", index);
		i.putExtra("extra_gallery_name", mGallery.wheelImage);
		// Hands over the image the gallery view already holds for this index.
		i.putExtra("extra_pre_decode", mGalleryView.getImage(index));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, REQ_CODE_SHOW_IMAGE);
	}

	public void onBackPressed() {
		super.onBackPressed();
		
		// Done after super so the view can no longer call back into this activity, for example
		// through showImage.
		mGalleryView.setListener(null);
	}
	
	@Override
	protected String getAnalyticsPageName() {
		String name = super.getAnalyticsPageName();
		// The base page name is used as a format string, with the gallery's wheel image URL filled
		// in as its argument.
		return mGallery == null
			? name
			: new Formatter().format(name, mGallery.wheelImage).toString();
	}
	
	private class PhoneGalleryAdapter extends ArrayAdapter<PhotoFeedItem> {
		Context mContext;

		public PhoneGalleryAdapter(Context context) {
			// Backed directly by the gallery's photo list, so positions match the indexes passed
			// to showImage.
			super(context, 0, mGallery.photos);
			mContext = context;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ImageView iv = new ImageView(mContext);
			final String url = mGallery.photos.get(position).getThumbnailUrl();

			ImageManager im = PhoneGalleryActivity.this.getImageManager();
			Bitmap bitmap = im.getLocalImage(url);
			if (bitmap != null) {
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageBitmap(bitmap);
			} else {
				iv.setImageResource(R.drawable.rotate_spinner);
				iv.setScaleType(ImageView.ScaleType.CENTER);

				Handler handler = PhoneGalleryActivity.this.getHandler();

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

				// This id, together with the position, is how setListItemBitmap finds the view in
				// the inner gallery when the thumbnail arrives.
				iv.setId(1234);
				im.getImage(url, new ImageRunnable() {

					@Override
					public void run() {
						// The target view is looked up again in the inner gallery by position and
						// id, because the captured iv may no longer be on screen.
						setListItemBitmap(mGalleryView.getInnerGallery(), position, 1234, getBitmap(),
								ImageView.ScaleType.FIT_CENTER);

						mGalleryView.invalidate();
					}
				});
			}

			return iv;
		}

	}
}
