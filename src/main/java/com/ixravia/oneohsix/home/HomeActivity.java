/*
 * Home screen activity that shows a grid of feed-driven buttons, a countdown, and a logo that
 * tilts with the device's orientation. onCreate starts a download of the home feed, and
 * onFeedDownloadSuccess parses it into mHomeFeed. readFeed then maps each valid button's position
 * to its action, loads its image into the grid and sets the countdown. The grid sits behind a
 * ViewStub: onResume inflates it, and onStop swaps it back for a fresh stub so its views are
 * released while the screen is hidden. Sensor events reach the activity through a weakly held
 * delegate that is registered on resume and removed on pause and destroy.
 */
package com.ixravia.oneohsix.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixravia.oneohsix.Action;
import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.MainApplication;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;
import com.ixravia.oneohsix.ads.AdContainer;
import com.ixravia.oneohsix.ui.RotatingImageView;
import com.ixravia.oneohsix.urbanairship.AirshipManager;
import com.ixravia.oneohsix.video.VideoPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for tagged views, the listener for grid button taps, and the listener
 * for ad container size changes.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
                                                          BlockGrid.BlockGridListener,
                                                          AdContainer.OnSizeChangedListener
{
    private static final String TAG = "HomeActivity";
    private static final String SAVED_BUTTONS_SET = "mButtonsSet";

    /**
     * Null until postInflateResume finds the inflated grid, and null again after
     * replaceGridWithStub removes it, so every user checks for null first.
     */
    private BlockGrid mGrid;
    private String mFeedUrl;
    /**
     * Null until the first feed download parses; postInflateResume only reads it once it is set.
     */
    private HomeFeed mHomeFeed;
    /**
     * Counts consecutive parse failures of the home feed and is reset to zero after a good parse.
     */
    private int mHomeFeedRetryCount;
    private CountdownView mCountdown;
    /**
     * Cleared on low-density screens in onCreate; while false, no sensor is requested and the grid
     * is never told to animate.
     */
    private boolean mAnimate = true;

    private SensorManager mSensorManager;
    private SensorEventListenerDelegate mSensorListener;
    private Sensor mSensor;
    /**
     * The retry that onResume posts when inflation throws, kept so onPause can cancel it.
     */
    private Runnable mDelayedResume;

    /**
     * Maps a 0-based grid index to its action string; readFeed fills it and onGridButtonClick
     * reads it.
     */
    private HashMap<Integer, String> mButtonActions = new HashMap<Integer, String>();
    private boolean mButtonsSet;

    /**
     * Set by onRestart so that onStart shows the push prompt only on the first start of this
     * instance.
     */
    private boolean mIsRestart = false;
    private boolean mDontAnnoy;
    /**
     * Boolean intent extra; when true, the push prompt is skipped.
     */
    public static String EXTRA_DONT_ANNOY_USER = "extra_dont_annoy";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        System.gc();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        // The feed URL stays fixed for the activity's life, and onFeedDownloadSuccess ignores
        // downloads for any other URL.
        mFeedUrl = ConfigFeed.getUrl(this, "homeScreenFeed");
        mCountdown = (CountdownView) findViewById(R.id.home_countdown);

        readInstanceState(savedInstanceState);

        //-- Make sure we have our config file
        FeedDownloadService.downloadFeed(getApplicationContext(), mFeedUrl, HomeFeed.CACHE_LIFETIME);

        //-- attempt to send a location update
        MainApplication app = (MainApplication) getApplication();
        app.getLocationMonitor().tryToSendLocationToBET();

        if ( mAnimate )
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Low-density screens skip the animated logo and the grid animation entirely, so no
            // sensor is requested for them.
            if (dm.densityDpi == DisplayMetrics.DENSITY_LOW)
            {
                mAnimate = false;
            }
        }

        if (mAnimate)
        {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ORIENTATION reports azimuth, pitch and roll in degrees in values[0], values[1]
            // and values[2]; onSensorChanged uses the last two.
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

            // A missing sensor is only logged here, and mSensorManager stays set.
            if (mSensor == null)
            {
                Log.d(TAG, "orientation sensor not supported");
            }
        }

        AdContainer adContainer = (AdContainer) findViewById(R.id.adview_container);
        // Ad size changes are passed on to the grid through onSizeChanged.
        adContainer.setSizeChangedListener(this);

        Intent intent = getIntent();
        if ( intent != null )
        {
            // A missing extra reads as false, so the prompt is allowed by default.
            mDontAnnoy = intent.getBooleanExtra(EXTRA_DONT_ANNOY_USER, false);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        mIsRestart = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A fresh launch has mIsRestart false, so the prompt may show; returning from another
        // activity goes through onRestart first and skips it.
        if ( !mIsRestart && !mDontAnnoy)
        {
            showUrbanAirshipPromptOnce();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Requests a 16-bit RGB surface format for this window.
        getWindow().setFormat(PixelFormat.RGB_565);
    }

    private void readInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Defaults to false when the bundle lacks the key.
            mButtonsSet = savedInstanceState.getBoolean(SAVED_BUTTONS_SET, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_BUTTONS_SET, mButtonsSet);
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();

        // Stays false if inflateGrid throws, which sends the rest of the resume work to the
        // delayed retry.
        boolean inflateOk = false;
        try
        {
            inflateGrid();
            inflateOk = true;
        }
        catch (Exception e)
        {
            Log.w(TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&" +
                       "  inflate... out of memory... delaying resume");
            System.gc();
            System.runFinalization();
            // Retries after 2000 ms; this second inflateGrid call runs outside any try block and
            // then finishes the resume through postInflateResume.
            getHandler().postDelayed(mDelayedResume = new Runnable()
            {
                @Override
                public void run()
                {
                    System.gc();
                    System.runFinalization();

                    inflateGrid();
                    postInflateResume();
                }
            }, 2000);
        }

        // The resume work runs either here or in the delayed runnable, never both within one
        // onResume.
        if (inflateOk)
        {
            postInflateResume();
        }
    }

    /**
     * Inflates only while the stub is in the layout; once it is inflated the stub id is gone, so a
     * second call before onStop does nothing.
     */
    protected void inflateGrid()
    {
        ViewStub stub = (ViewStub) findViewById(R.id.home_blockgrid_stub);

        if (stub != null)
        {
            stub.inflate();
        }
    }

    private void postInflateResume()
    {
        // Must run after inflation; the stub built in replaceGridWithStub inflates under this same
        // id.
        mGrid = (BlockGrid) findViewById(R.id.home_blockgrid);
        mGrid.setListener(this);

        // With a feed already parsed, the buttons are reapplied to the new grid at once; a feed
        // more than two minutes old also triggers a fresh download.
        if (mHomeFeed != null)
        {
            if (mHomeFeed.shouldRedownload())
            {
                readFeed();
                FeedDownloadService.downloadFeed(getApplicationContext(), mFeedUrl, HomeFeed.CACHE_LIFETIME);
            }
            else
            {
                readFeed();
            }
        }

        // The delegate is created once and reused across pause and resume cycles.
        if (mSensorListener == null)
        {
            mSensorListener = new SensorEventListenerDelegate(this);
        }
        if (mSensorManager != null)
        {
            mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();

        if (mGrid != null && mAnimate)
        {
            mGrid.stopAnimating();
        }

        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(mSensorListener);
        }
        // The next onResume inflates again or posts a new retry.
        getHandler().removeCallbacks(mDelayedResume);
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop");
        super.onStop();

        // Releasing the grid here pairs with inflateGrid in the next onResume, which rebuilds it
        // from the stub.
        replaceGridWithStub();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mSensorManager != null)
        {
            try
            {
                mSensorManager.unregisterListener(mSensorListener);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Problem unregistering from SensorManager", e);
            }
        }
        // Clearing the manager makes later pause and resume calls skip all sensor work.
        mSensorManager = null;
        mSensor = null;
    }

    private void replaceGridWithStub()
    {
        ViewGroup layoutRoot = (ViewGroup) findViewById(R.id.home_layoutRoot);
        final int childCount = layoutRoot.getChildCount();
        int pos = 0;
        boolean found = false;

        // Example: with children titlebar, grid and ad, the loop stops at pos 1 and the stub is
        // inserted at index 1, so it keeps the grid's place in the child order.
        if (mGrid != null)
        {
            //-- Find the grid's position so the stub takes its place
            while(!found && pos < childCount)
            {
                View v = layoutRoot.getChildAt(pos);
                if (v == mGrid)
                {
                    found = true;
                }
                else
                {
                    pos++;
                }
            }

            layoutRoot.removeView(mGrid);
            // Detaching the listener keeps the removed grid from calling back into this activity.
            mGrid.setListener(null);
            mGrid = null;

            // The new stub reuses the ids and layout resource that inflateGrid and
            // postInflateResume look up, and its params place it below the title bar, filling the
            // parent.
            ViewStub stub = new ViewStub(this);
            stub.setId(R.id.home_blockgrid_stub);
            stub.setInflatedId(R.id.home_blockgrid);
            stub.setLayoutResource(R.layout.home_grid);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.home_titlebar);
            stub.setLayoutParams(params);
            layoutRoot.addView(stub, pos);
        }
        else
        {
            Log.w(TAG, "grid was not in layout");
        }
    }

    @Override
    public void onClick(View v)
    {
        // Views opt in by carrying an action string under tag_action; views without one are
        // ignored.
        Object tag = v.getTag(R.id.tag_action);

        if (tag != null)
        {
            String action = (String) tag;
            Action.startAction(this, action);
        }
    }

    public void onNavButtonClick(View view)
    {
        // Each nav button maps to a fixed action name, and unknown ids do nothing.
        final int id = view.getId();

        switch (id)
        {
            case R.id.home_button_photos:
                doAction("bet106flipbookfeatured");
                break;
            case R.id.home_button_videos:
                doAction("bet106videomenu");
                break;
            case R.id.home_button_video_vote:
                doAction("bet106countdown");
                break;
            case R.id.home_button_artists:
                doAction("bet106artistfeatured");
                break;
            case R.id.home_button_tweetwall:
                doAction("bet106twitter");
                break;
            case R.id.home_button_code106:
                doAction("bet106scanner");
                break;
            default:
                break;
        }
    }

    private void doAction(String act)
    {
        Action.startAction(this, act);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        //-- If we're not debuggable, never show the test menu
        if (!Util.isDebuggable(this))
        {
            menu.removeItem(R.id.menu_test);
        }

        return true;
    }

    /**
     * The id passed to showDialog; onCreateDialog builds the dialog that matches it.
     */
    static private final int DIALOG_URBAN_AIRSHIP = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_URBAN_AIRSHIP:
                dialog = createUrbanAirshipDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        };

        return dialog;
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons, and each
     * button records the user's choice.
     */
    private Dialog createUrbanAirshipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ua_prompt_subscription_title);
        builder.setMessage(R.string.ua_prompt_subscription)
                .setCancelable(false)
                .setPositiveButton(R.string.ua_prompt_subscription_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        setUrbanAirshipPushEnabled(true);
                    }
                })
                .setNegativeButton(R.string.ua_prompt_subscription_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        setUrbanAirshipPushEnabled(false);
                    }
                });

        return builder.create();
    }

    private void setUrbanAirshipPushEnabled(boolean enabled) {
        if (enabled) {
            AirshipManager.enablePush();
        } else {
            AirshipManager.disablePush();
        }
        // Recorded after either answer, so showUrbanAirshipPromptOnce will not show the dialog
        // again.
        AirshipManager.setHasBeenPrompted(getApplicationContext(), true);
    }

    private void showUrbanAirshipPromptOnce() {
        if (!AirshipManager.hasBeenPrompted(this)) {
            showDialog(DIALOG_URBAN_AIRSHIP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Ids not matched here fall through to the base class, and its result is returned.
        switch (item.getItemId())
        {
            case R.id.menu_tickets:
                doAction("bet106tickets");
                handled = true;
                break;
            case R.id.menu_settings:
                doAction("bet106settings");
                handled = true;
                break;
            case R.id.menu_about:
                doAction("bet106about");
                handled = true;
                break;
            case R.id.menu_links:
                doAction("bet106links");
                handled = true;
                break;

            case R.id.menu_106nation:
                doAction("bet106nation");
                handled = true;
                break;
            case R.id.menu_code106:
                doAction("bet106scanner");
                handled = true;
                break;

            //-- handle items in the test submenu, only for debug builds
            case R.id.menu_test_single_artist:
                // These test entries launch fixed sample feeds and videos.
                Action.startAction(this, "bet106artist://feeds.example/content/site/feeds/iphone/artists/ace-hood/_jcr_content/par/artist.feed.json");
                handled = true;
                break;
            case R.id.menu_test_interactive_vote:
                Action.startAction(this, "bet106interact://feeds.example/content/site/feeds/iphone/_jcr_content/par/interactive_voting.feed.json");
                handled = true;
                break;
            case R.id.menu_test_interactive_vote_result:
                Action.startAction(this, "bet106interactresults://feeds.example/content/site/feeds/iphone/_jcr_content/par/interactive_voting.feed.results.json");
                handled = true;
                break;
            case R.id.menu_test_video_playback:
                VideoPlayerActivity.playVideo(this, "http://media.example/mezzanine/videohub/2011/sample_4x3_640x480_1400.mp4", null, null, true);
                handled = true;
                break;
            case R.id.menu_test_video_playback_db:
                VideoPlayerActivity.playVideo(this, "http://files.example/u/sample/sample_4x3_640x480_1400.mp4", null, null, false);
                handled = true;
                break;
            case R.id.menu_test_videovote:
                Action.startAction(this, "bet106countdown");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onFeedDownloadSuccess(String feedUrl, int status, String rawData)
    {
        if (mFeedUrl.equals(feedUrl))
        {
            try
            {
                // If parsing throws in the constructor, mHomeFeed is not replaced and any earlier
                // feed stays in use.
                mHomeFeed = new HomeFeed(rawData, this);
                readFeed();
                mHomeFeedRetryCount = 0;
            }
            catch (Exception e)
            {
                String shortData = rawData;
                if (shortData != null && shortData.length() > 100)
                {
                    shortData = shortData.substring(0, 100);
                }

                // Example: the first bad payload makes the count 1 and the second makes it 2, each
                // scheduling a forced re-download after 500 ms; the third makes it 3, and no
                // further retry is posted until a good parse resets the count.
                mHomeFeedRetryCount++;
                if ( mHomeFeedRetryCount < 3 )
                {
                    getHandler().postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            FeedDownloadService.downloadFeed(getApplicationContext(), mFeedUrl, HomeFeed.CACHE_LIFETIME, true);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Download failures of any feed are not acted on here.
     */
    @Override
    protected void onFeedDownloadFailure(String feedUrl, int status)
    {
    }

    private void readFeed()
    {
        // Requires mHomeFeed to be set; both callers make sure it is.
        List<HomeFeed.Button> buttons = mHomeFeed.getValidButtons();
        for (final HomeFeed.Button button : buttons)
        {
            // Feed positions start at 1 and grid indexes at 0, so position 3 maps to index 2.
            final Integer position = button.getPosition() - 1;
            String action = button.getAction();

            // Entries are added or overwritten here and never removed.
            mButtonActions.put(position, action);

            String url = button.getImageUrl();
            if (url != null)
            {
                ImageManager.ImageRunnable done = new ImageManager.ImageRunnable()
                {
                    @Override
                    public void run()
                    {
                        // The image can arrive after onStop has released the grid, and in that
                        // case it is dropped.
                        if(mGrid != null)
                        {
                            mGrid.setButtonImage(position, getBitmap());
                            getImageManager().retainBitmap(this); //-- retain here because there is no view
                        }
                    }
                };
                getImageManager().getImage(url, done);
            }
            else
            {
                Log.w(TAG, "no image assigned to a block button");
            }
        }

        // Saved in onSaveInstanceState and restored in readInstanceState.
        mButtonsSet = true;

        if (mAnimate && mGrid != null)
        {
            mGrid.startAnimating();
        }

        //-- The countdown might auto hide depending on if we're before/after
        //-- the duration, so the call to set time will show it if we need it.
        mCountdown.setDuration(mHomeFeed.getDuration());
        // Uses the east-coast or west-coast start, as chosen by HomeFeed.getCountdown.
        mCountdown.setTime(mHomeFeed.getCountdown());
    }

    @Override
    public void onGridButtonClick(BlockGrid view, int button)
    {
       // The button index uses the same 0-based keys that readFeed stored.
       String action = mButtonActions.get(button);
       doAction(action);
    }

    //-- Accuracy changes are ignored
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        {
            float pitch = event.values[1];
            float roll = event.values[2];

            RotatingImageView view = (RotatingImageView) findViewById(R.id.logo);
            if (view != null)
            {
                //-- Device lying nearly flat: use the resting angle
                if (Math.abs(pitch) < 10 && Math.abs(roll) < 10)
                {
                    // When both pitch and roll are within 10 degrees of zero (for example pitch 4
                    // and roll -6), the device is treated as lying flat and the logo gets the
                    // fixed -15 degree angle.
                    view.rotateTo(-15);
                }
                else
                {
                    //-- Device flipped down: mirror the roll
                    if (pitch > 0)
                    {
                        // Example: pitch 30 and roll 60 give a roll of 90 + 30 = 120 degrees, so
                        // the rotation carries on past 90 instead of turning back.
                        roll = 90 + (90 - roll);
                    }
                    view.rotateTo(roll);
                }
            }
        }
    }

    //-- Holds the activity weakly so the sensor manager doesn't leak it
    private static class SensorEventListenerDelegate implements SensorEventListener
    {
        private WeakReference<HomeActivity> mActivityRef;

        public SensorEventListenerDelegate(HomeActivity activity)
        {
            mActivityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            // Events that arrive after the activity has been collected are dropped.
            HomeActivity activity = mActivityRef.get();
            if (activity != null)
            {
                activity.onAccuracyChanged(sensor, accuracy);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            HomeActivity activity = mActivityRef.get();
            if (activity != null)
            {
                activity.onSensorChanged(event);
            }
        }
    }

    @Override
    public void onSizeChanged(View v, int w, int h, int oldw, int oldh)
    {
        // Acts only while the activity is not paused, passing the new ad height h on to the grid.
        if (mGrid != null & !isPaused())
        {
            mGrid.setAdHeight(h);
        }
    }

    @Override
    protected boolean checkNetworkOnFailure()
    {
        return true;
    }
}
