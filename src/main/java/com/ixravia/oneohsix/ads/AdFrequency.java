package com.ixravia.oneohsix.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Static helpers deciding when a full-screen ad may be shown. State lives in a private
 * shared-preferences file. Two models exist: time-based (the default) and per-event counts.
 */
public class AdFrequency {
	private static final String TAG = "Ads";
	
	/**
	 * Start with event (ad) count model set to off otherwise
	 * event based models are available.
	 */
	private static boolean sRewardBasedOnTime = true;
	
	/**
	 * Minus one means not read yet. The value is read once per process, so a later
	 * updateTimeBetweenRewards applies only after a restart.
	 */
	private static long mTimeBetweenRewards = -1;
	
	public static final int AD_TYPE_VIDEO_VOTE = 1;
	public static final int AD_TYPE_INTERACTIVE_VOTE = 2;
	public static final int AD_TYPE_FULL_SCREEN_PHOTO = 3;
	public static final int AD_TYPE_POST_TWEET = 4;
	public static final int AD_TYPE_GENERAL = 5;
	
	/**
	 * ad frequency event counts. if we ever use this model these parameters
	 * will need to come from the feed and then default to these values.
	 */
	private static final int EVENT_COUNT_VIDEO_VOTE = 0;
	private static final int EVENT_COUNT_FULL_SCREEN_PHOTO = 0;
	private static final int EVENT_COUNT_POST_TWEET = 0;
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms.
	 */
	private static final long DEFAULT_TIME_BETWEEN_REWARDS = 20 * 60 * 1000; // 20 minutes.
	/**
	 * shared pref file.
	 */
	private static final String AD_FREQ_PREF_FILE = "ad_freq_prefs";

	/**
	 * shared pref file key. the timestamp of the last ad in milliseconds.
	 */
	private static final String AD_FREQ_PREF_LAST_UPDATE_MS = "ad_freq_last_update";
	private static final String AD_FREQ_PREF_TIME_BETWEEN_ADS_MS = "ad_freq_time_between_ms";

	public static boolean shouldRewardUserWithAd(Context context, int adType, boolean recordEventTrigger) {
		// The time model ignores adType and recordEventTrigger.
		if (sRewardBasedOnTime) {
			return shouldRewardOnATimeBasis(context, adType);
		}
		return shouldRewardOnAnEventBasis(context, adType, recordEventTrigger);
	}

	/**
	 * determines, based on the ad frequency model, if we should reward
	 * this request with a full screen interstitial ad.
	 * @param context
	 * @param adType one of the AdFrequency.AD_TYPE_XXX constants.
	 * @return true if the user should be rewarded with an ad.
	 */
	private static boolean shouldRewardOnATimeBasis(Context context, int adType) {
		boolean result = false;

		SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
		long lastUpdate = 0;
		
		try {
			// A value stored as another type makes getLong throw, and the value then counts as
			// zero, which shows an ad.
			lastUpdate = prefs.getLong(AD_FREQ_PREF_LAST_UPDATE_MS, 0);
		}
		catch (Exception e) {
			// ignored. if the value is in an unexpected type set it to zero.
		}
		
		// Zero means recordAdShown has never run. This method never writes the timestamp; callers
		// must call recordAdShown.
		if (lastUpdate == 0) {
			// display the first time it is called.
			result = true;
		}
		else {
			long currentTime = System.currentTimeMillis();
			if (mTimeBetweenRewards == -1) {
				mTimeBetweenRewards = prefs.getLong(AD_FREQ_PREF_TIME_BETWEEN_ADS_MS, -1);
				if (mTimeBetweenRewards == -1) {
					mTimeBetweenRewards = DEFAULT_TIME_BETWEEN_REWARDS;
				}
			}
			// For example, a last ad at 1,000,000 with the default interval allows the next ad
			// only strictly after 2,200,000.
			lastUpdate += mTimeBetweenRewards;
			if (currentTime > lastUpdate) {
				Log.d(TAG, "show ad. time");
				result = true;
			}
			else {
				Log.d(TAG, "do not show ad. time");
			}
		}

		return result;
	}

	private static void updateLastRewardTime(Context context, long ms) {
		SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(AD_FREQ_PREF_LAST_UPDATE_MS, ms);
		edit.commit();
	}

	/**
	 * determines, based on the ad frequency model, if we should reward
	 * this request with a full screen interstitial ad.
	 * @param context
	 * @param adType one of the AdFrequency.AD_TYPE_XXX constants.
	 * @return true if the user should be rewarded with an ad.
	 */
	private static boolean shouldRewardOnAnEventBasis(Context context, int adType, boolean recordEventTrigger) {
		boolean result = false;

		// Interactive votes always get an ad and are never counted.
		if (adType == AD_TYPE_INTERACTIVE_VOTE) {
			result = true;
		}
		else {
			SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
			// The key is the decimal ad type, such as "1", in the same file as the timestamps.
			String key = Integer.toString(adType);
			int eventCount = prefs.getInt(key, 0);

			// Every threshold is zero, so in this model any stored count yields true.
			if (eventCount >= getEventCount(adType)) { 
				result = true;
			}
			if (recordEventTrigger) {
				// The increment happens after the check, so the check sees the count from before
				// this event.
				recordAdTriggeringEvent(context, adType, eventCount);
			}
		}

		return result;
	}
	private static int getEventCount(int adType) {
		switch (adType) {
		case AD_TYPE_VIDEO_VOTE:
			return EVENT_COUNT_VIDEO_VOTE;
		case AD_TYPE_FULL_SCREEN_PHOTO:
			return EVENT_COUNT_FULL_SCREEN_PHOTO;
		case AD_TYPE_POST_TWEET:
			return EVENT_COUNT_POST_TWEET;
		}
		return 0;
	}

	/**
	 * should be called once an event that will eventually result in
	 * the display of an ad. once this method is called we assume
	 * the ad was eventually shown.
	 * @param context
	 * @param adType
	 */
	public static void recordAdTriggeringEvent(Context context, int adType) {
		SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
		String key = Integer.toString(adType);
		int eventCount = prefs.getInt(key, 0);
		recordAdTriggeringEvent(context, adType, eventCount);
	}
	
	private static void recordAdTriggeringEvent(Context context, int adType, int eventCount) {
		SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		String key = Integer.toString(adType);
		edit.putInt(key, eventCount + 1);
		edit.commit();
	}

	/**
	 * should be called once an event that will eventually result in
	 * an ad being displayed. this method resets the ad model so that
	 * no ad will be shown for another n events.
	 * @param context
	 * @param adType one of the AD_TYPE_XXX constants deffined by
	 * this class.
	 */
	public static void recordAdShown(Context context, int adType) {
		
		// The time model stores now. The event model resets the type's count to zero.
		if (sRewardBasedOnTime) {
			updateLastRewardTime(context, System.currentTimeMillis());
		}
		else {
			SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			String key = Integer.toString(adType);
			edit.putInt(key, 0);
			edit.commit();
		}
	}
	
	/**
	 * meant to be called when the data feed from the server updates
	 * the ad reward time parameter.
	 * @param context
	 * @param time in milliseconds. 
	 */
	public static void updateTimeBetweenRewards(Context context, long time) {
		// 5000 is rejected and 5001 is stored. The stored value is read only while the cached
		// interval is still unread.
		if (time <= 5000) 	{ // sanity test. too small the value is ignored.
			Log.w(TAG, "bad ad update time in feed. ignoring");
		}
		else {
			SharedPreferences prefs = context.getSharedPreferences(AD_FREQ_PREF_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(AD_FREQ_PREF_TIME_BETWEEN_ADS_MS, time);
			edit.commit();
		}
	}
}
