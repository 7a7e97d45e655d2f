/*
 * Shows the voteable videos of the video-vote feed in a list. On creation it uses a feed restored
 * from saved state; otherwise it asks the download service for the feed and builds the list in
 * onFeedDownloadSuccess. mFeed is shared by the row click handler, the top-ten button and state
 * saving, and each of these needs it to be loaded. Tapping a row opens RecordScratchActivity with
 * that video and the poll id. The top-ten button launches the URL of the currently active action.
 */
package com.ixravia.oneohsix.videovote;

import android.content.Context;
import android.content.Intent;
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

import com.ixravia.oneohsix.Action;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

import java.util.List;

public class VideoVoteListActivity extends BaseActivity {
  public static final String TAG = VideoVoteListActivity.class.getSimpleName();
  /**
   * Row backgrounds cycle through these four drawables by list position.
   */
  private static final int[] sItemBackgrounds = new int[] {
    R.drawable.video_list_back_one, R.drawable.video_list_back_two, 
    R.drawable.video_list_back_three, R.drawable.video_list_back_four
  };
  
  VideoVoteFeed mFeed = null;
  private ListView mListView;
  private VideoVoteListAdapter mAdapter;
  private String mUrl;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.activity_video_vote_list);
    setCustomTitle(this);

    // A feed saved in onSaveInstanceState lets a recreated activity skip the network request.
    if (savedInstanceState != null)
      mFeed = (VideoVoteFeed) savedInstanceState.getSerializable(SAVED_FEED);

    // setupUI must run before the adapter is set, because it assigns mListView.
    setupUI();

    // The feed URL comes from the config feed under the "videoVoteFeed" key. It is stored so that
    // download callbacks can be matched against it.
    mUrl = ConfigFeed.getUrl(this, "videoVoteFeed");
    // Without a saved feed the list stays empty until the download callback arrives. The progress
    // indicator is hidden only in that callback or in the branch below.
    if (mFeed == null)
      FeedDownloadService.downloadFeed(this, mUrl, FeedDownloadService.DEFAULT_CACHE_LIFETIME);
    else {
      mAdapter = new VideoVoteListAdapter(this, 0, mFeed.getVideoList());
      mListView.setAdapter(mAdapter);
      hideProgress();
    }
  }

  
  @Override
  protected void populateActionButtons(ViewGroup parentView) {
    View v = LayoutInflater.from(this).inflate(R.layout.action_bar_button_top_ten, null);
    parentView.addView(v);
  }

  private static final String SAVED_FEED = "saved_feed";

  private void setupUI() {
    mListView = (ListView) findViewById(R.id.videovote_list);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The video is taken from the row's tag, which getView sets, rather than looked up by
        // position. A row without a tag is ignored.
        VideoVoteFeed.Video video =  (VideoVoteFeed.Video) view.getTag(R.id.tag_videovote_video);
        if (video != null) {
          Intent i = new Intent(view.getContext(), RecordScratchActivity.class);
          i.putExtra(RecordScratchActivity.EXTRA_VIDEO, video);
          // mFeed is already set here, because rows exist only once an adapter has been built from
          // a loaded feed.
          i.putExtra(RecordScratchActivity.EXTRA_POLLID, mFeed.pollId);
          startActivity(i);
        }
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // Nothing is saved before the feed loads, so a recreated activity downloads again.
    if (mFeed != null) {
      outState.putSerializable(SAVED_FEED, mFeed);
    }
  }

  @Override
  protected void onFeedDownloadSuccess(String url, int status, String feed) {
    // The service may report other URLs, and only the matching one is parsed. hideProgress still
    // runs for every successful callback.
    if (TextUtils.equals(mUrl, url)) {
      try {
        mFeed = new VideoVoteFeed(feed);
        mAdapter = new VideoVoteListAdapter(this, 0, mFeed.getVideoList());
        mListView.setAdapter(mAdapter);
      } catch (Exception e) {
        Log.e(TAG, "parse error", e);
        finish();
      }
    }
    hideProgress();
  }

  @Override
  protected void onFeedDownloadFailure(String url, int status) {
  }

  public void onClickActionTopTen(View view) {
    // A tap before the feed has loaded does nothing.
    if (mFeed == null)
      return;
    VideoVoteFeed.Top10Action action = mFeed.getTop10Action(this);
    // no action is active yet when all are scheduled in the future
    if (action != null)
      Action.startAction(this, action.url);
  }

  private class VideoVoteListAdapter extends ArrayAdapter<VideoVoteFeed.Video> {

    public VideoVoteListAdapter(Context context, int resource, List<VideoVoteFeed.Video> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
      // A recycled row is reused. Every field below is reset, because it may still show another
      // video's data.
      if (contentView == null)
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_list_video, null);
      
      // For example, position 5 gives 5 % 4 = 1, which selects the second background.
      int backgroundIndex = position % sItemBackgrounds.length;
      contentView.setBackgroundResource(sItemBackgrounds[backgroundIndex]);
      
      VideoVoteFeed.Video video = getItem(position);
      // This tag is what the row click handler reads back to find the tapped video.
      contentView.setTag(R.id.tag_videovote_video, video);
      TextView titleTextView = (TextView) contentView.findViewById(R.id.item_video_txt_title);
      TextView artistTextView = (TextView) contentView.findViewById(R.id.item_video_txt_artist);
      ImageView thumbnailImageView = (ImageView) contentView.findViewById(R.id.item_video_img_thumbnail);
      // The placeholder is set first, so a recycled row never briefly shows the previous row's
      // thumbnail.
      thumbnailImageView.setImageResource(R.drawable.video_list_thumb_placeholder);
      
      titleTextView.setText(video.getTitle());
      artistTextView.setText(video.getArtist());
      
      // A locally cached bitmap is applied at once. Otherwise the image is fetched and applied
      // later through the callback.
      Bitmap downloadedBitmap = getImageManager().getLocalImage(video.getListThumbnailUrl());
      if (downloadedBitmap != null) {
        thumbnailImageView.setImageBitmap(downloadedBitmap);
      } else {
        getImageManager()
            .getImage(video.getListThumbnailUrl(), 
                new BaseActivity.ImageManager.ImageRunnable() {
                  @Override
                  public void run() {
                    // The callback captures the row position and hands the list, the position and
                    // the image view id to the inherited helper, rather than holding on to this
                    // possibly recycled view.
                    setListItemBitmap(mListView, position, R.id.item_video_img_thumbnail, getBitmap());
                  }
                });
      }
      return contentView;
    }
  }
}
