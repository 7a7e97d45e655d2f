/*
 * Plays one video URL, passed in an Intent, in a VideoView with a MediaController, and can offer a
 * share menu. Callers launch it through the static playVideo, which packs the URL, share data and
 * analytics flag into extras. onCreate reads those extras, adds a stream-format query chosen by
 * connection speed and a stored preference, and wires the view's listeners. Playback waits until
 * surfaceCreated fires, which calls startVideo. After that, onPrepared hides the spinner,
 * completion finishes the activity, and any error shows a dialog whose OK button finishes it.
 */
package com.ixravia.oneohsix.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.NetworkTools;
import com.ixravia.oneohsix.R;

import java.lang.reflect.Constructor;
import java.util.Formatter;

/**
 * This class handles the phone's built in video player.
 */
public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    /**
     * Fully qualified class name, used as the prefix of the PARAM_ extra keys below.
     */
    private static final String CANONICAL_NAME = VideoPlayerActivity.class.getCanonicalName();
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    private static final String SAVED_MEDIA_CONTROLLER = "saved_media_controller";

    /**
     * Ids handed to onCreateDialog; each builds a non-cancelable alert whose OK button finishes
     * the activity.
     */
    private static final int DIALOG_FAILED_ERROR_PLAYBACK = 1;
    private static final int DIALOG_FAILED_REQUIRES_WIFI = 2;

    /**
     * Stream-format queries that appendQuery adds to kmedia URLs.
     */
    private static final String FORCE_PROGRESSIVE_QUERY = "fp=ipod-h264";
    private static final String FORCE_TAB_PDL = "fp=tab-pdl";

    /**
     * Private preferences file and boolean key; when the key is true, the progressive query is
     * used even on a 4G-or-better connection.
     */
    public static final String PREFS_VIDEO = "video_prefs";
    public static final String PREFS_VIDEO_FORCE_PROGRESSIVE = "video_prefs_force_progressive";

    private SurfaceHolder mHolder;
    private VideoView mSurface;
    private MediaController mMediaController;
    private String mVideoUrl;
    private String mShareUrl;
    private String mShareCaption;
    private int mRedirects = 0;
    /**
     * Defaults to true; onCreate overwrites it from PARAM_REPORT_ANALYTICS, and
     * letBaseActivityHandleAnalytics returns it.
     */
    private boolean mReportAnalytics = true;
    private String mUserAgent;

    private ProgressBar mIndeterminateProgress;

    /**
     * Extra keys written by playVideo and read in onCreate; the share URL and caption stay null
     * when they are absent.
     */
    public static final String PARAM_VIDEO_URL = CANONICAL_NAME + ".videoUrl";
    public static final String PARAM_SHARE_URL = CANONICAL_NAME + ".shareUrl";
    public static final String PARAM_SHARE_CAPTION = CANONICAL_NAME + ".shareCaption";
    public static final String PARAM_REPORT_ANALYTICS = CANONICAL_NAME + ".reportAnalytics";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which asks letBaseActivityHandleAnalytics().
        mReportAnalytics = getIntent().getBooleanExtra(PARAM_REPORT_ANALYTICS, true);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        mUserAgent = getUserAgentString(getApplicationContext());

        Intent intent = getIntent();
        mVideoUrl = intent.getStringExtra(PARAM_VIDEO_URL);
        // On a slower connection, a kmedia URL with no query, such as .../kmedia/clip, becomes
        // .../kmedia/clip?fp=ipod-h264.
        mVideoUrl = appendConnectionSpeedQuery(mVideoUrl);

        Log.d(TAG, "loading URL: " + mVideoUrl);

        mShareUrl = intent.getStringExtra(PARAM_SHARE_URL);
        mShareCaption = intent.getStringExtra(PARAM_SHARE_CAPTION);

        setContentView(R.layout.activity_video_player);

        mIndeterminateProgress = (ProgressBar)findViewById(R.id.vp_progress);

        mSurface = (VideoView)findViewById(R.id.vp_surface);

        // Anchored to the VideoView so the playback controls appear over it.
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mSurface);

        mSurface.setMediaController(mMediaController);
        mSurface.setOnCompletionListener(this);
        mSurface.setOnErrorListener(this);
        mSurface.setOnPreparedListener(this);

        mHolder = mSurface.getHolder();
        // Playback starts from surfaceCreated, so nothing plays until the surface exists.
        mHolder.addCallback(this);

        mSurface.setKeepScreenOn(true);
        mRedirects = 0;
    }

    /**
     * A 4G-or-better connection asks for the tab-pdl stream; any slower connection, or the forced
     * progressive download setting, gets the progressive H.264 one.
     */
    private String appendConnectionSpeedQuery(String url) {
        String newUrl;
        // The stored force-progressive preference is only checked once a 4G-or-better connection
        // is found.
        if (NetworkTools.is4GOrBetterConnected(this)
                && !getSharedPreferences(PREFS_VIDEO, MODE_PRIVATE).getBoolean(PREFS_VIDEO_FORCE_PROGRESSIVE, false)) {
            newUrl = appendQuery(url, FORCE_TAB_PDL);
        } else {
            newUrl = appendQuery(url, FORCE_PROGRESSIVE_QUERY);
        }
        return newUrl;
    }

    /**
     * Changes only URLs that contain "kmedia" and lack the query; null and other URLs come back as
     * they are. If a query already exists it joins with "&", so .../kmedia/a?x=1 plus fp=tab-pdl
     * gives .../kmedia/a?x=1&fp=tab-pdl.
     */
    private String appendQuery(String url, String query) {
        if (url != null && url.contains("kmedia")) {
            if (!url.contains(query)) {
                if (url.contains("?")) {
                    url += "&" + query;
                } else {
                    url += "?" + query;
                }
                Log.v(TAG, "modified url: " + url);
            }
        }
        return url;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from pausing is logged and swallowed, so onPause always completes.
        try {
            mSurface.pause();
        } catch (Exception e) {
            Log.w(TAG, "surface failed to pause");
        }
    }

    /**
     * Called on every surfaceCreated, so each new surface sets the URI again and starts playback
     * from mVideoUrl.
     */
    private void prepareVideo() {
        startVideo(mVideoUrl);
    }

    private void startVideo(String mediaUri) {
        // A video action without a target has nothing to play.
        if (mediaUri == null) {
            // Passes a null player and zero codes, so a missing URL ends in the same playback
            // error dialog as a player failure.
            onError(null, 0, 0);
            return;
        }
        mSurface.setVideoURI(Uri.parse(mediaUri));
        // VideoView holds this start request until the media is prepared.
        mSurface.start();

        try{
	        // Any exception from showing the controls is only logged, and playback goes on.
	        mMediaController.show();
        }
        catch(Exception e){
            Log.d(TAG, "MediaController threw an exception", e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_FAILED_ERROR_PLAYBACK: {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                errorDialog.setTitle(R.string.video_player_error_dialog_title);
                errorDialog.setMessage(getString(R.string.video_player_error_playback));
                // Non-cancelable, so the back key cannot dismiss the dialog; the only way out is
                // OK, which finishes the activity.
                errorDialog.setCancelable(false);
                errorDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoPlayerActivity.this.finish();
                    }
                });
                dialog = errorDialog.create();
                break;
            }
            case DIALOG_FAILED_REQUIRES_WIFI: {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                errorDialog.setTitle(R.string.video_player_error_dialog_title);
                errorDialog.setMessage(getString(R.string.video_player_error_wifi_required));
                errorDialog.setCancelable(false);
                errorDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoPlayerActivity.this.finish();
                    }
                });
                dialog = errorDialog.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Hides the spinner once the media is ready.
        mIndeterminateProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Finishing at the end of the video returns the user to the launching screen.
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        tryShowDialog(DIALOG_FAILED_ERROR_PLAYBACK);
        // Returning true tells VideoView the error is handled, so it shows no error dialog of its
        // own.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        prepareVideo();
    }

    public static void playVideo(Activity activity, String videoUrl, String shareUrl, String shareCaption,
            boolean limelight) {
        // Defaults reportAnalytics to true.
        playVideo(activity, videoUrl, shareUrl, shareCaption, limelight, true);
    }

    public static void playVideo(Activity activity, String videoUrl, String shareUrl, String shareCaption,
            boolean limelight, boolean reportAnalytics) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(PARAM_VIDEO_URL, videoUrl);
        intent.putExtra(PARAM_REPORT_ANALYTICS, reportAnalytics);
        // Share extras are added only when non-null; without a share URL, onCreateOptionsMenu adds
        // no share item.
        if (shareUrl != null) {
            intent.putExtra(PARAM_SHARE_URL, shareUrl);
        }
        if (shareCaption != null) {
            intent.putExtra(PARAM_SHARE_CAPTION, shareCaption);
        }
        activity.startActivity(intent);
    }

    public static String getUserAgentString(Context context) {
        // Build WebSettings via its hidden constructor to avoid creating a WebView; fall back to one on failure
        try {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class,
                    WebView.class);
            // Access is reset in the finally block whether or not construction succeeds.
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Any reflective failure falls back to a real WebView built on the application
            // context.
            return new WebView(context.getApplicationContext()).getSettings().getUserAgentString();
        }
    }

    /**
     * Left empty; feed download results have no effect on this screen.
     */
    @Override
    protected void onFeedDownloadSuccess(String url, int status, String feed) {
    }

    @Override
    protected void onFeedDownloadFailure(String url, int status) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu is inflated only when a share URL was supplied; returning true still lets
        // the menu show.
        if (mShareUrl != null) {
            MenuInflater inf = getMenuInflater();
            inf.inflate(R.menu.video_player, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                // After sharing, the call still reaches super, whose result is returned.
                doShare();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doShare() {
        displayShareDialog(mShareUrl, mShareCaption);
    }

    @Override
    protected boolean letBaseActivityHandleAnalytics() {
        return mReportAnalytics;
    }

    @Override
    protected String getAnalyticsPageName() {
        String page = super.getAnalyticsPageName();
        // The base page name is used as a format pattern with the video URL as its argument; a
        // pattern like video/%s yields video/ followed by the URL as modified in onCreate.
        page = new Formatter().format(page, mVideoUrl).toString();
        return page;
    }

}
