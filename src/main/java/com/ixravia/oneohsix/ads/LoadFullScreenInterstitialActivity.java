package com.ixravia.oneohsix.ads;

import android.app.Activity;
import android.os.Bundle;

import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.NetworkTools;
import com.ixravia.oneohsix.R;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Short-lived, mostly transparent activity that shows one interstitial when AdFrequency allows it.
 * It finishes at once otherwise.
 */
public class LoadFullScreenInterstitialActivity extends Activity {
	/**
	 * This activity is designed to use the AdFrequency mechanism
	 * which decides when the use should view full screen ads.
	 * At this time it will not be used for every single ad on the
	 * app but only for ads in the context of users running the app 
	 * and then pressing the home key.  This will mean that while the
	 * user is viewing and navigating the app no full screen ad will
	 * display but only when the app returns home.
	 * 
	 * The user can override of it may be possible to allow the 
	 * internal ads to work this way depending on the timing.  
	 * 
	 * connected to the adframequency model
	 * 
	 * for now only show when an activity is being launched otherwise
	 * keeping a little too predictable. This may have to be changed.
	 */
	public static final String EXTRA_AD_TYPE = "ad_type";
	public static final String EXTRA_KEYWORD = "extra_keyword";
	
	private static final String SAVED_SHOWING_INTERSTITIAL = "saved_showing_interstitial";
	
	private static final String TAG = "Ads";
	private boolean mShowingInterstitial = false;
	private MoPubInterstitial mInterstitial;
	private int mAdType = AdFrequency.AD_TYPE_GENERAL;
	private String mKeyword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdType = getIntent().getIntExtra(EXTRA_AD_TYPE, 
				AdFrequency.AD_TYPE_GENERAL);

		if (showProgressForType(mAdType)) {
			setContentView(R.layout.activity_load_interstitial);
		} else {
			setContentView(R.layout.activity_load_interstitial_clear);
		}
		// Set first, so the caller gets OK on every path.
		setResult(Activity.RESULT_OK);
		mKeyword = getIntent().getStringExtra(EXTRA_KEYWORD);
		
		// Passing true counts this as an event under the event model.
		boolean showAd = AdFrequency.shouldRewardUserWithAd(this, mAdType, true);
		if (! showAd) {
			Log.d(TAG, "not showing ad per frequency");
			// finish() does not return, so the later checks still run. An activity finished in
			// onCreate never reaches onResume, so no interstitial is requested.
			finish();
		}
		
		if (NetworkTools.is2GConnected(this)) {
			finish();
		}
		
		if (! AdContainer.sEnableAds) {
		    finish();
		}

		// Restoring the flag makes a recreated activity finish instead of showing a second ad.
		if (savedInstanceState != null) {
			mShowingInterstitial = savedInstanceState.getBoolean(SAVED_SHOWING_INTERSTITIAL, false);
		}
	}
	
	/**
	 * Returns false for every type, so the clear layout is always used.
	 */
	private boolean showProgressForType(int adType) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeInterstitial();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInterstitial != null) {
			mInterstitial.destroy();
			mInterstitial = null;
		}
	}

	private void onResumeInterstitial() {
		// full screen ad should be shown only once.
		if (mShowingInterstitial) { // TODO: get rid of this flag so we can navigate back to the
			// ad any time.
			finish();
			overridePendingTransition(0, 0);
		} else {
			// Created once per instance; showAd is called straight after the listener is set.
			if (mInterstitial == null) {
			    mInterstitial = new MoPubInterstitial(this, AdContainer.MOPUB_INTERSTITIAL_UNIT_ID);
			    mInterstitial.setLocationAwareness(AdContainer.getLocationAwarenessSetting(this));
			    mInterstitial.setLocationPrecision(3);
			    mInterstitial.setListener(new MoPubInterstitial.MoPubInterstitialListener() {
                    @Override
                    public void OnInterstitialLoaded() {
                        Log.d(TAG, "OnInterstitialLoaded");
                        // The frequency clock advances on load, not on dismissal.
                        AdFrequency.recordAdShown(LoadFullScreenInterstitialActivity.this, mAdType);
                        mShowingInterstitial = true;
                    }
                    @Override
                    public void OnInterstitialFailed() {
                        Log.v("LoadFullScreenInterstitialActivity", "OnInterstitialFailed: skipping full screen ad.");
                        // Failure also sets the flag, so any later resume finishes too.
                        mShowingInterstitial = true;
                        finish();
                    }
			    });
				mInterstitial.showAd();
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		/**
		 * remember if we are showing an interstitial. if we are
		 * then redisplaying the ad will be called from onResume 
		 */
		super.onSaveInstanceState(outState);
		// Persisted so recreation after the ad does not show it again.
		outState.putBoolean(SAVED_SHOWING_INTERSTITIAL, mShowingInterstitial);
	}

	@Override
	public void onBackPressed() {
		// Skipping is always allowed, so back behaves normally.
		if (allowUserToSkipInterstitials()) {
		    super.onBackPressed();
		}
	}

	/**
	 * for now always allow the user to not view an ad.
	 * this could be turned off on a future date.	 
	 * @return
	 */
	private boolean allowUserToSkipInterstitials() {
		return true;
	}
}
