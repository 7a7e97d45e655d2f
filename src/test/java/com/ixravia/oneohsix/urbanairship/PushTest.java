/*
 * Drives push through AirshipManager's static calls and the library's shared PushManager. The
 * first test checks that artist and poll subscriptions end up in the registration's tag set and
 * that subscribing switches push on. The second checks that re-registration writes a version code
 * to the "AirshipConfig" preferences only while push is on. The third sends broadcasts straight to
 * AirshipReceiver and expects StartActivity only when a notification is opened.
 */
package com.ixravia.oneohsix.urbanairship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.StartActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** J20: push on and off, artist and poll subscriptions as tags, re-registration per version, an opened notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Host host = new Host();

	@Test
	public void subscriptionsAreKeptAsTagsAndTurnPushOn() {
		assertFalse(AirshipManager.isPushEnabled());
		AirshipManager.subscribeArtist("Jay-Z");
		AirshipManager.subscribePollId("42");
		assertTrue(AirshipManager.isPushEnabled());
		// Artist names are normalised before they become tags: "Jay-Z" turns into "jayz", so "jay
		// z" and "JAY-Z" below name the same subscription.
		assertEquals(new HashSet<String>(Arrays.asList("Artist:jayz", "PollID:42")), PushManager.shared().getPreferences().getTags());
		assertTrue(AirshipManager.isSubscribedToArtist("jay z"));

		AirshipManager.unsubscribeArtist("JAY-Z");
		assertFalse(AirshipManager.isSubscribedToArtist("Jay-Z"));
		assertTrue(AirshipManager.isPushEnabled());
		AirshipManager.subscribeArtist("Drake");
		// Unsubscribing removed only the Jay-Z tag, and push stays on. After disablePush the
		// artist check reports false, yet the tag set below still holds both remaining tags.
		AirshipManager.disablePush();
		assertFalse(AirshipManager.isSubscribedToArtist("Drake"));
		assertEquals(new HashSet<String>(Arrays.asList("Artist:drake", "PollID:42")), PushManager.shared().getPreferences().getTags());
	}

	@Test
	public void pushIsRegisteredAgainOncePerVersionWhileItIsOn() {
		SharedPreferences config = Host.app().getSharedPreferences("AirshipConfig", Context.MODE_PRIVATE);
		AirshipManager.reregisterPushIfNeeded(Host.app());
		// With push off, the call writes nothing.
		assertFalse(config.contains("hasBeenReRegisteredVersionCode"));
		AirshipManager.enablePush();
		AirshipManager.reregisterPushIfNeeded(Host.app());
		// Once push is on, the same call stores the version it registered for.
		assertEquals(1, config.getInt("hasBeenReRegisteredVersionCode", 0));
		assertTrue(AirshipManager.isPushEnabled());
	}

	@Test
	public void anOpenedNotificationStartsTheApp() {
		Host.app().sendBroadcast(new Intent("com.urbanairship.push.PUSH_RECEIVED").setClass(Host.app(), AirshipReceiver.class));
		host.idle();
		// A received push on its own starts no activity.
		assertNull(host.nextIntent());
		Host.app().sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(Host.app(), AirshipReceiver.class));
		host.idle();
		Intent start = host.nextIntent();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		// The receiver starts the activity outside any activity, so FLAG_ACTIVITY_NEW_TASK must be
		// set.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
