/*
 * Tests the home screen. Each grid button's image colour identifies its home-feed position, and
 * clicking that button must open the screen for the same position. A slow drag of small steps must
 * scroll the grid, and the countdown is drawn or left blank depending on the feed's date. The push
 * prompt appears once and enables push. tearDown drops any replaced home feed route so that it
 * does not carry into the next test.
 */
package com.ixravia.oneohsix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.TicketRequestActivity;
import com.ixravia.oneohsix.artist.FeaturedArtistsActivity;
import com.ixravia.oneohsix.photos.FeaturedPhotosActivity;
import com.ixravia.oneohsix.twitter.TwitterWallActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;
import com.ixravia.oneohsix.video.FeaturedVideosActivity;
import com.ixravia.oneohsix.videovote.VideoVoteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** J6: Home's grid from the home feed, its countdown and the push prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
	/** The content's home feed: the colour of each position's image and the screen its action opens. */
	private static final int[] COLOURS = { 0xffe53935, 0xfffb8c00, 0xfffdd835, 0xff43a047, 0xff1e88e5, 0xff8e24aa };
	/**
	 * SCREENS[i] is the screen expected for the block whose image shows COLOURS[i].
	 */
	private static final Class<?>[] SCREENS = { FeaturedArtistsActivity.class, FeaturedVideosActivity.class,
			FeaturedPhotosActivity.class, TwitterWallActivity.class, VideoVoteListActivity.class,
			TicketRequestActivity.class };

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	@After
	public void tearDown() {
		// Routing to null removes the override that countdownShowsNothingAfterTheShow installs.
		Host.server().route("/feeds/home.json", null);
	}

	@Test
	public void eachBlockShowsTheImageAndRunsTheActionOfTheSameFeedPosition() {
		HomeActivity home = host.launch(HomeActivity.class);
		BlockGrid grid = (BlockGrid) home.findViewById(R.id.home_blockgrid);
		int buttons = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Children that are not button blocks are skipped, so only clickable positions are
			// counted.
			if (!(grid.getChildAt(i) instanceof Block) || !((Block) grid.getChildAt(i)).isButton()) {
				continue;
			}
			Block block = (Block) grid.getChildAt(i);
			Bitmap image = ((BitmapDrawable) block.getDrawable()).getBitmap();
			// Reads the image's centre pixel to find its feed position, and indexOf throws when no
			// feed colour matches.
			int position = indexOf(image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
			// Calls the click handler directly with the block's button index, not with a touch.
			home.onGridButtonClick(grid, block.getButtonIndex());
			assertEquals(SCREENS[position].getName(), host.nextIntent().getComponent().getClassName());
			buttons++;
		}
		// Six buttons must be found. Positions are not checked for duplicates, only counted.
		assertEquals(COLOURS.length, buttons);
	}

	@Test
	public void aSlowDragScrollsTheGrid() {
		BlockGrid grid = (BlockGrid) host.launch(HomeActivity.class).findViewById(R.id.home_blockgrid);
		int before = grid.getScrollY();
		long down = SystemClock.uptimeMillis();
		// eight moves of 5 px up, each within the 6 px slop
		for (int step = 0; step <= 9; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + step * 50, action, 100, 300 - 5 * Math.min(step, 8), 0);
			grid.dispatchTouchEvent(event);
			event.recycle();
		}
		// The grid must scroll the full 40 px, so moves smaller than the slop still add up.
		assertEquals(before + 40, grid.getScrollY());
	}

	private static int indexOf(int colour) {
		for (int i = 0; i < COLOURS.length; i++) {
			if (COLOURS[i] == colour) {
				return i;
			}
		}
		throw new AssertionError("no feed image shows " + Integer.toHexString(colour));
	}

	@Test
	public void countdownShowsBeforeTheStart() {
		HomeActivity home = host.launch(HomeActivity.class);
		assertTrue(drawnPixels(home.findViewById(R.id.home_countdown)) > 0);
	}

	@Test
	public void countdownShowsNothingAfterTheShow() throws Exception {
		String feed = new String(Files.readAllBytes(new File(Host.CONTENT, "feeds/home.json").toPath()), "UTF-8");
		// Serves the real feed with the show's date moved into the past.
		Host.server().route("/feeds/home.json", request -> feed.replace("2030-06-01T22:00Z", "2012-06-01T22:00Z"));
		HomeActivity home = host.launch(HomeActivity.class);
		assertEquals(0, drawnPixels(home.findViewById(R.id.home_countdown)));
	}

	/**
	 * Counts pixels that are not fully zero, so a view that draws nothing gives 0.
	 */
	private static int drawnPixels(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int drawn = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) != 0) {
					drawn++;
				}
			}
		}
		return drawn;
	}

	@Test
	public void pushPromptShowsOnceAndSetsPush() {
		host.launch(HomeActivity.class);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.ua_prompt_subscription), shadowOf(prompt).getMessage().toString());
		host.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AirshipManager.hasBeenPrompted(Host.app()));
		assertTrue(AirshipManager.isPushEnabled());

		// A second Host launches home again. Counting the prompt among every dialog shown in this
		// test must still give one.
		new Host().launch(HomeActivity.class);
		int prompts = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && Host.app().getString(R.string.ua_prompt_subscription)
					.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				prompts++;
			}
		}
		assertEquals(1, prompts);
	}
}
