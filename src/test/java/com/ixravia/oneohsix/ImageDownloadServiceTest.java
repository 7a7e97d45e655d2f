package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J9: a picture is fetched once into the cache, handed to the screen that asked, then served from the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloadServiceTest {
	private static final String PATH = "/images/interstitial.png";
	private static final String URL = "http://127.0.0.1:8106" + PATH;
	private static final String QUEUE = "/images/queue/";

	private final Host host = new Host();
	private final AtomicInteger mFetches = new AtomicInteger();

	@Before
	public void setUp() {
		// Each request for the picture adds one to mFetches; the first test makes three requests
		// and expects the count to end at 1.
		Host.server().route(PATH, request -> {
			mFetches.incrementAndGet();
			return null;
		});
	}

	@After
	public void tearDown() {
		// Both routes are set back to null after each test, so the next test does not start with
		// this test's counter or queue recorder.
		Host.server().route(PATH, null);
		Host.server().route(QUEUE, null);
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Takes the newest broadcast only; if none was sent, get(-1) throws rather than returning
		// null.
		Intent result = sent.get(sent.size() - 1);
		assertEquals(ImageDownloadService.BCAST_INTENT, result.getAction());
		return result;
	}

	private Bitmap askFor(BaseActivity screen) {
		// A one-slot array lets the anonymous callback hand its bitmap out; it stays null if the
		// callback never ran.
		final Bitmap[] got = new Bitmap[1];
		screen.getImageManager().getImage(URL, new BaseActivity.ImageManager.ImageRunnable() {
			@Override
			public void run() {
				got[0] = getBitmap();
			}
		});
		// Runs pending work until idle, so the download, the broadcast and the callback have all
		// finished before got[0] is read.
		host.idle();
		return got[0];
	}

	@Test
	public void aPictureIsFetchedOnceAndThenComesFromTheCache() {
		BaseActivity screen = host.launch(AboutActivity.class);
		Bitmap first = askFor(screen);
		assertEquals(0xff00897b, first.getPixel(10, 10));
		Intent fetched = lastBroadcast();
		assertEquals(URL, fetched.getStringExtra(ImageDownloadService.BCAST_EXTRA_URL));
		assertEquals(ImageDownloadService.STATUS_SUCCESS, fetched.getIntExtra(ImageDownloadService.BCAST_EXTRA_STATUS, -1));
		String path = fetched.getStringExtra(ImageDownloadService.BCAST_EXTRA_PATH);
		assertTrue(new File(path).isFile());

		// The second request must come from the cache; together with the explicit download below
		// it must not raise mFetches above 1.
		assertEquals(0xff00897b, askFor(screen).getPixel(10, 10));
		ImageDownloadService.downloadImage(Host.app(), URL);
		host.idle();
		// A download of an already cached URL still broadcasts, and it names the same cache file
		// as the first fetch.
		assertEquals(path, lastBroadcast().getStringExtra(ImageDownloadService.BCAST_EXTRA_PATH));
		assertEquals(1, mFetches.get());
	}

	@Test
	public void aFailedFetchBroadcastsItsStatusAndCachesNothing() {
		String missing = "http://127.0.0.1:8106/images/missing.png";
		// The last argument is the priority, as the queue test shows; a missing picture gives a
		// server error and leaves nothing in the cache.
		ImageDownloadService.downloadImage(Host.app(), missing, 1000, 2, 0, false, 0);
		host.idle();
		Intent failed = lastBroadcast();
		assertEquals(missing, failed.getStringExtra(ImageDownloadService.BCAST_EXTRA_URL));
		assertEquals(ImageDownloadService.STATUS_SERVER_ERROR, failed.getIntExtra(ImageDownloadService.BCAST_EXTRA_STATUS, -1));
		assertFalse(ImageDownloadService.isCacheOk(Host.app(), missing));

		// The space keeps this string from parsing as a URI, so the service fails before any
		// request and reports an internal error.
		String notAUri = "http://127.0.0.1:8106/images/not a uri.png";
		ImageDownloadService.downloadImage(Host.app(), notAUri);
		host.idle();
		failed = lastBroadcast();
		assertEquals(notAUri, failed.getStringExtra(ImageDownloadService.BCAST_EXTRA_URL));
		assertEquals(ImageDownloadService.STATUS_INTERNAL_ERROR, failed.getIntExtra(ImageDownloadService.BCAST_EXTRA_STATUS, -1));
	}

	@Test
	public void queuedPicturesStartWithTheHighestPriority() {
		// Synchronized because the route handler can add names from a thread other than the
		// test's.
		List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
		Host.server().route(QUEUE, request -> {
			// Keeps only the name after the queue prefix, so "/images/queue/high" is recorded as
			// "high".
			fetched.add(request.path.substring(QUEUE.length()));
			return "picture";
		});
		// more than the service runs at once, so the last ones wait in its queue
		for (String name : new String[] { "first", "second", "third", "low", "high" }) {
			// "high" gets priority 5 and "low" gets 1, the rest 0; "high" is queued last, yet it
			// must be fetched before "low".
			ImageDownloadService.downloadImage(Host.app(), "http://127.0.0.1:8106" + QUEUE + name, 1000, 1, 0, false,
					name.equals("high") ? 5 : name.equals("low") ? 1 : 0);
		}
		host.idle();
		assertEquals(5, fetched.size());
		// The recorded order is the failure message, so a wrong order shows in the report.
		assertTrue(fetched.toString(), fetched.indexOf("high") < fetched.indexOf("low"));
	}

	@Test
	public void aPictureDecodedInTheBackgroundComesAtTheAskedSize() {
		BaseActivity screen = host.launch(AboutActivity.class);
		// Fetches and caches the picture first, so the background decode below starts from the
		// cached file.
		askFor(screen);
		final Bitmap[] got = new Bitmap[1];
		// the 240 x 360 picture halves exactly to 120 x 180
		screen.getImageManager().getImage(URL, new BaseActivity.ImageManager.ImageRunnable(
				BaseActivity.ImageManager.ImageRunnable.DECODE_IN_BACKGROUND, 120, 180) {
			@Override
			public void run() {
				got[0] = getBitmap();
			}
		});
		host.idle();
		assertEquals(120, got[0].getWidth());
		// The bitmap handed to the callback must still be usable after the service is done with
		// it.
		assertFalse(got[0].isRecycled());
		assertEquals(0xff00897b, got[0].getPixel(10, 10));
	}
}
