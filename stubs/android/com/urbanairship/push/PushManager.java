/*
 * Stand-in for the Urban Airship push SDK's PushManager (com.urbanairship.push): a push service
 * with no server. It keeps push on/off and the tags in SharedPreferences (see PushPreferences),
 * in the context given to UAirship.takeOff. A notification the user opens is reported to the
 * intent receiver with ACTION_NOTIFICATION_OPENED; with no server, none arrives here.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import com.urbanairship.UAirship;

import java.util.Set;

public class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager sShared = new PushManager();
	private Class<? extends BroadcastReceiver> mIntentReceiver;

	public static PushManager shared() {
		return sShared;
	}

	public static void enablePush() {
		shared().getPreferences().setPushEnabled(true);
	}

	public static void disablePush() {
		shared().getPreferences().setPushEnabled(false);
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mIntentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return new PushPreferences(UAirship.shared().getApplicationContext());
	}

	public void setTags(Set<String> tags) {
		getPreferences().setTags(tags);
	}
}
