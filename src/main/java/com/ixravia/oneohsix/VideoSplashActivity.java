/*
 * Plays a bundled splash video and then routes the user on. The start intent picks the layout
 * (fill, default true) and the clip (high, default false), and playback starts in onPrepared.
 * Completion, a playback error, a tap on the video and onClickSkip all lead to moveOn. moveOn
 * stops playback, opens the terms screen, the location consent screen or home, and finishes
 * without a transition animation.
 */
package com.ixravia.oneohsix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.ixravia.oneohsix.home.HomeActivity;

public class VideoSplashActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "VideoSplashActivity";
    private VideoView mSurface;

    /**
     * Boolean intent extras read in onCreate.
     */
    public static final String EXTRA_HIGH_RESOLUTION = "high";
    public static final String EXTRA_FILL_SCREEN = "fill";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri;

        Intent startIntent = getIntent();
        boolean high = startIntent.getBooleanExtra(EXTRA_HIGH_RESOLUTION, false);
        boolean fill = startIntent.getBooleanExtra(EXTRA_FILL_SCREEN, true);

        Log.v(TAG, "High: " + high + " Fill: " + fill);

        // technically we want this to be "fullscreen" but let the video decide
        if (fill) {
            setContentView(R.layout.activity_video_splash);
        } else {
            setContentView(R.layout.activity_video_splash_480_360);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (high) {
            // android.resource URIs address a raw resource of this package by its id.
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video_high);
        } else {
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video);
        }

        mSurface = (VideoView) findViewById(R.id.vp_surface);
        Log.d(TAG, "uri: " + uri.toString());
        mSurface.setVideoURI(uri);
        mSurface.setOnCompletionListener(this);
        mSurface.setOnPreparedListener(this);
        mSurface.setOnErrorListener(this);
        mSurface.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        tryToStopPlayback();
        super.onDestroy();
    }

    /**
     * Stopping can run more than once, from moveOn and again from onDestroy, so it checks for the
     * view and logs any exception instead of letting it escape.
     */
    private void tryToStopPlayback() {
        if (mSurface != null) {
            try {
                mSurface.stopPlayback();
            } catch (Exception e) {
                Log.w(TAG, "could not stop playback", e);
            }
        }
    }

    @Override
    protected void onFeedDownloadSuccess(String feedKey, int downloadStatus, String jsonFeed) {

    }

    @Override
    protected void onFeedDownloadFailure(String feedKey, int downloadStatus) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        mSurface.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion");
        moveOn();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "onError");
        moveOn();
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true; // we have handled it... really ?
    }

    /**
     * Priority order: terms acceptance first, then location consent, then home.
     */
    private void moveOn() {
        tryToStopPlayback();

        Intent nextStartIntent;
        if (!TOSActivity.hasUserAcceptedTOS(this)) {
            nextStartIntent = new Intent(this, TOSActivity.class);
        } else if (!LocationMonitor.hasUserConfirmed(this)) {
            // ask for location consent first, then continue to home
            nextStartIntent = new Intent(this, LocationAgreementActivity.class);
            nextStartIntent.putExtra(LocationAgreementActivity.EXTRA_FORWARD_TO_HOME, true);
        } else {
            nextStartIntent = new Intent(this, HomeActivity.class);
        }
        
        // moveOn can be reached more than once, e.g. a tap followed by completion; once the
        // activity is finishing, a later call starts nothing.
        if ( ! this.isFinishing() ) {
           startActivity(nextStartIntent);
        } else {
           Log.w(TAG, "not starting next intent because already finishing");
        }
        
        finish();
        // Zero animations make the switch to the next screen immediate.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        moveOn();
    }

    public void onClickSkip(View view) {
        tryToStopPlayback();
        moveOn();
    }
}
