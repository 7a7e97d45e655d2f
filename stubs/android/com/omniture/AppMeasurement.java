/*
 * Stand-in for Omniture's analytics tracker (com.omniture.AppMeasurement). There is no tracking
 * server: track() writes the page name to the log, tag "AppMeasurement".
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {
	private static final String TAG = "AppMeasurement";

	public String account;
	public String pageName;
	public String pageURL;
	public String channel;
	public String prop1;
	public String currencyCode;
	public String trackingServer;
	public boolean debugTracking;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Log.i(TAG, pageName);
	}
}
