/*
 * Shows the results of an interactive vote. It takes the feed URL from the launching intent, or
 * from config if there is none, shows progress and asks FeedDownloadService to fetch the feed. The
 * download callbacks, filtered by that URL, parse the JSON into InteractiveVoteResultFeed and
 * build one ContestantView per contestant. Each ContestantView reports its size changes back here.
 * When the single top scorer is measured, the starburst image is centred over it. The vote slider
 * is shown only in its disabled state.
 */
package com.ixravia.oneohsix.interactivevote;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

public class InteractiveVoteResultActivity extends BaseActivity implements ContestantView.OnSizeChangedListener {

    public static final String TAG = InteractiveVoteResultActivity.class.getSimpleName();
    public static final String PARAM_FEED_URL = InteractiveVoteResultActivity.class.getCanonicalName() + ".feedUrl";

    private String mFeedUrl;
    private LinearLayout mContestantLayout;
    private ImageView mWinnerStarburstImage;
    private AbsoluteLayout mWinnerStarburstLayout;
    private InteractiveVoteResultFeed mInteractiveVoteResultFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_vote_result);

        ((VoteSliderView) findViewById(R.id.iv_slider)).setEnabled(false);

        mContestantLayout = (LinearLayout) findViewById(R.id.iv_contestants);
        mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);
        if (mFeedUrl == null) {
            mFeedUrl = ConfigFeed.getUrl(this, "interactiveResultsFeed");
        } else if (!mFeedUrl.contains("://")) {
            mFeedUrl = "http://" + mFeedUrl;
        }
        
        mWinnerStarburstImage = (ImageView) findViewById(R.id.iv_starburst_image);
          mWinnerStarburstLayout = (AbsoluteLayout) findViewById(R.id.iv_starburst_layout);
        
        showProgress();
        // The outcome arrives through onFeedDownloadSuccess or onFeedDownloadFailure, matched
        // against mFeedUrl.
        FeedDownloadService.downloadFeed(this, mFeedUrl, InteractiveVoteResultFeed.CACHE_LIFETIME);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 32-bit color
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Requires mInteractiveVoteResultFeed to be set already, which onFeedDownloadSuccess does just
     * before calling this.
     */
    private void initContestantViews() {
        ImageManager imageManager = getImageManager();
        LayoutInflater inflater = LayoutInflater.from(this);

        int numContestants = mInteractiveVoteResultFeed.contestants.size();
        int maxVotes = mInteractiveVoteResultFeed.getMaxVotes();
        // If every score is 0, the maximum becomes 1, so no contestant gets MODE_WINNER.
        if (maxVotes == 0) {
        	maxVotes++;
        }
        
        // One params object is shared by all contestant views. Width 0 with weight 1 makes them
        // split the row's width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int c = 0; c < numContestants; c++) {
            final InteractiveVoteResultFeed.ResultContestant contestant = mInteractiveVoteResultFeed.contestants.get(c);
            final ContestantView contestantView = (ContestantView) inflater.inflate(
                    R.layout.contestant_information_result, null);
            contestantView.setOnSizeChangedListener(this);
            contestantView.setLayoutParams(params);
            contestantView.setContestantName(contestant.name);
            contestantView.setContestantDescription(contestant.description);
            contestantView.setContestantDescription(Integer.toString(contestant.votes) + "%");
            // A contestant wins when its score equals the maximum, so tied top scores all get
            // MODE_WINNER.
            if (contestant.votes == maxVotes) {
            	contestantView.setMode(ContestantView.MODE_WINNER);
            } else {
            	contestantView.setMode(ContestantView.MODE_DIM);
            }
            imageManager.getImage(contestant.iUrl,
                    new ImageManager.ImageRunnable() {

                        @Override
                        public void run() {
                            contestantView.setContestantBitmap(getBitmap());
                        }
                    });

            // Each view is inserted at index 1, just after the layout's first child. This pushes
            // earlier ones right, so contestants appear in reverse feed order.
            mContestantLayout.addView(contestantView, 1);
        }

        // With each contestant weighted 1, both pads together always bring the total weight to 4.
        // For example, 3 contestants get pads of 0.5 + 0.5, 2 get 1 + 1, and 1 gets 1.5 + 1.5, so
        // each contestant takes a quarter of the width. Any other count leaves the pads at weight
        // 0.
        float weight = 0;
        if (numContestants == 3) {
            weight = .5f;
        } else if (numContestants == 2) {
            weight = 1f;
        } else if (numContestants == 1) {
            weight = 1.5f;
        }
        FrameLayout padding = (FrameLayout) mContestantLayout.findViewById(R.id.iv_contestants_pad_left);
        LinearLayout.LayoutParams padParams = (LinearLayout.LayoutParams) padding.getLayoutParams();
        padParams.weight = weight;
        padding = (FrameLayout) mContestantLayout.findViewById(R.id.iv_contestants_pad_right);
        padParams = (LinearLayout.LayoutParams) padding.getLayoutParams();
        padParams.weight = weight;
    }

    @Override
    protected void onFeedDownloadSuccess(String url, int resultCode, String data) {
        // Callbacks for other feeds delivered to this activity are ignored.
        if (mFeedUrl.equals(url)) {
            try {
                // Progress is hidden before parsing, so a parse failure leaves an empty result
                // screen with only a logged warning.
                hideProgress();
                mInteractiveVoteResultFeed = new InteractiveVoteResultFeed(data);
                initContestantViews();
            } catch (Exception e) {
                Log.w(TAG, "parse error", e);
            }
        }
    }

    @Override
    protected void onFeedDownloadFailure(String url, int resultCode) {
        if (mFeedUrl.equals(url)) {
            hideProgress();
        }
    }

	@Override
	public void onSizeChanged(ContestantView view) {
		if (view.isWinner() && mInteractiveVoteResultFeed.getNumberOfWinners() == 1) {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			location[0] += view.getMeasuredWidth()/2;
			location[1] += view.getMeasuredHeight()/2;
		
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mWinnerStarburstImage.getLayoutParams();
			params.x = location[0] - mWinnerStarburstImage.getMeasuredWidth() / 2;
			params.y = location[1] - mWinnerStarburstImage.getMeasuredHeight() / 2;
			
			mWinnerStarburstImage.setLayoutParams(params);
			
			mWinnerStarburstImage.setVisibility(View.VISIBLE);
			mWinnerStarburstImage.requestLayout();
		}
	}

}
