/*
 * Stand-in for the MoPub ad SDK's banner view (com.mopub.mobileads.MoPubView). There is no ad
 * server: loadAd() shows a plain placeholder banner with the text "Ad" and the keywords, and
 * reports it loaded to the listener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Ad unit id and location settings are stored, never read; loadAd uses only keywords and listener.
 */
public class MoPubView extends FrameLayout {
	private static final int BANNER_HEIGHT_DP = 50;
	private static final int BANNER_COLOR = Color.rgb(40, 90, 160);

	public enum LocationAwareness {
		LOCATION_AWARENESS_TRUNCATED, LOCATION_AWARENESS_DISABLED
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView view);
	}

	private String mAdUnitId;
	private String mKeywords;
	private LocationAwareness mLocationAwareness;
	private int mLocationPrecision;
	private OnAdLoadedListener mOnAdLoadedListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public void setLocationAwareness(LocationAwareness locationAwareness) {
		mLocationAwareness = locationAwareness;
	}

	public void setLocationPrecision(int precision) {
		mLocationPrecision = precision;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}

	public void loadAd() {
		removeAllViews();
		String text = (mKeywords == null) ? "Ad" : "Ad " + mKeywords;
		int height = (int) (BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		addView(new PlaceholderAdView(getContext(), text, BANNER_COLOR),
				new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		if (mOnAdLoadedListener != null) {
			// Fires before loadAd returns; the real SDK reports only after fetching an ad.
			mOnAdLoadedListener.OnAdLoaded(this);
		}
	}

	public void destroy() {
		removeAllViews();
		mOnAdLoadedListener = null;
	}
}
