/*
 * Checks the links list, the About screen and the in-app browser. The list and About screens are
 * opened through their own URL schemes from the other screen. tapRow clicks a row and returns the
 * intent it starts, mail unwraps a chooser to the send intent inside it, and assertBrowses checks
 * that an intent opens the browser at a given URL. The browser tests drive the web view's recorded
 * history and its client's callbacks by hand, since the buttons react to those.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravia.oneohsix.video.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** J11 links, J13 about and J14 the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	private static final String PAGES = "http://127.0.0.1:8106/pages/";

	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	private Intent tapRow(ListView list, int position) {
		// A row click needs the row's view, its position and its id; idling then lets the click
		// start its screen before nextIntent reads it.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		host.idle();
		return host.nextIntent();
	}

	private static Intent mail(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT, so the mail fields are read
		// from that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	private static void assertBrowses(String url, Intent intent) {
		assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra(WebBrowserActivity.PARAM_WEB_URL));
	}

	@Test
	public void eachLinkRowDoesWhatItSays() {
		Action.startAction(host.launch(AboutActivity.class), "bet106links://");
		ListView list = (ListView) host.next().findViewById(R.id.list_view);
		// Rows are read from the list's child views, so only the rows laid out are counted; all
		// five must be laid out for the list check.
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) list.getChildAt(i)).getText().toString();
		}
		assertEquals(Arrays.asList("Feedback", "FAQ", "Tell a Friend", "Terms of Use", "Privacy Policy"), Arrays.asList(rows));

		// Rows map in order: 0 is feedback mail, 1 the FAQ, 2 tell-a-friend mail, 3 the terms and
		// 4 the privacy page.
		Intent feedback = mail(tapRow(list, 0));
		assertArrayEquals(new String[] { "feedback@example.com" }, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("App feedback (version 1.0)", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		assertBrowses(PAGES + "faq.html", tapRow(list, 1));
		Intent friend = mail(tapRow(list, 2));
		// Tell a Friend leaves the recipient to the user, so the mail carries no address list.
		assertNull(friend.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Get the OneOhSix app.\n\nAndroid: market://details?id=com.ixravia.oneohsix\niPhone: " + PAGES + "tell_a_friend.html",
				friend.getStringExtra(Intent.EXTRA_TEXT));
		assertBrowses(PAGES + "terms.html", tapRow(list, 3));
		assertBrowses(PAGES + "privacy.html", tapRow(list, 4));
	}

	@Test
	public void aboutShowsTheVersionAndTheAboutText() {
		Action.startAction(host.launch(LinksActivity.class), "bet106about://");
		AboutActivity about = (AboutActivity) host.next();
		assertTrue(Host.texts(about).contains("Version 1.0"));
		WebView body = (WebView) about.findViewById(R.id.about_body);
		// The About body is loaded as data from the string resource, not from a URL.
		assertEquals(Host.app().getString(R.string.about_body), shadowOf(body).getLastLoadData().data);
	}

	/** The page's engine reports a page loaded. */
	private static void loaded(WebView web) {
		// Calls the client's page-finished callback directly; the back and forward buttons change
		// only when this callback runs.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
	}

	@Test
	public void theBrowserOpensTheUrlAndItsControlsWork() {
		// The browser is given the URL without a scheme and must load it as the full http address,
		// as the assertion below shows.
		Intent intent = new Intent(Host.app(), WebBrowserActivity.class).putExtra(WebBrowserActivity.PARAM_WEB_URL, "127.0.0.1:8106/pages/faq.html");
		WebBrowserActivity browser = host.launch(WebBrowserActivity.class, intent);
		WebView web = (WebView) browser.findViewById(R.id.wb_webview);
		ShadowWebView page = shadowOf(web);
		ImageButton back = (ImageButton) browser.findViewById(R.id.wb_back);
		ImageButton forward = (ImageButton) browser.findViewById(R.id.wb_forward);
		assertEquals(PAGES + "faq.html", page.getLastLoadedUrl());
		// With no history yet, back is disabled.
		assertFalse(back.isEnabled());

		// the page's engine: the first page, then a link the user follows
		page.pushEntryToHistory(PAGES + "faq.html");
		// Two history entries, the FAQ and then the terms page, give one page to go back to and
		// none ahead.
		page.pushEntryToHistory(PAGES + "terms.html");
		loaded(web);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		host.click(back);
		loaded(web);
		// A click on back must call goBack exactly once; after the load it must enable forward.
		assertEquals(1, page.getGoBackInvocations());
		assertTrue(forward.isEnabled());
		host.click(forward);
		assertEquals(1, page.getGoForwardInvocations());
		host.click(R.id.wb_refresh);
		assertEquals(1, page.getReloadInvocations());
		// The close button finishes the browser.
		host.click(R.id.wb_close);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void videoLinksGoToThePlayer() {
		// Each row holds a link and the URL the player should get, or null when the link stays in
		// the browser: the terms page stays, while the .mp4 and rtsp links go to the player.
		String[][] links = { { PAGES + "terms.html", null }, { "http://media.example/kmedia/clip.mp4", "http://media.example/kmedia/clip.mp4" },
				{ "rtsp://media.example/clip", "rtsp://media.example/clip" } };
		for (String[] link : links) {
			Intent intent = new Intent(Host.app(), WebBrowserActivity.class).putExtra(WebBrowserActivity.PARAM_WEB_URL, PAGES + "faq.html");
			WebBrowserActivity browser = host.launch(WebBrowserActivity.class, intent);
			WebView web = (WebView) browser.findViewById(R.id.wb_webview);
			// The client's answer says whether the browser took the link itself instead of letting
			// the web view load it.
			boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]);
			Intent player = host.nextIntent();
			// The link is the failure message; a video link must be taken and must finish the
			// browser, and an ordinary page must do neither.
			assertEquals(link[0], link[1] != null, taken);
			assertEquals(link[0], link[1] != null, browser.isFinishing());
			if (link[1] == null) {
				assertNull(player);
			} else {
				assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
				assertEquals(link[1], player.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_URL));
			}
		}
	}
}
