/*
 * Checks the ad banner on Home and its close gesture, an ad container on its own, and the gating
 * of the full-screen interstitial by a stored last-shown time. The banner is found by its content
 * description. The interstitial's gate shows either as an intent to the MoPub activity or as the
 * loader finishing at once. The interval field is reset by reflection, and the stored time is
 * moved back through shared preferences to cross the configured interval.
 */
package com.ixravia.oneohsix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.home.HomeActivity;
import com.mopub.mobileads.MoPubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** J19: the banner of the screens with an ad container, its close X, and how often the full-screen ad shows. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	private void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// A single event at (2, 2), near the view's top-left corner, with down time and event time
		// both now; idling runs whatever the touch posts.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, 2, 0));
		host.idle();
	}

	@Test
	public void theBannerShowsWithTheScreensKeywordAndItsCloseXHidesIt() {
		AdContainer banner = (AdContainer) host.launch(HomeActivity.class).findViewById(R.id.adview_container);
		assertEquals(View.VISIBLE, banner.getVisibility());
		ArrayList<View> ads = new ArrayList<View>();
		// Exactly one view inside the banner carries the content description for the home screen's
		// ad keyword.
		banner.findViewsWithText(ads, "Ad homebanner", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, ads.size());
		assertTrue(banner.getHeight() > 0);

		// A down then an up at that corner collapses the banner to zero height.
		touch(banner, MotionEvent.ACTION_DOWN);
		touch(banner, MotionEvent.ACTION_UP);
		assertEquals(0, banner.getHeight());
	}

	@Test
	public void aContainerShowsAsSoonAsItsFirstAdLoads() {
		// BaseActivity.onResume and the next layout show it again too, so the container is taken alone
		AdContainer banner = new AdContainer(Host.app());
		// The container gets a parent FrameLayout, and its own onResume alone must then make it
		// visible.
		new FrameLayout(Host.app()).addView(banner);
		banner.onResume();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void theFullScreenAdShowsTheFirstTimeThenOncePerConfiguredInterval() throws Exception {
		// AdFrequency reads the interval once per process; Robolectric keeps static fields between tests.
		Field interval = AdFrequency.class.getDeclaredField("mTimeBetweenRewards");
		interval.setAccessible(true);
		// Set before any launch, so the first launch starts from the same value whatever an
		// earlier test left in the static field.
		interval.setLong(null, -1);
		Intent ad = new Intent(Host.app(), LoadFullScreenInterstitialActivity.class)
				.putExtra(LoadFullScreenInterstitialActivity.EXTRA_AD_TYPE, AdFrequency.AD_TYPE_FULL_SCREEN_PHOTO);

		// The first launch shows the ad: it starts the MoPub activity and stays open.
		Activity first = host.launch(LoadFullScreenInterstitialActivity.class, ad);
		assertEquals(MoPubActivity.class.getName(), host.nextIntent().getComponent().getClassName());
		assertFalse(first.isFinishing());

		// A second launch straight after finds the interval not yet passed, so the loader finishes
		// and asks for nothing.
		assertTrue(host.launch(LoadFullScreenInterstitialActivity.class, ad).isFinishing());
		assertNull(host.nextIntent());

		// the content's config: timeBetweenVideoAdsSeconds = 300; the last ad was shown 301 s ago
		SharedPreferences frequency = Host.app().getSharedPreferences("ad_freq_prefs", Context.MODE_PRIVATE);
		// Subtracting from the stored value shifts it back relative to the first ad's time without
		// reading the clock. 301 × 1000 ms is one second past the 300 s interval.
		frequency.edit().putLong("ad_freq_last_update", frequency.getLong("ad_freq_last_update", 0) - 301 * 1000).commit();
		assertFalse(host.launch(LoadFullScreenInterstitialActivity.class, ad).isFinishing());
		assertEquals(MoPubActivity.class.getName(), host.nextIntent().getComponent().getClassName());
	}
}
