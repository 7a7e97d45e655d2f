/*
 * Shows one tweet passed in the intent, with the author's photo, real name and location from a
 * user feed, and the author's other stored tweets. onCreate reads the extras, restores a saved
 * user feed or asks FeedDownloadService for it, binds the views, and fetches the photo when no
 * local URI was passed. onFeedDownloadSuccess rebinds the views once the feed arrives.
 * findRelatedTweets queries the tweets content provider only for special tweets, and it replaces
 * and closes the previous cursor. Any http or https view intent started from this screen opens the
 * in-app web browser.
 */
package com.ixravia.oneohsix.twitter;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.WebBrowserActivity;
import com.ixravia.oneohsix.ui.RoundedImageView;

import java.util.Formatter;

public class TwitterTweetActivity extends BaseActivity {
    private static final String TAG = "TwitterTweetActivity;";

    private TextView mTweetTextView;

    public static final String EXTRA_TWEET = "tweet";
    public static final String EXTRA_PHOTO_URI = "photo_uri";

    /**
     * Written as true on every save, so a recreated activity skips the slide-up animation.
     */
    private static final String SAVE_RAN_ENTER_ANIMATION = "save_ran_anim";
    /**
     * Keeps the parsed user feed across recreation so that it is not downloaded again.
     */
    private static final String SAVED_FEED = "saved_feed";

    private Tweet mTweet;
    private String mLocalPhotoUri;
    private RoundedImageView mPhotoView;

    private TextView mNameView;
    private TextView mUserNameView;
    private TextView mLocationView;

    private ListView mRelatedTweets;
    /**
     * The cursor currently shown in the related list. It is closed when a new query replaces it.
     */
    private Cursor mRelatedCursor;
    private Button mBtnMoreTweets;
    private ProgressBar mUserProgress;

    private boolean mDoEnterAnimation;
    private TwitterUserFeed mFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twitter_tweet);

        Intent intent = getIntent();
        // The tweet arrives as a Serializable extra. Later calls such as getUserName depend on it
        // being present.
        mTweet = (Tweet) intent.getSerializableExtra(EXTRA_TWEET);
        mLocalPhotoUri = intent.getStringExtra(EXTRA_PHOTO_URI);
        mDoEnterAnimation = true;
        if (savedInstanceState != null) {
            // For example, a first launch has no bundle, so the animation runs. After a rotation
            // the bundle holds true, so the value becomes false.
            mDoEnterAnimation = !savedInstanceState.getBoolean(
                    SAVE_RAN_ENTER_ANIMATION, false);
        }

        if (savedInstanceState != null) {
            mFeed = (TwitterUserFeed) savedInstanceState
                    .getSerializable(SAVED_FEED);
        }
        if (mFeed == null) {
            String uri = TwitterUserFeed.getUri(mTweet.getUserName());
            // 60 * SECOND_IN_MILLIS is 60,000 ms. The request ends up in onFeedDownloadSuccess,
            // which compares it with this same URI.
            FeedDownloadService.downloadFeed(this, uri, 60
                    * DateUtils.SECOND_IN_MILLIS);
        }

        // The views are bound first: a cached photo is handed over at once.
        updateUI();

        // Get the photo if we didn't already get a local one
        if (TextUtils.isEmpty(mLocalPhotoUri)) {
            getPhoto();
        }
    }

    private void getPhoto() {

        if (mTweet != null) {
            // DECODE_NOW_IF_DOWNLOADED is passed to the image manager. The callback sets the
            // bitmap only when the view has been bound.
            getImageManager().getImage(mTweet.getPhotoUrl(),
                    new BaseActivity.ImageManager.ImageRunnable(BaseActivity.ImageManager.ImageRunnable.DECODE_NOW_IF_DOWNLOADED) {
                        @Override
                        public void run() {
                            if (mPhotoView != null) {
                                mPhotoView.setImageBitmap(getBitmap());
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        // Only do the animation the first time
        if (mDoEnterAnimation) {
            ViewGroup layoutRoot = (ViewGroup) findViewById(R.id.tweet_layoutRoot);

            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_up);
            // The animation is applied to the whole layout root, so everything on the screen
            // slides up together.
            layoutRoot.startAnimation(animation);
        }

        // Re-queried on each resume, so the list reflects tweets added while the activity was
        // paused.
        findRelatedTweets();

        // Cleared after the first resume, so later resumes do not animate.
        mDoEnterAnimation = false;

        super.onResume();
    }

    private void updateUI() {
        // Views are looked up once, with mPhotoView serving as the marker. The method runs again
        // from onFeedDownloadSuccess to refresh the text and visibility.
        if (mPhotoView == null) {
            mRelatedTweets = (ListView) findViewById(R.id.tweet_list_relatedTweets);
            mPhotoView = (RoundedImageView) findViewById(R.id.tweet_img_photo);
            mNameView = (TextView) findViewById(R.id.tweet_txt_name);
            mUserNameView = (TextView) findViewById(R.id.tweet_txt_username);
            mLocationView = (TextView) findViewById(R.id.tweet_txt_userlocation);
            mTweetTextView = (TextView) findViewById(R.id.tweet_txt_tweetBubble);
            mUserProgress = (ProgressBar) findViewById(R.id.tweet_progress);

            mBtnMoreTweets = (Button) findViewById(R.id.tweet_btn_seemore);

            // Uses a 1.4 border width in opaque black (alpha 0xFF).
            mPhotoView.setBorder(1.4f, 0xFF000000);
        }

        if (mTweet != null) {
            populateTextViewWithTweet(mTweetTextView, mTweet);
            mUserNameView.setText(mTweet.getUserName());
        }

        if (!TextUtils.isEmpty(mLocalPhotoUri)) {
            try {
                // A load failure is logged and a garbage collection is requested. The view keeps
                // whatever image it had.
                mPhotoView.setImageURI(Uri.parse(mLocalPhotoUri));
            } catch (Exception e) {
                Log.w(TAG, "ignoring photo related exception");
                System.gc();
            }
        }

        if (mFeed != null) {
            mNameView.setText(mFeed.getRealName());
            mLocationView.setText(mFeed.getLocation());

            mUserNameView.setVisibility(View.VISIBLE);
            mLocationView.setVisibility(View.VISIBLE);
            mNameView.setVisibility(View.VISIBLE);

            mUserProgress.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the layout space for the name fields while the progress bar shows.
            // They become visible once the feed arrives.
            mUserNameView.setVisibility(View.INVISIBLE);
            mLocationView.setVisibility(View.INVISIBLE);
            mNameView.setVisibility(View.INVISIBLE);

            mUserProgress.setVisibility(View.VISIBLE);
        }

        // Also called from onResume, so on first start the query runs twice.
        findRelatedTweets();
    }

    private void populateTextViewWithTweet(TextView textView, Tweet tweet) {
        textView.setText(tweet.getText());

        // Append the elapsed time, styled as a timestamp
        CharSequence text = tweet.getText();
        String elapsedTime = tweet.getElapsedTime(this);

        // For example, text "Hello" with elapsed time "5m" builds "Hello 5m". The span runs from 5
        // to 8, covering " 5m".
        SpannableStringBuilder spannable = new SpannableStringBuilder(text
                + " " + elapsedTime);
        TextAppearanceSpan span = new TextAppearanceSpan(this,
                R.style.TweetTimestamp);
        spannable.setSpan(span, text.length(), spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannable);

        // Runs after the final setText, so links are found in the text that is actually shown.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    private void findRelatedTweets() {
        // All tweets that aren't the original tweet and are from the same
        // user.
        Uri uri = BetTwitterProvider.Tweets.CONTENT_URI;
        String selection = "";
        Cursor tweetsCursor = null;
        // Only special tweets with a bound list are queried. In every other case tweetsCursor
        // stays null, so the list is hidden and the button is shown.
        if (!(mRelatedTweets == null) && mTweet.isSpecial()) {
            // Both values are bound as arguments. The results are ordered with the newest _id
            // first.
            selection += "from_user=? AND _id!=?";
            String[] selectionArgs = new String[] {
                    mTweet.getUserName(), String.valueOf(mTweet.getId())
            };
            tweetsCursor = getContentResolver().query(uri, null, selection,
                    selectionArgs, "_id DESC");

            // Managed so that the activity deactivates and requeries the cursor along with its own
            // lifecycle.
            startManagingCursor(tweetsCursor);

            RelatedTweetsAdapter adapter = new RelatedTweetsAdapter(
                    tweetsCursor);
            mRelatedTweets.setAdapter(adapter);
            // The previous query's cursor is no longer shown, so it is closed.
            if (mRelatedCursor != null) {
                stopManagingCursor(mRelatedCursor);
                mRelatedCursor.close();
            }
            mRelatedCursor = tweetsCursor;
        }

        // Only show related tweets if there's something to show
        if (tweetsCursor == null || tweetsCursor.getCount() <= 0) {
            if (mRelatedTweets != null) {
                mRelatedTweets.setVisibility(View.GONE);
            }
            mBtnMoreTweets.setVisibility(View.VISIBLE);
        } else {
            if (mRelatedTweets != null) {
                mRelatedTweets.setVisibility(View.VISIBLE);
            }
            mBtnMoreTweets.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_RAN_ENTER_ANIMATION, true);
        // Saves mFeed even when it is null, in which case onCreate requests the feed again.
        outState.putSerializable(SAVED_FEED, mFeed);
    }

    public void onClickRetweet(View view) {
        // Hands the tweet to TwitterActivity for a retweet. This screen is finished first so that
        // it is not left on the back stack.
        Intent intent = new Intent(this, TwitterActivity.class);
        intent.putExtra(TwitterActivity.EXTRA_RETWEET, mTweet);

        finish();

        startActivity(intent);
    }

    public void onClickReply(View view) {
        Intent intent = new Intent(this, TwitterWallActivity.class);
        // Returns the tweet to the caller as an OK result. setResult must come before finish to be
        // delivered.
        intent.putExtra(TwitterWallActivity.EXTRA_REPLY_TWEET, mTweet);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onClickSeeMore(View view) {
        String userName = mTweet.getUserName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL uses the http scheme, so the overridden startActivity opens it in
        // WebBrowserActivity.
        intent.setData(Uri.parse("http://mobile.twitter.com/" + userName));
        startActivity(intent);
    }

    public void onClickClose(View view) {
        finish();
    }

    @Override
    protected void onFeedDownloadSuccess(String uriString, int id, String data) {
        // Only the feed for this tweet's author is accepted. Other downloads delivered to this
        // callback are ignored, and a parse failure leaves the previous state in place.
        if (TextUtils.equals(uriString, TwitterUserFeed
                .getUri(mTweet.getUserName()))) {
            try {
                mFeed = new TwitterUserFeed(data);
                updateUI();
            } catch (Exception e) {
                Log.w(TAG, "failed to parse user feed", e);
            }
        }
    }

    @Override
    protected void onFeedDownloadFailure(String url, int code) {
        Log.w(TAG, "Twitter user feed failed.");
    }

    @Override
    public void startActivity(Intent intent) {
        boolean handled = false;
        // For example, an ACTION_VIEW intent for an https page becomes a WebBrowserActivity intent
        // carrying the URL. Other schemes and other actions go to the system. The inner call has
        // no ACTION_VIEW, so it reaches super and does not loop.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            if (TextUtils.equals(scheme, "http")
                    || TextUtils.equals(scheme, "https")) {
                Intent webIntent = new Intent(this, WebBrowserActivity.class);
                webIntent.putExtra(WebBrowserActivity.PARAM_WEB_URL, uri
                        .toString());
                startActivity(webIntent);
                handled = true;
            }
        }

        if (!handled) {
            super.startActivity(intent);
        }
    }

    @Override
    protected String getAnalyticsPageName() {
        // The base name is used as a format pattern with one argument. That argument is the user
        // name for special tweets and "non-artist" otherwise.
        String defaultName = super.getAnalyticsPageName();
        if (mTweet != null) {
            Formatter f = new Formatter();
            if (mTweet.isSpecial()) {
                return f.format(defaultName, mTweet.getUserName()).toString();
            } else {
                return f.format(defaultName, "non-artist").toString();
            }
        } else {
            return defaultName;
        }
    }

    /**
     * Lists the related tweets followed by one trailing "see more" row.
     */
    private class RelatedTweetsAdapter extends BaseAdapter {
        Cursor mCursor;

        public RelatedTweetsAdapter(Cursor cursor) {
            mCursor = cursor;
        }

        @Override
        public int getCount() {
            // For example, a cursor with 3 rows gives 4 items: positions 0 to 2 are tweets and
            // position 3 is the button. A null cursor gives only the button.
            return mCursor == null ? 1 : mCursor.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (mCursor != null && position < mCursor.getCount()) {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                // A new row is inflated on every call, and convertView is not reused.
                view = inflater.inflate(R.layout.item_related_tweet, null);
                TextView textView = (TextView) view
                        .findViewById(R.id.tweet_relatedtweet);

                // The cursor is moved to the requested position before the Tweet is built from its
                // current row.
                mCursor.moveToPosition(position);
                Tweet tweet = new Tweet(mCursor);
                populateTextViewWithTweet(textView, tweet);
            } else {
                // It's the last item: the "see more" button
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                view = inflater.inflate(R.layout.item_btn_see_more_tweets, null);
            }

            return view;
        }
    }
}
