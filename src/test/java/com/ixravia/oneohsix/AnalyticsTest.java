package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixravia.oneohsix.artist.ArtistArticleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J21: each screen sends its page name through the analytics tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	private static List<String> pageViews() {
		List<String> pages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
			pages.add(item.msg);
		}
		return pages;
	}

	@Test
	public void eachScreenSendsItsPageName() {
		host.launch(LinksActivity.class);
		host.launch(TicketRequestActivity.class);
		host.launch(WebBrowserActivity.class, new Intent(Host.app(), WebBrowserActivity.class)
				.putExtra(WebBrowserActivity.PARAM_WEB_URL, "http://127.0.0.1:8106/pages/faq.html"));
		host.launch(AboutActivity.class);
		assertEquals(Arrays.asList("FAQ, TOU and Privacy Policy Views", "Ticket Request Views", "Webview : http://127.0.0.1:8106/pages/faq.html"),
				pageViews());
	}

	@Test
	public void anArticleSendsTheArticlePageName() {
		host.launch(ArtistArticleActivity.class, new Intent(Host.app(), ArtistArticleActivity.class)
				.putExtra(ArtistArticleActivity.PARAM_ARTICLE_URL, "http://127.0.0.1:8106/pages/faq.html"));
		assertEquals(Arrays.asList("Artist : %s : About: <headline>"), pageViews());
	}
}
