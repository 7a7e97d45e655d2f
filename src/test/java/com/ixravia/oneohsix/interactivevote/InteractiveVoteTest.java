/*
 * Tests the interactive vote and its results screen through Robolectric. slide and touch send
 * drags to the slider, and frames steps the looper in 16 ms clock ticks so that the slider's
 * self-reposting animations can finish. pixels counts a colour in a drawn view to tell whether
 * everyone's results appear. Votes and wacks are checked in VoteEndpoints' static tally after
 * Done, along with the subscription tag and the ad screen that follows. The results tests serve
 * replaced feeds, and tearDown removes those routes.
 */
package com.ixravia.oneohsix.interactivevote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.VoteEndpoints;

/** J37 and J38: the live interactive vote and its results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveVoteTest {
	/**
	 * Counted in a contestant's drawing. It is absent before Done and present once polled results
	 * have arrived.
	 */
	private static final int EVERYONE_BLUE = 0xff2060d0;

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	@After
	public void tearDown() {
		// Drops the feed overrides the tests install, so each test starts from the served content.
		Host.server().route("/feeds/interactive_results.json", null);
		Host.server().route("/feeds/zero.json", null);
		Host.server().route("/feeds/no_sms.json", null);
	}

	/**
	 * Finds the contestant whose name label matches exactly, and throws when there is none.
	 */
	private static ContestantView contestant(View screen, String name) {
		ViewGroup row = (ViewGroup) screen.findViewById(R.id.iv_contestants);
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof ContestantView
					&& name.equals(((TextView) child.findViewById(R.id.iv_contestant_name)).getText().toString())) {
				return (ContestantView) child;
			}
		}
		throw new AssertionError("no contestant " + name);
	}

	/** Drags the slider from its centre to the top (a vote) or the bottom (a wack) and lets it go back. */
	private void slide(VoteSliderView slider, boolean up) {
		long down = SystemClock.uptimeMillis();
		// getWidth() / 2 is integer division, so an odd width loses half a pixel.
		float x = slider.getWidth() / 2;
		// Goes down at the slider's middle, moves to the top edge (0) or the bottom edge (height)
		// and lifts there.
		touch(slider, down, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2);
		touch(slider, down, MotionEvent.ACTION_MOVE, x, up ? 0 : slider.getHeight());
		touch(slider, down, MotionEvent.ACTION_UP, x, up ? 0 : slider.getHeight());
		frames();
	}

	/**
	 * Lets a second of phone frames pass: the slider's glow and return animations repost themselves
	 * at once until their time is up, so the looper is stepped as the clock moves (an idle at a
	 * standing clock would run them forever).
	 */
	private static void frames() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// 60 frames of 16 ms advance about 0.96 s. The limit of 20 tasks per frame stops a task
		// that reposts itself at once from spinning while the clock stands still.
		for (int frame = 0; frame < 60; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int task = 0; task < 20 && !main.isIdle(); task++) {
				main.runOneTask();
			}
		}
	}

	private static void touch(View view, long down, int action, float x, float y) {
		// The event time is read now, so it trails the shared down time by however long the test
		// has taken.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int pixels(View view, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Only exact ARGB matches count.
				count += bitmap.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void votesAndWacksAreSentOnDoneAndShowInEveryonesPolledResults() {
		Intent intent = new Intent(Host.app(), InteractiveVoteActivity.class)
				.putExtra(InteractiveVoteActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/interactive_vote.json");
		InteractiveVoteActivity activity = host.launch(InteractiveVoteActivity.class, intent);
		assertTrue(Host.texts(activity).containsAll(java.util.Arrays.asList("Lyric Jones", "Big Sol", "Ava Reign")));

		ContestantView lyric = contestant(activity.getWindow().getDecorView(), "Lyric Jones");
		host.click(lyric);
		VoteSliderView slider = (VoteSliderView) activity.findViewById(R.id.iv_slider);
		slide(slider, true);
		slide(slider, true);
		slide(slider, false);
		assertEquals("Lyric Jones", ((TextView) activity.findViewById(R.id.iv_votes_artist)).getText().toString());
		// Two votes and one wack leave 1, the same as the sent positive count minus the negative.
		assertEquals("1", ((TextView) activity.findViewById(R.id.iv_votes_count)).getText().toString());
		assertEquals("VOTES", ((TextView) activity.findViewById(R.id.iv_votes_votes)).getText().toString());
		// Nothing from everyone's results is drawn before Done.
		assertEquals(0, pixels(lyric, EVERYONE_BLUE));

		host.click(R.id.iv_btn_done);
		// The tally is keyed by poll id, then by contestant id, both as strings.
		VoteEndpoints.Tally tally = VoteEndpoints.sInteractive.get("7301").get("11");
		assertEquals("C11", tally.sms);
		assertEquals(2, tally.positive);
		assertEquals(1, tally.negative);
		AlertDialog subscribe = (AlertDialog) ShadowDialog.getLatestDialog();
		host.click(subscribe.getButton(DialogInterface.BUTTON_POSITIVE));
		// Accepting the subscription adds a tag carrying the poll id, and then the ad screen
		// follows.
		assertTrue(AirshipManager.loadConfig().getTags().contains("PollID:7301"));
		assertEquals(LoadFullScreenInterstitialActivity.class.getName(), host.nextIntent().getComponent().getClassName());

		// The screen waits under the ad and polls on; by now (four idles of at least 0.3 s) the
		// last poll's answer is past its one-second cache.
		host.idleFor(30000);
		// Once the ad has been waited out, the polled results show in Lyric's view.
		assertTrue(pixels(lyric, EVERYONE_BLUE) > 0);
	}

	/** A drag that wavers at the top casts one vote; Done leaves through the ad when no voted contestant has an sms. */
	@Test
	public void oneDragIsOneVoteAndDoneLeavesWithoutAnSms() {
		// The single contestant has an empty sms.
		Host.server().route("/feeds/no_sms.json", request -> "{\"ts\":\"2012-01-01T00:00Z\",\"pollID\":7302,\"title\":\"t\",\"hot\":true,"
				+ "\"contestants\":[{\"id\":21,\"sms\":\"\",\"name\":\"A\",\"description\":\"\","
				+ "\"iURL\":\"http://127.0.0.1:8106/images/votes/contestant_1.png\"}]}");
		Intent intent = new Intent(Host.app(), InteractiveVoteActivity.class)
				.putExtra(InteractiveVoteActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/no_sms.json");
		InteractiveVoteActivity activity = host.launch(InteractiveVoteActivity.class, intent);
		host.click(contestant(activity.getWindow().getDecorView(), "A"));
		VoteSliderView slider = (VoteSliderView) activity.findViewById(R.id.iv_slider);
		long down = SystemClock.uptimeMillis();
		float x = slider.getWidth() / 2;
		// These are pairs of action and y: down at the middle, to the top, back to three eighths
		// of the height, to the top again, and up at the top. The path reaches the top twice but
		// counts once.
		int[] path = { MotionEvent.ACTION_DOWN, slider.getHeight() / 2, MotionEvent.ACTION_MOVE, 0,
				MotionEvent.ACTION_MOVE, slider.getHeight() * 3 / 8, MotionEvent.ACTION_MOVE, 0, MotionEvent.ACTION_UP, 0 };
		for (int i = 0; i < path.length; i += 2) {
			touch(slider, down, path[i], x, path[i + 1]);
		}
		frames();
		assertEquals("1", ((TextView) activity.findViewById(R.id.iv_votes_count)).getText().toString());

		host.click(R.id.iv_btn_done);
		assertEquals(LoadFullScreenInterstitialActivity.class.getName(), host.nextIntent().getComponent().getClassName());
		// With no sms, Done sends nothing for poll 7302.
		assertTrue(VoteEndpoints.sInteractive.get("7302") == null);
	}

	/**
	 * Returns, in the order asked, the names whose winner mark is visible.
	 */
	private static List<String> winners(View screen, String... names) {
		List<String> winners = new ArrayList<String>();
		for (String name : names) {
			if (contestant(screen, name).findViewById(R.id.iv_contestant_winner).getVisibility() == View.VISIBLE) {
				winners.add(name);
			}
		}
		return winners;
	}

	@Test
	public void resultsShowEachScoreAndTheStarburstBehindTheWinner() {
		InteractiveVoteResultActivity activity = host.launch(InteractiveVoteResultActivity.class);
		// Each contestant's score shows as a percentage, and only the highest score is marked.
		assertTrue(Host.texts(activity).containsAll(java.util.Arrays.asList("Lyric Jones", "52%", "Big Sol", "31%", "Ava Reign", "17%")));
		View screen = activity.getWindow().getDecorView();
		assertEquals(java.util.Arrays.asList("Lyric Jones"), winners(screen, "Lyric Jones", "Big Sol", "Ava Reign"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_starburst_image).getVisibility());
	}

	/** A tie marks every top score without the starburst; all scores at zero mark none. */
	@Test
	public void tiedOrZeroResultsShowNoStarburst() {
		Host.server().route("/feeds/interactive_results.json", request -> "{\"pollID\":7301,\"title\":\"t\",\"contestants\":["
				+ "{\"name\":\"A\",\"description\":\"\",\"iURL\":\"\",\"score\":\"40\"},"
				+ "{\"name\":\"B\",\"description\":\"\",\"iURL\":\"\",\"score\":\"40\"},"
				+ "{\"name\":\"C\",\"description\":\"\",\"iURL\":\"\",\"score\":\"20\"}]}");
		InteractiveVoteResultActivity tie = host.launch(InteractiveVoteResultActivity.class);
		// Both top scores are marked, and the starburst is INVISIBLE rather than GONE.
		assertEquals(java.util.Arrays.asList("A", "B"), winners(tie.getWindow().getDecorView(), "A", "B", "C"));
		assertEquals(View.INVISIBLE, tie.findViewById(R.id.iv_starburst_image).getVisibility());

		Host.server().route("/feeds/zero.json", request -> "{\"pollID\":7301,\"title\":\"t\",\"contestants\":["
				+ "{\"name\":\"A\",\"description\":\"\",\"iURL\":\"\",\"score\":\"0\"},"
				+ "{\"name\":\"B\",\"description\":\"\",\"iURL\":\"\",\"score\":\"0\"}]}");
		InteractiveVoteResultActivity zero = host.launch(InteractiveVoteResultActivity.class, new Intent(Host.app(),
				InteractiveVoteResultActivity.class).putExtra(InteractiveVoteResultActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/zero.json"));
		// With all scores at zero, no contestant is marked.
		assertTrue(winners(zero.getWindow().getDecorView(), "A", "B").isEmpty());
	}

	@Test
	public void resultsThatFailToDownloadHideTheProgress() {
		InteractiveVoteResultActivity missing = host.launch(InteractiveVoteResultActivity.class, new Intent(Host.app(),
				InteractiveVoteResultActivity.class).putExtra(InteractiveVoteResultActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/missing.json"));
		// A feed that fails to download still hides the progress view entirely.
		assertEquals(View.GONE, missing.findViewById(R.id.progress).getVisibility());
	}
}
