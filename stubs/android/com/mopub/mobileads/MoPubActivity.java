/*
 * Part of the MoPub ad SDK stand-in (com.mopub.mobileads): the plain placeholder full-screen ad
 * that MoPubInterstitial.showAd() opens. A tap or back closes it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MoPubActivity extends Activity {
	private static final int AD_COLOR = Color.rgb(150, 40, 120);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View ad = new PlaceholderAdView(this, "Ad", AD_COLOR);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(ad);
	}
}
