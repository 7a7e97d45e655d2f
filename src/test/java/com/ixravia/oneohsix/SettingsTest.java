/*
 * Checks the Settings screen: the Facebook and Twitter sign-in rows, the push and
 * progressive-video toggles, and that each label shows the current state when the screen resumes.
 * label reads a row's text and confirm presses a button on the newest dialog. played starts the
 * video player on a kmedia URL and returns the stream it asks for, so a test can see the effect of
 * the progressive toggle.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixravia.oneohsix.share.FacebookActivity;
import com.ixravia.oneohsix.twitter.TwitterActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;
import com.ixravia.oneohsix.video.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J12: Settings' sign-in rows and toggles, each label showing the current state on resume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String VIDEO = "http://127.0.0.1:8106/kmedia/videos/video_1.mp4";

	private final Host host = new Host();

	private SettingsActivity open() {
		return host.launch(SettingsActivity.class);
	}

	private static String label(SettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private void confirm(int button) {
		// Acts on the newest dialog only, so it must follow the click that opened the confirm.
		host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	@Test
	public void facebookRowSignsInThenLogsOutAfterItsConfirm() {
		SettingsActivity settings = open();
		assertEquals("Log In", label(settings, R.id.settings_btn_facebook));
		host.click(R.id.settings_btn_facebook);
		// The Facebook screen finishes at once and stores a login; going back resumes Settings,
		// which then relabels the row.
		FacebookActivity facebook = (FacebookActivity) host.next();
		assertTrue(facebook.isFinishing());
		assertTrue(FacebookActivity.hasLogin(Host.app()));
		host.back(settings);
		assertEquals("Log Out", label(settings, R.id.settings_btn_facebook));

		host.click(R.id.settings_btn_facebook);
		// The positive button logs out, and no screen opens.
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(FacebookActivity.hasLogin(Host.app()));
		assertEquals("Log In", label(settings, R.id.settings_btn_facebook));
		assertNull(host.nextIntent());
	}

	private void signIn(String password) {
		host.click(R.id.settings_btn_twitter);
		// Moves the host to the Twitter screen started by the click; its login dialog is then the
		// newest dialog.
		host.next();
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edit_userName)).setText("fan_jordan");
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		host.click(login.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void twitterRowShowsLogOutOnlyAfterASignInAndLogsOutOnlyOnTheConfirmButton() {
		// The Twitter sign-in needs the local server, which the Facebook test does not.
		Host.server();
		SettingsActivity settings = open();
		// A wrong password stores no login, so the row still reads Log In after Settings resumes.
		signIn("wrong");
		host.back(settings);
		assertEquals("Log In", label(settings, R.id.settings_btn_twitter));
		signIn("letmein106");
		host.back(settings);
		assertEquals("Log Out", label(settings, R.id.settings_btn_twitter));

		host.click(R.id.settings_btn_twitter);
		// The negative button keeps the login; only the positive one logs out.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TwitterActivity.hasLogin(Host.app()));
		host.click(R.id.settings_btn_twitter);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(TwitterActivity.hasLogin(Host.app()));
		assertEquals("Log In", label(settings, R.id.settings_btn_twitter));
		assertNull(host.nextIntent());
	}

	/** The stream the player asks for when a kmedia video is played. */
	private String played() {
		Intent play = new Intent(Host.app(), VideoPlayerActivity.class).putExtra(VideoPlayerActivity.PARAM_VIDEO_URL, VIDEO);
		VideoView video = (VideoView) host.launch(VideoPlayerActivity.class, play).findViewById(R.id.vp_surface);
		// The player picks its stream only when its surface exists, so each registered callback is
		// told the surface was created before the URI is read.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(video.getHolder());
		}
		return shadowOf(video).getVideoURIString();
	}

	@Test
	public void pushAndProgressiveTogglesAreKeptAndShownAgainAndThePlayerFollowsTheProgressiveOne() {
		// on LTE the player asks for the tab-pdl stream unless progressive download is forced
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		SettingsActivity settings = open();
		// Both toggles start off, so one click turns push on and forces progressive download,
		// giving the ipod-h264 stream even on LTE.
		host.click(R.id.settings_btn_notifications);
		host.click(R.id.settings_btn_progressive_video);
		assertTrue(AirshipManager.isPushEnabled());
		assertEquals(VIDEO + "?fp=ipod-h264", played());

		// A new Settings screen must read the kept state back: both rows show Turn Off and the
		// progressive label says the download is forced.
		settings = open();
		assertEquals("Turn Off", label(settings, R.id.settings_btn_notifications));
		assertEquals("Turn Off", label(settings, R.id.settings_btn_progressive_video));
		assertEquals("Videos will be forced to use progressive download.", label(settings, R.id.settings_lbl_progressive_video));
		host.click(R.id.settings_btn_notifications);
		// A second click turns both off again; on LTE the player then asks for the tab-pdl stream.
		host.click(R.id.settings_btn_progressive_video);
		assertFalse(AirshipManager.isPushEnabled());
		assertEquals("Turn On", label(settings, R.id.settings_btn_notifications));
		assertEquals("Forced video progressive download is disabled", label(settings, R.id.settings_lbl_progressive_video));
		assertEquals(VIDEO + "?fp=tab-pdl", played());
	}
}
