/*
 * Checks the page names that screens report, read back in order from the log lines Robolectric
 * captures under the AppMeasurement tag. Each test launches screens or taps through them and
 * compares the whole list, so an extra or missing page view fails as surely as a wrong name.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.ixravia.oneohsix.artist.ArtistArticleActivity;
import com.ixravia.oneohsix.heatmap.HeatMapActivity;
import com.ixravia.oneohsix.photos.FeaturedPhotosActivity;
import com.ixravia.oneohsix.video.FeaturedVideosActivity;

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
		host.launch(HeatMapActivity.class);
		// Five screens are launched but four names are expected: matched in order, LinksActivity
		// sends the FAQ, TOU and Privacy Policy name and AboutActivity sends none.
		assertEquals(Arrays.asList("FAQ, TOU and Privacy Policy Views", "Ticket Request Views", "Webview : http://127.0.0.1:8106/pages/faq.html",
				"106 Nation Main"), pageViews());
	}

	@Test
	public void theArticleAndThePhotoViewerFillTheirPageNames() {
		host.launch(ArtistArticleActivity.class, new Intent(Host.app(), ArtistArticleActivity.class)
				.putExtra(ArtistArticleActivity.PARAM_ARTICLE_URL, "http://127.0.0.1:8106/pages/faq.html")
				.putExtra(ArtistArticleActivity.PARAM_ARTIST_NAME, "Maya Rhymes")
				.putExtra(ArtistArticleActivity.PARAM_ARTICLE_HEADLINE, "On tour"));
		View wheel = host.launch(FeaturedPhotosActivity.class).findViewById(R.id.photo_featured_gallery);
		Host.tap(wheel, wheel.getWidth() / 2, wheel.getHeight() / 2);
		// frames lets the tap's per-frame animation run out before the next screen is opened.
		host.frames(1000);
		View photos = host.next().findViewById(R.id.phone_gallery);
		Host.tap(photos, photos.getWidth() / 2, photos.getHeight() / 2);
		host.frames(1000);
		host.next();
		String gallery = "http://127.0.0.1:8106/images/galleries/wheel_1.png";
		// The tap at the wheel's middle picks the wheel_1 gallery, whose URL names both the small
		// and the fullscreen page views.
		assertEquals(Arrays.asList("Artist : Maya Rhymes : About: On tour", "Photos Main", "Photos : " + gallery + " : small",
				"Photos : " + gallery + " : fullscreen"), pageViews());
	}

	@Test
	public void aCarouselVideoTappedIsCountedThroughTheScreensTracker() {
		View strip = host.launch(FeaturedVideosActivity.class).findViewById(R.id.video_list_featured);
		Host.tap(strip, strip.getWidth() / 2, strip.getHeight() / 2);
		// idleFor moves the clock 200 ms so the tap's delayed work falls due; the second name ends
		// with the title of the video under the tap.
		host.idleFor(200);
		assertEquals(Arrays.asList("Video Carousel Main", "Video Carousel Video Views: Skyline"), pageViews());
	}
}
