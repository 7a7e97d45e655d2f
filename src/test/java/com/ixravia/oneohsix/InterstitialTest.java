/*
 * Checks the interstitial screen: it shows the feed's picture, runs its action once on a tap or
 * when its time runs out, closes on a failed feed or an empty picture URL, and keeps its picture
 * and timer across a rotation. open reaches the screen through the feed scheme from the About
 * screen, and shownColour reads one pixel of the picture shown. A test that adds the empty-picture
 * route relies on tearDown to remove it.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J10: the interstitial shows the feed's picture and runs its action on a tap or after its time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterstitialTest {
	private static final String FEED = "bet106interstitial://127.0.0.1:8106/feeds/interstitial.json";
	/** The content's interstitial: its picture's colour, its time, and the screen its action opens. */
	private static final int COLOUR = 0xff00897b;
	private static final long TIME_MS = 5000;

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
	}

	@After
	public void tearDown() {
		// Only aFeedFailureOrAnEmptyPictureClosesIt adds this route; setting it to null keeps it
		// from leaking into later tests.
		Host.server().route("/feeds/empty_interstitial.json", null);
	}

	private InterstitialActivity open(String action) {
		Action.startAction(host.launch(AboutActivity.class), action);
		// The cast fails the test when the action opens any screen other than the interstitial.
		return (InterstitialActivity) host.next();
	}

	private static int shownColour(Activity screen) {
		ImageView image = (ImageView) screen.findViewById(R.id.interstitial_image);
		// Throws if the image view has no bitmap yet, so a call here also proves that the picture
		// arrived.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
	}

	private static void assertOpensTickets(Intent intent) {
		assertEquals(TicketRequestActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void aTapRunsTheActionOnceAndTheTimerNoMore() {
		InterstitialActivity screen = open(FEED);
		assertEquals(COLOUR, shownColour(screen));
		host.click(R.id.interstitial_image);
		assertOpensTickets(host.nextIntent());
		// Waits one second past the action's time; no new intent then shows that the tap cancelled
		// the timer.
		host.idleFor(TIME_MS + 1000);
		assertNull(host.nextIntent());
	}

	@Test
	public void withoutATapTheActionRunsAfterItsTime() {
		open(FEED);
		// At 4000 ms nothing has run yet; the next 1000 ms reaches the 5000 ms time and the action
		// must fire.
		host.idleFor(TIME_MS - 1000);
		assertNull(host.nextIntent());
		host.idleFor(1000);
		assertOpensTickets(host.nextIntent());
	}

	@Test
	public void aFeedFailureOrAnEmptyPictureClosesIt() {
		// A feed that does not load makes the screen finish straight away.
		assertTrue(open("bet106interstitial://127.0.0.1:8106/feeds/no_interstitial.json").isFinishing());
		// A feed whose "iURL" is empty has no picture to show, so the screen closes even though it
		// has an action and a time.
		Host.server().route("/feeds/empty_interstitial.json", request -> "{\"iURL\":\"\",\"action\":\"bet106links://\",\"time\":5}");
		assertTrue(open("bet106interstitial://127.0.0.1:8106/feeds/empty_interstitial.json").isFinishing());
	}

	/** Rotates the screen after its feed has come, or while it is still downloading; the picture shows after either. */
	private ActivityController<InterstitialActivity> rotated(boolean loaded) {
		// The feed URL is passed without a scheme, the same way the activity is reached by its own
		// intent.
		Intent intent = new Intent(Host.app(), InterstitialActivity.class)
				.putExtra(InterstitialActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/interstitial.json");
		ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
		// Idling before the rotation lets the feed and the picture arrive first; without it, the
		// screen is rebuilt while the download is still running.
		if (loaded) {
			host.idle();
		}
		// Recreating destroys the screen and restores it from saved state, as a rotation does.
		controller.recreate();
		host.idle();
		assertFalse(controller.get().isFinishing());
		assertEquals(COLOUR, shownColour(controller.get()));
		return controller;
	}

	@Test
	public void afterARotationThePictureIsStillShownAndTheActionRunsAfterItsTime() {
		ActivityController<InterstitialActivity> controller = rotated(true);
		host.idleFor(TIME_MS);
		assertOpensTickets(host.nextIntent());
		// Restored again after its action ran, it does not run the action again.
		controller.recreate();
		// After the action has run, the restored screen must start no timer, so nothing opens even
		// one second past the time.
		host.idleFor(TIME_MS + 1000);
		assertNull(host.nextIntent());
	}

	@Test
	public void aRotationBeforeTheFeedArrivesStillShowsThePicture() {
		rotated(false);
	}
}
