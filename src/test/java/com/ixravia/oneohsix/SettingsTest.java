package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.ixravia.oneohsix.share.FacebookActivity;
import com.ixravia.oneohsix.twitter.TwitterActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J12: Settings' sign-in rows and toggles, each label showing the current state on resume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host host = new Host();

	private SettingsActivity open() {
		return host.launch(SettingsActivity.class);
	}

	private static String label(SettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private void confirm(int button) {
		host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	@Test
	public void facebookRowSignsInThenLogsOutAfterItsConfirm() {
		SettingsActivity settings = open();
		assertEquals("Log In", label(settings, R.id.settings_btn_facebook));
		host.click(R.id.settings_btn_facebook);
		FacebookActivity facebook = (FacebookActivity) host.next();
		assertTrue(facebook.isFinishing());
		assertTrue(FacebookActivity.hasLogin(Host.app()));
		host.back(settings);
		assertEquals("Log Out", label(settings, R.id.settings_btn_facebook));

		host.click(R.id.settings_btn_facebook);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(FacebookActivity.hasLogin(Host.app()));
		assertEquals("Log In", label(settings, R.id.settings_btn_facebook));
		assertNull(host.nextIntent());
	}

	@Test
	public void twitterRowStartsSignInOrLogsOutOnlyOnTheConfirmButton() {
		SettingsActivity settings = open();
		host.click(R.id.settings_btn_twitter);
		assertEquals(TwitterActivity.class.getName(), host.nextIntent().getComponent().getClassName());

		Host.app().getSharedPreferences("TwitterPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("twitter_username", "viewer").commit();
		settings = open();
		assertEquals("Log Out", label(settings, R.id.settings_btn_twitter));
		host.click(R.id.settings_btn_twitter);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TwitterActivity.hasLogin(Host.app()));
		host.click(R.id.settings_btn_twitter);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(TwitterActivity.hasLogin(Host.app()));
		assertEquals("Log In", label(settings, R.id.settings_btn_twitter));
		assertNull(host.nextIntent());
	}

	@Test
	public void pushAndProgressiveTogglesAreKeptAndShownAgainOnTheNextVisit() {
		SettingsActivity settings = open();
		host.click(R.id.settings_btn_notifications);
		host.click(R.id.settings_btn_progressive_video);
		assertTrue(AirshipManager.isPushEnabled());
		assertTrue(Host.app().getSharedPreferences("video_prefs", Context.MODE_PRIVATE)
				.getBoolean("video_prefs_force_progressive", false));

		settings = open();
		assertEquals("Turn Off", label(settings, R.id.settings_btn_notifications));
		assertEquals("Turn Off", label(settings, R.id.settings_btn_progressive_video));
		assertEquals("Videos will be forced to use progressive download.", label(settings, R.id.settings_lbl_progressive_video));
		host.click(R.id.settings_btn_notifications);
		host.click(R.id.settings_btn_progressive_video);
		assertFalse(AirshipManager.isPushEnabled());
		assertEquals("Turn On", label(settings, R.id.settings_btn_notifications));
		assertEquals("Forced video progressive download is disabled", label(settings, R.id.settings_lbl_progressive_video));
	}
}
