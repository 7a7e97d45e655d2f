/*
 * Runs a voting screen where the user taps one contestant, casts up or down votes on a slider, and
 * submits the totals on leaving. onCreate requests the poll feed. onFeedDownloadSuccess parses it,
 * builds one ContestantView per contestant, derives the results URL and starts a 30-second polling
 * loop whose results scale every contestant's view. Taps select a contestant and enable the
 * slider. Each cast vote increments the counters on that contestant's object in
 * mInteractiveVoteFeed, plays a sound and refreshes the bottom bar. Back or Done either submits
 * votes and offers a poll subscription dialog, or goes straight to the ad. Either way the path
 * ends in an interstitial ad whose result finishes the activity.
 */
package com.ixravia.oneohsix.interactivevote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.MediaPlayerFacade;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;

import java.util.HashMap;
import java.util.Iterator;

public class InteractiveVoteActivity extends BaseActivity implements VoteSliderView.OnVoteCastListener,
        View.OnClickListener {
    public static final String TAG = "InteractiveVoteActivity";
    /** le bundle extra uri */
    public final static String PARAM_FEED_URL = "com.ixravia.oneohsix.InteractiveVoteFeedUrl";
    private VoteSliderView mVoteSliderView;
    private TextView mVotesBarArtistName;
    private TextView mVotesBarVoteCount;
    private TextView mVotesBarVoteText;
    private ViewGroup mVotesBar;
    private ViewGroup mEveryoneBar;
    private TextView mInstructions;

    private SoundPool mSoundPool;
    private int mSoundVoteUpId;
    private int mSoundVoteDownId;
    /**
     * Maps contestant id to its view. It is created in onCreate only when a feed URL is present,
     * filled by initContestantViews, and read by selection, local vote updates and the
     * everyone-results update.
     */
    private HashMap<Integer, ContestantView> mContestantViews;
    private InteractiveVoteFeed mInteractiveVoteFeed;
    private InteractiveVoteEveryoneFeed mInteractiveVoteEveryoneFeed;
    private LinearLayout mContestantLayout;
    /**
     * Stays 0 until a contestant is tapped, and the slider stays disabled until then.
     */
    private int mSelectedContestantId = 0;
    private Handler mHandler = new Handler();
    /**
     * The poll feed URL, with its scheme. onFeedDownloadSuccess compares incoming URLs against it
     * and against mCurrentFeedUrl to tell the two feeds apart.
     */
    private String mFeedUrl;
    /**
     * The results URL. It is null until the poll feed has been parsed and the config entry found.
     */
    private String mCurrentFeedUrl;

    /** the full screen interstitial ad activity request code ! */
    private static final int REQ_CODE_AD = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_vote);
        mVoteSliderView = (VoteSliderView) findViewById(R.id.iv_slider);
        mVoteSliderView.setOnVoteCastListener(this);
        // Enabled only in onClick, once a contestant is selected.
        mVoteSliderView.setEnabled(false);
        mVotesBar = (RelativeLayout) findViewById(R.id.iv_votes_bar);
        mVotesBarArtistName = (TextView) findViewById(R.id.iv_votes_artist);
        mVotesBarVoteCount = (TextView) findViewById(R.id.iv_votes_count);
        mVotesBarVoteText = (TextView) findViewById(R.id.iv_votes_votes);
        mInstructions = (TextView) findViewById(R.id.iv_instructions);
        mEveryoneBar = (ViewGroup) findViewById(R.id.iv_everyone_bar);
        mContestantLayout = (LinearLayout) findViewById(R.id.iv_contestants);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String feedUrl = extras.getString(PARAM_FEED_URL);
            // A missing extra keeps mFeedUrl null, which finishes the activity just below.
            mFeedUrl = feedUrl == null ? null : "http://" + feedUrl;
            if (mFeedUrl == null) {
                Log.i(TAG, "Missing PARAM_FEED_URL");
                finish();
            } else {
                // Volume keys adjust the music stream, the same stream the SoundPool is created on
                // in onResume.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mContestantViews = new HashMap<Integer, ContestantView>();
                // The parsed result arrives asynchronously in onFeedDownloadSuccess, where the
                // contestant views are built.
                FeedDownloadService.downloadFeed(getApplicationContext(), mFeedUrl,
                        InteractiveVoteFeed.CACHE_LIFETIME);
            }
        } else {
            Log.i(TAG, "No extras provided");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Creates the pool only once, on the first resume. onDestroy releases it.
        if (mSoundPool == null) {
            initSound(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending poll so the handler does not start another download after destruction.
        stopDownloadEveryoneVoteCount();
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Implementation of OnVoteCastListener interface
     */
    @Override
    public void onVoteCast(int voteType) {
        // Looked up fresh on each vote, so the counters live on the feed's Contestant objects that
        // sendVotes later reads.
        InteractiveVoteFeed.Contestant cont = findContestantById(mSelectedContestantId);

        // VOTE_UP counts an up vote and VOTE_DOWN a down vote. Any other value changes no count,
        // but the bar is still refreshed.
        if (voteType == VoteSliderView.VOTE_UP) {
            Log.d(TAG, "Vote Up ContestantId = " + mSelectedContestantId);
            cont.voteUpCount++;
            playSound(mSoundVoteUpId);
        } else if (voteType == VoteSliderView.VOTE_DOWN) {
            Log.d(TAG, "Vote Down ContestantId = " + mSelectedContestantId);
            cont.voteDownCount++;
            playSound(mSoundVoteDownId);
        }

        // update the bottom bar votes count
        updateVoteCount();
    }

    /**
     * Shows the absolute value of the selected contestant's net local votes and picks the label by
     * sign. For example, 2 up and 5 down gives a sum of -3, so the bar shows "3" with iv_wacks,
     * and the avatar receives the signed -3.
     */
    private void updateVoteCount() {
        InteractiveVoteFeed.Contestant cont = findContestantById(mSelectedContestantId);
        int votes = cont.getVoteSum();
        mVotesBarVoteCount.setText(Integer.toString(Math.abs(votes)));
        if (votes >= 0) {
            mVotesBarVoteText.setText(R.string.iv_votes);
        } else {
            mVotesBarVoteText.setText(R.string.iv_wacks);
        }

        // update the contestant avatar
        ContestantView contestantView = mContestantViews.get(mSelectedContestantId);
        contestantView.setUserVotes(votes);
    }

    /**
     * True as soon as any contestant has at least one up or down vote. False while the poll feed
     * has not been parsed.
     */
    private boolean hasVoted() {
        if (mInteractiveVoteFeed != null && mInteractiveVoteFeed.contestants != null) {
            for (InteractiveVoteFeed.Contestant contestant : mInteractiveVoteFeed.contestants) {
                if (contestant.voteDownCount > 0 || contestant.voteUpCount > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds one segment per voted contestant as "id:sms:up:down-" in list order. For contestants
     * 4 (2 up, 0 down) and 7 (1 up, 1 down), the query becomes "4:<sms>:2:0-7:<sms>:1:1" once the
     * trailing dash is cut. contest_sms is the first non-empty sms found among voted contestants.
     */
    private void sendVotes() {
        if (hasVoted()) {
            String contestantQuery = "";
            String firstVoteSms = "";

            for (InteractiveVoteFeed.Contestant contestant : mInteractiveVoteFeed.contestants) {
                if (contestant.voteDownCount > 0 || contestant.voteUpCount > 0) {
                    if (TextUtils.isEmpty(firstVoteSms)) {
                        firstVoteSms = contestant.sms;
                    }
                    contestantQuery += contestant.id + ":" + contestant.sms + ":"
                            + contestant.voteUpCount + ":" + contestant.voteDownCount + "-";
                }
            }

            // If every voted contestant has an empty sms, nothing is sent and the screen leaves
            // through the ad.
            if (!TextUtils.isEmpty(firstVoteSms)) {
                // Removes the final "-" separator. The query cannot be empty here, because a
                // non-empty sms means at least one segment was appended.
                contestantQuery = contestantQuery.substring(0, contestantQuery.length() - 1);
                String url = ConfigFeed.getUrl(this, "BETInteractiveVoteSubmitURL");
                url += "?contest=" + mInteractiveVoteFeed.pollId + "&contest_sms="
                        + firstVoteSms + "&contestants=" + contestantQuery;

                // only need to send votes when the user voted
                FeedDownloadService.downloadFeed(this, url);
                // Both dialog buttons end in showAdAndQuit, so the activity leaves after this
                // choice.
                showDialog(DIALOG_URBAN_AIRSHIP);
            } else {
                showAdAndQuit();
            }
        }
    }

    /**
     * Inflates one view per contestant with width 0 and weight 1, so the LinearLayout shares its
     * width by weight. Each view's bitmap is filled later by the image callback.
     */
    private void initContestantViews() {
        final BaseActivity.ImageManager imageManager = getImageManager();

        LayoutInflater inflater = LayoutInflater.from(this);
        int numContestants = mInteractiveVoteFeed.contestants.size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int c = 0; c < numContestants; c++) {
            final InteractiveVoteFeed.Contestant contestant = mInteractiveVoteFeed.contestants.get(c);
            final ContestantView contestantView = (ContestantView) inflater.inflate(
                    R.layout.contestant_information_vote, null);
            contestantView.setLayoutParams(params);
            contestantView.setContestantName(contestant.name);
            contestantView.setContestantDescription(contestant.description);
            // MODE_IDLE is the initial mode. Tapping a view switches it to MODE_SELECTED and the
            // rest to MODE_DIM_NO_INFO.
            contestantView.setMode(ContestantView.MODE_IDLE);
            contestantView.setTag(R.id.tag_contestant_id, contestant.id);
            contestantView.setOnClickListener(this);
            imageManager.getImage(contestant.iUrl, new BaseActivity.ImageManager.ImageRunnable() {
                @Override
                public void run() {
                    contestantView.setContestantBitmap(getBitmap());
                }
            });
            // Inserting every view at index 1 puts it just after the first child and pushes
            // earlier views right. The on-screen order is therefore the reverse of the feed order.
            mContestantLayout.addView(contestantView, 1);
            // A duplicate contestant id replaces the earlier map entry, while both views stay in
            // the layout.
            mContestantViews.put(contestant.id, contestantView);
        }

        // The side pads keep the total weight at 4 for up to three contestants. Three gives 3 +
        // 0.5 + 0.5, two gives 2 + 1 + 1, and one gives 1 + 1.5 + 1.5, so each contestant gets a
        // quarter of the width, centered. Other counts leave the pads at weight 0.
        float weight = 0;
        if (numContestants == 3) {
            weight = 0.5f;
        } else if (numContestants == 2) {
            weight = 1.0f;
        } else if (numContestants == 1) {
            weight = 1.5f;
        }

        FrameLayout padding = (FrameLayout) mContestantLayout
                .findViewById(R.id.iv_contestants_pad_left);
        LinearLayout.LayoutParams padParams = (LinearLayout.LayoutParams) padding
                .getLayoutParams();
        // The pad's existing LayoutParams object is changed in place.
        padParams.weight = weight;

        padding = (FrameLayout) mContestantLayout.findViewById(R.id.iv_contestants_pad_right);
        padParams = (LinearLayout.LayoutParams) padding.getLayoutParams();
        padParams.weight = weight;
    }

    /**
     * Does nothing until the poll feed is parsed. The response comes back to onFeedDownloadSuccess
     * under mCurrentFeedUrl.
     */
    private void downloadEveryoneVoteCount() {
        if (mInteractiveVoteFeed != null) {
            FeedDownloadService.downloadFeed(this, mCurrentFeedUrl,
                    InteractiveVoteEveryoneFeed.CACHE_LIFETIME);
        }
    }

    /**
     * Downloads now and schedules the next run. Removing callbacks first keeps at most one pending
     * task, so repeated calls do not stack. Because the runnable calls back into this method,
     * polling repeats every interval until stopDownloadEveryoneVoteCount runs.
     */
    private void startDownloadEveryoneVoteCount() {
        // During voting poll the per contestant votes
        downloadEveryoneVoteCount();
        mHandler.removeCallbacks(mUpdateEveryoneVoteTask);
        mHandler.postDelayed(mUpdateEveryoneVoteTask, EVERYONE_VOTE_UPDATE_INTERVAL);
    }

    private void stopDownloadEveryoneVoteCount() {
        mHandler.removeCallbacks(mUpdateEveryoneVoteTask);
    }

    private Runnable mUpdateEveryoneVoteTask = new Runnable() {
        @Override
        public void run() {
            startDownloadEveryoneVoteCount();
        }
    };

    /**
     * The delay in milliseconds passed to postDelayed.
     */
    private static final int EVERYONE_VOTE_UPDATE_INTERVAL = 30000;

    /**
     * Scales each contestant's view by its everyone net sum against the highest net sum in the
     * results. For example, sums of 10, 4 and -2 give a max of 10. Result ids with no matching
     * view are skipped.
     */
    private void updateEveryoneVoteCount() {
        if (mInteractiveVoteEveryoneFeed != null) {
            int maxVotes = mInteractiveVoteEveryoneFeed.getMaxVotes();
            for (InteractiveVoteEveryoneFeed.EveryoneContestant everyoneContestant : mInteractiveVoteEveryoneFeed.contestants
                    .values()) {
                Log.d(TAG, "Contestant: " + everyoneContestant.id + " Max Score: " + maxVotes
                        + " Contestant Total: " + everyoneContestant.getVoteSum());
                ContestantView contestantView = mContestantViews.get(everyoneContestant.id);
                if (contestantView != null) {
                    contestantView.setEveryoneVotes(everyoneContestant.getVoteSum(), maxVotes);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only contestant views tagged with an Integer id are handled, and other clicks are
        // ignored.
        if (v instanceof ContestantView) {
            if (v.getTag(R.id.tag_contestant_id) instanceof Integer) {
                ContestantView cv = (ContestantView) v;
                int contestantId = (Integer) cv.getTag(R.id.tag_contestant_id);
                InteractiveVoteFeed.Contestant cont = findContestantById(contestantId);
                Log.d(TAG, "Contestant selected: " + contestantId);

                if (cont != null) {
                    mSelectedContestantId = contestantId;
                    mVoteSliderView.setEnabled(true);
                    cv.setMode(ContestantView.MODE_SELECTED);
                    // Dims every other view, so tapping another contestant moves the selection
                    // without any extra reset.
                    for (ContestantView contestantView : mContestantViews.values()) {
                        if (contestantView != cv) {
                            contestantView.setMode(ContestantView.MODE_DIM_NO_INFO);
                        }
                    }
                    mVotesBarArtistName.setText(cont.name);
                    mVotesBar.setVisibility(View.VISIBLE);

                    // The bar switches to the newly selected contestant's own local counts.
                    updateVoteCount();

                    // The everyone bar and the votes bar stay visible once shown. Later taps only
                    // change their contents.
                    mEveryoneBar.setVisibility(View.VISIBLE);
                    mInstructions.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Linear search over the poll feed's list. It returns the first contestant with a matching id,
     * or null when none matches.
     */
    private InteractiveVoteFeed.Contestant findContestantById(int id) {
        InteractiveVoteFeed.Contestant c = null;
        for (Iterator<InteractiveVoteFeed.Contestant> iterator = mInteractiveVoteFeed.contestants.iterator(); iterator
                .hasNext();) {
            c = iterator.next();

            if (c.id == id) {
                return c;
            }
        }

        return null;
    }

    private void playSound(int soundId) {
        float volume = MediaPlayerFacade.getSoundFXVolume(this);
        // Left and right use the same configured volume, with priority 1, no loop, and normal
        // playback rate.
        mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    private void initSound(int streamId) {
        // Allows up to three sounds at once. The load priority of 5 is passed for both vote
        // sounds.
        mSoundPool = new SoundPool(3, streamId, 0);
        mSoundVoteUpId = mSoundPool.load(this, R.raw.vote_yes, 5);
        mSoundVoteDownId = mSoundPool.load(this, R.raw.vote_no, 5);
    }

    /**
     * Routes by URL: the poll feed builds the views and starts polling, and the results feed
     * refreshes the everyone bars. Any other URL is ignored.
     */
    @Override
    protected void onFeedDownloadSuccess(String url, int status, String feed) {
        try {
            if (mFeedUrl.equals(url)) {
                mInteractiveVoteFeed = new InteractiveVoteFeed(feed);
                Log.d(TAG, "Title:" + mInteractiveVoteFeed.title);
                Log.d(TAG, "Feed:" + feed);

                initContestantViews();

                // The results URL comes from the config entry plus the poll id as "contest".
                // Without the entry the screen finishes, even though the views are already built.
                mCurrentFeedUrl = ConfigFeed.getUrl(this, "BETInteractiveVoteCurrentResultsURL");
                if (mCurrentFeedUrl == null) {
                    Log.w(TAG, "ConfigFeed does not contain BET_INTERACTIVE_VOTE_CURRENT_RESULTS_URL");
                    finish();
                } else {
                    mCurrentFeedUrl += "?contest=" + mInteractiveVoteFeed.pollId;
                    startDownloadEveryoneVoteCount();
                }
            } else if (mCurrentFeedUrl != null && mCurrentFeedUrl.equals(url)) {
                mInteractiveVoteEveryoneFeed = new InteractiveVoteEveryoneFeed(
                        feed);
                updateEveryoneVoteCount();
            }
        } catch (Exception e) {
            Log.w(TAG, "parse error", e);
        }
    }

    /**
     * Failures are ignored. The results poll is still rescheduled by the handler, so a later
     * attempt can succeed.
     */
    @Override
    protected void onFeedDownloadFailure(String url, int status) {
    }

    /**
     * The ad activity's return is handled in onActivityResult, which finishes this screen.
     */
    public void showAdAndQuit() {
        Intent intent = new Intent(this, LoadFullScreenInterstitialActivity.class);
        intent.putExtra(LoadFullScreenInterstitialActivity.EXTRA_KEYWORD, getAdKeyword());
        startActivityForResult(intent, REQ_CODE_AD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQ_CODE_AD:
            // Finishes whatever resultCode the ad returns, making the ad the exit point of every
            // leave path.
            finish();
            break;
        }
    }

    /**
     * Takes the same path as the Back key.
     */
    public void onClickBtnDone(View view) {
        onBackPressed();
    }

    /**
     * super is not called, so Back never closes the screen directly. It always leaves through
     * sendVotes or the ad.
     */
    @Override
    public void onBackPressed() {
        if (hasVoted()) {
            sendVotes();
        } else {
            showAdAndQuit();
        }
    }

    private static final int DIALOG_URBAN_AIRSHIP = 2;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Yes subscribes with the poll id turned into a string before showing the ad. No goes to
        // the ad directly.
        switch (id) {
        case DIALOG_URBAN_AIRSHIP:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.iv_ua_dialog)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // register the interactive vote for this user
                            AirshipManager
                                    .subscribePollId(Long.toString(mInteractiveVoteFeed.pollId));
                            showAdAndQuit();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showAdAndQuit();
                        }
                    }).create();
            break;

        default:
            // Other ids are left to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
}
