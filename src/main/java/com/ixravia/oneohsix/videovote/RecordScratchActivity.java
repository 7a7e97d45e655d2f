/*
 * Runs a timed vote screen for one video. A short intro count leads into a five-second window in
 * which each scratch on the record view raises the vote count. The window ends with a result
 * banner, a spoken verdict and a submission of the count to a vote URL. Two handler-driven
 * runnables poll the wall clock to step the countdown images and pass control along, from intro to
 * scratch window to finishCountdown. Each holds the activity weakly and stops once the activity's
 * field no longer points at it, which is how cancelTasks halts them. Sounds come from a SoundPool
 * plus one longer clip, with one of two voice sets picked at random on each load.
 */
package com.ixravia.oneohsix.videovote;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.MediaPlayerFacade;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.AdFrequency;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;

import java.lang.ref.WeakReference;
import java.util.Formatter;

/**
 * Lets user scratch their record like a boss
 *
 */
public class RecordScratchActivity extends BaseActivity implements RecordScratchView.RecordScratchListener {

    protected static final String TAG = "RecordScratchActivity";

    /** Id of the poll being voted on */
    protected static final String EXTRA_POLLID = "extra_pollId";
    /** Video to vote on */
    protected static final String EXTRA_VIDEO = "extra_video";

    /**
     * Created in onCreate only when a video extra is present; both countdown runnables repost
     * themselves on it, every 100 ms and 200 ms.
     */
    private Handler mHandler;
    /**
     * Read from the intent, 0 when the extra is absent, and sent along with the votes.
     */
    private long mPollId;
    private VideoVoteFeed.Video mVideo;

    //UI stuff
    private ViewGroup mIntroView;
    private ViewGroup mCountdownView;
    private ViewGroup mResultView;

    private View mScratchArrow;
    private VoteScaleView mVoteBarView;
    private RecordScratchView mRecordScratchView;

    //countdown stuff
    private ScratchCountdownRunnable mCountdownRunnable;
    private IntroCountdownRunnable mIntroRunnable;
    /**
     * Latest total reported by the record view during the scratch window; it drives the result
     * text, the verdict clip and the submitted vote count.
     */
    private int mScratchCount;
    /**
     * True only from startScratchCountdown until finishCountdown or showJustVoteAgain; onScratch
     * ignores counts while it is false, and it keeps a second countdown from starting.
     */
    private boolean mScratching;
    /**
     * Set as soon as the intro starts and saved across recreation, so a resume after any pause
     * goes to the vote-again state instead of replaying the intro.
     */
    private boolean mIntroPlayed;
    private static final String SAVED_INTRO_PLAYED = "saved_intro_played";

    /**
     * Polls every 100 ms and turns the elapsed time since mStartMs into a whole-seconds digit from
     * 5 down to 0, playing encouragement clips on the way.
     */
    private static class ScratchCountdownRunnable implements Runnable {
        WeakReference<RecordScratchActivity> mActivityReference;
        long mStartMs = System.currentTimeMillis();
        private static final float COUNTDOWN_SECONDS = 5;
        private boolean mHasSentSecondEncouragement = false;
        private boolean mHasSentFirstEncouragement = false;
        public ScratchCountdownRunnable(RecordScratchActivity activity) {
            mActivityReference = new WeakReference<RecordScratchActivity>(activity);
        }

        @Override
        public void run() {
            RecordScratchActivity activity = mActivityReference.get();
            if (activity != null) {
                if(activity.mCountdownRunnable == this) { //should always be true
                    long now = System.currentTimeMillis();
                    // Example: startScratchCountdown sets mStartMs 100 ms ahead, so the first run
                    // sees -100 ms, which truncates to 0 and gives 5. At 1.0 s past mStartMs it
                    // gives 4, and at 5.0 s it gives 0.
                    int seconds = (int) (COUNTDOWN_SECONDS - (int) ((now - mStartMs)/1000.0));
                    // Without this cap, an mStartMs more than a second ahead of now would yield 6,
                    // which falls to the 0 image.
                    if(seconds > COUNTDOWN_SECONDS) seconds = (int) COUNTDOWN_SECONDS;
                    ImageView countImage = (ImageView) activity.mCountdownView.findViewById(R.id.scratch_countdown_img_seconds);
                    switch(seconds) {
                        case 5: countImage.setImageResource(R.drawable.scratch_countdown_number_5); break;
                        case 4: countImage.setImageResource(R.drawable.scratch_countdown_number_4); break;
                        case 3: countImage.setImageResource(R.drawable.scratch_countdown_number_3); break;
                        case 2: countImage.setImageResource(R.drawable.scratch_countdown_number_2); break;
                        case 1: countImage.setImageResource(R.drawable.scratch_countdown_number_1); break;
                        default: countImage.setImageResource(R.drawable.scratch_countdown_number_0);
                    }

                    //inside countdown, on first time through below certain points
                    if(!mHasSentFirstEncouragement && seconds < COUNTDOWN_SECONDS && seconds > 3) {
                        sendPlayEncourage(activity, 0);
                        mHasSentFirstEncouragement = true;
                    } else if (!mHasSentSecondEncouragement && seconds <=2 && seconds > 1) {
                        sendPlayEncourage(activity, 1);
                        mHasSentSecondEncouragement = true;
                    }

                    // Once five whole seconds have passed mStartMs, control goes to
                    // finishCountdown and polling stops; until then the runnable reposts itself.
                    if(seconds <= 0) {
                        activity.finishCountdown();
                    } else {
                        activity.mHandler.postDelayed(this, 100);
                    }
                }
            }
        }

        /**
         * Posts through getHandler() rather than playing inline, and re-reads the weak reference
         * when the post runs, so nothing plays for an activity that has been collected.
         */
        private void sendPlayEncourage(RecordScratchActivity activity, final int level) {
            activity.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    RecordScratchActivity activity = mActivityReference.get();
                    if(activity != null) {
                        activity.playEncouragement(level);
                    }
                }
            });
        }
    }

    /**
     * Polls every 200 ms and maps the elapsed time since mStartMs to the intro images, then hands
     * off to finishIntro.
     */
    private static class IntroCountdownRunnable implements Runnable {
        private static final int INTRO_SECONDS = 4;
        WeakReference<RecordScratchActivity> mActivityReference;
        long mStartMs = System.currentTimeMillis();
        public IntroCountdownRunnable(RecordScratchActivity activity) {
            mActivityReference = new WeakReference<RecordScratchActivity>(activity);
        }

        @Override
        public void run() {
            RecordScratchActivity activity = mActivityReference.get();
            if (activity != null) {
                if(activity.mIntroRunnable == this) { //should always be true
                    long now = System.currentTimeMillis();
                    // Example: with the 900 ms backdating from startIntro, the first run sees 900
                    // ms elapsed, which gives 4 and shows the default image. About 100 ms later it
                    // gives 3, then 2, then 1 at one-second steps.
                    int seconds = INTRO_SECONDS - (int) ((now - mStartMs)/1000.0);
                    ImageView countImage = (ImageView) activity.mIntroView.findViewById(R.id.scratch_intro_img_count);
                    switch(seconds) {
                        case 3: countImage.setImageResource(R.drawable.scratch_number_three); break;
                        case 2: countImage.setImageResource(R.drawable.scratch_number_two); break;
                        case 1: countImage.setImageResource(R.drawable.scratch_number_one); break;
                        default: countImage.setImageResource(R.drawable.scratch_number_four);
                    }

                    // The intro ends about 3.1 s after posting: 4000 ms of counted time minus the
                    // 900 ms head start.
                    if(seconds <= 0) {
                        activity.finishIntro();
                    } else {
                        activity.mHandler.postDelayed(this, 200);
                    }
                }
            }
        }
    }

    //sounds
    private int [] mSoundFxIds;
    private SoundPool mSoundPool;
    private MediaPlayerFacade mMediaPlayer; //for longer clips
    /**
     * Index constants into mSoundFxIds; FX_COUNT sizes that array, so it must stay one above the
     * highest index.
     */
    private class SoundFX {
        private static final int FX_COUNT = 9;
        private static final int PRIORITY = 5;
        private static final int FORTY = 0;
        private static final int FIDDY = 1;
        private static final int BAD = 2;
        private static final int GOOD = 3;
        private static final int OK_1 = 4;
        private static final int OK_2 = 5;
        private static final int ENCOURAGE_1 = 6;
        private static final int ENCOURAGE_2 = 7;
        private static final int KEEP_SCRATCHING = 8;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //custom title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_record_scratch);

        setCustomTitle();

        //deal w/ extras
        mPollId = getIntent().getLongExtra(EXTRA_POLLID, 0);
        mVideo = (VideoVoteFeed.Video) getIntent().getSerializableExtra(EXTRA_VIDEO);
        // Without a video the activity finishes here, and mHandler is never created.
        if(mVideo == null) {
            Log.w(TAG, "EXTRA_VIDEO required");
            finish();
        } else {
            if(savedInstanceState != null) {
                // Only the intro flag survives recreation; the scratch count and scratching state
                // start fresh.
                mIntroPlayed = savedInstanceState.getBoolean(SAVED_INTRO_PLAYED, false);
            }
            setupUI();
            mHandler = new Handler();
        }
        // The hardware volume keys then adjust the music stream, which is the stream the sounds
        // are loaded for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void setupUI() {
        mIntroView = (ViewGroup) findViewById(R.id.scratch_intro);
        mCountdownView = (ViewGroup) findViewById(R.id.scratch_countdown);
        mResultView = (ViewGroup) findViewById(R.id.scratch_result);
        mVoteBarView = (VoteScaleView) findViewById(R.id.scratch_voteBars);

        // The bars start empty until scratches arrive through onScratch.
        mVoteBarView.setVoteCount(0);

        mRecordScratchView = (RecordScratchView) findViewById(R.id.scratch_record);
        mRecordScratchView.setRecordScratchListener(this);

        mScratchArrow = findViewById(R.id.scratch_arrow);
        // The arrow stays hidden until startIntro shows it, and finishCountdown hides it again.
        mScratchArrow.setVisibility(View.INVISIBLE);

        String thumbUrl = mVideo.getVoteThumbnailUrl();
        // The label bitmap is applied whenever the image manager delivers it, so the record may
        // first draw without a label.
        getImageManager().getImage (thumbUrl, new BaseActivity.ImageManager.ImageRunnable(){
            @Override
            public void run() {
                mRecordScratchView.setLabelImage(this.getBitmap());
            }
        });
        TextView title = (TextView) findViewById(R.id.scratch_txt_title);
        title.setText(mVideo.getTitle());
        TextView artist = (TextView) findViewById(R.id.scratch_txt_artist);
        artist.setText(mVideo.getArtist());
    }

    private void initSounds(final int streamType) {
        // At most three effects play at once on the given stream.
        mSoundPool = new SoundPool(3, streamType, 0);
        // 0 or 1 with even odds; it picks which voice set every clip below comes from, so all
        // clips in one load share a voice.
        int voice = (int) (Math.random() * 2);

        // Holds SoundPool sample ids indexed by the SoundFX constants; playFx looks them up here.
        mSoundFxIds = new int[SoundFX.FX_COUNT];
        mMediaPlayer = new MediaPlayerFacade(this);

        if(voice == 0) {
            mSoundFxIds[SoundFX.FORTY] = mSoundPool.load(this, R.raw.rocsi_40, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.FIDDY] = mSoundPool.load(this, R.raw.rocsi_50, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.BAD] = mSoundPool.load(this, R.raw.rocsi_thatsall, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.GOOD] = mSoundPool.load(this, R.raw.rocsi_youkilledit, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.OK_1] = mSoundPool.load(this, R.raw.rocsi_yourenice, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.OK_2] = mSoundPool.load(this, R.raw.rocsi_waytogo, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.ENCOURAGE_1] = mSoundPool.load(this, R.raw.rocsi_faster, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.ENCOURAGE_2] = mSoundPool.load(this, R.raw.rocsi_gogo, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.KEEP_SCRATCHING] = mSoundPool.load(this, R.raw.rocsi_keepscratchin, SoundFX.PRIORITY);
            // The longer clip goes through the player facade, and startIntro plays it.
            mMediaPlayer.loadResourceId(R.raw.rocsi_eachscratch5);
        } else {
            mSoundFxIds[SoundFX.FORTY] = mSoundPool.load(this, R.raw.tj_40, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.FIDDY] = mSoundPool.load(this, R.raw.tj_50, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.BAD] = mSoundPool.load(this, R.raw.tj_thatsall, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.GOOD] = mSoundPool.load(this, R.raw.tj_youkilledit, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.OK_1] = mSoundPool.load(this, R.raw.tj_yourenice, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.OK_2] = mSoundPool.load(this, R.raw.tj_waytogo, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.ENCOURAGE_1] = mSoundPool.load(this, R.raw.tj_fasterfaster, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.ENCOURAGE_2] = mSoundPool.load(this, R.raw.tj_gogo, SoundFX.PRIORITY);
            mSoundFxIds[SoundFX.KEEP_SCRATCHING] = mSoundPool.load(this, R.raw.tj_keepscratchin, SoundFX.PRIORITY);
            mMediaPlayer.loadResourceId(R.raw.tj_eachscratch5);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sounds survive pause and resume; they are built on the first resume and rebuilt only by
        // onClickVoteAgain.
        if(mSoundPool == null) {
            initSounds(AudioManager.STREAM_MUSIC);
        }

        // A fresh screen plays the intro; after any earlier start it resets the count and shows
        // the vote-again state.
        if(!mIntroPlayed) {
            startIntro();
        } else {
            mScratchCount = 0;
            showJustVoteAgain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both countdowns while the screen is not in front; they are restarted only through
        // startIntro.
        cancelTasks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INTRO_PLAYED, mIntroPlayed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if(mSoundPool != null) {
            mSoundPool.release();
        }

        // The interstitial launches only when the activity is really going away, not when it is
        // destroyed for recreation.
        if(isFinishing()) {
            showFullScreenAd();
        }

        cancelTasks();
    }

    protected void showFullScreenAd() {
        Intent adIntent = new Intent(this, LoadFullScreenInterstitialActivity.class);
        adIntent.putExtra(LoadFullScreenInterstitialActivity.EXTRA_KEYWORD, getAdKeyword());
        adIntent.putExtra(LoadFullScreenInterstitialActivity.EXTRA_AD_TYPE, AdFrequency.AD_TYPE_VIDEO_VOTE);
        startActivity(adIntent);
    }

    @Override
    protected void onFeedDownloadSuccess(String url, int status, String feed) {
    }

    @Override
    protected void onFeedDownloadFailure(String url, int status) {
    }

    /**
     * Both steps matter: removing callbacks drops queued posts, and nulling the fields makes any
     * run already dispatched see it is no longer current and stop without reposting.
     */
    private void cancelTasks(){
        if(mHandler != null) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler.removeCallbacks(mIntroRunnable);
        }
        mCountdownRunnable = null;
        mIntroRunnable = null;
    }

    private void startIntro() {
        // Plays the long clip loaded by initSounds alongside the intro count.
        mMediaPlayer.play();
        showBanner(mIntroView);

        mScratchArrow.setVisibility(View.VISIBLE);

        mRecordScratchView.setScratchCount(0);
        mVoteBarView.setVoteCount(0);

        mScratchCount = 0;
        mRecordScratchView.moveArmOut();

        // This nulls mIntroRunnable, so the check below always builds a fresh runnable and no
        // earlier one keeps polling.
        cancelTasks();

        //start intro
        if(mIntroRunnable == null) {
            mIntroRunnable = new IntroCountdownRunnable(this);
            // Backdating by 900 ms means the 4 image shows for only about 100 ms, so the visible
            // count runs 3, 2, 1.
            final long fudgeFactor = 900; //make a bit more accurate
            mIntroRunnable.mStartMs = System.currentTimeMillis() - fudgeFactor;
        }

        mHandler.postDelayed(mIntroRunnable, 0);
        // Set at the start rather than at the end, so a pause partway through the intro still
        // counts as played.
        mIntroPlayed = true;
    }

    /**
     * Called when intro finishes
     */
    public void finishIntro() {
        // Clearing the weak reference as well as removing callbacks stops this runnable even if a
        // run is already queued.
        mIntroRunnable.mActivityReference.clear();
        mHandler.removeCallbacks(mIntroRunnable);
        mIntroRunnable = null;
        mIntroView.setVisibility(View.INVISIBLE);
        startScratchCountdown();
    }

    public void startScratchCountdown() {
        showBanner(mCountdownView);
        // The guard keeps a repeat call from resetting the count or starting a second countdown;
        // it only re-shows the banner.
        if(!mScratching) {
            mScratching = true;
            mRecordScratchView.setScratchCount(0);
            mRecordScratchView.mShouldPlayScratchFx = true;
            mRecordScratchView.startProfiling();
            mVoteBarView.setLocked(false);
            mCountdownRunnable = new ScratchCountdownRunnable(this);
            // Starting 100 ms in the future keeps the first readings at 5 instead of dropping to 4
            // early.
            mCountdownRunnable.mStartMs = System.currentTimeMillis() + 100; //add fudge factor
            mHandler.post(mCountdownRunnable);
        }
    }

    /**
     * Ends the window: profiling stops, scratch sound is turned off and the bars are locked, so
     * later scratches neither play nor count.
     */
    private void finishCountdown() {
        mScratching = false;
        mRecordScratchView.endProfiling();

        mRecordScratchView.moveArmIn();

        mRecordScratchView.mShouldPlayScratchFx = false;
        mVoteBarView.setLocked(true);

        mScratchArrow.setVisibility(View.INVISIBLE);

        // The result is shown and its clip played before the votes are sent, so the banner does
        // not wait on the network.
        showResult();
        sendResult();
    }

    private void showResult() {
        showBanner(mResultView);
        ViewGroup area = (ViewGroup) findViewById(R.id.scratch_result_area);
        area.setVisibility(View.VISIBLE);
        TextView txt = (TextView) mResultView.findViewById(R.id.scratch_result_txt_votes);
        String message = getString(R.string.scratch_votes, Integer.toString(mScratchCount));
        // Example: a count of 37 gives length 2, so the number style covers the first two
        // characters. This lines up with the count when the scratch_votes text puts it first.
        int numberLength = Integer.toString(mScratchCount).length();
        SpannableStringBuilder str = new SpannableStringBuilder(message);
        TextAppearanceSpan boldSpan = new TextAppearanceSpan(this, R.style.VideoVoteResultBold);
        TextAppearanceSpan superBoldSpan = new TextAppearanceSpan(this, R.style.VideoVoteResultNumber);
        // The bold style covers the whole message, and the number style is laid over its leading
        // digits.
        str.setSpan(boldSpan, 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(superBoldSpan, 0, numberLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        txt.setText(str);

        TextView forText = (TextView) mResultView.findViewById(R.id.scratch_result_txt_for);
        message = getString(R.string.scratch_for, mVideo.getTitle());
        forText.setText(message);
        playResultFx();
    }

    /**
     * Used on resume after the intro has played. It shows the result banner with the score area
     * hidden, the arm in and scratching off.
     */
    private void showJustVoteAgain() {
        showBanner(mResultView);
        mRecordScratchView.moveArmIn();
        mRecordScratchView.mShouldPlayScratchFx = false;
        mScratching = false;
        ViewGroup area = (ViewGroup) findViewById(R.id.scratch_result_area);
        area.setVisibility(View.INVISIBLE);
    }

    private void sendResult() {
        // Zero scratches submit nothing.
        if(mScratchCount > 0){
            String url = ConfigFeed.getUrl(this, "BETCountdownVoteSubmitURL");
            // Example: a poll id of 12 and 37 votes end the URL with "&poll=12&sms=...&votes=37",
            // with the song id and sms taken from the video.
            url += "?songid=" + mVideo.id + "&poll=" + mPollId + "&sms=" + mVideo.sms + "&votes=" + mScratchCount;
            FeedDownloadService.downloadFeed(this, url, 100L, FeedDownloadService.DEFAULT_TIMEOUT, FeedDownloadService.DEFAULT_MAX_ATTEMPTS, 1000, true, true);
        }
    }

    private void playEncouragement(int which) {
        Log.d(TAG, "playEncouragement: " + which);

        if(which == 0) {
            // Picks either of the two first-level clips with even odds; level 1 always plays the
            // keep-scratching clip.
            int rand = (int)(Math.random() * 2);
            if(rand == 0) {
                playFx(SoundFX.ENCOURAGE_1);
            } else {
                playFx(SoundFX.ENCOURAGE_2);
            }
        } else {
            playFx(SoundFX.KEEP_SCRATCHING);
        }
    }

    @Override
    public void onScratch(int count) {
        // The count is taken as the running total and copied to both views, but only while the
        // scratch window is open.
        if(mScratching) {
            mScratchCount = count;
            mVoteBarView.setVoteCount(mScratchCount);
            mRecordScratchView.setScratchCount(mScratchCount);
        }
    }

    @Override
    protected String getAnalyticsPageName() {
        String val = super.getAnalyticsPageName();
        // Uses the base page name as a format string filled with artist then title; without a
        // video the name is returned unformatted.
        return mVideo == null ? val : new Formatter().format(val, mVideo.artist, mVideo.title).toString();
    }

    /**
     * Reloading the sounds also re-rolls the voice set before the whole sequence runs again from
     * the intro.
     */
    public void onClickVoteAgain(View v) {
        mResultView.setVisibility(View.INVISIBLE);
        mIntroPlayed = false;
        // The sounds are loaded afresh, so the previous ones are released first.
        mSoundPool.release();
        mMediaPlayer.release();
        initSounds(AudioManager.STREAM_MUSIC);
        startIntro();
    }

    private void showBanner(ViewGroup bannerToShow) {
        // Exactly one banner is visible when given one of the three; any other view hides all
        // three.
        mIntroView.setVisibility(mIntroView == bannerToShow ? View.VISIBLE : View.INVISIBLE);
        mCountdownView.setVisibility(mCountdownView == bannerToShow ? View.VISIBLE : View.INVISIBLE);
        mResultView.setVisibility(mResultView == bannerToShow ? View.VISIBLE : View.INVISIBLE);
    }

    private void playFx(int fxId) {
        int val = mSoundFxIds[fxId];
        // Uses the same volume for both channels, priority 1, no looping and normal playback rate.
        float volume = MediaPlayerFacade.getSoundFXVolume(this);
        mSoundPool.play(val, volume, volume, 1, 0, 1.0f); //priority 1, loop 0
    }

    private void playResultFx() {
        // Example: 24 scratches play the BAD clip and 25 or more play the GOOD clip.
        if(mScratchCount < 25) {
            playFx(SoundFX.BAD);
        } else {
            playFx(SoundFX.GOOD);
        }
    }
}
