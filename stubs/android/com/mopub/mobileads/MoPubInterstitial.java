/*
 * Stand-in for the MoPub ad SDK's full-screen ad (com.mopub.mobileads.MoPubInterstitial). There
 * is no ad server: showAd() reports the ad loaded and opens MoPubActivity, a plain placeholder
 * full-screen ad.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Intent;

public class MoPubInterstitial {
	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();

		void OnInterstitialFailed();
	}

	private final Activity mActivity;
	private final String mAdUnitId;
	private MoPubView.LocationAwareness mLocationAwareness;
	private int mLocationPrecision;
	private MoPubInterstitialListener mListener;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		mActivity = activity;
		mAdUnitId = adUnitId;
	}

	public void setLocationAwareness(MoPubView.LocationAwareness locationAwareness) {
		mLocationAwareness = locationAwareness;
	}

	public void setLocationPrecision(int precision) {
		mLocationPrecision = precision;
	}

	public void setListener(MoPubInterstitialListener listener) {
		mListener = listener;
	}

	public void showAd() {
		if (mListener != null) {
			mListener.OnInterstitialLoaded();
		}
		mActivity.startActivity(new Intent(mActivity, MoPubActivity.class));
	}

	public void destroy() {
		mListener = null;
	}
}
