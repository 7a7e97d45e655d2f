/*
 * Drives Action.startAction from a launched AboutActivity and checks, through the intents
 * Robolectric records, which activity each action string asks for and which string extra it
 * carries. A table covers each mapped scheme; separate tests cover the heat map's consent detour
 * and the toast for schemes with no screen. Apart from the source and the consent screen, no
 * target is opened, so the checks rest on the recorded intents alone.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixravia.oneohsix.artist.ArtistActivityGroup;
import com.ixravia.oneohsix.artist.FeaturedArtistsActivity;
import com.ixravia.oneohsix.heatmap.HeatMapActivity;
import com.ixravia.oneohsix.home.HomeActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteActivity;
import com.ixravia.oneohsix.interactivevote.InteractiveVoteResultActivity;
import com.ixravia.oneohsix.photos.FeaturedPhotosActivity;
import com.ixravia.oneohsix.twitter.TwitterWallActivity;
import com.ixravia.oneohsix.video.FeaturedVideosActivity;
import com.ixravia.oneohsix.video.VideoPlayerActivity;
import com.ixravia.oneohsix.videovote.Top10ListActivity;
import com.ixravia.oneohsix.videovote.VideoVoteListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J7: each action string opens its screen, with the target under the extra that screen reads. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	private static final String FAQ = "http://127.0.0.1:8106/pages/faq.html";

	private final Host host = new Host();
	private Activity mSource;

	@Before
	public void setUp() {
		Host.server();
		mSource = host.launch(AboutActivity.class);
	}

	/**
	 * Idles first so that work the action posts has run, then takes the next recorded intent, or
	 * null when nothing was started; each call consumes its intent, so a row never sees an earlier
	 * row's.
	 */
	private Intent open(String action) {
		Action.startAction(mSource, action);
		host.idle();
		return host.nextIntent();
	}

	@Test
	public void eachSchemeOpensItsScreenWithItsTarget() {
		LocationMonitor.setUserHasConfirmedSettings(Host.app(), true);
		Object[][] table = {
				{ "bet106artist://feeds.example/artist.json", ArtistActivityGroup.class, ArtistActivityGroup.PARAM_FEED_URL, "feeds.example/artist.json" },
				{ "bet106artistfeatured://", FeaturedArtistsActivity.class, null, null },
				{ "bet106nation://", HeatMapActivity.class, null, null },
				{ "bet106home://", HomeActivity.class, null, null },
				{ "bet106countdownresults://feeds.example/top10.json", Top10ListActivity.class, Top10ListActivity.PARAM_FEED_URL, "feeds.example/top10.json" },
				{ "bet106countdown://", VideoVoteListActivity.class, null, null },
				{ "bet106interact://feeds.example/vote.json", InteractiveVoteActivity.class, "com.ixravia.oneohsix.InteractiveVoteFeedUrl", "feeds.example/vote.json" },
				{ "bet106interactresults://feeds.example/results.json", InteractiveVoteResultActivity.class, InteractiveVoteResultActivity.PARAM_FEED_URL, "feeds.example/results.json" },
				{ "bet106flipbookfeatured://", FeaturedPhotosActivity.class, null, null },
				{ "bet106interstitial://127.0.0.1:8106/feeds/interstitial.json", InterstitialActivity.class, InterstitialActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/interstitial.json" },
				{ "bet106tickets://dropped", TicketRequestActivity.class, null, null },
				{ "bet106video://media.example/clip.mp4", VideoPlayerActivity.class, VideoPlayerActivity.PARAM_VIDEO_URL, "http://media.example/clip.mp4" },
				{ "bet106video://rtsp://media.example/clip", VideoPlayerActivity.class, VideoPlayerActivity.PARAM_VIDEO_URL, "rtsp://media.example/clip" },
				{ "bet106video://", VideoPlayerActivity.class, null, null },
				{ "bet106videomenu://", FeaturedVideosActivity.class, null, null },
				{ "bet106scanner://", Code106Activity.class, null, null },
				{ "bet106twitter://dropped", TwitterWallActivity.class, null, null },
				{ "bet106browser://" + FAQ, WebBrowserActivity.class, WebBrowserActivity.PARAM_WEB_URL, FAQ },
				{ FAQ, WebBrowserActivity.class, WebBrowserActivity.PARAM_WEB_URL, FAQ },
				{ "http://", WebBrowserActivity.class, null, null },
				{ "bet106settings://", SettingsActivity.class, null, null },
				{ "bet106links://", LinksActivity.class, null, null },
				{ "bet106about://", AboutActivity.class, null, null },
		};
		for (Object[] row : table) {
			Intent intent = open((String) row[0]);
			assertEquals((String) row[0], ((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
			// A null key demands no extras bundle at all, so a screen that gets any extra fails
			// its row.
			if (row[2] == null) {
				assertNull((String) row[0], intent.getExtras());
			} else {
				assertEquals((String) row[0], row[3], intent.getStringExtra((String) row[2]));
			}
		}
		// Home is asked for once more to check that it also clears the activities above it.
		assertTrue((open("bet106home://").getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theHeatMapWaitsForTheLocationConsent() {
		// No consent is set in this test, so the first request goes to LocationAgreementActivity,
		// flagged to forward to the heat map.
		Intent consent = open("bet106nation://");
		assertEquals(LocationAgreementActivity.class.getName(), consent.getComponent().getClassName());
		assertTrue(consent.getBooleanExtra(LocationAgreementActivity.EXTRA_FORWARD_TO_HEATMAP, false));
		// Launching with the captured intent hands the agreement screen that forwarding flag.
		host.launch(LocationAgreementActivity.class, consent);
		host.clickText(Host.app().getString(R.string.track_location_done));
		assertEquals(HeatMapActivity.class.getName(), host.nextIntent().getComponent().getClassName());
		// The second request skips the agreement, which shows the confirmation was stored.
		assertEquals(HeatMapActivity.class.getName(), open("bet106nation://").getComponent().getClassName());
	}

	@Test
	public void anUnknownOrUnmappedSchemeShowsAToastAndOpensNothing() {
		for (String action : new String[] { "bet106nothing://x", "bet106flipbook://", "bet106videosearch://" }) {
			// Reset per action so the latest toast can only be this action's.
			ShadowToast.reset();
			assertNull(action, open(action));
			assertEquals("Action not implemented", ShadowToast.getTextOfLatestToast());
		}
	}
}
