/*
 * Shows a ranked video feed as a list. onCreate normalizes the feed URL from the intent, then
 * either reuses a feed restored from saved state or asks FeedDownloadService to fetch it. When
 * onFeedDownloadSuccess receives the matching response, it parses it into a Top10ListFeed, and
 * initUI binds the feed's videos to the adapter and its description to the action bar label. The
 * adapter numbers the first ten rows with images and loads thumbnails from the image manager,
 * either cached or fetched asynchronously. initUI uses mActionBarLabel, which only
 * populateActionButtons assigns.
 */
package com.ixravia.oneohsix.videovote;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

import java.util.List;

public class Top10ListActivity extends BaseActivity {

    public static final String TAG = Top10ListActivity.class.getSimpleName();

    public static final String PARAM_FEED_URL = Top10ListActivity.class.getCanonicalName()
            + ".feedUrl";

    /**
     * Bundle key for the serialized feed, so a recreated activity can skip the download.
     */
    private static final String SAVED_FEED = Top10ListActivity.class.getCanonicalName()
            + ".saved_feed";

    /** Video item background images. */
    private static final int[] sItemBackgrounds = {
            R.drawable.video_list_back_one,
            R.drawable.video_list_back_two,
            R.drawable.video_list_back_three,
            R.drawable.video_list_back_four
        };

    /** Number images for displaying the item number on the list. */
    private static final int[] sItemNumbers = {
        R.drawable.top_ten_10,
        R.drawable.top_ten_9,
        R.drawable.top_ten_8,
        R.drawable.top_ten_7,
        R.drawable.top_ten_6,
        R.drawable.top_ten_5,
        R.drawable.top_ten_4,
        R.drawable.top_ten_3,
        R.drawable.top_ten_2,
        R.drawable.top_ten_1
    };

    private Top10ListAdapter mAdapter;
    private ListView mListView;
    private String mUrl;
    private TextView mActionBarLabel;
    /**
     * Null until restored or parsed; onSaveInstanceState stores it only when non-null.
     */
    Top10ListFeed mFeed = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_top10_list);
        setCustomTitle(this);

        if (savedInstanceState != null) {
            mFeed = (Top10ListFeed) savedInstanceState.getSerializable(SAVED_FEED);
        }

        mUrl = getIntent().getStringExtra(PARAM_FEED_URL);
        if (!TextUtils.isEmpty(mUrl) && !mUrl.startsWith("http")) {
            mUrl = "http://" + mUrl;
        }

        // Without a URL the activity finishes before mListView is looked up, so nothing else in
        // onCreate runs.
        if (TextUtils.isEmpty(mUrl)) {
            Log.w(TAG, "No feed URL provided.");
            finish();
        } else {
            mListView = (ListView) findViewById(R.id.top10_list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                    Top10ListFeed.Video video = (Top10ListFeed.Video) view.getTag();
                }
            });

            // A restored feed is shown at once; otherwise the result arrives later through the
            // onFeedDownload callbacks.
            if (mFeed == null) {
                FeedDownloadService.downloadFeed(this, mUrl, Top10ListFeed.CACHE_LIFETIME);
            } else {
                initUI();
            }
        }
    }

    @Override
    protected void populateActionButtons(ViewGroup actionBarView) {
        mActionBarLabel = (TextView) LayoutInflater.from
                (Top10ListActivity.this).inflate(R.layout.action_bar_label, null);

        actionBarView.addView(mActionBarLabel);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( mFeed != null )
        {
            outState.putSerializable(SAVED_FEED, mFeed);
        }
    }

    /**
     * Requires mFeed to be non-null and both mListView and mActionBarLabel to be assigned.
     */
    void initUI() {
        mAdapter = new Top10ListAdapter(this, 0, mFeed.getVideoList());
        mListView.setAdapter(mAdapter);
        mActionBarLabel.setText(mFeed.getDescription());
        hideProgress();
    }

    @Override
    protected void onFeedDownloadSuccess(String url, int statusCode, String responseString) {
        // Only the response for this activity's URL is parsed, but the progress indicator is
        // hidden for any success callback.
        if (TextUtils.equals(mUrl, url)) {
            try {
                mFeed = new Top10ListFeed(responseString);
                initUI();
            } catch (Exception e) {
                Log.e(TAG, "parse error", e);
                finish();
            }
        }

        hideProgress();
    }

    @Override
    protected void onFeedDownloadFailure(String url, int statusCode) {
    }

    /**
     * ArrayAdapter providing views for individual list items.
     */
    private class Top10ListAdapter extends ArrayAdapter<Top10ListFeed.Video> {

        public Top10ListAdapter(Context context, int textViewResourceId,
                List<Top10ListFeed.Video> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_video_list_video, null);
            }
            // Backgrounds cycle every four rows, so position 5 uses index 1 (video_list_back_two).
            int background = position % sItemBackgrounds.length;
            view.setBackgroundResource(sItemBackgrounds[background]);

            final Top10ListFeed.Video video = getItem(position);

            TextView titleView = (TextView) view.findViewById(R.id.item_video_txt_title);
            TextView artistView = (TextView) view.findViewById(R.id.item_video_txt_artist);

            // The item layout is shared with other lists, so the bars image is hidden and the
            // number image shown.
            view.findViewById(R.id.item_video_img_bars).setVisibility(View.GONE);
            ImageView top10NumberView = (ImageView) view.findViewById(R.id.item_video_img_numbers);
            top10NumberView.setVisibility(View.VISIBLE);
            ImageView thumbnailView = (ImageView) view
                    .findViewById(R.id.item_video_img_thumbnail);
            // The placeholder is reset first so a recycled view does not keep the previous row's
            // thumbnail while the new one loads.
            thumbnailView.setImageResource(R.drawable.video_list_thumb_placeholder);

            titleView.setText(video.getTitle());
            artistView.setText(video.getArtist());

            // Index 0 holds the "10" image, so position 0 shows top_ten_10 and position 9 shows
            // top_ten_1; positions 10 and above set no number image.
            if (position < sItemNumbers.length) {
                top10NumberView.setImageResource(sItemNumbers[position]);
            }
            // A locally cached bitmap is used directly; otherwise the runnable later passes the
            // fetched bitmap, the row position and the thumbnail view id to setListItemBitmap.
            Bitmap downloadedBitmap = getImageManager()
                    .getLocalImage(video.getListThumbnailUrl());
            if (downloadedBitmap != null) {
                thumbnailView.setImageBitmap(downloadedBitmap);
            } else {
                getImageManager().getImage(video.getListThumbnailUrl(),
                        new ImageManager.ImageRunnable() {

                            @Override
                            public void run() {
                                setListItemBitmap(mListView, position,
                                        R.id.item_video_img_thumbnail, getBitmap());
                            }
                        });
            }

            // The tag lets the item click listener recover the Video for the tapped row.
            view.setTag(video);

            return view;
        }
    }
}
