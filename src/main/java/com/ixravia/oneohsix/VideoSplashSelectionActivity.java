/*
 * Offers three ways to launch the splash video: high resolution stretched, high resolution with
 * fill off, and low resolution stretched. Each handler only sets the two VideoSplashActivity
 * extras and starts that activity, leaving this screen underneath.
 */
package com.ixravia.oneohsix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class VideoSplashSelectionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_splash_selection);
    }

    public void onClickStretched(View view) {
        Intent intent = new Intent(this, VideoSplashActivity.class);
        intent.putExtra(VideoSplashActivity.EXTRA_FILL_SCREEN, true);
        intent.putExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, true);
        startActivity(intent);
    }

    public void onClickCentered(View view) {
        Intent intent = new Intent(this, VideoSplashActivity.class);
        intent.putExtra(VideoSplashActivity.EXTRA_FILL_SCREEN, false);
        intent.putExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, true);
        startActivity(intent);
    }

    public void onClickLowRes(View view) {
        Intent intent = new Intent(this, VideoSplashActivity.class);
        intent.putExtra(VideoSplashActivity.EXTRA_FILL_SCREEN, true);
        intent.putExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, false);
        startActivity(intent);
    }
}
