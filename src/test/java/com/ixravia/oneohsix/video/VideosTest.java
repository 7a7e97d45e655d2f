/*
 * Tests the video screens against the local content server that Host sets up. The featured
 * carousel is driven by synthetic touches on its StripListView, and the play intents it sends are
 * checked. Search goes through the real searchable meta-data, SearchManager suggestions and
 * AllVideosSearchActivity. A background update service fills the full-text index, so the search
 * tests poll it with waitForIndex. The player is checked through ShadowVideoView: the test raises
 * surface creation itself, then fires its prepared, completion and error listeners. StripListView
 * is also built in code with a 30-item wrapping adapter and a fixed 400 x 800 layout.
 */
package com.ixravia.oneohsix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixravia.oneohsix.Action;
import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.share.ShareSelectionDialog;
import com.ixravia.oneohsix.ui.FadeInImageView;
import com.ixravia.oneohsix.ui.StripListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** J31 the featured carousel, J32 the all-videos index, search and suggestions, J33 the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideosTest {
	/**
	 * Each video number n is formatted into this URL; the share URLs use a matching
	 * /videos/video_n.html page.
	 */
	private static final String VIDEO = "http://127.0.0.1:8106/kmedia/videos/video_%d.mp4";

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	@Test
	public void carouselShowsTheMainVideoFollowsTheStripAndPlaysOnTap() {
		// The carousel loads its feed and images during launch, so the main item can be read at
		// once.
		FeaturedVideosActivity carousel = host.launch(FeaturedVideosActivity.class);
		StripListView strip = (StripListView) carousel.findViewById(R.id.video_list_featured);
		assertMain(carousel, "Skyline", "Skyline, recorded on the rooftop stage.");
		FadeInImageView main = (FadeInImageView) carousel.findViewById(R.id.video_img_main);
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) main.getCurrentView()).getDrawable()).getBitmap();
		// The centre pixel of the main image proves the thumbnail bitmap itself was drawn in.
		assertEquals(0xffc62828, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));

		// The strip starts its main item at position 10 and wraps its positions onto the 4 videos.
		assertEquals("Skyline", ((VideoFeedItem) strip.getAdapter().getItem(10)).title);
		// Two items on is past the end, back at the first.
		float step = 106 * carousel.getResources().getDisplayMetrics().density;
		// One step is one item width. Positions wrap by modulo 4: position 10 is video 3
		// (Skyline), 11 is video 4 (Backstage Pass), and 12 wraps to 0, the first video (Midnight
		// Groove, video_1).
		drag(strip, step);
		assertMain(carousel, "Backstage Pass", "A walk through backstage before the countdown.");
		drag(strip, step);
		assertMain(carousel, "Midnight Groove", "Live from the studio: the band plays Midnight Groove.");

		// A zero-length drag is a tap on the main item; the play intent only appears after some
		// 200 ms of clock time.
		drag(strip, 0);
		assertEquals(null, host.nextIntent());
		host.idleFor(200);
		Intent play = host.nextIntent();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The tapped main item is Midnight Groove, so the URL is video 1's.
		assertEquals(String.format(VIDEO, 1), play.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_URL));
		assertEquals("http://127.0.0.1:8106/videos/video_1.html", play.getStringExtra(VideoPlayerActivity.PARAM_SHARE_URL));
		assertEquals("Live from the studio: the band plays Midnight Groove.", play.getStringExtra(VideoPlayerActivity.PARAM_SHARE_CAPTION));

		// The carousel asks the player not to report its own page view.
		host.launch(VideoPlayerActivity.class, play);
		// The "Video: " prefix matches any video URL, so zero means the player logged no page view
		// at all.
		assertEquals(0, pageViews("Video: "));
	}

	private static void assertMain(Activity carousel, String title, String caption) {
		assertEquals(title, ((TextView) carousel.findViewById(R.id.video_txt_main_title)).getText().toString());
		assertEquals(caption, ((TextView) carousel.findViewById(R.id.video_txt_main_description)).getText().toString());
	}

	/** A finger drawn slowly leftwards by dx pixels and lifted; 0 is a tap. */
	private void drag(View view, float dx) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f + dx / 2;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x - dx, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + (dx == 0 ? 50 : 1500), MotionEvent.ACTION_UP, x - dx, y, 0));
		// Runs the posted scroll and layout work so the caller sees where the strip settled.
		host.idle();
	}

	/**
	 * Counts the page views the app logged under the "AppMeasurement" tag whose message starts
	 * with the prefix.
	 */
	private static int pageViews(String prefix) {
		int views = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
			views += item.msg.startsWith(prefix) ? 1 : 0;
		}
		return views;
	}

	@Test
	public void searchAndSuggestionsFindTheIndexedVideosAndPlayThem() throws Exception {
		host.launch(FeaturedVideosActivity.class);
		// Suggestions and search read only the index, so the test waits until all six videos are
		// in it.
		waitForIndex(6);
		// The action bar's search button asks for the search (Robolectric shows no search dialog).
		host.click(R.id.action_bar_button_one);

		// The carousel's default searchable and its searchable configuration, as the phone reads them.
		PackageManager pm = Host.app().getPackageManager();
		ActivityInfo carousel = pm.getActivityInfo(new ComponentName(Host.app(), FeaturedVideosActivity.class), PackageManager.GET_META_DATA);
		// The meta-data value names the activity relative to the package, so the package name is
		// put in front of it below.
		String searchName = carousel.metaData.getString("android.app.default_searchable");
		ComponentName searchActivity = new ComponentName(Host.app().getPackageName(), Host.app().getPackageName() + searchName);
		assertEquals(AllVideosSearchActivity.class.getName(), searchActivity.getClassName());
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(Host.app(),
				pm.getActivityInfo(searchActivity, PackageManager.GET_META_DATA), 0);
		Intent searchIntent = new Intent(Intent.ACTION_SEARCH).setPackage(Host.app().getPackageName());
		// A bare ACTION_SEARCH for this package must resolve to the same activity, or the system
		// could not deliver searches to it.
		assertEquals(searchActivity, pm.resolveActivity(searchIntent, 0).getComponentInfo().getComponentName());

		// A suggestion for "dru" (the provider matches every word of every column) opens its video.
		SearchManager manager = (SearchManager) Host.app().getSystemService(Context.SEARCH_SERVICE);
		// SearchManager queries the content provider named in the searchable configuration, as the
		// search box would while typing.
		Cursor suggestions = manager.getSuggestions(searchable, "dru");
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Drum Line Battle", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Builds the suggestion's data URI as the system does: the configured base, a slash, then
		// the row's intent data id.
		Uri data = Uri.parse(searchable.getSuggestIntentData() + "/"
				+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		suggestions.close();
		Intent suggestion = new Intent(searchable.getSuggestIntentAction(), data).setComponent(searchActivity);
		host.launch(AllVideosSearchActivity.class, suggestion);
		// Opened from a suggestion, the search activity starts the player and finishes without
		// showing a list.
		assertTrue(host.current.isFinishing());
		assertPlays(5, "http://127.0.0.1:8106/videos/video_5.html");

		// The search lists the matches by title with their thumbnails; a row plays its video.
		AllVideosSearchActivity search = host.launch(AllVideosSearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mara").setComponent(searchActivity));
		ListView list = (ListView) search.findViewById(R.id.video_search_list);
		// Neither title contains "mara", so both rows match through another column, as the
		// provider searches all of them.
		assertEquals(2, list.getChildCount());
		assertEquals("Backstage Pass", ((TextView) list.getChildAt(0).findViewById(R.id.video_search_title)).getText().toString());
		assertEquals("Quiet Storm", ((TextView) list.getChildAt(1).findViewById(R.id.video_search_title)).getText().toString());
		ImageView thumbnail = (ImageView) list.getChildAt(1).findViewById(R.id.video_search_thumbnail);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		assertEquals(0xff00838f, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		assertEquals(View.INVISIBLE, search.findViewById(R.id.video_search_no_result).getVisibility());
		// Row 1 is Quiet Storm, which plays video 6.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		host.idle();
		assertPlays(6, "http://127.0.0.1:8106/videos/video_6.html");

		search = host.launch(AllVideosSearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "polka").setComponent(searchActivity));
		assertEquals(View.VISIBLE, search.findViewById(R.id.video_search_no_result).getVisibility());
		// A query with no match shows the no-result view over an empty list.
		assertEquals(0, ((ListView) search.findViewById(R.id.video_search_list)).getCount());

		// An unclosed quote is no full-text expression: it finds nothing.
		search = host.launch(AllVideosSearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "\"quiet").setComponent(searchActivity));
		assertEquals(View.VISIBLE, search.findViewById(R.id.video_search_no_result).getVisibility());
	}

	@Test
	public void carouselWithItsFeedFailingStopsItsSpinner() {
		FeaturedVideosActivity carousel = host.launch(FeaturedVideosActivity.class, new Intent(Host.app(),
				FeaturedVideosActivity.class).putExtra(FeaturedVideosActivity.PARAM_FEED_URL, "http://127.0.0.1:8106/feeds/missing.json"));
		assertEquals(View.GONE, carousel.findViewById(R.id.progress).getVisibility());
	}

	private void assertPlays(int video, String shareUrl) {
		Intent play = host.nextIntent();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(String.format(VIDEO, video), play.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_URL));
		assertEquals(shareUrl, play.getStringExtra(VideoPlayerActivity.PARAM_SHARE_URL));
	}

	/** The update service parses the feed on its own thread; the index is ready when it holds them all. */
	private void waitForIndex(int videos) {
		// Idles at most 100 times. If the count never settles, the assertion below fails with the
		// count actually reached.
		for (int i = 0; i < 100 && indexed() != videos; i++) {
			host.idle();
		}
		assertEquals(videos, indexed());
	}

	private static int indexed() {
		// Every indexed video URL contains "kmedia", so a MATCH on that word counts every indexed
		// row.
		Cursor c = Host.app().getContentResolver().query(AllVideosContentProvider.Video.CONTENT_URI,
				new String[] { AllVideosContentProvider.Video.TITLE }, AllVideosContentProvider.VIDEOS_TABLE_NAME + " MATCH ?",
				new String[] { "kmedia" }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void indexIsRefreshedAtMostOnceAnHour() {
		host.launch(FeaturedVideosActivity.class);
		waitForIndex(6);
		// Serves a feed holding the single video 7 instead of the usual six.
		Host.server().route("/feeds/all_videos.json", request -> "{\"ts\": \"2012-06-02T00:00Z\", \"videos\": [{\"vURL\": \""
				+ String.format(VIDEO, 7) + "\", \"tURL\": \"\", \"sURL\": \"\", \"title\": \"Encore\", \"caption\": \"\","
				+ " \"featured\": false, \"artists\": []}]}");
		try {
			// The cache is now 59 minutes old, still inside the hour, so a relaunch keeps the six
			// indexed videos.
			ageFeedCache(TimeUnit.MINUTES.toMillis(59));
			host.launch(FeaturedVideosActivity.class);
			assertEquals(6, indexed());
			// Another 2 minutes makes 61 minutes, so the next launch fetches again. The index then
			// holds only the one new video: it is replaced, not added to.
			ageFeedCache(TimeUnit.MINUTES.toMillis(2));
			host.launch(FeaturedVideosActivity.class);
			waitForIndex(1);
		} finally {
			// Runs even if an assertion fails, so later tests get the normal feed back.
			Host.server().route("/feeds/all_videos.json", null);
		}
	}

	/** Makes the cached feeds older, as time passing would (System.currentTimeMillis does not follow Robolectric's clock). */
	private static void ageFeedCache(long millis) {
		SharedPreferences cache = Host.app().getSharedPreferences("FeedCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		// Only entries whose key ends in "FDS_Timestamp" are moved back, and each is read as a
		// Long.
		for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
			if (entry.getKey().endsWith("FDS_Timestamp")) {
				editor.putLong(entry.getKey(), (Long) entry.getValue() - millis);
			}
		}
		// commit writes synchronously, so the next launch reads the aged timestamps.
		editor.commit();
	}

	@Test
	public void playerPlaysTheActionsUrlAtTheConnectionsSpeedAndClosesAtTheEnd() {
		host.launch(FeaturedVideosActivity.class);
		// The custom scheme's target is played as an http URL on the same host and path.
		Action.startAction(host.current, "bet106video://127.0.0.1:8106/kmedia/videos/video_2.mp4");
		VideoPlayerActivity player = (VideoPlayerActivity) host.next();
		VideoView video = (VideoView) player.findViewById(R.id.vp_surface);
		ShadowVideoView shadow = shadowOf(video);
		createSurface(video);
		// On the default network the lower-rate stream parameter is appended.
		assertEquals(String.format(VIDEO, 2) + "?fp=ipod-h264", shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Started from an action, the player logs exactly one page view for the URL it plays.
		assertEquals(1, pageViews("Video: " + String.format(VIDEO, 2) + "?fp=ipod-h264"));
		assertEquals(View.VISIBLE, player.findViewById(R.id.vp_progress).getVisibility());

		shadow.getOnPreparedListener().onPrepared(null);
		// Preparing the video hides the spinner.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.vp_progress).getVisibility());
		// The player opened from this action shows no options menu items.
		assertFalse(shadowOf(player).getOptionsMenu() != null && shadowOf(player).getOptionsMenu().size() > 0);
		shadow.getOnCompletionListener().onCompletion(null);
		// Reaching the end of the video closes the player.
		assertTrue(player.isFinishing());

		// On LTE the faster stream is asked for.
		TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		Action.startAction(host.current, "bet106video://127.0.0.1:8106/kmedia/videos/video_2.mp4");
		player = (VideoPlayerActivity) host.next();
		video = (VideoView) player.findViewById(R.id.vp_surface);
		createSurface(video);
		// On LTE the same action asks for a different stream parameter.
		assertEquals(String.format(VIDEO, 2) + "?fp=tab-pdl", shadowOf(video).getVideoURIString());

		// A video action without a target shows the playback error.
		Action.startAction(host.current, "bet106video://");
		player = (VideoPlayerActivity) host.next();
		createSurface((VideoView) player.findViewById(R.id.vp_surface));
		host.idle();
		// With no target the player shows its playback error dialog once the surface exists and
		// queued work has run.
		assertEquals(player.getString(R.string.video_player_error_playback),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void playerSharesItsShareUrlAndShowsTheErrorDialog() {
		host.launch(FeaturedVideosActivity.class);
		VideoPlayerActivity.playVideo(host.current, String.format(VIDEO, 3), "http://127.0.0.1:8106/videos/video_3.html",
				"Skyline", true);
		VideoPlayerActivity player = (VideoPlayerActivity) host.next();
		host.clickMenu(R.id.menu_share);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareSelectionDialog);
		// Dismissing the share dialog makes the error dialog below the latest one.
		ShadowDialog.getLatestDialog().dismiss();

		VideoView video = (VideoView) player.findViewById(R.id.vp_surface);
		createSurface(video);
		// Returning true marks the error as handled, so VideoView takes no default action of its
		// own.
		assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
		host.idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(player.getString(R.string.video_player_error_playback), shadowOf(error).getMessage().toString());
		// The player stays open until the dialog's positive button is pressed.
		assertFalse(player.isFinishing());
		host.click(error.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(player.isFinishing());
	}

	/** The phone's part: the video's surface comes up. */
	private static void createSurface(VideoView video) {
		SurfaceHolder holder = video.getHolder();
		// Robolectric creates no real surface. Calling each registered callback stands in for the
		// surface appearing, and the player only sets up its video after that.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Items shown as their text; strip positions wrap onto them, as the strip's adapters do. */
	private static class StripItems extends BaseAdapter {
		/**
		 * 30 entries, so positions wrap at 30.
		 */
		final String[] items = new String[30];

		StripItems() {
			for (int i = 0; i < items.length; i++) {
				items[i] = "item " + i;
			}
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			// floorMod keeps negative positions in range too: -1 gives item 29, and 31 gives item
			// 1.
			return items[Math.floorMod(position, items.length)];
		}

		public long getItemId(int position) {
			// Ids stay the raw position, with no wrapping.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(parent.getContext());
			view.setText((String) getItem(position));
			return view;
		}
	}

	/**
	 * A fixed 400 x 800 pass, since a view made in code has no window to lay it out.
	 */
	private static void lay(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 800);
	}

	/** Twelve items attached (800 / 80 + 2), child c showing the item of the first position + c. */
	private static void assertWindow(StripListView strip, StripItems items) {
		// Twelve children are attached: 800 / 80 + 2.
		assertEquals(12, strip.getChildCount());
		for (int c = 0; c < strip.getChildCount(); c++) {
			assertEquals(items.getItem(strip.getFirstVisiblePosition() + c), ((TextView) strip.getChildAt(c)).getText().toString());
		}
	}

	@Test
	public void stripMadeInCodeFollowsSelectionsJumpsAndChangesOfData() {
		StripItems items = new StripItems();
		// made in code: vertical, wrapping, items 120 x 80 and the main item at the top edge
		StripListView strip = new StripListView(Host.app());
		strip.setAdapter(items);
		lay(strip);
		// The strip starts at position 10, just as in the carousel.
		assertEquals(10, strip.getFirstVisiblePosition());

		// Scrolls two 80-pixel items, then the selection below must override that offset.
		strip.scrollBy(0, 160);
		lay(strip);
		strip.setSelection(14);
		lay(strip);
		assertEquals(14, strip.getFirstVisiblePosition());

		// Near the end of the 30 items, the attached children must follow the wrapped items.
		strip.scrollToItem(27);
		lay(strip);
		assertWindow(strip, items);

		items.items[28] = "changed";
		// Changing item 28 in place must rebind the children already attached, not leave the old
		// text.
		items.notifyDataSetChanged();
		lay(strip);
		assertWindow(strip, items);

		// Setting the same adapter again must rebuild the same window.
		strip.setAdapter(items);
		lay(strip);
		assertWindow(strip, items);
	}

	@Test
	public void horizontalStripWithTopGravityMakesTheSelectedItemMain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StripListView strip = new StripListView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.orientation, "horizontal").addAttribute(R.attr.gravityWhenHorizontal, "top").build());
		// The selection is set before any adapter exists and must survive into the first layout.
		strip.setSelection(3);
		strip.setAdapter(new StripItems());
		activity.setContentView(strip);
		// Runs the pending layout so the main item is decided.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, strip.getMainItemIndex());
	}
}
