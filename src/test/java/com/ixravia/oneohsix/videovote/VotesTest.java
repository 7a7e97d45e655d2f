/*
 * Tests the video-vote screens against Host's content server. The list opens RecordScratchActivity
 * for a row and Top10ListActivity from the action bar. Which top-10 feed it opens depends on the
 * clock, the default time zone and the stored west-coast delay. The scratch tests feed synthetic
 * circular touch strokes to the record view. They advance the clock past the 3.2 s intro and the 5
 * s countdown, then read the shown result and the vote counts in VoteEndpoints.sCountdown. Media
 * players are made to prepare with a fixed duration.
 */
package com.ixravia.oneohsix.videovote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;
import com.ixravia.oneohsix.home.HomeFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.VoteEndpoints;

/**
 * J34 to J36: the countdown list, the record-scratch vote and the top 10. The vote's timers read
 * System.currentTimeMillis(), which follows the fake clock only in instrumented code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.ixravia.oneohsix.videovote")
public class VotesTest {
	private final Host host = new Host();
	/**
	 * Kept so tearDown can undo the time-zone change of the top-10 test.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
		// Every media source reports a 1000 ms duration with no preparation delay, so the vote
		// sounds can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
		// Clears the feed override that the top-10 test installs.
		Host.server().route("/feeds/video_vote.json", null);
	}

	@Test
	public void listRowOpensTheScratchVoteAndTop10OpensTheLatestResults() {
		VideoVoteListActivity list = host.launch(VideoVoteListActivity.class);
		assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("Midnight Run", "Kai Rivers", "Golden Hour", "City Lights")));

		ListView rows = (ListView) list.findViewById(R.id.videovote_list);
		// Row 1 is the second video, id 502, in poll 4101.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent vote = host.nextIntent();
		assertEquals(RecordScratchActivity.class.getName(), vote.getComponent().getClassName());
		assertEquals(502, ((VideoVoteFeed.Video) vote.getSerializableExtra("extra_video")).getId());
		assertEquals(4101, vote.getLongExtra("extra_pollId", 0));

		host.click(R.id.action_bar_button_one);
		Intent top10 = host.nextIntent();
		assertEquals(Top10ListActivity.class.getName(), top10.getComponent().getClassName());
		// The feed URL is passed without a scheme.
		assertEquals("127.0.0.1:8106/feeds/top10.json", top10.getStringExtra(Top10ListActivity.PARAM_FEED_URL));
	}

	/** The Top 10 button runs the latest action already past; on the west coast "now" is the home feed's delay (minutes) earlier. */
	@Test
	public void top10ActionFollowsTheClockAndTheWestCoastDelay() throws Exception {
		long now = new Date().getTime();
		String feed = new String(Files.readAllBytes(new File(Host.CONTENT, "feeds/video_vote.json").toPath()), "UTF-8");
		// Sets the two actions to 4 hours and 1 hour ago. With the default zone the latest past
		// action is the one from an hour ago: top10.json. In Los Angeles a 180-minute delay moves
		// "now" back 3 hours, so only the 4-hour-old action is past: top10_west.json. With 300
		// minutes "now" is 5 hours back, both actions lie ahead, and nothing starts.
		String hoursAgo = feed.replace("2012-01-01T00:00Z", time(now - 4 * 3600000L)).replace("2012-01-02T00:00Z", time(now - 3600000L));
		Host.server().route("/feeds/video_vote.json", request -> hoursAgo);
		HomeFeed.storeWestCoastDelay(Host.app(), 180);
		host.launch(VideoVoteListActivity.class);
		assertEquals("127.0.0.1:8106/feeds/top10.json", top10Target());

		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		host.launch(VideoVoteListActivity.class);
		assertEquals("127.0.0.1:8106/feeds/top10_west.json", top10Target());
		HomeFeed.storeWestCoastDelay(Host.app(), 300);
		// The new delay is read when the button is clicked, without relaunching.
		assertNull(top10Target());
	}

	private static String time(long millis) {
		// Same pattern as the feed's timestamps, written in UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private String top10Target() {
		host.click(R.id.action_bar_button_one);
		Intent top10 = host.nextIntent();
		// Null when the click started nothing.
		return top10 == null ? null : top10.getStringExtra(Top10ListActivity.PARAM_FEED_URL);
	}

	private static VideoVoteFeed.Video video(int index) throws Exception {
		String feed = new String(Files.readAllBytes(new File(Host.CONTENT, "feeds/video_vote.json").toPath()), "UTF-8");
		return new VideoVoteFeed(feed).getVideoList().get(index);
	}

	private RecordScratchActivity launchScratch(long poll) throws Exception {
		Intent intent = new Intent(Host.app(), RecordScratchActivity.class);
		intent.putExtra("extra_video", video(0));
		intent.putExtra("extra_pollId", poll);
		return host.launch(RecordScratchActivity.class, intent);
	}

	/** Back-and-forth strokes on the record, each sweeping 60 degrees there and back. */
	private static void scratch(View record, int strokes) {
		// Moves on a circle with a quarter of the view's smaller side as its radius. Each stroke
		// sweeps from -30 to +30 degrees and back, in 10-degree steps.
		float cx = record.getWidth() / 2, cy = record.getHeight() / 2, r = Math.min(cx, cy) / 2;
		long down = SystemClock.uptimeMillis();
		send(record, down, MotionEvent.ACTION_DOWN, cx, cy, r, 0);
		for (int s = 0; s < strokes; s++) {
			for (int a = 0; a <= 60; a += 10) {
				send(record, down, MotionEvent.ACTION_MOVE, cx, cy, r, a - 30);
			}
			for (int a = 60; a >= 0; a -= 10) {
				send(record, down, MotionEvent.ACTION_MOVE, cx, cy, r, a - 30);
			}
		}
		send(record, down, MotionEvent.ACTION_UP, cx, cy, r, 0);
	}

	/** Turns the record round one way, through the left edge where the angle wraps from 180 to -180. */
	private static void spin(View record, int turns) {
		float cx = record.getWidth() / 2, cy = record.getHeight() / 2, r = Math.min(cx, cy) / 2;
		long down = SystemClock.uptimeMillis();
		send(record, down, MotionEvent.ACTION_DOWN, cx, cy, r, 0);
		// The 10-degree steps carry the finger through 180 degrees on each turn, where the angle
		// wraps.
		for (int a = 0; a <= 360 * turns; a += 10) {
			send(record, down, MotionEvent.ACTION_MOVE, cx, cy, r, a);
		}
		send(record, down, MotionEvent.ACTION_UP, cx, cy, r, 0);
	}

	private static void send(View view, long down, int action, float cx, float cy, float r, double degrees) {
		double radians = Math.toRadians(degrees);
		// Each event gets the current uptime, while down keeps the gesture's start.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				(float) (cx + r * Math.cos(radians)), (float) (cy + r * Math.sin(radians)), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void eachScratchInTheFiveSecondsIsAVoteSentForTheVideo() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		RecordScratchActivity activity = launchScratch(4101);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scratch_intro).getVisibility());
		host.idleFor(3200);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scratch_countdown).getVisibility());

		scratch(activity.findViewById(R.id.scratch_record), 3);
		Bitmap meter = draw(activity.findViewById(R.id.scratch_voteBars));
		assertEquals(0xff999735, meter.getPixel(2, meter.getHeight() - 2));
		assertEquals(0xff357d99, meter.getPixel(2, 2));
		// The counts are static and outlive each test, so only the increase is checked.
		int before = VoteEndpoints.sCountdown.getOrDefault("4101", new java.util.HashMap<String, Integer>()).getOrDefault("501", 0);

		// Covers the five-second countdown, after which the result is shown and the votes are
		// sent.
		host.idleFor(5200);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scratch_result).getVisibility());
		assertEquals("3 votes", ((TextView) activity.findViewById(R.id.scratch_result_txt_votes)).getText().toString());
		assertEquals("for Midnight Run", ((TextView) activity.findViewById(R.id.scratch_result_txt_for)).getText().toString());
		// The three strokes are sent as three votes for video 501 in poll 4101.
		assertEquals(before + 3, (int) VoteEndpoints.sCountdown.get("4101").get("501"));

		host.clickText("Vote Again");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scratch_intro).getVisibility());
		// The sounds are loaded afresh; the first player is released.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		host.back(null);
		// Leaving the vote screen shows a full-screen interstitial.
		assertEquals(LoadFullScreenInterstitialActivity.class.getName(), host.nextIntent().getComponent().getClassName());
	}

	/** Scratches count only in the countdown, once per back-and-forth; turning the record round one way is none; none sends nothing. */
	@Test
	public void onlyBackAndForthScratchesInTheCountdownCount() throws Exception {
		RecordScratchActivity activity = launchScratch(9001);
		View record = activity.findViewById(R.id.scratch_record);
		// These strokes fall in the intro, before the countdown starts at 3.2 s, so they do not
		// count.
		scratch(record, 2);
		host.idleFor(3200 + 5200);
		assertEquals("0 votes", ((TextView) activity.findViewById(R.id.scratch_result_txt_votes)).getText().toString());
		// Poll 9001 is used only here, so a missing key shows that nothing was sent.
		assertFalse(VoteEndpoints.sCountdown.containsKey("9001"));

		host.clickText("Vote Again");
		host.idleFor(3200);
		// The spin comes first and adds no votes; only the two back-and-forth strokes count.
		spin(record, 3);
		scratch(record, 2);
		host.idleFor(5200);
		assertEquals("2 votes", ((TextView) activity.findViewById(R.id.scratch_result_txt_votes)).getText().toString());
		assertEquals(2, (int) VoteEndpoints.sCountdown.get("9001").get("501"));
	}

	private static Intent top10Intent() {
		return new Intent(Host.app(), Top10ListActivity.class).putExtra(Top10ListActivity.PARAM_FEED_URL, "127.0.0.1:8106/feeds/top10.json");
	}

	@Test
	public void top10ListsTheVideosRankedFromTenDown() {
		Top10ListActivity activity = host.launch(Top10ListActivity.class, top10Intent());
		assertTrue(Host.texts(activity).contains("Top 10 this week"));
		ListView rows = (ListView) activity.findViewById(R.id.top10_list);
		// Ten rows, and the first one is rank 10.
		assertEquals(10, rows.getAdapter().getCount());
		View first = rows.getChildAt(0);
		assertEquals("Midnight Run", ((TextView) first.findViewById(R.id.item_video_txt_title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.item_video_img_bars).getVisibility());
		Bitmap rank = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.item_video_img_numbers)).getDrawable()).getBitmap();
		Bitmap ten = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.top_ten_10)).getBitmap();
		// The rank image must be the very bitmap of the rank-10 drawable.
		assertTrue(rank.sameAs(ten));
	}

	/** A recreated screen shows the list from its saved feed at once. */
	@Test
	public void top10RestoresItsSavedFeed() {
		ActivityController<Top10ListActivity> controller = Robolectric.buildActivity(Top10ListActivity.class, top10Intent()).setup();
		host.idle();
		// The recreated activity gets no idle time, so the ten rows must come from its saved state
		// rather than a new fetch.
		controller.recreate();
		ListView rows = (ListView) controller.get().findViewById(R.id.top10_list);
		assertEquals(10, rows.getAdapter().getCount());
	}
}
