/*
 * Drives the heat map screens through Robolectric. Each test opens the map through the consent
 * screen, or opens the registration form or home directly, then feeds in simulated locations and
 * touches. It then checks the view's zoom state, its pin count, the dialogs shown and what reached
 * the static HeatMapEndpoints maps. setUp has to run before any helper: it calls Host.server() and
 * Host.configure(), empties the three endpoint maps and leaves only the network provider enabled,
 * which is the provider locateAt and lastKnown write to. Tests of background reports do not
 * advance a clock; they move stored timestamps back with rewind.
 */
package com.ixravia.oneohsix.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.ixravia.oneohsix.AboutActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.LocationAgreementActivity;
import com.ixravia.oneohsix.LocationMonitor;
import com.ixravia.oneohsix.MainApplication;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;
import com.ixravia.oneohsix.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.HeatMapEndpoints;

/** J39 to J42: the heat map's overview and pins, locate me, registering, background reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeatMapTest {
	/**
	 * Degrees, not microdegrees. The registering test expects them sent rounded to three places,
	 * as "40.678" and "-73.944".
	 */
	private static final double BROOKLYN_LAT = 40.6782;
	private static final double BROOKLYN_LON = -73.9442;

	/**
	 * A new Host comes with each test instance. Its launch, click, next and idle helpers drive the
	 * activities, alongside direct touch dispatch and direct calls such as tryToSendLocationToBET.
	 */
	private final Host host = new Host();
	/**
	 * Assigned in setUp. Tests push fixes through its shadow and count the listeners the map has
	 * registered on it.
	 */
	private LocationManager mLocations;

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
		// These maps are static, so they keep entries from earlier tests unless cleared here.
		// sRegistered is keyed by user id, sActive holds a count per user id, and the tests
		// compare sGeocoded's size against absolute counts of 1 and 2.
		HeatMapEndpoints.sRegistered.clear();
		HeatMapEndpoints.sActive.clear();
		HeatMapEndpoints.sGeocoded.clear();
		mLocations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is left on, the same provider locateAt and lastKnown use. The
		// no-location test also turns it off, so that no provider is enabled.
		shadowOf(mLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(mLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** bet106nation:// as Action opens it for a user who has not confirmed: consent, then the map. */
	private HeatMapActivity openMap() {
		Intent consent = new Intent(Host.app(), LocationAgreementActivity.class).putExtra("extra_forward_to_heatmap", true);
		host.launch(LocationAgreementActivity.class, consent);
		host.clickText(Host.app().getString(R.string.track_location_done));
		// The cast fails with ClassCastException if confirming consent does not lead to the map.
		return (HeatMapActivity) host.next();
	}

	private static HeatMapView mapView(Activity map) {
		return (HeatMapView) map.findViewById(R.id.heatmap_map);
	}

	/**
	 * Reads the size of the first HeatMapPointsOverlay in the overlay list. A view with no such
	 * overlay, as in the overview, counts as 0 pins.
	 */
	private static int pins(HeatMapView view) {
		for (Overlay overlay : view.getOverlays()) {
			if (overlay instanceof HeatMapPointsOverlay) {
				return ((HeatMapPointsOverlay) overlay).size();
			}
		}
		return 0;
	}

	/** What the app sent to the map's insert for this device. */
	private static Map<String, String> sent() {
		// Gives null if nothing was registered under this device's user id, and callers then fail
		// with NullPointerException on get.
		return HeatMapEndpoints.sRegistered.get(Util.getUserId(Host.app()));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into "null" instead of throwing, so the
		// assertEquals still reports a mismatch.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/**
	 * The fix reaches only the listeners registered on the network provider at that moment, so a
	 * map that has dropped its listener receives nothing. The 200 ms idle gives the app time to
	 * handle the fix before the caller asserts.
	 */
	private void locateAt(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		shadowOf(mLocations).simulateLocation(location);
		host.idleFor(200);
	}

	/**
	 * Only stores the location; no listener is called. It serves code that reads the last known
	 * location itself, such as home's background report.
	 */
	private void lastKnown(double lat, double lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf(mLocations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	private void doubleTap(View view, Point point) {
		long time = SystemClock.uptimeMillis();
		// Each row is {down offset, event offset, action} in ms after time. This gives two 50 ms
		// taps at the same point, the second going down 150 ms after the first, at time+150 and up
		// at time+200.
		long[][] events = { { 0, 0, MotionEvent.ACTION_DOWN }, { 0, 50, MotionEvent.ACTION_UP },
				{ 150, 150, MotionEvent.ACTION_DOWN }, { 150, 200, MotionEvent.ACTION_UP } };
		for (long[] event : events) {
			view.dispatchTouchEvent(MotionEvent.obtain(time + event[0], time + event[1], (int) event[2], point.x, point.y, 0));
		}
		host.idle();
	}

	/** Two fingers on either side of the point, spreading from one distance to another. */
	private void pinch(View view, Point point, int from, int to) {
		// Pointer index 1 is placed in the action's pointer-index bits, so the POINTER_DOWN and
		// POINTER_UP below refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Each step is {action, finger count, spread in px}. One finger goes down, the second
		// joins at the from spread, both move to the to spread, then the second finger lifts and
		// finally the first.
		int[][] steps = { { MotionEvent.ACTION_DOWN, 1, from }, { MotionEvent.ACTION_POINTER_DOWN | second, 2, from },
				{ MotionEvent.ACTION_MOVE, 2, to }, { MotionEvent.ACTION_POINTER_UP | second, 2, to }, { MotionEvent.ACTION_UP, 1, to } };
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < steps.length; i++) {
			MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[steps[i][1]];
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[steps[i][1]];
			for (int finger = 0; finger < fingers.length; finger++) {
				fingers[finger] = new MotionEvent.PointerProperties();
				fingers[finger].id = finger;
				at[finger] = new MotionEvent.PointerCoords();
				// Finger 0 goes to x minus spread/2 and finger 1 to x plus spread/2, so the gap
				// between them equals the spread. For example, a spread of 20 puts the fingers 10
				// px either side of the point.
				at[finger].x = point.x + (finger == 0 ? -steps[i][2] : steps[i][2]) / 2f;
				at[finger].y = point.y;
			}
			// Every event shares one down time, and event times advance 100 ms per step. After the
			// coordinates come metaState 0, buttonState 0, precisions 1 and zeros for device, edge
			// flags, source and flags.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, steps[i][0], fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		host.idle();
	}

	/** The form as a user fills it; the birth date's month is the calendar month. */
	private void fill(RegisterActivity register, String first, String last, String phone) {
		((EditText) register.findViewById(R.id.register_edit_first_name)).setText(first);
		((EditText) register.findViewById(R.id.register_edit_last_name)).setText(last);
		((EditText) register.findViewById(R.id.register_edit_phone)).setText(phone);
		((DatePicker) register.findViewById(R.id.register_date_birthdate)).updateDate(1990, Calendar.JANUARY, 15);
	}

	/** The app times its reports with the wall clock, which idleFor does not move: the stored time is moved back instead. */
	private static void rewind(String prefs, String key, long millis) {
		// Subtracts from the stored value, using 0 when it is absent, and commit writes
		// synchronously, so the next launch already reads the earlier time. For example, 4 * 60 *
		// 1000 makes the last ping appear four minutes older.
		SharedPreferences stored = Host.app().getSharedPreferences(prefs, Context.MODE_PRIVATE);
		stored.edit().putLong(key, stored.getLong(key, 0) - millis).commit();
	}

	private static long lastPing() {
		// The default of -1 marks that no ping time has ever been stored.
		return Host.app().getSharedPreferences("RegistrationPrefs", Context.MODE_PRIVATE).getLong("pref_last_active_pdate", -1);
	}

	@Test
	public void mapShowsTheOverviewCountThenTheUsersPinsWhenZoomedIn() {
		HeatMapActivity map = openMap();
		HeatMapView view = mapView(map);
		// The overview shows the count text instead of pins.
		assertEquals("12", text(map, R.id.heatmap_txt_count));
		assertTrue(view.mShowingUSOverlay);
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		Bitmap outline = BitmapFactory.decodeResource(map.getResources(), R.drawable.heatmap_us_outline);
		// The outline image's corner pixel has to show at the view's centre, so this passes only
		// when the outline covers the middle of the drawn map.
		assertEquals(outline.getPixel(0, 0), drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2));

		// GeoPoint takes microdegrees, so this is 40.7, -74.0. Double-tapping there zooms in over
		// New York.
		doubleTap(view, view.getProjection().toPixels(new GeoPoint(40700000, -74000000), null));
		assertTrue(view.isZoomedIn());
		assertFalse(view.mShowingUSOverlay);
		// the three New York users and Washington's
		assertEquals(4, pins(view));

		// The header works as a reset back to the fully zoomed-out overview with the outline.
		host.click(R.id.heatmap_header);
		assertTrue(view.isFullyZoomedOut());
		assertTrue(view.mShowingUSOverlay);
	}

	@Test
	public void zoomSnapsToTheThreeLevelsFromTheButtonsAndAPinch() {
		HeatMapView view = mapView(openMap());
		// The overview level is recorded so that later steps can check they return to exactly this
		// level.
		int overview = view.getZoomLevel();
		host.click(R.id.heatmap_zoom_in);
		int middle = view.getZoomLevel();
		assertTrue(middle > overview && !view.mShowingUSOverlay);
		host.click(R.id.heatmap_zoom_in);
		// One zoom-out from ZOOM_LEVEL_3 lands on middle. So after middle, the first of these
		// clicks reaches the top level and the second must leave the view there.
		host.click(R.id.heatmap_zoom_in);
		assertEquals(HeatMapView.ZOOM_LEVEL_3, view.getZoomLevel());
		host.click(R.id.heatmap_zoom_out);
		assertEquals(middle, view.getZoomLevel());
		host.click(R.id.heatmap_zoom_out);
		// Unlike the click before it, this zoom-out back to the overview is given 400 ms before
		// the level and overlay are checked.
		host.idleFor(400);
		assertEquals(overview, view.getZoomLevel());
		assertTrue(view.mShowingUSOverlay);

		// A pinch that spreads from 20 to 50 px over Chicago (41.88, -87.63) lands on the middle
		// level.
		pinch(view, view.getProjection().toPixels(new GeoPoint(41880000, -87630000), null), 20, 50);
		assertEquals(middle, view.getZoomLevel());
		assertFalse(view.mShowingUSOverlay);
		// Chicago's two users
		assertEquals(2, pins(view));

		// a pinch that ends past the middle level snaps on to the next fixed level, both ways
		host.click(R.id.heatmap_header);
		Point centre = new Point(view.getWidth() / 2, view.getHeight() / 2);
		// Spreading from 5 to 320 px goes past the middle level and has to snap to ZOOM_LEVEL_3.
		pinch(view, centre, 5, 320);
		assertEquals(HeatMapView.ZOOM_LEVEL_3, view.getZoomLevel());
		// The end spread shrinks by one more power of two than the number of levels between middle
		// and the top. For example, a gap of 2 levels gives 320 >> 3 = 40 px, which must snap all
		// the way back to the overview.
		pinch(view, centre, 320, 320 >> (HeatMapView.ZOOM_LEVEL_3 - middle + 1));
		host.idleFor(400);
		assertEquals(overview, view.getZoomLevel());
	}

	/** An answer with no points is taken at once; one that breaks off is asked again, up to three times. */
	@Test
	public void anEmptyPointsAnswerIsTakenAndOneThatBreaksOffIsAskedAgain() throws Exception {
		HeatMapView view = mapView(openMap());
		AtomicInteger asked = new AtomicInteger();
		AtomicBoolean breaks = new AtomicBoolean();
		// Port 0 lets the system pick a free loopback port, and the handler counts each request it
		// gets.
		HttpServer points = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		points.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] body = (breaks.get() ? "1;40.7/-74.0" : "0").getBytes("UTF-8");
			// When breaks is set, the header promises 100 bytes but a shorter body is written
			// before the exchange closes, so the client sees an answer cut short. Otherwise it
			// sends "0" with its exact length.
			exchange.sendResponseHeaders(200, breaks.get() ? 100 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		points.start();
		String config = new String(Files.readAllBytes(new File(Host.CONTENT, "config.json").toPath()), "UTF-8");
		// Reparses the config with the points URL pointed at this server, so the map's later
		// requests come here.
		ConfigFeed.parseJSON(Host.app(), config.replace("http://127.0.0.1:8106/heatmap/points",
				"http://127.0.0.1:" + points.getAddress().getPort() + "/points"));
		doubleTap(view, view.getProjection().toPixels(new GeoPoint(40700000, -74000000), null));
		// An empty answer is taken after one request, with no retry.
		assertEquals(1, asked.get());

		breaks.set(true);
		host.click(R.id.heatmap_header);
		doubleTap(view, view.getProjection().toPixels(new GeoPoint(41880000, -87630000), null));
		// The retries have already run inside doubleTap's idle, so the server can stop before the
		// count is read.
		points.stop(0);
		// The count is New York's single request, plus Chicago's first attempt, plus every retry.
		// For example, a limit of 3 gives 5.
		assertEquals(1 + 1 + HeatMapActivity.MAX_NUM_POINTS_REQUEST_RETRIES, asked.get());
	}

	/** A town that has only a long name is named by it. */
	@Test
	public void geocoderLongNamesStandInForMissingShortOnes() throws Exception {
		// The locality has only long_name and the state has only short_name, so the expected text
		// mixes the two.
		GeoLocationFeed feed = new GeoLocationFeed("{\"results\":[{\"address_components\":["
				+ "{\"types\":[\"locality\",\"political\"],\"long_name\":\"Brooklyn\"},"
				+ "{\"types\":[\"administrative_area_level_1\"],\"short_name\":\"NY\"}]}]}");
		assertEquals("Brooklyn, NY", feed.getCityState());
	}

	@Test
	public void leavingTheMapStopsItsLocationUpdatesUntilItIsBack() {
		HeatMapActivity map = openMap();
		// While the map is in front, it holds exactly one location listener.
		assertEquals(1, shadowOf(mLocations).getLocationUpdateListeners().size());
		host.launch(AboutActivity.class);
		// Another activity in front removes the listener, and going back registers it again.
		assertTrue(shadowOf(mLocations).getLocationUpdateListeners().isEmpty());
		host.back(map);
		assertEquals(1, shadowOf(mLocations).getLocationUpdateListeners().size());
		locateAt(BROOKLYN_LAT, BROOKLYN_LON);
		// The first fix is enough: the map then drops its listener and keeps the position.
		assertTrue(shadowOf(mLocations).getLocationUpdateListeners().isEmpty());
		assertTrue(mapView(map).isUserLocationSet());
	}

	@Test
	public void locateMeShowsTheStarPinAndZoomsToIt() {
		HeatMapActivity map = openMap();
		HeatMapView view = mapView(map);
		host.clickText("Locate me");
		// The locating indicator stays shown until a fix arrives.
		assertTrue(map.findViewById(R.id.heatmap_locating_user).isShown());

		locateAt(BROOKLYN_LAT, BROOKLYN_LON);
		assertTrue(view.isUserLocationSet());
		assertFalse(map.findViewById(R.id.heatmap_locating_user).isShown());
		assertTrue(view.isFullyZoomedIn());
		// getLatitudeE6 is in microdegrees, so dividing by 1e6 compares degrees, here to within
		// 0.001.
		assertEquals(BROOKLYN_LAT, view.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(BROOKLYN_LON, view.getMapCenter().getLongitudeE6() / 1e6, 0.001);
		// These are the three New York users in view at full zoom.
		assertEquals(3, pins(view));
	}

	@Test
	public void locateMeWithTheProviderOffShowsTheNoLocationDialog() {
		// With GPS already off from setUp, this leaves no provider enabled.
		shadowOf(mLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HeatMapActivity map = openMap();
		host.clickText("Locate me");
		assertEquals(Host.app().getString(R.string.heatmap_no_location_title), title(dialog()));
		// No listener is registered when no provider can serve it.
		assertTrue(shadowOf(mLocations).getLocationUpdateListeners().isEmpty());
		assertFalse(mapView(map).isUserLocationSet());
	}

	@Test
	public void registeringSendsTheFormAndPutsTheUserOnTheMap() {
		HeatMapActivity map = openMap();
		host.clickText("Locate me");
		locateAt(BROOKLYN_LAT, BROOKLYN_LON);
		host.click(R.id.heatmap_btn_getcall);
		// The positive button of the get-call dialog makes the app start an intent. The test takes
		// that intent and launches RegisterActivity with it itself.
		host.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent intent = host.nextIntent();
		RegisterActivity register = host.launch(RegisterActivity.class, intent);
		// The form shows the geocoded town for the fix passed from the map.
		assertEquals("Brooklyn, NY", text(register, R.id.register_txt_location));

		fill(register, "Ada", "Lovell", "555 0100");
		host.click(R.id.register_btn_submit);
		Map<String, String> sent = sent();
		assertEquals("Ada", sent.get("first"));
		assertEquals("555 0100", sent.get("phone"));
		// The date is the one fill set, 15 January 1990, with the time fixed at noon.
		assertEquals("1990-01-15'T'12:00", sent.get("birth"));
		assertEquals("Brooklyn, NY", sent.get("city"));
		assertEquals("40.678", sent.get("lat"));
		assertEquals("-73.944", sent.get("long"));
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// Register was launched apart from the map, so its result is delivered to the map by hand
		// before the map resumes.
		shadowOf(map).receiveResult(intent, Activity.RESULT_OK, null);
		host.back(map);
		// Coming back with RESULT_OK shows the confirmation and swaps the footer from get-call to
		// waiting.
		assertEquals(Host.app().getString(R.string.heatmap_dialog_register_confirm_title), title(dialog()));
		assertTrue(map.findViewById(R.id.heatmap_footer_right_waitcall).isShown());
		assertFalse(map.findViewById(R.id.heatmap_footer_right_getcall).isShown());

		HeatMapActivity again = host.launch(HeatMapActivity.class);
		host.clickText("Locate me");
		locateAt(BROOKLYN_LAT, BROOKLYN_LON);
		// A new map instance shows one more pin than the three users earlier, because the
		// registered user is now on the map.
		assertEquals(4, pins(mapView(again)));
	}

	@Test
	public void registeringWithAnEmptyFieldAsksForEveryFieldAndSendsNothing() {
		// Turns tracking on, then opens the form directly with the coordinates as string extras,
		// without going through the map.
		LocationMonitor.setUserTrackingPreference(Host.app(), LocationMonitor.TRACK_106_NATION, true);
		Intent intent = new Intent(Host.app(), RegisterActivity.class)
				.putExtra(RegisterActivity.EXTRA_LATITUDE_STRING, "40.6782").putExtra(RegisterActivity.EXTRA_LONGITUDE_STRING, "-73.9442");
		RegisterActivity register = host.launch(RegisterActivity.class, intent);
		// In each form exactly one field is empty. Each one must bring up the missing-fields
		// dialog and keep the form open.
		String[][] forms = { { "", "Lovell", "555 0100" }, { "Ada", "", "555 0100" }, { "Ada", "Lovell", "" } };
		for (String[] form : forms) {
			fill(register, form[0], form[1], form[2]);
			host.click(R.id.register_btn_submit);
			assertEquals(Host.app().getString(R.string.register_missing_fields_title), title(dialog()));
			assertFalse(register.isFinishing());
		}
		// None of the attempts reached the insert, and the device is not marked registered.
		assertTrue(HeatMapEndpoints.sRegistered.isEmpty());
		assertFalse(RegisterActivity.isRegistered(Host.app()));
	}

	@Test
	public void resumePingsTheUpdateAtMostEveryFiveMinutesWithConsent() {
		String udid = Util.getUserId(Host.app());
		// Without tracking consent, resuming sends no ping and stores no time.
		host.launch(AboutActivity.class);
		assertNull(HeatMapEndpoints.sActive.get(udid));
		assertEquals(-1, lastPing());

		LocationMonitor.setUserTrackingPreference(Host.app(), LocationMonitor.TRACK_106_NATION, true);
		host.launch(AboutActivity.class);
		// The first resume with consent pings once.
		assertEquals(1, (int) HeatMapEndpoints.sActive.get(udid));
		// Four minutes is still inside the five-minute gap, so the next resume must leave the
		// stored time unchanged.
		rewind("RegistrationPrefs", "pref_last_active_pdate", 4 * 60 * 1000);
		long pinged = lastPing();
		host.launch(AboutActivity.class);
		assertEquals(pinged, lastPing());
		// Another minute makes the gap five minutes in all. now is read before the launch, so a
		// fresh ping's time is at least now.
		rewind("RegistrationPrefs", "pref_last_active_pdate", 60 * 1000);
		long now = new Date().getTime();
		host.launch(AboutActivity.class);
		assertTrue(lastPing() >= now);
	}

	@Test
	public void homeResendsTheLocationEveryTwentyMinutesGeocodingWhenMovedAMile() {
		LocationMonitor.setUserTrackingPreference(Host.app(), LocationMonitor.TRACK_106_NATION, true);
		lastKnown(BROOKLYN_LAT, BROOKLYN_LON);
		host.launch(HomeActivity.class);
		// Launching home sends the last known location straight away, with a geocoded town.
		assertEquals("Brooklyn, NY", sent().get("city"));
		assertEquals(1, HeatMapEndpoints.sGeocoded.size());

		LocationMonitor monitor = ((MainApplication) Host.app()).getLocationMonitor();
		// This is 0.009 degrees of latitude north, about 1 km, which is under a mile.
		lastKnown(40.6872, BROOKLYN_LON);
		monitor.tryToSendLocationToBET();
		host.idle();
		// Inside the twenty-minute interval nothing is resent.
		assertEquals("40.678", sent().get("lat"));
		// 20 minutes plus 1 ms puts the last update just past the interval.
		rewind("locationprefs", "last_update", 20 * 60 * 1000 + 1);
		monitor.tryToSendLocationToBET();
		host.idle();
		// The new latitude is sent, but the move of under a mile reuses the old town without
		// geocoding again.
		assertEquals("40.687", sent().get("lat"));
		assertEquals(1, HeatMapEndpoints.sGeocoded.size());

		// Manhattan is several kilometres from the Brooklyn point, more than a mile, so this
		// report triggers a second geocode.
		lastKnown(40.7128, -74.0060);
		rewind("locationprefs", "last_update", 20 * 60 * 1000 + 1);
		monitor.tryToSendLocationToBET();
		host.idle();
		assertEquals(2, HeatMapEndpoints.sGeocoded.size());
		assertEquals("New York, NY", sent().get("city"));
	}
}
