/*
 * Drives the photo pile on the artist's photo tab by drawing it into bitmaps and locating photos
 * by colour. Each of the seven photos is identified by the colour at the centre of its served
 * image, read in setUp. topPhoto counts those colours on a drawn frame to find the most visible
 * photo and a touch point inside it, and middle gives the centroid of a photo's colour. Touches go
 * straight to the pile with a chosen pointer id and times from the Robolectric clock. Waits
 * through host.frames and host.idleFor give the selection and the throw time to play out before
 * the next frame is drawn.
 */
package com.ixravia.oneohsix.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ads.AdFrequency;
import com.ixravia.oneohsix.ads.LoadFullScreenInterstitialActivity;
import com.ixravia.oneohsix.photos.ViewPhotoActivity;
import com.ixravia.oneohsix.ui.PhotoPile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** J24's photo tab: the pile of the artist's photos, picking, dragging and throwing one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistPhotosTest {
	private final Host host = new Host();
	private PhotoPile mPile;
	/**
	 * Index i holds the centre colour of the (i+1)th photo file.
	 */
	private int[] mColours;
	/**
	 * Down time of the current gesture, set on ACTION_DOWN and reused by every later event until
	 * the next down.
	 */
	private long mDown;

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
		// Opens the artist, then switches to the photo tab; the pile is looked up in the tab's
		// activity, not in the group.
		ArtistActivityGroup group = ArtistsTest.openArtist(host, "Maya Rhymes", "maya_rhymes.json");
		host.click(R.id.artist_button_photos);
		mPile = (PhotoPile) ArtistsTest.tab(group).findViewById(R.id.artist_photo_pile);
		mColours = new int[7];
		for (int i = 0; i < mColours.length; i++) {
			mColours[i] = ArtistsTest.colour("images/artists/maya_photo_" + (i + 1) + ".png");
		}
	}

	/** The pile as the phone's screen draws it now: a frame carries its drawing time. */
	private Bitmap screen() {
		// View.getDrawingTime returns the attach info's mDrawingTime, so setting it to the current
		// uptime makes this draw reflect the present moment of the Robolectric clock.
		ReflectionHelpers.setField(ReflectionHelpers.getField(mPile, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(mPile.getWidth(), mPile.getHeight(), Bitmap.Config.ARGB_8888);
		mPile.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The photo whose colour shows most: {index, x, y} of the point inside it nearest its middle. */
	private int[] topPhoto() {
		Bitmap screen = screen();
		int top = 0;
		int most = 0;
		// Only exact colour matches count, so a blended edge pixel counts for none. The count must
		// beat most strictly, so ties keep the lower index, and with no match at all photo 0 is
		// chosen.
		for (int i = 0; i < mColours.length; i++) {
			int count = 0;
			for (int x = 0; x < screen.getWidth(); x++) {
				for (int y = 0; y < screen.getHeight(); y++) {
					count += screen.getPixel(x, y) == mColours[i] ? 1 : 0;
				}
			}
			if (count > most) {
				most = count;
				top = i;
			}
		}
		int[] middle = middle(top);
		int[] point = null;
		// The 3-pixel margin keeps the four diagonal probes at (x±3, y±3) inside the bitmap. A
		// point qualifies only if all four show the top photo's colour, and the qualifying point
		// closest to that colour's centroid wins.
		for (int x = 3; x < screen.getWidth() - 3; x++) {
			for (int y = 3; y < screen.getHeight() - 3; y++) {
				boolean inside = true;
				for (int d = 0; d < 4; d++) {
					inside &= screen.getPixel(x + (d < 2 ? 3 : -3), y + (d % 2 == 0 ? 3 : -3)) == mColours[top];
				}
				if (inside && (point == null || Math.hypot(x - middle[0], y - middle[1]) < Math.hypot(point[1] - middle[0], point[2] - middle[1]))) {
					point = new int[] { top, x, y };
				}
			}
		}
		// Null when no point has all four probes inside the colour.
		return point;
	}

	/** The middle of where the photo's colour shows. */
	private int[] middle(int photo) {
		Bitmap screen = screen();
		long n = 0, sx = 0, sy = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				if (screen.getPixel(x, y) == mColours[photo]) {
					n++;
					sx += x;
					sy += y;
				}
			}
		}
		// Integer centroid of the matching pixels: pixels at (10, 4) and (13, 6) give (11, 5).
		// With no matching pixel, n is 0 and the long division throws ArithmeticException.
		return new int[] { (int) (sx / n), (int) (sy / n) };
	}

	/** A one-finger touch event; the finger's pointer id need not be 0. */
	private void touch(int action, int pointerId, int x, int y) {
		// Only a down starts a new gesture time, so moves and ups carry the same down time as the
		// down that began them.
		if (action == MotionEvent.ACTION_DOWN) {
			mDown = SystemClock.uptimeMillis();
		}
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.id = pointerId;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x;
		coords.y = y;
		// One pointer, meta and button state 0, precision 1 on both axes, and device id, edge
		// flags, source and flags all 0.
		MotionEvent event = MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, 1,
				new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, 0, 0, 0, 0);
		mPile.dispatchTouchEvent(event);
		// Recycled after dispatch, since the event came from the pool through obtain.
		event.recycle();
	}

	/** Taps the photo and lets its selection run: the viewer the pile then asks for. */
	private Intent pick(int[] photo) {
		Host.tap(mPile, photo[1], photo[2]);
		// The 700 ms of idle time lets the selection run, and the frame drawn at the new clock
		// comes before the started intent is read.
		host.idleFor(700);
		screen();
		return host.nextIntent();
	}

	@Test
	public void pickedPhotoOpensTheViewerAtIt() {
		assertEquals(View.VISIBLE, mPile.getVisibility());
		// All seven photos of the feed are in the pile.
		assertEquals(7, mPile.getPhotoCount());
		int[] top = topPhoto();
		Intent open = pick(top);
		assertEquals(ViewPhotoActivity.class.getName(), open.getComponent().getClassName());
		// The viewer starts at the picked photo's index, and the centre of its preview bitmap
		// shows that photo's colour.
		assertEquals(top[0], open.getIntExtra("extra_photo_list_start", -1));
		assertEquals(mColours[top[0]], ArtistsTest.centre((Bitmap) open.getParcelableExtra("extra_pre_decode")));
		assertTrue(open.getBooleanExtra("extra_full_screen", false));
	}

	@Test
	public void viewerWithoutAPreviewShowsAPhotoBeyondThoseItPreloadsAndReturnsTheOneShown() {
		Intent open = pick(topPhoto());
		// With the preview removed and the start moved to the last photo, index 6, the viewer must
		// load that photo itself.
		open.removeExtra("extra_pre_decode");
		open.putExtra("extra_photo_list_start", 6);

		ViewPhotoActivity viewer = host.launch(ViewPhotoActivity.class, open);
		Gallery gallery = (Gallery) viewer.findViewById(R.id.photo_view_gallery);
		assertEquals(mColours[6], ArtistsTest.shown((ImageView) gallery.getSelectedView()));

		// A left-to-right swipe across the gallery's middle moves back one photo, from 6 to 5,
		// once 2000 ms of frames have run.
		host.swipe(gallery, gallery.getWidth() / 10, gallery.getWidth() * 9 / 10, gallery.getHeight() / 2);
		host.frames(2000);
		assertEquals(mColours[5], ArtistsTest.shown((ImageView) gallery.getSelectedView()));
		// Leaving the viewer returns RESULT_OK with the index now shown, and asks for a
		// full-screen photo ad.
		host.back(null);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(5, shadowOf(viewer).getResultIntent().getIntExtra("extra_photo_list_start", -1));
		Intent ad = host.nextIntent();
		assertEquals(LoadFullScreenInterstitialActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals(AdFrequency.AD_TYPE_FULL_SCREEN_PHOTO, ad.getIntExtra(LoadFullScreenInterstitialActivity.EXTRA_AD_TYPE, 0));
	}

	@Test
	public void aPhotoFollowsAFingerWhosePointerIdIsNotZero() {
		int[] top = topPhoto();
		int cx = mPile.getWidth() / 2;
		int cy = mPile.getHeight() / 2;
		// Pointer id 3 throughout: the photo is dragged halfway to the pile's centre, then onto
		// it, and the centre pixel must then show its colour.
		touch(MotionEvent.ACTION_DOWN, 3, top[1], top[2]);
		touch(MotionEvent.ACTION_MOVE, 3, (top[1] + cx) / 2, (top[2] + cy) / 2);
		touch(MotionEvent.ACTION_MOVE, 3, cx, cy);
		assertEquals(mColours[top[0]], screen().getPixel(cx, cy));
	}

	@Test
	public void aPhotoThrownLeftAndUpFliesOn() {
		int[] top = topPhoto();
		// The photo is first dragged three quarters across and down. The 300 ms pause then leaves
		// the three short steps as the latest motion: 10 px up and left every 10 ms.
		int x = mPile.getWidth() * 3 / 4;
		int y = mPile.getHeight() * 3 / 4;
		touch(MotionEvent.ACTION_DOWN, 0, top[1], top[2]);
		touch(MotionEvent.ACTION_MOVE, 0, x, y);
		SystemClock.sleep(300);
		for (int step = 1; step <= 3; step++) {
			SystemClock.sleep(10);
			touch(MotionEvent.ACTION_MOVE, 0, x - 10 * step, y - 10 * step);
		}
		// The release position is the photo's centroid before the up. After 3000 ms of frames, the
		// centroid must be more than 20 px further left and more than 20 px further up.
		int[] released = middle(top[0]);
		touch(MotionEvent.ACTION_UP, 0, x - 30, y - 30);
		host.frames(3000);
		int[] thrown = middle(top[0]);
		assertTrue(thrown[0] < released[0] - 20 && thrown[1] < released[1] - 20);
	}
}
