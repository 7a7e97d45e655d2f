package com.ixravia.oneohsix.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravia.oneohsix.StartActivity;
import com.urbanairship.push.PushManager;

/**
 * Receives the intents of the push service (set with PushManager.setIntentReceiver). When the user
 * opens a push notification, the app is started from StartActivity in a new task.
 */
public class AirshipReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent launch = new Intent(context, StartActivity.class);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
