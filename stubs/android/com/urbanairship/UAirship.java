/*
 * Stand-in for the Urban Airship push SDK's UAirship (com.urbanairship): holds the application
 * context the stand-in push service (push.PushManager) keeps its settings in.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
	private static UAirship sShared;
	private final Context mApplicationContext;

	private UAirship(Context applicationContext) {
		mApplicationContext = applicationContext;
	}

	/**
	 * Each call replaces the shared instance, so a new Application (as each Robolectric test
	 * makes) is the one used.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		sShared = new UAirship(application.getApplicationContext());
	}

	public static UAirship shared() {
		return sShared;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}
}
