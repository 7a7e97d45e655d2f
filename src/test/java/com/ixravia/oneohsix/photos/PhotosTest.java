/*
 * Robolectric tests that drive the featured-photo wheel, the gallery template screen and the
 * full-screen viewer against served feed content. They check what each screen shows by sampling
 * the centre pixel of decoded content images and of drawn views. Each test starts the content
 * server and configures the app in setUp before any activity launches. tearDown clears the
 * featured-galleries route that one test overrides, so later tests see the default feed. The Items
 * adapter, gallery and lay build a detached BRGallery at a fixed 1000 x 400 size, so tests can
 * check which item each attached child shows.
 */
package com.ixravia.oneohsix.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.ui.BRGallery;
import com.ixravia.oneohsix.ui.PageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J27: the featured galleries, a gallery inside its template, the viewer and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
	/**
	 * JUnit creates a new test instance for each test method, so each test works with its own
	 * Host.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		// Called only for what it sets up; its return value is dropped.
		Host.server();
		Host.configure();
	}

	@After
	public void tearDown() {
		// Passing null as the handler clears this route. Later tests then get the default featured
		// feed, not the malformed one.
		Host.server().route("/feeds/featured_galleries.json", null);
	}

	/**
	 * Gives the colour a content image is expected to show: it decodes the file from the content
	 * folder and samples the centre pixel. shown samples the same point, so a view showing that
	 * file compares equal.
	 */
	private static int colour(String image) {
		Bitmap bitmap = BitmapFactory.decodeFile(Host.CONTENT + "/images/galleries/" + image);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Centre pixel of the bitmap an ImageView holds. The view must be an ImageView holding a
	 * BitmapDrawable, or the casts throw ClassCastException.
	 */
	private static int shown(View view) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Draws the view and its children into a new ARGB_8888 bitmap of its laid-out size, so pixels
	 * of the composited screen can be read. The view must already have a nonzero width and height,
	 * because createBitmap rejects zero.
	 */
	private static Bitmap screen(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The page the indicator shows lit. */
	private static int page(PageIndicator indicator) {
		// Compares each dot's bitmap with the lit drawable by pixel content (sameAs). It returns
		// the index of the first match, or -1 when no dot matches.
		Bitmap on = ((BitmapDrawable) Host.app().getResources().getDrawable(R.drawable.page_indicator_on)).getBitmap();
		for (int i = 0; i < indicator.getChildCount(); i++) {
			if (((BitmapDrawable) ((ImageView) indicator.getChildAt(i)).getDrawable()).getBitmap().sameAs(on)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void malformedGalleriesAndPhotosWithoutThumbnailsAreLeftOutAndAMissingTemplateCloses() {
		String image = "http://127.0.0.1:8106/images/galleries/";
		// The first gallery has an empty photo list. The second has a select_image of missing.png,
		// and of its two photos only the second has a tURL.
		Host.server().route("/feeds/featured_galleries.json", request -> "{\"ts\": \"2012-06-01T00:00Z\", \"galleries\": ["
				+ "{\"wheel_image\": \"" + image + "wheel_1.png\", \"select_image\": \"" + image + "template_1.png\", \"photos\": []},"
				+ "{\"wheel_image\": \"" + image + "wheel_2.png\", \"select_image\": \"" + image + "missing.png\", \"view_rot\": 0,"
				+ " \"view_rect\": \"0, 0, 10, 10\", \"photos\": [{\"iURL\": \"" + image + "g2_photo_1.png\"},"
				+ " {\"tURL\": \"" + image + "g2_photo_2_t.png\", \"iURL\": \"" + image + "g2_photo_2.png\"}]}]}");
		FeaturedPhotosActivity featured = host.launch(FeaturedPhotosActivity.class);
		BRGallery wheel = (BRGallery) featured.findViewById(R.id.photo_featured_gallery);
		// Only the second gallery is kept, so the wheel has one item and it shows wheel_2.
		assertEquals(1, wheel.getAdapter().getCount());
		assertEquals(colour("wheel_2.png"), shown(wheel.getViewAtPosition(0)));

		Host.tap(wheel, wheel.getWidth() / 2, wheel.getHeight() / 2);
		host.frames(1000);
		Intent open = host.nextIntent();
		// The photo without a tURL is dropped, leaving one photo in the gallery passed on.
		assertEquals(1, ((FeaturedPhotosFeed.FeaturedGallery) open.getSerializableExtra(PhoneGalleryActivity.EXTRA_FEATURED_GALLERY)).photos.size());
		// The gallery screen finishes as soon as it is launched when its template image can't be
		// loaded.
		assertTrue(host.launch(PhoneGalleryActivity.class, open).isFinishing());
	}

	@Test
	public void theWheelsLastItemComesToTheCentre() {
		BRGallery wheel = (BRGallery) host.launch(FeaturedPhotosActivity.class).findViewById(R.id.photo_featured_gallery);
		// Two long swipes, each from 90% to 10% of the width, with 3000 ms of frames each to let
		// the fling settle. The third and last item must end centred, within one pixel of the
		// midpoint.
		for (int swipe = 0; swipe < 2; swipe++) {
			host.swipe(wheel, wheel.getWidth() * 9 / 10, wheel.getWidth() / 10, wheel.getHeight() / 2);
			host.frames(3000);
		}
		View last = wheel.getViewAtPosition(2);
		assertEquals(wheel.getWidth() / 2, (last.getLeft() + last.getRight()) / 2, 1);
	}

	@Test
	public void galleryOpensInItsTemplateThenInTheViewerAndComesBackAtThePhotoShown() {
		FeaturedPhotosActivity featured = host.launch(FeaturedPhotosActivity.class);
		BRGallery wheel = (BRGallery) featured.findViewById(R.id.photo_featured_gallery);
		PageIndicator indicator = (PageIndicator) featured.findViewById(R.id.photo_featured_page_indicator);
		// The default feed has three galleries, one dot each, with the first dot lit.
		assertEquals(3, indicator.getChildCount());
		assertEquals(0, page(indicator));
		assertEquals(colour("wheel_1.png"), shown(wheel.getViewAtPosition(0)));

		int item = wheel.getItemWidth();
		// A short swipe must still snap to the next item: the finger moves from 0.3 of an item
		// right of centre to 0.3 left. If getItemWidth were 200, that is centre+60 to centre-60,
		// 120 px in all.
		host.swipe(wheel, wheel.getWidth() / 2 + item * 3 / 10, wheel.getWidth() / 2 - item * 3 / 10, wheel.getHeight() / 2);
		host.frames(3000);
		assertEquals(1, wheel.getMainItemIndex());
		assertEquals(1, page(indicator));
		View second = wheel.getViewAtPosition(1);
		assertEquals(wheel.getWidth() / 2, (second.getLeft() + second.getRight()) / 2, 1);

		Host.tap(wheel, wheel.getWidth() / 2, wheel.getHeight() / 2);
		host.frames(1000);
		PhoneGalleryActivity gallery = (PhoneGalleryActivity) host.next();
		PhoneGalleryView view = (PhoneGalleryView) gallery.findViewById(R.id.phone_gallery);
		Bitmap shown = screen(view);
		// Row 3 at mid-width lies on the template frame, while the centre shows the first photo's
		// thumbnail.
		assertEquals(colour("template_2.png"), shown.getPixel(view.getWidth() / 2, 3));
		assertEquals(colour("g2_photo_1_t.png"), shown.getPixel(view.getWidth() / 2, view.getHeight() / 2));
		View rect = view.getChildAt(0);
		// Top of a 3:4 thumbnail centred vertically in the first child. For a child 300 wide and
		// 500 high, the thumbnail is 400 high and starts 50 px below the child's top. A point 3 px
		// inside that corner must still show the template.
		int thumbnailTop = rect.getTop() + (rect.getHeight() - rect.getWidth() * 4 / 3) / 2;
		assertEquals(colour("template_2.png"), shown.getPixel(rect.getLeft() + 3, thumbnailTop + 3));
		// the next photo is clipped at the turned rect's edge
		assertEquals(colour("template_2.png"), shown.getPixel(view.getWidth() * 7 / 8, view.getHeight() / 2));

		BRGallery photos = view.getInnerGallery();
		// The swipe spans 80% of the inner gallery's width, centred on the view, to reach the
		// second photo.
		host.swipe(view, view.getWidth() / 2 + photos.getWidth() * 2 / 5, view.getWidth() / 2 - photos.getWidth() * 2 / 5, view.getHeight() / 2);
		host.frames(3000);
		assertEquals(1, photos.getMainItemIndex());
		Host.tap(view, view.getWidth() / 2, view.getHeight() / 2);
		host.frames(1000);
		Intent open = host.nextIntent();
		// The tap opens the viewer at the selected index and hands over the same bitmap the
		// gallery view holds for that photo; sameAs compares pixels.
		assertEquals(1, open.getIntExtra("extra_photo_list_start", -1));
		assertTrue(((Bitmap) open.getParcelableExtra("extra_pre_decode")).sameAs(view.getImage(1)));

		ViewPhotoActivity viewer = host.launch(ViewPhotoActivity.class, open);
		Gallery full = (Gallery) viewer.findViewById(R.id.photo_view_gallery);
		// The viewer starts on photo 2 (index 1), and one swipe moves it to photo 3.
		assertEquals(colour("g2_photo_2.png"), shown(full.getSelectedView()));
		host.swipe(full, full.getWidth() * 9 / 10, full.getWidth() / 10, full.getHeight() / 2);
		host.frames(2000);
		assertEquals(colour("g2_photo_3.png"), shown(full.getSelectedView()));
		// After going back, receiveResult hands the viewer's result code and intent to the gallery
		// by hand. The inner gallery must then sit at index 2, the photo last shown in the viewer.
		host.back(gallery);
		shadowOf(gallery).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		host.idle();
		assertEquals(2, photos.getSelectedItemPosition());
		assertEquals(colour("g2_photo_3_t.png"), screen(view).getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	/** Items shown as their text, with ids apart from their positions. */
	private static class Items extends BaseAdapter {
		/**
		 * Holds "item 0" to "item n-1". The array is not copied, so a test can change an entry and
		 * then notify.
		 */
		final String[] items;

		Items(int count) {
			items = new String[count];
			for (int i = 0; i < count; i++) {
				items[i] = "item " + i;
			}
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return items[position];
		}

		/**
		 * Ids are offset by 100 so an id can't be mistaken for a position; item 20 has id 120.
		 */
		public long getItemId(int position) {
			return 100 + position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new TextView on every call and ignores convertView, so each child shows the
			// array's current text.
			TextView view = new TextView(parent.getContext());
			view.setText(items[position]);
			return view;
		}
	}

	/** A gallery made in code, 1000 x 400 with items 200 wide, laid out as its parent would. */
	private static BRGallery gallery(Items items, boolean wrapAround) {
		BRGallery gallery = new BRGallery(Host.app());
		gallery.setWrapAround(wrapAround);
		// Items are 200 x 400, so five fit across the 1000 px width.
		gallery.setItemSize(200, 400);
		gallery.setAdapter(items);
		lay(gallery);
		return gallery;
	}

	private static void lay(View view) {
		// Measures and lays out at exactly 1000 x 400. The tests call this again after a
		// selection, data or scroll change so the gallery rebuilds its children.
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 400);
	}

	/** Eight items attached (1000 / 200 + 3), child c showing the item of the first position + c. */
	private static void assertWindow(BRGallery gallery, Items items) {
		assertEquals(8, gallery.getChildCount());
		for (int c = 0; c < gallery.getChildCount(); c++) {
			// floorMod keeps the position in range when the first visible position lies before the
			// start or past the end. With 3 items, first -1 and c 0 give item 2.
			int position = Math.floorMod(gallery.getFirstVisiblePosition() + c, items.getCount());
			assertEquals(items.items[position], ((TextView) gallery.getChildAt(c)).getText().toString());
		}
	}

	@Test
	public void galleryShowsItsItemsAfterAFarSelectionAChangeOfDataAndTheSameAdapterAgain() {
		Items items = new Items(30);
		BRGallery gallery = gallery(items, false);
		// Selecting a far item and then laying out must fill the window around item 20 rather than
		// around the start.
		gallery.setSelection(20);
		lay(gallery);
		assertWindow(gallery, items);

		// Position and id written by the listener; both stay -1 until it runs.
		long[] clicked = { -1, -1 };
		AdapterView.OnItemClickListener listener = (parent, view, position, id) -> {
			clicked[0] = position;
			clicked[1] = id;
		};
		gallery.setOnItemClickListener(listener);
		// The centre of the 1000 x 400 gallery is where the selected item sits, so the tap must
		// report position 20 and id 120.
		Host.tap(gallery, 500, 200);
		assertEquals(20, clicked[0]);
		assertEquals(items.getItemId(20), clicked[1]);

		// Changing an attached item's data and notifying must rebind that child.
		items.items[20] = "changed";
		items.notifyDataSetChanged();
		lay(gallery);
		assertEquals("changed", ((TextView) gallery.getViewAtPosition(20)).getText().toString());

		// Setting the same adapter again must still leave a full and correct window.
		gallery.setAdapter(items);
		lay(gallery);
		assertWindow(gallery, items);
	}

	@Test
	public void wrappingGalleryShowsItsItemsAgainPastBothEnds() {
		Items items = new Items(3);
		BRGallery gallery = gallery(items, true);
		assertWindow(gallery, items);
		// Scrolling 300 left, then 700 right (1.5 and 3.5 items of 200), carries the window past
		// the first and then the last of three items. After each move, every child must match its
		// wrapped position.
		gallery.scrollBy(-300, 0);
		lay(gallery);
		assertWindow(gallery, items);
		gallery.scrollBy(700, 0);
		lay(gallery);
		assertWindow(gallery, items);
	}
}
