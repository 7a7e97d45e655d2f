/*
 * Supplies one bitmap per list item to a Gallery, preferring a full-size image and falling back to
 * a thumbnail stored through setLowResBitmap. Each getItem call marks the position as recently
 * used and asks the activity's image manager for missing full images at that position and its
 * neighbours. Once more than the retention limit of positions is tracked, it recycles the full
 * bitmaps of the oldest ones. Each loaded image triggers notifyDataSetChanged, except during
 * preLoadBitmaps, when completions are counted instead and a weakly held listener is told once
 * enough have arrived.
 */
package com.ixravia.oneohsix.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter implements ListAdapter {
    public interface GalleryItem {
        /**
         * @return An URL of an thumbnail version of a gallery item
         */
        String getThumbnailUrl();

        /**
         * @return An URL of an full-size version of a gallery item
         */
        String getFullImageUrl();
    }

    private static final String TAG = "GalleryAdapter";

    private WeakReference<BaseActivity> mActivity;
    private List<GalleryItem> mGalleryList;
    /**
     * Both arrays are sized from the list at construction and indexed by position, so the list's
     * size must not change afterwards.
     */
    private Bitmap[] mLowResBitmaps;
    private Bitmap[] mFullBitmaps;
    private int mLayoutWidth = ViewGroup.LayoutParams.FILL_PARENT;
    private int mLayoutHeight = ViewGroup.LayoutParams.FILL_PARENT;
    private int mBackgroundRes;
    private boolean mPreLoading;
    private int mPreLoadCount;
    private int mNumberPreloaded;

    /**
     * Holds positions from least to most recently requested, with no duplicates; the head is
     * dropped first.
     */
    private LinkedList<Integer> recentPositions = new LinkedList<Integer>();
    private static final int MAX_FULL_BITMAPS_TO_RETAIN = 30;
    private static final int MAX_FULL_BITMAPS_TO_PRELOAD = 5;

    public interface GalleryPreLoadListener {
        void onPreLoadComplete();
    }
    /**
     * Starts as an empty reference so notifyPreLoadComplete can call get without a null check.
     */
    private WeakReference<GalleryPreLoadListener> mListener = new WeakReference<GalleryPreLoadListener>(null);

    /**
     * Creates a new GalleryAdapter for items in a List of GalleryItems
     *
     *
     * @param activity
     * @param galleryList
     * @param backgroundImageId
     */
    public GalleryAdapter(BaseActivity activity,
            List<GalleryItem> galleryList,
            int backgroundImageId) {
        mActivity = new WeakReference<BaseActivity>(activity);
        mGalleryList = galleryList;
        mLowResBitmaps = new Bitmap[getCount()];
        mFullBitmaps = new Bitmap[getCount()];

        mBackgroundRes = backgroundImageId;
    }

    /**
     * Sets the width and height of the images inside the Gallery
     *
     * @param width
     * @param height
     */
    public void setImageLayoutParams(int width, int height) {
        mLayoutWidth = width;
        mLayoutHeight = height;
    }

    /**
     * Adds a decoded thumbnail bitmap at the specified position in the Gallery
     *
     * @param position
     * @param decodedPhoto
     */
    public void setLowResBitmap(int position, Bitmap decodedPhoto) {
        // The position must be within the list's range. getItem returns this thumbnail while no
        // full bitmap exists for the position.
        mLowResBitmaps[position] = decodedPhoto;
    }

    public int getCount() {
        return mGalleryList.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView result = new ImageView(parent.getContext());
        result.setImageBitmap(getItem(position));
        result.setLayoutParams(new Gallery.LayoutParams(mLayoutWidth,
                mLayoutHeight));
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);
        result.setBackgroundResource(mBackgroundRes);

        return result;
    }

    @Override
    public Bitmap getItem(int position) {
        // The cast makes remove delete the value rather than the element at that index. Removing
        // and then appending moves the position to the tail.
        recentPositions.remove((Integer) position);
        recentPositions.add(position);

        Bitmap bitmap = mFullBitmaps[position];
        // While the full bitmap is missing, each call requests it again along with any missing
        // neighbours. It returns the thumbnail, which may be null, until a callback fills the
        // slot.
        if (bitmap == null) {
            // Request the full bitmap for this and the surrounding positions, show the low-res one meanwhile
            requestBitmap(position, true);
            requestNearbyBitmaps(position);

            bitmap = mLowResBitmaps[position];
        }

        // Trimming runs after the current position has been appended at the tail, so that position
        // is never the one dropped.
        dropOld();

        return bitmap;
    }

    private void requestNearbyBitmaps(int position) {
        // These bounds checks keep the first and last positions from reaching outside the arrays.
        if (position > 0 && mFullBitmaps[position - 1] == null) {
            requestBitmap(position - 1, true);
        }

        if (position < getCount() - 1 && mFullBitmaps[position + 1] == null) {
            requestBitmap(position + 1, true);
        }
    }

    private void dropOld() {
        while (recentPositions.size() > MAX_FULL_BITMAPS_TO_RETAIN) {
            Integer pos = recentPositions.removeFirst();
            Log.d(TAG, "dropping bitmap: " + pos);
            // Recycling frees the pixel memory. The slot is then nulled, so a later getItem
            // requests the image again.
            if (mFullBitmaps[pos] != null) {
                mFullBitmaps[pos].recycle();
            }
            mFullBitmaps[pos] = null;
        }
    }

    private void requestBitmap(final int position, boolean full) {
        final BaseActivity activity = mActivity.get();
        if (activity != null) {
            GalleryItem item = mGalleryList.get(position);
            if (full) {
                activity.getImageManager().getImage(item.getFullImageUrl(),
                    new BaseActivity.ImageManager.ImageRunnable(BaseActivity.ImageManager.ImageRunnable.DECODE_NOW_IF_DOWNLOADED, mLayoutWidth, mLayoutHeight) {
                        @Override
                        public void run() {
                            // The callback stores the image, then either counts it toward the
                            // preload or refreshes the gallery.
                            mFullBitmaps[position] = getBitmap();
                            if (mPreLoading) {
                                checkPreLoadState();
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    });
            } else {
                activity.getImageManager().getImage(item.getThumbnailUrl(),
                        new BaseActivity.ImageManager.ImageRunnable(BaseActivity.ImageManager.ImageRunnable.NO_FLAGS, mLayoutWidth, mLayoutHeight) {
                            @Override
                            public void run() {
                                mLowResBitmaps[position] = getBitmap();
                                if (mPreLoading) {
                                    checkPreLoadState();
                                } else {
                                    notifyDataSetChanged();
                                }
                            }
                        });
            }
        }
    }

    public void setPreLoadListener(GalleryPreLoadListener listener) {
        mListener = new WeakReference<GalleryPreLoadListener>(listener);
    }

    /**
     * Request full Bitmaps for the first few images
     */
    public void preLoadBitmaps() {
        mNumberPreloaded = 0;
        mPreLoading = true;
        // At most five items are requested, or fewer for a shorter list.
        mPreLoadCount = Math.min(getCount(), MAX_FULL_BITMAPS_TO_PRELOAD);
        for (int i = 0; i < mPreLoadCount; i++) {
            requestBitmap(i, true);
        }
    }

    protected void checkPreLoadState() {
        mNumberPreloaded++;
        // Completion needs 90 percent of the requested count. Because at most five are requested,
        // that threshold always exceeds one less than the count, so every request must finish:
        // five gives 4.5. Once it is reached, preloading ends and later loads refresh the gallery.
        if (mNumberPreloaded >= (.9 * mPreLoadCount)) {
            mPreLoading = false;
            notifyPreLoadComplete();
        }
    }

    private void notifyPreLoadComplete() {
        GalleryPreLoadListener listener = mListener.get();
        if (listener != null) {
            listener.onPreLoadComplete();
        }
    }
}
