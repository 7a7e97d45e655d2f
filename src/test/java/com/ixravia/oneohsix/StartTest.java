/*
 * Drives the app's first-run screens one at a time under Robolectric and checks which screen each
 * step opens and what it stores. Each test launches a screen through the shared Host and acts on
 * it by view id, visible text or dialog button. It then reads the intent that screen asked to
 * start instead of following it. Host.server runs before every test. The splash test relies on the
 * stored terms acceptance and consent choice to change where the same splash skip leads.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixravia.oneohsix.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1 to J5: the start, the splash and its chooser, the terms and the location consent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * One Host per test instance; host.current is read just after a launch, as the screen that
	 * launch opened.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
	}

	/**
	 * Compares class names rather than classes, since the intent only names its target component;
	 * a null intent ends the test here with a NullPointerException.
	 */
	private static void assertOpens(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void startParsesTheConfigFeedAndOpensTheSplash() {
		host.launch(StartActivity.class);
		assertEquals("http://127.0.0.1:8106/feeds/home.json", ConfigFeed.getUrl(Host.app(), ConfigFeed.Feed.HOME_SCREEN_FEED));
		assertEquals("http://127.0.0.1:8106/pages/faq.html", ConfigFeed.getUrl(Host.app(), ConfigFeed.FAQS));
		Intent next = host.nextIntent();
		assertOpens(VideoSplashActivity.class, next);
		// The extra's default here is false, so an absent extra fails this check as surely as a
		// false one.
		assertTrue(next.getBooleanExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, false));
		assertTrue(host.current.isFinishing());
	}

	@Test
	public void startOfflineShowsTheNoNetworkDialogAndWaits() {
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the start screen treats the phone as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
		host.launch(StartActivity.class);
		boolean shown = false;
		// Every shown dialog is scanned, not just the latest. Each is cast to AlertDialog, so a
		// shown dialog of another type would end the test with a ClassCastException.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown |= Host.app().getString(R.string.no_network_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		assertTrue(shown);
		// Waiting means no next screen was asked for and the start screen stays open.
		assertNull(host.nextIntent());
		assertFalse(host.current.isFinishing());
	}

	@Test
	public void splashSkipLeadsThroughTermsAndConsentToHome() {
		// Each pass starts from a fresh splash. The first skip leads to the terms, since nothing
		// is accepted yet.
		host.launch(VideoSplashActivity.class);
		host.click(R.id.vp_surface);
		assertOpens(TOSActivity.class, host.nextIntent());

		host.launch(TOSActivity.class);
		host.clickText(Host.app().getString(R.string.tos_button_accecpt));
		// Relaunched after the terms are accepted, the same tap now leads to the consent, which is
		// told to forward on to Home.
		host.launch(VideoSplashActivity.class);
		host.click(R.id.vp_surface);
		Intent consent = host.nextIntent();
		assertOpens(LocationAgreementActivity.class, consent);
		assertTrue(consent.getBooleanExtra("extra_forward_to_home", false));

		// The consent screen is launched with the very intent the splash built, so its forward
		// extra is the one checked above.
		host.launch(LocationAgreementActivity.class, consent);
		host.clickText(Host.app().getString(R.string.track_location_done));
		host.launch(VideoSplashActivity.class);
		host.click(R.id.vp_surface);
		assertOpens(HomeActivity.class, host.nextIntent());
	}

	@Test
	public void splashChooserStartsFromItsLauncherEntryAndOpensTheSplashWithItsExtras() {
		// Each row of extras pairs with the label at the same index: high resolution first, fill
		// screen second. So Low res expects high resolution off and fill on.
		String[] labels = { "Stretched", "Centered", "Low res" };
		boolean[][] extras = { { true, true }, { true, false }, { false, true } };
		assertEquals("Splash chooser", host.launchEntry("VideoSplashSelectionActivity").getTitle());
		for (int i = 0; i < labels.length; i++) {
			host.clickText(labels[i]);
			Intent splash = host.nextIntent();
			assertOpens(VideoSplashActivity.class, splash);
			assertEquals(extras[i][0], splash.getBooleanExtra(VideoSplashActivity.EXTRA_HIGH_RESOLUTION, false));
			// The two defaults differ, false for high resolution and true for fill screen. An
			// absent extra therefore passes only where the expected value equals that default, as
			// for both of Low res's values.
			assertEquals(extras[i][1], splash.getBooleanExtra(VideoSplashActivity.EXTRA_FILL_SCREEN, true));
		}
	}

	@Test
	public void termsAcceptedAreStoredAndOpenHomeDeclinedAreNot() {
		// Decline and accept run on two launches of the terms screen in one test. The first half
		// also shows that declining leaves the stored flag unset before the second half.
		host.launch(TOSActivity.class);
		host.clickText(Host.app().getString(R.string.tos_button_decline));
		assertTrue(host.current.isFinishing());
		assertFalse(TOSActivity.hasUserAcceptedTOS(Host.app()));
		assertNull(host.nextIntent());

		host.launch(TOSActivity.class);
		host.clickText(Host.app().getString(R.string.tos_button_accecpt));
		assertTrue(TOSActivity.hasUserAcceptedTOS(Host.app()));
		Intent home = host.nextIntent();
		assertOpens(HomeActivity.class, home);
		assertTrue(home.getBooleanExtra(HomeActivity.EXTRA_DONT_ANNOY_USER, false));
	}

	@Test
	public void consentStoresBothChoicesAndForwardsToHome() {
		Intent intent = new Intent(Host.app(), LocationAgreementActivity.class).putExtra("extra_forward_to_home", true);
		host.launch(LocationAgreementActivity.class, intent);
		// Clicking the advertising box raises a warning whose message is checked against its
		// string resource. Its positive button is pressed before the done button.
		host.click(R.id.location_chk_advertising);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.track_location_annoy_user_two), shadowOf(warning).getMessage().toString());
		host.click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
		host.clickText(Host.app().getString(R.string.track_location_done));

		// After the warning is accepted, consent is recorded, nation tracking stays allowed and
		// advertising tracking ends up refused.
		assertTrue(LocationMonitor.hasUserConfirmed(Host.app()));
		assertTrue(LocationMonitor.canTrackUser(Host.app(), LocationMonitor.TRACK_106_NATION));
		assertFalse(LocationMonitor.canTrackUser(Host.app(), LocationMonitor.TRACK_ADVERTISING));
		assertOpens(HomeActivity.class, host.nextIntent());
	}
}
