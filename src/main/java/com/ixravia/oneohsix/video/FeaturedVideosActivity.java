/*
 * Shows a carousel of featured videos: a strip list of thumbnails with one main item whose larger
 * image, title and caption appear above it. onCreate restores a parsed feed from saved state or
 * requests it from FeedDownloadService, whose result arrives in onFeedDownloadSuccess or
 * onFeedDownloadFailure. setList then binds the feed's video list to StripListAdapter. The strip's
 * listener callbacks load the main item's image through the activity's image manager, and a tap
 * opens the video player after a short delay. It also starts a non-forced refresh of the
 * all-videos provider.
 */
package com.ixravia.oneohsix.video;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravia.oneohsix.Analytics;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ui.FadeInImageView;
import com.ixravia.oneohsix.ui.StripListView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.List;

public class FeaturedVideosActivity
        extends
        BaseActivity
        implements
        StripListView.StripListListener {

    /**
     * Bundle keys that keep the parsed feed and the strip's main item across recreation, so a
     * rotation neither downloads nor parses again.
     */
    private static final String SAVED_FEED = "saved_feed";
    private static final String SAVED_LIST_POSITION = "saved_list_position";

    private static final String TAG = FeaturedVideosActivity.class.getSimpleName();

    private FeaturedVideosFeed mFeaturedVideosFeed;
    private String mFeedUrl;

    /**
     * Optional intent extra that overrides the default featured-videos feed URL.
     */
    public static final String PARAM_FEED_URL = FeaturedVideosActivity.class.getCanonicalName()
            + ".feedUrl";

    private StripListView mListView;
    private FadeInImageView mMainImage;
    private TextView mTitleView;
    private TextView mDescriptionView;

    /**
     * Set when a tap schedules playback and cleared once the player is launched, so repeated taps
     * within the delay start only one player.
     */
    private boolean mVideoStarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create window
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_video_featured);
        // set layout with logo, search buttons
        setCustomTitle(this);

        // parse passed-in intent.
        mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);

        /*
         * This activity uses the intent-provided feed, or the default if none
         * were provided.
         */
        if (mFeedUrl == null) {
            // Falls back to the configured featured-videos URL.
            mFeedUrl = ConfigFeed.getUrl(this, "featuredVideosFeed");
        }

        /*
         * Restore if we have any.
         */
        if (savedInstanceState != null) {
            // The feed is Serializable, so a parsed copy survives in the Bundle.
            mFeaturedVideosFeed = (FeaturedVideosFeed) savedInstanceState.getSerializable(SAVED_FEED);
        }

        /*
         * Show a progress dialog and start a service to retrieve the feed
         * data, unless we've got good data.
         */
        if (mFeaturedVideosFeed == null) {

            /*
             * Start a service to get the feed
             */
            showProgress();
            // The result comes back asynchronously through onFeedDownloadSuccess or
            // onFeedDownloadFailure.
            FeedDownloadService.downloadFeed(this, mFeedUrl, FeedDownloadService.DEFAULT_CACHE_LIFETIME);
        }
        else {

            /*
             * Use restored feed data.
             */
            hideProgress();
        }

        /*
         * Set up the UI
         */
        setupUI(savedInstanceState);

        // Update video list
        AllVideosUpdateService.startUpdate(this, false);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA surface for this window.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void populateActionButtons(ViewGroup actionBarView) {

        View searchButton = createActionBarButton(ACTION_BUTTON_SEARCH);
        actionBarView.addView(searchButton);

    }

    /**
     * Must run after setContentView, because it looks up views from that layout.
     */
    private void setupUI(Bundle savedInstanceState) {

        mMainImage =
                (FadeInImageView) findViewById(R.id.video_img_main);

        mTitleView =
                (TextView) this.findViewById(R.id.video_txt_main_title);
        mDescriptionView =
                (TextView) this.findViewById(R.id.video_txt_main_description);

        mListView =
                (StripListView) findViewById(R.id.video_list_featured);
        mListView.setListener(this);

        // With a restored feed, this binds the list right away; otherwise it does nothing until
        // the download arrives.
        setList();

        if (savedInstanceState != null) {
            // The main index was saved as a boxed Integer, which getInt reads back as an int.
            mListView.setSelection(savedInstanceState.getInt(SAVED_LIST_POSITION));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides any progress indicator once a feed is present.
        if (mFeaturedVideosFeed != null) {
            hideProgress();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_FEED, mFeaturedVideosFeed);
        // Saves the strip's current main item so setupUI can select it again.
        outState.putSerializable(SAVED_LIST_POSITION, mListView.getMainItemIndex());
    }

    public void onClickActionSearch(View view) {
        onSearchRequested();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    protected void onFeedDownloadSuccess(String feedUrl,
            int statusCode,
            String feedString) {
        // Results for other feed URLs are ignored.
        if (mFeedUrl.equals(feedUrl)) {
            try {
                mFeaturedVideosFeed =
                        new FeaturedVideosFeed(feedString);

                setList();

                hideProgress();
            }
            catch (Exception ex) {
                Log.e(TAG, "Parse failure",
                        ex);
                // An unparsable feed closes the activity instead of showing an empty carousel.
                finish();
            }
        }

    }

    /**
     * Creates the adapter the first time a non-empty feed is present and afterwards only notifies
     * the existing adapter; with no videos, an existing adapter is invalidated.
     */
    private void setList() {
        StripListAdapter slA =
                (StripListAdapter) mListView.getAdapter();

        if (mFeaturedVideosFeed != null &&
                mFeaturedVideosFeed.videos.size() > 0) {

            if (slA == null) {
                slA =
                        new StripListAdapter(this, mFeaturedVideosFeed.getVideos(),
                                R.id.video_list_featured);
                mListView.setAdapter(slA);
            }
            else {
                slA.notifyDataSetChanged();
            }
        }
        else if (slA != null) {
            slA.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onFeedDownloadFailure(String feedUrl,
            int statusCode) {
        // TextUtils.equals also handles a null URL without throwing.
        if (TextUtils.equals(mFeedUrl, feedUrl)) {
            Log.w(TAG, "feed download failure");
            hideProgress();
        }

    }

    @Override
    public void onMainItemChanged(final int position,
            final long id) {
        Log.d(TAG, "onMainItemChanged " + position);

        // The item is looked up through the list view, which goes through the adapter's wrapped
        // getItem.
        final VideoFeedItem video = (VideoFeedItem) mListView.getItemAtPosition(position);
        if (video != null) {
            // Without a thumbnail URL, the text is shown at once with the placeholder image.
            if (TextUtils.isEmpty(video.thumbnailUrl)) {
                setVideoText(video);
                showMainThumbnail(null);
            }
            else {
                getImageManager().getImage(video.thumbnailUrl, new BaseActivity.ImageManager.ImageRunnable() {
                    @Override
                    public void run() {
                        // By the time the image loads the user may have moved on, so text and
                        // image are applied only if this position is still the main item.
                        if (mListView.getMainItemIndex() == position) {
                            setVideoText(video);
                            showMainThumbnail(getBitmap());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLockedOnNewMainItem(final int position,
            final long id) {

        Log.d(TAG, "onLockedOnNewMainItem " + position);

        VideoFeedItem video = (VideoFeedItem) mListView.getItemAtPosition(position);
        if (video != null) {
            if (TextUtils.isEmpty(video.thumbnailUrl)) {
                setVideoText(video);
                showMainThumbnail(null);
            }
            else {
                getImageManager().getImage(video.thumbnailUrl,
                        new BaseActivity.ImageManager.ImageRunnable(BaseActivity.ImageManager.ImageRunnable.MAIN_IMAGE_ON_SCREEN) {
                            @Override
                            public void run() {

                            }
                        });
            }
        }
    }

    /**
     * A null bitmap shows the tape placeholder instead.
     */
    protected void showMainThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            mMainImage.showImageResource(R.drawable.video_main_placeholder_tape);
        }
        else {
            mMainImage.showBitmap(bitmap);
        }
    }

    private void setVideoText(VideoFeedItem item) {

        mTitleView.setText(item.getTitle());
        mDescriptionView.setText(item.getDescription());
    }

    @Override
    public void onClick() {
        if (mListView != null) {

            final VideoFeedItem video = (VideoFeedItem) mListView.getItemAtPosition(mListView.getMainItemIndex());

            // While a launch is pending, taps are ignored.
            if (!mVideoStarting) {
                if (video != null) {
                    mVideoStarting = true;
                    showProgress();

                    // Playback starts 200 ms after the progress indicator is shown.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            VideoPlayerActivity.playVideo(FeaturedVideosActivity.this,
                                    video.videoUrl, video.articleUrl, video.caption,
                                    true, false);

                            // Records a page view that includes the video's title.
                            Analytics.sendAnalyticsPageView(mOmnitureAppMeasurement,
                                    new Formatter()
                                            .format("Video Carousel Video Views: %s", video.title)
                                            .toString());
                            // Cleared inside the runnable, so the guard holds until the player has
                            // actually been launched.
                            mVideoStarting = false;
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Serves the strip, whose positions may run past either end of the list; getItem and getView
     * wrap them back into range so the strip can repeat the videos.
     */
    public static class StripListAdapter
            extends
            BaseAdapter {

        private List<VideoFeedItem> mList;

        /**
         * Weak, so the adapter does not keep a finished activity alive.
         */
        WeakReference<BaseActivity> mActivityRef;

        /**
         * Layout id of the strip list, used in the image callback to find the view again.
         */
        private int mStripListResId;

        public StripListAdapter(BaseActivity activity,
                List<VideoFeedItem> list,
                int stripListResId) {
            mActivityRef = new WeakReference<BaseActivity>(activity);
            mList = list;
            mStripListResId = stripListResId;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty list, which also keeps the wrapping loops below from
            // looping forever on a count of zero.
            if (getCount() == 0) {
                return null;
            }
            // Wraps strip positions into the list as getView does.
            while (position >= getCount()) {
                // With 5 videos, position 12 becomes 7 and then 2, and position -3 becomes 2.
                position -= getCount();
            }
            while (position < 0) {
                position += getCount();
            }
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the unwrapped strip position.
            return position;
        }

        @Override
        public View getView(final int position,
                View convertView,
                ViewGroup parent) {
            View view = convertView;

            // New views are inflated here; a recycled view is reused, but its thumbnail is reset
            // first.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_featuredvideo_video, null);
            }
            else {
                // since strip list has view recycling, we must reset the image of
                // the recycled view to the placeholder image
                ImageView iv =
                        (ImageView) view.findViewById(R.id.video_strip_img_thumbnail);
                iv.setImageResource(R.drawable.video_thumbnail_placeholder);
            }

            TextView tv = (TextView) view.findViewById(R.id.txt_index);
            if (tv != null) {
                // Shows the raw strip position, not the wrapped list index.
                tv.setText(Integer.toString(position));
            }

            // With no live activity, no thumbnail is requested and the view keeps its placeholder.
            final BaseActivity activity = mActivityRef.get();
            if (activity != null) {

                // wrap the position into the range of the list
                int adjustedPosition = position;
                // Same wrapping as getItem, so getItem receives an index already inside the list.
                while (adjustedPosition >= getCount()) {
                    adjustedPosition -= getCount();
                }
                while (adjustedPosition < 0) {
                    adjustedPosition += getCount();
                }

                final VideoFeedItem video =
                        (VideoFeedItem) getItem(adjustedPosition);

                if (video != null) {

                    if (!TextUtils.isEmpty(video.thumbnailUrl)) {

                        BaseActivity.ImageManager mgr =
                                activity.getImageManager();
                        mgr.getImage(video.thumbnailUrl,
                                new BaseActivity.ImageManager.ImageRunnable() {
                                    @Override
                                    public void run() {
                                        final BaseActivity activity =
                                                mActivityRef.get();

                                        if (activity != null) {
                                            StripListView listView = (StripListView) activity.findViewById(mStripListResId);
                                            // Thumbnails are scaled to 120 by 120 before they are
                                            // set.
                                            Bitmap bitmap = getResizedBitmap(120, 120);
                                            // Uses the unwrapped position, which is the strip's
                                            // own position for this view.
                                            activity.setListItemBitmap(listView, position,
                                                    R.id.video_strip_img_thumbnail,
                                                    bitmap);

                                        }

                                    }
                                });
                    }
                    else {
                        Log.w(TAG, "thumbnail null or empty");
                    }
                }
            }
            return view;
        }

    }

}
