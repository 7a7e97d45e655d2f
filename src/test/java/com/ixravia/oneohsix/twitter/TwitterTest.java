/*
 * Robolectric tests of the tweet wall, the compose drawer with its sign-in, the single-tweet view
 * and the photo manager. setUp starts and configures the content server before each test. Bubbles
 * appear on a timer and the feeds poll, so tests wait by idling the looper in fixed steps; bubble
 * and waitFor find a bubble by its text. Photos are checked by sampling a drawable's centre pixel
 * against known colours, and signIn fills and confirms the latest login dialog. get reads a server
 * path to check what was posted, and results between activities are delivered by hand through
 * Robolectric shadows after the child finishes.
 */
package com.ixravia.oneohsix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.WebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** J28 to J30: the tweet wall, writing and posting a tweet, one tweet's view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest {
	/** The content's profile photo colours (stubs/server/content/twitter/images). */
	private static final int MAYA = 0xffd81b60;
	private static final int BEATWATCHER = 0xff7cb342;
	/**
	 * Profile photo URL of the built tweet; the tweet view and the photo manager tests check
	 * against it.
	 */
	private static final String MAYAS_PHOTO = "http://127.0.0.1:8106/twitter/images/maya_rhymes.png";

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	/** The bubble on the wall showing this text; null when none does. */
	private static TwitterWallView.BubbleView bubble(TwitterWallActivity wall, String text) {
		// Matches by substring and returns the first child that matches. Every child is cast to
		// BubbleView.
		TwitterWallView view = (TwitterWallView) wall.findViewById(R.id.twall_twitter_wall);
		for (int i = 0; i < view.getChildCount(); i++) {
			TwitterWallView.BubbleView bubble = (TwitterWallView.BubbleView) view.getChildAt(i);
			if (bubble.getText().toString().contains(text)) {
				return bubble;
			}
		}
		return null;
	}

	/** Lets the wall put up bubbles, one every 1.5 s, until this text shows. */
	private TwitterWallView.BubbleView waitFor(TwitterWallActivity wall, String text) {
		// Waits at most 20 times 1500 ms, 30 s in all, and then fails with the missing text in the
		// message.
		for (int i = 0; i < 20 && bubble(wall, text) == null; i++) {
			host.idleFor(1500);
		}
		TwitterWallView.BubbleView bubble = bubble(wall, text);
		assertTrue("no bubble shows " + text, bubble != null);
		return bubble;
	}

	private static int centre(Drawable drawable) {
		android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private void signIn(String user, String password) {
		// Treats the latest dialog as a login: it needs the user name and password fields and a
		// positive button.
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edit_userName)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		host.click(login.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static String get(String path) throws Exception {
		// Reads the whole response as UTF-8. An error status makes openStream throw, which fails
		// the test.
		try (InputStream in = new URL("http://127.0.0.1:8106" + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A celebrity tweet of the content as the provider gives it. */
	private static Tweet mayasTweet() {
		return mayasTweet(MAYAS_PHOTO);
	}

	private static Tweet mayasTweet(String photo) {
		// The cursor is moved to its only row before Tweet reads it, and closed once the Tweet is
		// built.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "text", "from_user", "profile_image_url", "type", "date" });
		c.addRow(new Object[] { 100203L, "Thank you for the love on the new single, you are the best", "MayaRhymes",
				photo, 2, 1339503060000L });
		c.moveToFirst();
		Tweet tweet = new Tweet(c);
		c.close();
		return tweet;
	}

	@Test
	public void wallShowsTheFeedsTweetsWithPhotosAndOpensOne() {
		TwitterWallActivity wall = host.launch(TwitterWallActivity.class);
		// Both texts must appear within waitFor's limit, and the splash must be gone by then.
		TwitterWallView.BubbleView celebrity = waitFor(wall, "Backstage with @DJKeystone");
		TwitterWallView.BubbleView fan = waitFor(wall, "The beat drop on that premiere");
		assertNull(wall.findViewById(R.id.twall_splash));
		// Celebrity and fan bubbles are told apart by the background resource each was created
		// from.
		assertEquals(R.drawable.twitter_bubble_background_special, shadowOf(celebrity.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.twitter_bubble_background, shadowOf(fan.getBackground()).getCreatedFromResId());
		// A short idle lets the fan's photo load into the left compound drawable.
		host.idleFor(100);
		assertEquals(BEATWATCHER, centre(fan.getCompoundDrawables()[0]));

		host.click(celebrity);
		Intent next = host.nextIntent();
		assertEquals(TwitterTweetActivity.class.getName(), next.getComponent().getClassName());
		// Clicking a bubble passes the Tweet itself, serialized, in the intent.
		assertEquals(100205L, ((Tweet) next.getSerializableExtra("tweet")).getId());
	}

	@Test
	public void wallWithBothFeedsFailingShowsTheErrorOnItsSplash() throws Exception {
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		// Parses an edited copy of the config in which every /twitter/ path gets a missing/
		// segment, so no Twitter feed is found.
		ConfigFeed.parseJSON(Host.app(), config.replace("/twitter/", "/twitter/missing/"));
		TwitterWallActivity wall = host.launch(TwitterWallActivity.class);
		// 30 s of idling gives no dialog yet. The error shows only after the next 10 s, with the
		// splash still up.
		for (int i = 0; i < 3; i++) {
			host.idleFor(10000);
		}
		assertNull(ShadowDialog.getLatestDialog());
		host.idleFor(10000);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(wall.getString(R.string.feed_download_error_content), shadowOf(error).getMessage().toString());
		assertTrue(wall.findViewById(R.id.twall_splash).isShown());
	}

	/** With the celebrity feed off, a public feed without results fails as a missing one does. */
	@Test
	public void wallWithTheCelebrityFeedOffShowsTheErrorOfAPublicFeedWithoutResults() throws Exception {
		// A search reply that has a refresh_url but no results.
		Host.server().route("/twitter/no_results.json", request -> "{\"refresh_url\":\"?since_id=1\"}");
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		// Flushes the cached config before the edited copy is parsed.
		ConfigFeed.flushCache(Host.app());
		// Renames the celebrity feed key so the config has none, and points the public search at
		// the empty reply.
		ConfigFeed.parseJSON(Host.app(), config.replace("BETTwitterCelebrityFeedURL", "none").replace("/twitter/search.json", "/twitter/no_results.json"));
		TwitterWallActivity wall = host.launch(TwitterWallActivity.class);
		for (int i = 0; i < 4; i++) {
			host.idleFor(10000);
		}
		// Clears the route before the assertions, so a failure does not leave the route in place
		// for other tests.
		Host.server().route("/twitter/no_results.json", null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error != null && error.isShowing());
		assertTrue(wall.findViewById(R.id.twall_splash).isShown());
	}

	/** A parameters feed that cannot be read is asked for once, not over and over. */
	@Test
	public void unreadableParametersAreAskedForOnce() throws Exception {
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		// Pointing the parameters URL at config.json gives the wall a feed it can't parse as
		// parameters.
		ConfigFeed.parseJSON(Host.app(), config.replace("/feeds/twitter_params.json", "/config.json"));
		host.launch(TwitterWallActivity.class);
		// Counts "parse error" logs under this tag, trailing semicolon as it stands. Exactly one
		// means the wall did not ask again.
		assertEquals(1, ShadowLog.getLogsForTag("TwitterWallActivity;").stream().filter(log -> log.msg.equals("parse error")).count());
	}

	@Test
	public void postedTweetShowsOnceOnTheWallAsTheUsersOwnAndInTheFeed() throws Exception {
		TwitterWallActivity wall = host.launch(TwitterWallActivity.class);
		// Every tweet of the feeds goes up, one every 1.5 s, until none waits.
		host.idleFor(30000);
		// Opening the drawer prefills the box.
		host.click(R.id.twall_closed_drawer);
		EditText box = (EditText) wall.findViewById(R.id.twall_drawer_edit);
		assertEquals("@106andpark #LiveTonight ", box.getText().toString());
		assertTrue(Host.texts(wall).contains("Trending today: LiveTonight"));
		TextView left = (TextView) wall.findViewById(R.id.twall_drawer_txt_chars_left);
		// 141 'a's, one over the 140 the counter allows, give "-1 characters left" and disable the
		// Tweet button.
		box.setText(new String(new char[141]).replace('\0', 'a'));
		assertEquals("-1 characters left", left.getText().toString());
		assertFalse(wall.findViewById(R.id.twall_drawer_btn_tweet).isEnabled());
		String message = "@106andpark #LiveTonight what a show";
		box.setText(message);
		// The message is 36 characters, so the counter reads 104.
		assertEquals(140 - message.length() + " characters left", left.getText().toString());

		host.click(R.id.twall_drawer_btn_tweet);
		Intent post = host.nextIntent();
		TwitterActivity twitter = host.launch(TwitterActivity.class, post);
		// The right credentials post the tweet and finish TwitterActivity with a result.
		signIn("fan_jordan", "letmein106");
		assertEquals("Tweet posted.", ShadowToast.getTextOfLatestToast());
		assertTrue(twitter.isFinishing());
		host.back(wall);
		// Once the wall has the result, its bubble for the message uses the special background.
		// The server's search for the user must now contain the message.
		shadowOf(wall).receiveResult(post, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
		host.idle();
		TwitterWallView.BubbleView mine = bubble(wall, message);
		assertEquals(R.drawable.twitter_bubble_background_special, shadowOf(mine.getBackground()).getCreatedFromResId());
		assertTrue(get("/twitter/search.json?q=fan_jordan").contains(message));

		// The next poll brings the posted tweet again: it is not shown twice.
		host.idleFor(10000);
		TwitterWallView view = (TwitterWallView) wall.findViewById(R.id.twall_twitter_wall);
		// Counts children whose text contains the message; the polled copy must not add a second
		// one.
		int shown = 0;
		for (int i = 0; i < view.getChildCount(); i++) {
			shown += ((TextView) view.getChildAt(i)).getText().toString().contains(message) ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndAsksAgain() {
		Intent intent = new Intent(Host.app(), TwitterActivity.class).putExtra("twitter_message", "Hello from the wall");
		TwitterActivity twitter = host.launch(TwitterActivity.class, intent);
		// A wrong password brings back the login with the error text visible and the user name
		// kept; the activity stays open.
		signIn("fan_jordan", "wrong");
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(retry.isShowing());
		TextView error = (TextView) retry.findViewById(R.id.txt_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(twitter.getString(R.string.twitter_login_failure_try_again), error.getText().toString());
		assertEquals("fan_jordan", ((EditText) retry.findViewById(R.id.edit_userName)).getText().toString());
		assertFalse(twitter.isFinishing());

		signIn("fan_jordan", "letmein106");
		// A second sign-in with the right password ends with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
	}

	@Test
	public void tweetViewShowsTheUserAndRelatedTweetsAndRepliesOnTheWall() {
		TwitterWallActivity wall = host.launch(TwitterWallActivity.class);
		// Opens the celebrity bubble and launches the tweet view it asks for.
		host.click(waitFor(wall, "Backstage with @DJKeystone"));
		Intent show = host.nextIntent();
		TwitterTweetActivity tweet = host.launch(TwitterTweetActivity.class, show);
		List<String> texts = Host.texts(tweet);
		// Passing texts as the message lists every text if the check fails.
		assertTrue(texts.toString(), texts.contains("Maya Rhymes"));
		assertTrue(texts.contains("Atlanta, GA"));
		assertTrue(texts.contains("Backstage with @DJKeystone, this is going to be fun 12 Jun"));
		assertTrue(texts.contains("Thank you for the love on the new single, you are the best 12 Jun"));
		assertTrue(texts.contains("On my way to the studio, see you all live at 6! 12 Jun"));
		assertEquals(MAYA, centre(((ImageView) tweet.findViewById(R.id.tweet_img_photo)).getDrawable()));

		// "See more tweets" opens the in-app browser on the user's mobile page.
		host.clickText("See more tweets");
		Intent browser = host.nextIntent();
		assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://mobile.twitter.com/MayaRhymes", browser.getStringExtra(WebBrowserActivity.PARAM_WEB_URL));

		// Reply finishes the tweet view. Its result, delivered by hand, prefills the wall's box
		// with an @mention and opens the drawer.
		host.click(R.id.tweet_btn_reply);
		assertTrue(tweet.isFinishing());
		host.back(wall);
		shadowOf(wall).receiveResult(show, shadowOf(tweet).getResultCode(), shadowOf(tweet).getResultIntent());
		assertEquals("@MayaRhymes ", ((EditText) wall.findViewById(R.id.twall_drawer_edit)).getText().toString());
		assertTrue(wall.findViewById(R.id.twall_drawer).isShown());
	}

	@Test
	public void retweetSignsInOnlyWithoutAStoredLogin() throws Exception {
		// The same tweet is shown twice: the first retweet asks for a login and the second uses
		// the stored one.
		Intent show = new Intent(Host.app(), TwitterTweetActivity.class).putExtra("tweet", mayasTweet());
		for (int i = 0; i < 2; i++) {
			host.launch(TwitterTweetActivity.class, show);
			host.click(R.id.tweet_btn_retweet);
			host.next();
			// The latest dialog counts as a login when it has a user name field.
			boolean asked = ShadowDialog.getLatestDialog().findViewById(R.id.edit_userName) != null;
			assertEquals(i == 0, asked);
			if (asked) {
				signIn("soulsister22", "soulful");
			}
			assertEquals("Retweeted.", ShadowToast.getTextOfLatestToast());
			assertTrue(host.current.isFinishing());
		}
		// The server's search for the retweeting user must contain the text with an RT prefix.
		assertTrue(get("/twitter/search.json?q=soulsister22").contains("RT @MayaRhymes: Thank you for the love"));
	}

	/** A photo that is not there, has a bad address or breaks off is not kept, and the next one still comes. */
	@Test
	public void failedPhotosAreNotKeptAndTheNextStillComes() throws Exception {
		// A local server on a free port that declares 100 bytes but sends 10 and closes, so the
		// download breaks off.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		broken.start();
		// Three failing URLs: a missing file, an address with a space, and the broken server.
		String[] failing = { "http://127.0.0.1:8106/twitter/images/missing.png", "http://127.0.0.1:8106/twitter/images/a b.png",
				"http://127.0.0.1:" + broken.getAddress().getPort() + "/photo.png" };
		TwitterPhotoManager photos = new TwitterPhotoManager(Host.app());
		for (String photo : failing) {
			photos.requestPhoto(mayasTweet(photo));
		}
		// A good request queued after the three failures must still be fetched.
		photos.requestPhoto(mayasTweet());
		host.idle();
		// The broken server is stopped only after idling, so its download has already run.
		broken.stop(0);
		for (String photo : failing) {
			assertFalse(photo, photos.isDownloaded(photo));
			// A failed photo leaves no local file.
			assertFalse(new File(photos.getLocalUri(photo)).exists());
		}
		assertTrue(photos.isDownloaded(MAYAS_PHOTO));
	}

	/** The slip: with the photo already cached, it shows at once. */
	@Test
	public void cachedPhotoShowsInTheTweetView() {
		// The first launch caches the photo. After going back, a second launch must show it with
		// no idling in between.
		Intent show = new Intent(Host.app(), TwitterTweetActivity.class).putExtra("tweet", mayasTweet());
		host.launch(TwitterTweetActivity.class, show);
		host.back(null);
		TwitterTweetActivity tweet = host.launch(TwitterTweetActivity.class, show);
		assertEquals(MAYA, centre(((ImageView) tweet.findViewById(R.id.tweet_img_photo)).getDrawable()));
	}
}
