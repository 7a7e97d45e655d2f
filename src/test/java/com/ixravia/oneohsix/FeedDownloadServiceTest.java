/*
 * Asks FeedDownloadService for one feed path whose answer each test sets, runs the service through
 * Host.idle, and reads the outcome from the last broadcast: its status, its feed text and the URL
 * it echoes. The tests cover the cache lifetime and forcing past it, the stale copy sent on
 * failure, a retry, a URL that is no URI, and a short feed replacing a long cached one.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J8: a feed is downloaded, cached for its lifetime, and its stale copy sent when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class FeedDownloadServiceTest {
	private static final String PATH = "/feeds/probe.json";
	private static final String URL = "http://127.0.0.1:8106" + PATH;

	private final Host host = new Host();
	/**
	 * Volatile because the test rewrites it between downloads while the route lambda may read it
	 * on another thread.
	 */
	private volatile String mServed;

	@Before
	public void setUp() {
		Host.server().route(PATH, request -> mServed);
	}

	@After
	public void tearDown() {
		Host.server().route(PATH, null);
	}

	/**
	 * Clears earlier broadcasts so lastBroadcast can only return this call's result.
	 */
	private Intent download(boolean force) {
		shadowOf(Host.app()).clearBroadcastIntents();
		FeedDownloadService.downloadFeed(Host.app(), URL, FeedDownloadService.DEFAULT_CACHE_LIFETIME, force);
		host.idle();
		Intent result = lastBroadcast();
		assertEquals(URL, result.getStringExtra(FeedDownloadService.BCAST_EXTRA_URL));
		return result;
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertEquals(FeedDownloadService.BCAST_INTENT, result.getAction());
		return result;
	}

	private static void assertResult(int status, String feed, Intent result) {
		assertEquals(status, result.getIntExtra(FeedDownloadService.BCAST_EXTRA_STATUS, -1));
		assertEquals(feed, result.getStringExtra(FeedDownloadService.BCAST_EXTRA_FEED));
	}

	@Test
	public void aFeedIsDownloadedThenServedFromTheCacheWithinItsLifetime() {
		mServed = "{\"v\":1}";
		assertResult(FeedDownloadService.STATUS_SUCCESS, "{\"v\":1}", download(false));
		mServed = "{\"v\":2}";
		// Within the default lifetime the cached v1 is still sent though the server now answers
		// v2; forcing fetches v2.
		assertResult(FeedDownloadService.STATUS_SUCCESS, "{\"v\":1}", download(false));
		assertResult(FeedDownloadService.STATUS_SUCCESS, "{\"v\":2}", download(true));
	}

	@Test
	public void aServerFailureSendsTheStaleCopy() {
		mServed = "{\"v\":1}";
		download(false);
		mServed = null;
		assertResult(FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE, "{\"v\":1}", download(true));
	}

	@Test
	public void aFailedAttemptIsRetriedWhenNoDelayIsAsked() {
		AtomicInteger asked = new AtomicInteger();
		// The first request is answered null and the next with the feed, so success can only come
		// from a second attempt.
		Host.server().route(PATH, request -> asked.getAndIncrement() == 0 ? null : "{\"v\":1}");
		FeedDownloadService.downloadFeed(Host.app(), URL, FeedDownloadService.DEFAULT_CACHE_LIFETIME, 1000, 2, 0, true, false);
		host.idle();
		assertResult(FeedDownloadService.STATUS_SUCCESS, "{\"v\":1}", lastBroadcast());
	}

	@Test
	public void aUrlThatIsNoUriFailsAndCanBeAskedAgain() {
		String notAUri = "http://127.0.0.1:8106/feeds/not a uri.json";
		// Run twice: the second request must fail the same way, so the first failure left nothing
		// that blocks a new one.
		for (int i = 0; i < 2; i++) {
			shadowOf(Host.app()).clearBroadcastIntents();
			FeedDownloadService.downloadFeed(Host.app(), notAUri);
			host.idle();
			Intent result = lastBroadcast();
			assertEquals(notAUri, result.getStringExtra(FeedDownloadService.BCAST_EXTRA_URL));
			assertResult(FeedDownloadService.STATUS_INTERNAL_ERROR, null, result);
		}
	}

	@Test
	public void aShortFeedAfterALongOneIsCachedAsText() {
		StringBuilder large = new StringBuilder("{\"v\":\"");
		// The feed ends at 2008 characters: the six-character opening, 200 appends of ten
		// characters, then the two closing ones.
		while (large.length() < 2000) {
			large.append("long feed ");
		}
		mServed = large.append("\"}").toString();
		download(false);
		assertEquals(mServed, FeedDownloadService.getCachedFeed(Host.app(), URL));
		mServed = "{\"v\":\"short\"}";
		download(true);
		// The cache must hold exactly the short text, with nothing of the longer copy left after
		// it.
		assertEquals("{\"v\":\"short\"}", FeedDownloadService.getCachedFeed(Host.app(), URL));
	}
}
