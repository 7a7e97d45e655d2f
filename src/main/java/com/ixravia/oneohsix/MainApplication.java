/*
 * Sets up push messaging when the process starts, preloads the action bar background, and hands
 * out one shared LocationMonitor. A failed airship start is logged and does not stop the app; push
 * re-registration runs either way.
 */
package com.ixravia.oneohsix;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.ixravia.oneohsix.urbanairship.AirshipManager;
import com.ixravia.oneohsix.urbanairship.AirshipReceiver;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class MainApplication extends Application {
	public static final String TAG = MainApplication.class.getSimpleName();

	private Drawable mActionBarBackground;
	private LocationMonitor mLocationMonitor;

	@Override
	public void onCreate() {
		super.onCreate();

		AirshipConfigOptions options = AirshipConfigOptions
				.loadDefaultOptions(this);
		try {
			UAirship.takeOff(this, options);
			PushManager.shared().setIntentReceiver(AirshipReceiver.class);
		} catch (Exception e) {
			android.util.Log.w("BET", "Urban airship failed", e);
		}

		// Make sure push is registered with urban airship if needed.
		AirshipManager.reregisterPushIfNeeded(this);

		// Loaded once here and returned by getActionBarDrawable.
		mActionBarBackground = getResources().getDrawable(
				R.drawable.action_bar_bg);
	}

	public Drawable getActionBarDrawable() {
		return mActionBarBackground;
	}

	public LocationMonitor getLocationMonitor() {
		// Built on first use and then reused, with the application context so its receiver is tied
		// to the app rather than to an activity.
		if (mLocationMonitor == null)
			mLocationMonitor = new LocationMonitor(getApplicationContext());
		return mLocationMonitor;
	}
}
