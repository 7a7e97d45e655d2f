/*
 * Checks the artist screens against the served feeds and images: the featured and A-Z lists, the
 * artist group's tabs, articles, feed failures and the push subscription. Images are compared by
 * the colour at their centre against the content files the server serves. WebView pages are read
 * from the data Robolectric records from loadData. The artist group hosts each tab as an activity
 * of its local activity manager, and tab reads the one shown, so each tab button click is followed
 * by a fresh tab lookup. openArtist and the colour helpers are package-visible and are also used
 * by the photo test.
 */
package com.ixravia.oneohsix.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.WebBrowserActivity;
import com.ixravia.oneohsix.share.ShareSelectionDialog;
import com.ixravia.oneohsix.ui.FadeInImageView;
import com.ixravia.oneohsix.video.AllVideosUpdateService;
import com.ixravia.oneohsix.video.VideoPlayerActivity;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J22 to J26: featured and A-Z artists, the artist's tabs, an article and the subscription. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistsTest {
	/**
	 * Base of every artist feed URL; a feed file name is appended to it.
	 */
	static final String FEEDS = "http://127.0.0.1:8106/feeds/artists/";

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	/** The colour in the middle of a content image, as the server serves it. */
	static int colour(String path) {
		// Decodes the file straight from the content folder, so the expected colour is that of the
		// image as served, not as the app draws it.
		return centre(BitmapFactory.decodeFile(Host.CONTENT + "/" + path));
	}

	static int centre(Bitmap bitmap) {
		// Integer halves pick the centre: a 101 by 60 bitmap is read at (50, 30).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static int shown(ImageView view) {
		// Assumes the view's drawable is a BitmapDrawable; any other kind ends the test with a
		// ClassCastException.
		return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Opens the artist as the featured and A-Z screens do. */
	static ArtistActivityGroup openArtist(Host host, String name, String feed) {
		// Builds the same two extras the list screens send: the artist's name and the full feed
		// URL.
		Intent intent = new Intent(Host.app(), ArtistActivityGroup.class);
		intent.putExtra(ArtistActivityGroup.PARAM_ARTIST_NAME, name);
		intent.putExtra(ArtistActivityGroup.PARAM_FEED_URL, FEEDS + feed);
		return host.launch(ArtistActivityGroup.class, intent);
	}

	static Activity tab(ArtistActivityGroup group) {
		// The tab shown is the group's current local activity, so it changes after each tab button
		// click.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The page as the phone's WebView reads loadData: a data: URL, so base64 comes decoded and any
	 * other page ends at its first '#'.
	 */
	private static String page(WebView web) {
		ShadowWebView.LoadData load = shadowOf(web).getLastLoadData();
		// A data URL's page ends at its first '#', so for "a#b" only "a" is kept. The base64
		// branch decodes the bytes with the platform's default charset.
		return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT))
				: load.data.split("#")[0];
	}

	/** The phone's WebView tells its client that the page has loaded. */
	private static WebView loaded(Activity activity, int id) {
		WebView web = (WebView) activity.findViewById(id);
		// The finish callback gets a null URL; the view is returned so the caller can read the
		// page it loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		return web;
	}

	private static Bitmap icon(Button button) {
		// Index 3 of the compound drawables is the bottom one; getCurrent takes the drawable for
		// the button's present state.
		return ((BitmapDrawable) button.getCompoundDrawables()[3].getCurrent()).getBitmap();
	}

	private void assertOpens(Class<?> screen, Intent intent) {
		// Compares by class name, as the intent only names its target component.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void featuredArtistsShowTheSelectedOneLargeAndOpenIt() {
		FeaturedArtistsActivity featured = host.launch(FeaturedArtistsActivity.class);
		FadeInImageView large = (FadeInImageView) featured.findViewById(R.id.artist_featured_img);
		// The large featured image must show the selected artist's served image at its centre.
		assertEquals(colour("images/artists/maya_rhymes.png"), shown((ImageView) large.getCurrentView()));

		host.click(large);
		Intent artist = host.nextIntent();
		assertOpens(ArtistActivityGroup.class, artist);
		assertEquals("Maya Rhymes", artist.getStringExtra(ArtistActivityGroup.PARAM_ARTIST_NAME));
		assertEquals(FEEDS + "maya_rhymes.json", artist.getStringExtra(ArtistActivityGroup.PARAM_FEED_URL));

		// The action bar's first button opens the A-Z list and finishes the featured screen.
		host.click(R.id.action_bar_button_one);
		assertOpens(AllArtistsActivity.class, host.nextIntent());
		assertTrue(featured.isFinishing());
	}

	@Test
	public void allArtistsAreSortedUnderLetterHeadersAndOpenTheArtist() {
		AllArtistsActivity all = host.launch(AllArtistsActivity.class);
		// Texts 1 to 13, skipping index 0. Names starting with a digit file under '#', and a
		// letter header appears only for letters that have artists.
		assertEquals(List.of("#", "2 Tone Kings", "50 Miles", "B", "Bexley", "D", "DJ Keystone", "L", "Lyric Stone",
				"M", "Maya Rhymes", "Z", "Zia"), Host.texts(all).subList(1, 14));

		ListView list = (ListView) all.findViewById(R.id.artist_all_list);
		// Position 3 opens the fourth artist in sorted order, so the letter headers take no list
		// position of their own, as the expected name shows.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent artist = host.nextIntent();
		assertOpens(ArtistActivityGroup.class, artist);
		assertEquals("DJ Keystone", artist.getStringExtra(ArtistActivityGroup.PARAM_ARTIST_NAME));
		assertEquals(FEEDS + "dj_keystone.json", artist.getStringExtra(ArtistActivityGroup.PARAM_FEED_URL));
	}

	/** On a phone set to French: the tweets' dates, in English, still read. */
	@Test
	@Config(qualifiers = "fr")
	public void artistTabsShowAboutVideosTweetsAndTheLargeImage() throws Exception {
		ArtistActivityGroup group = openArtist(host, "Maya Rhymes", "maya_rhymes.json");
		Activity about = tab(group);
		WebView bio = loaded(about, R.id.artist_about_header_web_view);
		String page = page(bio);
		assertTrue(page.contains("singer and rapper from <b>Atlanta</b>"));
		// The bio thumbnail is a content URI in a single-quoted src. It is opened through the
		// content resolver, and its colour is compared with the served bio image.
		Matcher thumbnail = Pattern.compile("src='(content://[^']*)'").matcher(page);
		assertTrue(thumbnail.find());
		try (InputStream in = Host.app().getContentResolver().openInputStream(Uri.parse(thumbnail.group(1)))) {
			assertEquals(colour("images/artists/maya_rhymes_bio.png"), centre(BitmapFactory.decodeStream(in)));
		}
		// The about tab lists each article's title and date, read here while the phone's locale is
		// French.
		List<String> texts = Host.texts(group);
		assertTrue(texts.containsAll(List.of("Maya Rhymes", "Maya Rhymes heads out on tour", "05/28/2012",
				"A new single for the summer", "04/03/2012")));

		host.click(R.id.artist_button_videos);
		ListView videos = (ListView) tab(group).findViewById(R.id.artist_video_list);
		assertEquals(colour("images/artists/maya_video_1.png"),
				shown((ImageView) videos.getChildAt(0).findViewById(R.id.artist_video_thumbnail)));
		// Tapping the first video row starts the player with that video's URL from the feed.
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		Intent play = host.nextIntent();
		assertOpens(VideoPlayerActivity.class, play);
		assertEquals("http://127.0.0.1:8106/kmedia/videos/video_1.mp4", play.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_URL));

		host.click(R.id.artist_button_twitter);
		texts = Host.texts(group);
		assertTrue(texts.contains("@MayaRhymes"));
		assertTrue(texts.contains("On my way to the studio, see you all live at 6!"));
		Bitmap profile = ((BitmapDrawable) ((ImageView) tab(group).findViewById(R.id.artist_twitter_head_image)).getDrawable()).getBitmap();
		assertEquals(colour("twitter/images/maya_rhymes.png"), centre(profile));
		// A pixel of 0 is fully transparent black: the head image's top-left corner is transparent
		// while its centre keeps the served colour.
		assertEquals(0, profile.getPixel(0, 0));

		host.click(R.id.artist_button_about);
		bio = loaded(tab(group), R.id.artist_about_header_web_view);
		// The custom scheme link from the about page switches the group's tab to the artist's
		// splash, which shows the large image.
		shadowOf(bio).getWebViewClient().shouldOverrideUrlLoading(bio, "bet106artistsplash://");
		host.idle();
		assertTrue(tab(group) instanceof ArtistSplashActivity);
		assertEquals(colour("images/artists/maya_rhymes_large.png"),
				shown((ImageView) tab(group).findViewById(R.id.artist_splash_image)));
	}

	@Test
	public void artistWithoutTweetsPhotosOrVideosSaysSo() {
		ArtistActivityGroup group = openArtist(host, "Lyric Stone", "lyric_stone.json");
		host.click(R.id.artist_button_twitter);
		// Each empty tab shows its own string resource formatted with the artist's name.
		assertTrue(Host.texts(group).contains(Host.app().getString(R.string.artist_twitter_no_info, "Lyric Stone")));
		host.click(R.id.artist_button_photos);
		assertTrue(Host.texts(group).contains(Host.app().getString(R.string.artist_photos_no_photos, "Lyric Stone")));
		host.click(R.id.artist_button_videos);
		assertTrue(Host.texts(group).contains(Host.app().getString(R.string.artist_video_no_videos, "Lyric Stone")));
	}

	@Test
	public void articleShowsItsDateThumbnailAndPageWithLinksAndShare() {
		ArtistActivityGroup group = openArtist(host, "Maya Rhymes", "maya_rhymes.json");
		Activity about = tab(group);
		loaded(about, R.id.artist_about_header_web_view);
		ListView list = (ListView) about.findViewById(R.id.artist_about_article_list);
		// The header row above the articles opens nothing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(host.nextIntent());
		// Row 1 is the first article, and the article screen is then launched with that very
		// intent.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = host.nextIntent();
		assertOpens(ArtistArticleActivity.class, open);

		ArtistArticleActivity article = host.launch(ArtistArticleActivity.class, open);
		List<String> texts = Host.texts(article);
		assertTrue(texts.containsAll(List.of("Maya Rhymes", "Maya Rhymes heads out on tour", "05/28/2012")));
		assertEquals(colour("images/artists/maya_article_1.png"),
				shown((ImageView) article.findViewById(R.id.artist_article_thumbnail)));
		WebView body = (WebView) article.findViewById(R.id.artist_article_body);
		assertTrue(page(body).contains("twelve-city tour"));

		String link = "http://127.0.0.1:8106/artists/articles/maya_2.html";
		// A link inside the article body opens the in-app browser with that URL instead of loading
		// it in the body.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link);
		Intent browser = host.nextIntent();
		assertOpens(WebBrowserActivity.class, browser);
		assertEquals(link, browser.getStringExtra(WebBrowserActivity.PARAM_WEB_URL));

		// The share menu item opens the share selection dialog.
		host.clickMenu(R.id.menu_share);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareSelectionDialog);
	}

	/**
	 * The featured screen stops its spinner when its feed fails, and with no artists its large
	 * image opens none.
	 */
	@Test
	public void featuredArtistsWithTheirFeedFailedOrEmpty() throws Exception {
		// The config file is read from the content folder and parsed again with the featured
		// feed's path pointed at a missing file.
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		ConfigFeed.parseJSON(Host.app(), config.replace("/feeds/featured_artists.json", "/feeds/missing.json"));
		FeaturedArtistsActivity featured = host.launch(FeaturedArtistsActivity.class);
		// The spinner is hidden even though the feed failed.
		assertEquals(View.GONE, featured.findViewById(R.id.progress).getVisibility());

		// Host.configure runs again before the second half, which serves an empty profile list.
		// The finally block drops that route even when an assertion fails, so later tests get the
		// default feed.
		Host.configure();
		Host.server().route("/feeds/featured_artists.json", request -> "{\"ts\": \"2012-06-01T00:00Z\", \"profiles\": []}");
		try {
			featured = host.launch(FeaturedArtistsActivity.class);
			// With no artists, a click on the large image starts nothing.
			host.click(featured.findViewById(R.id.artist_featured_img));
			assertNull(host.nextIntent());
		} finally {
			Host.server().route("/feeds/featured_artists.json", null);
		}
	}

	/**
	 * The artist shown bears another feed failing (the videos index updating), and its large image
	 * without a cached artist feed stops its spinner.
	 */
	@Test
	public void artistBearsOtherFeedsFailingAndAMissingFeed() throws Exception {
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		// This time the all-videos feed is the one pointed at a missing file. Its update is
		// started and idled while the artist group is on screen, so the failure happens with the
		// group shown.
		ConfigFeed.parseJSON(Host.app(), config.replace("/feeds/all_videos.json", "/feeds/missing.json"));
		ArtistActivityGroup group = openArtist(host, "Maya Rhymes", "maya_rhymes.json");
		AllVideosUpdateService.startUpdate(Host.app(), true);
		host.idle();
		// the group's own download failure dialog
		assertNull(shadowOf(group).getDialogById(103));

		// An artist feed not opened earlier in this test leaves the splash with no cached artist
		// feed, and its spinner must end up invisible.
		ArtistSplashActivity splash = host.launch(ArtistSplashActivity.class, new Intent(Host.app(),
				ArtistSplashActivity.class).putExtra(ArtistSplashActivity.PARAM_FEED_URL, FEEDS + "zia.json"));
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.artist_progress).getVisibility());
	}

	@Test
	public void subscribeAddsTheArtistTagAndUnsubscribeRemovesIt() {
		ArtistActivityGroup group = openArtist(host, "Maya Rhymes", "maya_rhymes.json");
		Button subscribe = (Button) group.findViewById(R.id.artist_button_subscribe);
		// The bottom icon before subscribing is kept to compare against after each change.
		Bitmap plain = icon(subscribe);

		host.click(subscribe);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm dialog names the artist. Its positive button adds the artist's tag to the
		// push tags and changes the icon.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Maya Rhymes"));
		host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(PushManager.shared().getPreferences().getTags().contains("Artist:mayarhymes"));
		Bitmap subscribed = icon(subscribe);
		assertFalse(subscribed.sameAs(plain));

		// The neutral button closes the dialog shown after subscribing. A second click on
		// subscribe then unsubscribes through the negative button, which removes the tag and
		// restores the first icon.
		host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
		host.click(subscribe);
		host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(PushManager.shared().getPreferences().getTags().contains("Artist:mayarhymes"));
		assertTrue(icon(subscribe).sameAs(plain));
	}
}
