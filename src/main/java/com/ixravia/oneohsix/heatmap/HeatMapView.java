/*
 * A MapView for the heat map that limits zooming to three levels chosen from the screen width and
 * keeps the centre near the continental United States. At the outermost level it shows a country
 * outline and overview points; at deeper levels it shows the individual points.
 * setOverlaysForZoomLevel swaps these layers after each zoom change and keeps the user-location
 * marker on top. The inner HeatMapTouchOverlay watches each touch: on release it snaps pinch and
 * double-tap zooms to an allowed level, and 200 ms later it resets the map if the centre has left
 * a fixed box while fully zoomed out. After touches and animations the view asks its
 * HeatMapListener for points covering the visible area, and code inside the class uses
 * super.getController() because getController returns null.
 */
package com.ixravia.oneohsix.heatmap;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ixravia.oneohsix.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * MapView for the heat map, limited to three fixed zoom levels.
 */
public class HeatMapView extends MapView {
    private static final String TAG = "HeatMapView";
    /**
     * Levels run from outermost to innermost and apply to screens at least 360 px wide.
     */
    public static final int ZOOM_LEVEL_1 = 5;
    public static final int ZOOM_LEVEL_2 = 9;
    public static final int ZOOM_LEVEL_3 = 13;
    /**
     * Small-screen set: the first two levels are one step further out and the third is unchanged,
     * giving 4, 8 and 13.
     */
    public static final int ZOOM_LEVEL_SM_1 = ZOOM_LEVEL_1 - 1;
    public static final int ZOOM_LEVEL_SM_2 = ZOOM_LEVEL_2- 1;
    public static final int ZOOM_LEVEL_SM_3 = ZOOM_LEVEL_3;
    /**
     * Coordinates are in microdegrees (E6), as GeoPoint uses them; 39100000 is 39.1 degrees.
     */
    public static final int CENTRAL_LAT = 39100000;
    public static final int CENTRAL_LON = -98000000;
    public static final int EAST_LAT = 39100000;
    public static final int EAST_LON = -85000000;
    public static final int WEST_LAT = 39100000;
    public static final int WEST_LON = -108000000;
    /**
     * Raw UTC offsets in milliseconds, compared against TimeZone.getRawOffset: -18000000 ms is -5
     * hours and -28800000 ms is -8 hours.
     */
    private static final int EAST_COAST = -18000000;
    private static final int WEST_COAST = -28800000;
    /**
     * True while the outline and overview overlays are showing and the points overlay is removed;
     * the touch overlay reads it too.
     */
    public boolean mShowingUSOverlay;
    /**
     * The three allowed zoom levels, fixed once at construction by calcZoomLevels.
     */
    private final int mZoomLevel1;
    private final int mZoomLevel2;
    private final int mZoomLevel3;
    private HeatMapPointsOverlay mPointsOverlay;
    private OverviewPointsOverlay mOverviewPointsOverlay;
    private UserLocationOverlay mUserLocationOverlay;
    private USOutlineOverlay mUnitedStatesOverlay;
    private Handler mHandler = new Handler();
    private GestureDetector mGestureDetector;
    /**
     * Non-null while a centerOnPixel animation is running; the enforce-location runnable keeps
     * waiting while it is set.
     */
    private Runnable mPanRunnable;
    private GeoPoint mPinchCenter;
    /**
     * Starting centre in E6, chosen from the time zone; resetMap always returns to this point.
     */
    private int mCenterLat;
    private int mCenterLon;
    private int mDownZoomLevel;
    private HeatMapListener mListener;
    private HeatMapTouchOverlay mTouchOverlay;

    public static interface HeatMapListener {
        /**
         * Indicate that the map would like new points to display.
         *
         * @param southLatE6
         * @param northLatE6
         * @param eastLonE6
         * @param westLonE6
         */
        void requestNewPoints(int southLatE6, int northLatE6, int eastLonE6,
                int westLonE6);
    }

    /**
     * @see MapView#MapView(Context, AttributeSet, int)
     */
    public HeatMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The levels must be known before init runs, because init calls resetMap, which zooms to
        // mZoomLevel1.
        int zoomLevels[] = new int[3];
        calcZoomLevels(context, zoomLevels);
        mZoomLevel1 = zoomLevels[0];
        mZoomLevel2 = zoomLevels[1];
        mZoomLevel3 = zoomLevels[2];

        init();
    }

    /**
     * @see MapView#MapView(Context, String)
     */
    public HeatMapView(Context context, String apiKey) {
        super(context, apiKey);
        int zoomLevels[] = new int[3];
        calcZoomLevels(context, zoomLevels);
        mZoomLevel1 = zoomLevels[0];
        mZoomLevel2 = zoomLevels[1];
        mZoomLevel3 = zoomLevels[2];
        init();
    }

    /**
     * @see MapView#MapView(Context, AttributeSet)
     */
    public HeatMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setListener(HeatMapListener listener) {
        mListener = listener;
    }

    /**
     * Width is the default display's width in pixels, read once at construction; for example 320
     * gives 4, 8, 13 and 480 gives 5, 9, 13.
     */
    private static void calcZoomLevels(Context context, int[] zoomLevels) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        if (width < 360) {
            // smaller screens use one zoom level less for the first two levels
            zoomLevels[0] = ZOOM_LEVEL_SM_1;
            zoomLevels[1] = ZOOM_LEVEL_SM_2;
            zoomLevels[2] = ZOOM_LEVEL_SM_3;
            return;
        }

        zoomLevels[0] = ZOOM_LEVEL_1;
        zoomLevels[1] = ZOOM_LEVEL_2;
        zoomLevels[2] = ZOOM_LEVEL_3;
    }

    private void init() {
        // With the built-in controls off, zoom changes come only from touches and this class's own
        // methods, which snap to the allowed levels.
        setBuiltInZoomControls(false);
        setCentralLocation();

        mOverviewPointsOverlay = new OverviewPointsOverlay();
        mUnitedStatesOverlay = new USOutlineOverlay();

        mPointsOverlay = new HeatMapPointsOverlay(getResources().getDrawable(
                R.drawable.heatmap_pin_orange));

        mUserLocationOverlay = new UserLocationOverlay(getResources()
                .getDrawable(R.drawable.heatmap_pin_star));

        List<Overlay> mapOverlays = getOverlays();

        // Added unconditionally, since a fresh instance cannot already be in the list, and it
        // lands first in the overlay list.
        mTouchOverlay = new HeatMapTouchOverlay();
        mapOverlays.add(mTouchOverlay);

        // The contains checks keep each overlay from being added to the list twice.
        if (!mapOverlays.contains(mUnitedStatesOverlay)) {
            mapOverlays.add(mUnitedStatesOverlay);
        }

        if (!mapOverlays.contains(mOverviewPointsOverlay)) {
            mapOverlays.add(mOverviewPointsOverlay);
        }

        if (!mapOverlays.contains(mPointsOverlay)) {
            mapOverlays.add(mPointsOverlay);
        }

        if (!mapOverlays.contains(mUserLocationOverlay)) {
            mapOverlays.add(mUserLocationOverlay);
        }

        // Leaves the map at the outermost level and the time-zone centre with the overview layers
        // set up, then pans to the user marker if one exists.
        resetMap();

    }

    private void setCentralLocation() {
        // by default we'll see the central (ish) united states
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int utcOffset = tz.getRawOffset();

        // Raw offsets leave out daylight saving, so only a standard offset of exactly -5 or -8
        // hours picks the east or west centre, and any other zone gets the central one.
        if (utcOffset == EAST_COAST) {
            mCenterLat = EAST_LAT;
            mCenterLon = EAST_LON;
        }
        else if (utcOffset == WEST_COAST) {
            mCenterLat = WEST_LAT;
            mCenterLon = WEST_LON;
        }
        else {
            mCenterLat = CENTRAL_LAT;
            mCenterLon = CENTRAL_LON;
        }
    }

    @Override
    public MapController getController() {
        // Every outside caller gets null plus a warning, so all controller use inside this class
        // goes through super.getController().
        Log.w(TAG, "don't call getController directly");
        return null;
    }

    public void setZoom(int zoomLevel) {
        // Sets the level directly with no snapping; the touch overlay uses this to pull back to
        // level 3 after zooming past it.
        super.getController().setZoom(zoomLevel);
        setOverlaysForZoomLevel(zoomLevel);
    }

    /**
     * Set up the overlays for a given zoom level
     *
     * @param zoomLevel
     */
    protected void setOverlaysForZoomLevel(int zoomLevel) {
        List<Overlay> overlays = getOverlays();

        // Only an exact match with mZoomLevel1 shows the overview layers; every other level,
        // including ones further out, takes the else branch.
        if (zoomLevel == mZoomLevel1) {
            // fully zoomed out: show the outline and overview points instead
            // of the individual points
            if (!mShowingUSOverlay) {
                Log.d(TAG, "adding overview overlay");
                if (!overlays.contains(mUnitedStatesOverlay)) {
                    overlays.add(mUnitedStatesOverlay);
                }
                if (!overlays.contains(mOverviewPointsOverlay)) {
                    overlays.add(mOverviewPointsOverlay);
                }

                if (overlays.contains(mPointsOverlay)) {
                    overlays.remove(mPointsOverlay);
                }
                mShowingUSOverlay = true;
                // The invalidate is posted, so the redraw runs on the view's thread after the
                // current call returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }
        else {
            if (mShowingUSOverlay) {
                Log.d(TAG, "remove overview overlay");
                if (overlays.contains(mUnitedStatesOverlay)) {
                    overlays.remove(mUnitedStatesOverlay);
                }
                if (overlays.contains(mOverviewPointsOverlay)) {
                    overlays.remove(mOverviewPointsOverlay);
                }
                mShowingUSOverlay = false;
            }

            HeatMapPointsOverlay pointsOverlay = mPointsOverlay;
            // The points overlay is in the list only while it holds items, so an empty one is
            // taken out.
            if (pointsOverlay.size() == 0) {
                if (overlays.contains(pointsOverlay)) {
                    overlays.remove(pointsOverlay);
                }
            }
            else {
                if (!overlays.contains(pointsOverlay)) {
                    overlays.add(pointsOverlay);
                }
            }
        }
        // keep the user location on top
        overlays.remove(mUserLocationOverlay);
        // Removing before adding moves the marker to the end of the list, and the remove is a
        // harmless no-op when it is absent.
        overlays.add(mUserLocationOverlay);

    }

    public void setOverviewPoints(ArrayList<OverviewPoint> result) {
        // A null or empty result keeps the previous overview items but still redraws.
        if (result == null || result.size() == 0) {
            // nothing to draw
        }
        else {
            Log.d(TAG, "adding overlay items: " + result.size());
            mOverviewPointsOverlay.clear();
            for (OverviewPoint point : result) {
                mOverviewPointsOverlay.addItem(point);
            }
        }
        postInvalidate();
    }

    public void setPoints(List<GeoPoint> result) {
        // A null or empty result leaves the current points and layers untouched and triggers no
        // redraw.
        if (result == null || result.size() == 0) {
            // nothing to draw
        }
        else {
            Log.d(TAG, "adding points: " + result.size());
            mPointsOverlay.clear();
            for (GeoPoint point : result) {
                mPointsOverlay.addItem(new OverlayItem(point, "", ""));
            }
            // Populating before the overlay update matters: setOverlaysForZoomLevel adds the
            // points overlay only when size() is non-zero.
            mPointsOverlay.doPopulate();

            // refresh the overlays for the newly populated group of points
            setOverlaysForZoomLevel(getZoomLevel());
        }
    }

    public void setUserLocation(GeoPoint point) {
        // Keeps at most one marker, replacing any earlier one before populating.
        if (mUserLocationOverlay.size() != 0) {
            mUserLocationOverlay.clear();
        }
        mUserLocationOverlay.addItem(new OverlayItem(point, "Your Location", ""));
        mUserLocationOverlay.doPopulate();
        invalidate();
    }

    public void centerOnUser(boolean zoomIn) {
        if (mUserLocationOverlay != null) {
            if (mUserLocationOverlay.size() > 0) {
                // Index 0 is the only marker, because setUserLocation keeps just one.
                OverlayItem userItem = mUserLocationOverlay.getItem(0);

                // Below level 3 with zoomIn set, it zooms around the marker, and that path later
                // centres the map and requests points; otherwise it pans to the marker and
                // requests points once the animation ends.
                if (zoomIn && getZoomLevel() != mZoomLevel3) {
                    zoomIn(userItem.getPoint(), getZoomLevel(), mZoomLevel3);
                }
                else {
                    super.getController().animateTo(userItem.getPoint(), new Runnable() {
                        @Override
                        public void run() {
                            requestNewPoints();
                        }
                    });
                }
            }
        }
    }

    public boolean isUserLocationSet() {
        return mUserLocationOverlay != null && mUserLocationOverlay.size() > 0;
    }

    /**
     * Clears the user location marker.
     */
    public void clearUserLocation() {
        mUserLocationOverlay.clear();
        mUserLocationOverlay.doPopulate();
        invalidate();
    }

    public void resetMap() {
        // The centre is set before the zoom, and the overlays are updated explicitly because the
        // controller's setZoom bypasses this class's setZoom.
        super.getController().setCenter(new GeoPoint(mCenterLat, mCenterLon));
        super.getController().setZoom(mZoomLevel1);

        // make sure the appropriate layers are showing
        setOverlaysForZoomLevel(mZoomLevel1);
        centerOnUser(false);
    }

    /**
     * Zooms out, keeping the center point the same
     */
    public void zoomOut() {
        // Passing the current level as the starting level makes a button press step one allowed
        // level from where the map is now.
        zoomOut(getWidth() / 2, getHeight() / 2, super.getZoomLevel());
    }

    /**
     * Zooms in, keeping the center point the same
     */
    public void zoomIn() {
        zoomIn(getWidth() / 2, getHeight() / 2, super.getZoomLevel());
    }

    /**
     * Snaps inward from startingZoomLevel, to level 2 when starting below it and to level 3
     * otherwise or when the map is already past level 2. Does nothing at level 3 or deeper.
     */
    private void zoomIn(int x, int y, int startingZoomLevel) {
        int currentZoomLevel = super.getZoomLevel();
        int targetZoomLevel = mZoomLevel3;
        // Clearing mPanRunnable lets a waiting enforceLocation run instead of rescheduling, and
        // stops an earlier centerOnPixel callback from matching.
        cancelRunnable();

        // Only acts while shallower than level 3. The target is the next level in from the start,
        // raised to level 3 if a pinch already went past it; for example, with 5, 9, 13 a pinch
        // from 5 to 7 goes to 9, and one from 5 to 10 goes to 13.
        if (currentZoomLevel < mZoomLevel3) {
            if (currentZoomLevel <= mZoomLevel1) {
                targetZoomLevel = mZoomLevel2;
            }
            targetZoomLevel = getNextZoomLevelIn(startingZoomLevel);
            if (currentZoomLevel > targetZoomLevel) {
                // a pinch already went past level 2
                targetZoomLevel = mZoomLevel3;
            }
            zoomIn(x, y, startingZoomLevel, targetZoomLevel);
        }
    }

    private void zoomIn(int x, int y, int startingZoomLevel, int finalZoomLevel) {
        // The overlays switch to the final level first; each zoomInFixing call zooms in one level
        // and keeps pixel (x, y) over the same map point.
        setOverlaysForZoomLevel(finalZoomLevel);

        while (super.getZoomLevel() < finalZoomLevel) {
            super.getController().zoomInFixing(x, y);
        }
    }

    private void zoomIn(GeoPoint geopoint, int startingZoomLevel, int finalZoomLevel) {
        setOverlaysForZoomLevel(finalZoomLevel);

        while (super.getZoomLevel() < finalZoomLevel) {
            // The pixel is recomputed on each step, because every zoom moves where the point falls
            // on screen.
            Point pixels = super.getProjection().toPixels(geopoint, null);

            try {
                super.getController().zoomInFixing(pixels.x, pixels.y);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "ignoring an exception thrown by Google Maps.");
            }
        }

        // center on the point after a short delay, then request new points
        postDelayed(new Runnable() {
            @Override
            public void run() {
                HeatMapView.super.getController().animateTo(geopoint, new Runnable() {
                    @Override
                    public void run() {
                        requestNewPoints();
                    }
                });
            }
        }, 100);
    }

    /**
     * Snaps outward: above level 2 the target is level 2, otherwise, or when the map is already
     * below level 2, level 1. Does nothing at level 1 or below.
     */
    private void zoomOut(int x, int y, int startingZoomLevel) {
        int currentZoomLevel = super.getZoomLevel();
        int targetZoomLevel = mZoomLevel2;
        cancelRunnable();

        // Only acts while deeper than level 1. The target is the next level out from the start,
        // dropped to level 1 if the pinch already went below it; for example, with 5, 9, 13 a
        // pinch from 13 out to 7 gives target 9, and since 7 < 9 the map goes to 5.
        if (currentZoomLevel > mZoomLevel1) {
            if (currentZoomLevel <= mZoomLevel2) {
                targetZoomLevel = mZoomLevel1;
            }

            targetZoomLevel = getPrevZoomLevelOut(startingZoomLevel);
            if (currentZoomLevel < targetZoomLevel) {
                // a pinch already went past level 2
                targetZoomLevel = mZoomLevel1;
            }

            Log.d(TAG, "targetZoomLevel: " + targetZoomLevel);
            Log.d(TAG, "Zoom level 1: " + mZoomLevel1);
            while (super.getZoomLevel() > targetZoomLevel) {
                Log.d(TAG, "before: " + super.getZoomLevel());
                // the last step is set directly instead of zooming around the point
                if (super.getZoomLevel() == targetZoomLevel + 1) {
                    super.getController().setZoom(targetZoomLevel);
                }
                else {
                    super.getController().zoomOutFixing(x, y);
                }
                Log.d(TAG, "after: " + super.getZoomLevel());
            }
            if (super.getZoomLevel() < mZoomLevel1) {
                // too far out - put back at the outermost level
                Log.d(TAG, "too far out a");
                super.getController().setZoom(mZoomLevel1);
            }

            // The overlays are updated only after 400 ms, once the zoom has settled, and the map
            // is pulled back to level 1 again if it ended up further out.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // put back at full zoom out if we went past it
                    if (HeatMapView.super.getZoomLevel() < mZoomLevel1) {
                        // too far out
                        Log.d(TAG, "too far out");
                        HeatMapView.super.getController().setZoom(mZoomLevel1);
                    }
                    setOverlaysForZoomLevel(HeatMapView.super.getZoomLevel());
                }
            }, 400);
        }
    }

    private int getNextZoomLevelIn(int startingZoomLevel) {
        // With 5, 9, 13: a start of 5 to 8 gives 9, and a start of 9 or deeper gives 13.
        if (startingZoomLevel >= mZoomLevel2) {
            return mZoomLevel3;
        }
        else {
            return mZoomLevel2;
        }
    }

    private int getPrevZoomLevelOut(int startingZoomLevel) {
        // With 5, 9, 13: a start of 10 to 13 gives 9, and a start of 9 or further out gives 5.
        if (startingZoomLevel > mZoomLevel2) {
            return mZoomLevel2;
        }
        else {
            return mZoomLevel1;
        }
    }

    public boolean isFullyZoomedIn() {
        // Uses >= so that a level past the third also counts as fully zoomed in.
        return getZoomLevel() >= mZoomLevel3;
    }

    public boolean isFullyZoomedOut() {
        // Uses <= so that a level past the first also counts as fully zoomed out.
        return getZoomLevel() <= mZoomLevel1;
    }

    /**
     * Centers the MapView on a specific pixel
     *
     * @param x
     * @param y
     */
    public void centerOnPixel(int x, int y) {
        // mPanRunnable marks a pan in progress, and enforceLocation waits while it is non-null.
        // The callback clears it only if no later call has replaced it.
        cancelRunnable();
        // The pixel is converted with the current projection before the animation starts to move
        // the map.
        GeoPoint targetGeoPoint = getProjection().fromPixels(x, y);

        mPanRunnable = new Runnable() {
            @Override
            public void run() {
                // The identity check makes a callback that has been replaced or cleared by a later
                // call leave the field alone.
                if (this == mPanRunnable) {
                    // clear it
                    mPanRunnable = null;
                }
            }
        };
        super.getController().animateTo(targetGeoPoint, mPanRunnable);
    }

    private void cancelRunnable() {
        // Stops no animation; it only drops the pan marker, so waiting callbacks no longer wait on
        // it.
        mPanRunnable = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // guard against errors thrown by Google Maps while handling touches
        boolean result = true;
        // If the base class throws OutOfMemoryError or NullPointerException, it is logged and the
        // event still counts as handled, since result stays true.
        try {
            result = super.onTouchEvent(event);
        } catch (OutOfMemoryError ex) {
            Log.w(TAG, "Memory low", ex);
            System.gc();
        } catch (NullPointerException ex) {
            Log.e(TAG, "null pointer exception", ex);
        }
        // Runs after every touch event, including each move, so listeners can get many requests
        // during one gesture.
        requestNewPoints();
        return result;
    }

    private void requestNewPoints() {
        // No points are requested at the outermost level or beyond, where overview points are
        // shown instead.
        if (getZoomLevel() <= mZoomLevel1 ) {
            // don't request for zoom level 1 or 0.
            return;
        }

        if (mListener == null) {
            return;
        }

        GeoPoint center = getMapCenter();
        int latSpan = getLatitudeSpan();
        int lonSpan = getLongitudeSpan();

        // past the second level, request a wider area
        if (getZoomLevel() > mZoomLevel2) {
            // At levels deeper than the second, the request covers ten times the visible span
            // around the same centre; a lat span of 200000 becomes 2000000, so the box is centre
            // ±1000000.
            latSpan = 10 * latSpan;
            lonSpan = 10 * lonSpan;
        }

        // Arguments follow the listener's order of south, north, east, west, with east = centre +
        // half span and west = centre - half span.
        mListener.requestNewPoints(center.getLatitudeE6() - latSpan / 2, center
                .getLatitudeE6()
                + latSpan / 2, center.getLongitudeE6() + lonSpan / 2, center
                .getLongitudeE6()
                - lonSpan / 2);
    }

    public boolean isZoomedIn() {
        return getZoomLevel() > mZoomLevel1;
    }

    /**
     * Receives the map's touch events before the base MapView handling continues. It records
     * whether a finger is down, the zoom level at ACTION_DOWN and the last two-finger positions.
     * On release it snaps the zoom and schedules a bounds check, and it turns a double tap into a
     * snap-in or a pan.
     */
    public class HeatMapTouchOverlay extends Overlay implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {
        private static final String TAG = "HeatMapTouchOverlay";
        /**
         * E6 box for the map centre, about 26.3 to 49 degrees north and -123 to -64 degrees
         * longitude.
         */
        static final int NORTH_EDGE_LAT = 49000000;
        static final int SOUTH_EDGE_LAT = 26300000;
        static final int EAST_EDGE_LONG = -64000000;
        static final int WEST_EDGE_LONG = -123000000;
        private GestureDetector mGestureDetector;
        private boolean mIsTouching;
        /**
         * Zoom level at ACTION_DOWN; on release it is compared with the current level to tell a
         * pinch in from a pinch out, and it becomes the starting level for the snap.
         */
        private int mZoomLevelOnDown;
        private Point scratchPoint = new Point();
        /**
         * The finger points are reset to -1 at each ACTION_DOWN; an x of -1 means no two-finger
         * event has occurred since.
         */
        private Point mFinger1 = new Point();
        private Point mFinger2 = new Point();
        /**
         * Keeps at most one enforce runnable pending.
         */
        private boolean isEnforceLocationScheduled;
        Runnable mEnforceLocationRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the check so that the reschedule below can post
                // again; the runnable keeps waiting in 200 ms steps while a finger is down or a
                // pan is running.
                isEnforceLocationScheduled = false;
                if (isTouching() || mPanRunnable != null) {
                    // re-schedule
                    scheduleEnforceLocation();
                }
                else {
                    enforceLocation();
                }
            }
        };

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            boolean result;
            // The raw action is compared whole, so a second finger's pointer-down or pointer-up
            // never matches; only the first finger down and the last finger up do.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mZoomLevelOnDown = mapView.getZoomLevel();
                mIsTouching = true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIsTouching = false;
                scheduleEnforceLocation();
            }

            rememberMultiTouchPoints(event);

            if (mGestureDetector == null) {
                // Created on the first event, because it needs the map's context.
                mGestureDetector = new GestureDetector(mapView.getContext(), this);
                mGestureDetector.setOnDoubleTapListener(this);
            }
            // Only onDoubleTapEvent reports an event as consumed, so only double-tap events skip
            // both the snap and the base handling; the branch below just hides the overview layers
            // once the zoom has left level 1.
            if (mGestureDetector.onTouchEvent(event) == false) {
                // not handled by the gesture detector
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The snap runs before the base class handles the release.
                    fixZoomLevelAfterTouch(mapView, event);
                }
                try {
                    result = super.onTouchEvent(event, mapView);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "touch exception", ex);
                    result = true;
                }
            }
            else {
                result = true;
                if (mShowingUSOverlay) {
                    if (mapView.getZoomLevel() > mZoomLevel1) {
                        setOverlaysForZoomLevel(mapView.getZoomLevel());
                    }
                }
            }
            return result;
        }

        private void rememberMultiTouchPoints(MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mFinger1.x = -1;
                mFinger1.y = -1;
                mFinger2.x = -1;
                mFinger2.y = -1;
            }
            int pointerCount = event.getPointerCount();

            // Only pointers 0 and 1 are read, and each event with two or more pointers overwrites
            // them, so after a pinch they hold the last two-finger positions.
            if (pointerCount > 1) {
                mFinger1.x = (int) event.getX(0);
                mFinger1.y = (int) event.getY(0);
                mFinger2.x = (int) event.getX(1);
                mFinger2.y = (int) event.getY(1);
            }
        }

        private void fixZoomLevelAfterTouch(MapView mapView, MotionEvent event) {
            int currentZoomLevel = mapView.getZoomLevel();
            Point point = getTouchUpEventCenter(event, scratchPoint);
            // Order of checks: past level 3 it goes to level 3, below level 1 it resets, deeper
            // than at down it snaps in, shallower it snaps out, and otherwise it only updates the
            // layers. For example, with 4, 8, 13 a pinch from 4 to 6 snaps to 8.
            if (currentZoomLevel > mZoomLevel3) {
                // too far in - put back in
                Log.d(TAG, "too far in");
                setZoom(mZoomLevel3);
            }
            else if (currentZoomLevel < mZoomLevel1) {
                // too far out
                Log.d(TAG, "too far out");
                resetMap();
            }
            else if (currentZoomLevel > mZoomLevelOnDown) {
                Log.d(TAG, "zoomin in");
                // zoomed in - snap to the next zoom level
                zoomIn(point.x, point.y, mZoomLevelOnDown);

            }
            else if (currentZoomLevel < mZoomLevelOnDown) {
                Log.d(TAG, "zoomin out");
                // zoomed out
                zoomOut(point.x, point.y, mZoomLevelOnDown);
            }
            else {
                setOverlaysForZoomLevel(currentZoomLevel);
            }
        }

        private void scheduleEnforceLocation() {
            Log.d(TAG, "scheduleEnforceLocation: " + isEnforceLocationScheduled);
            if (!isEnforceLocationScheduled) {
                // Posted on the outer view, so it runs on that view's thread 200 ms later.
                HeatMapView.this.postDelayed(mEnforceLocationRunnable, 200);
                isEnforceLocationScheduled = true;
            }
        }

        private boolean isTouching() {
            return mIsTouching;
        }

        private void enforceLocation() {
            GeoPoint center = HeatMapView.this.getMapCenter();

            // Any running animation is stopped, but the centre checked below was read before the
            // stop.
            HeatMapView.super.getController().stopAnimation(true);
            int centerLatE6 = center.getLatitudeE6();
            int centerLongE6 = center.getLongitudeE6();

            int latDiff = 0;
            int longDiff = 0;

            Log.d(TAG, "centerLat: " + centerLatE6);

            // Only whether the differences are non-zero is used below; for example, a centre
            // latitude of 50000000 gives a latDiff of -1000000.
            if (centerLatE6 > NORTH_EDGE_LAT) {
                latDiff = NORTH_EDGE_LAT - centerLatE6;
            }
            else if (centerLatE6 < SOUTH_EDGE_LAT) {
                latDiff = SOUTH_EDGE_LAT - centerLatE6;
            }

            if (centerLongE6 > EAST_EDGE_LONG) {
                longDiff = -(EAST_EDGE_LONG - centerLongE6);
            }
            else if (centerLongE6 < WEST_EDGE_LONG) {
                longDiff = WEST_EDGE_LONG - centerLongE6;
            }

            // Leaving the box is acted on only at the outermost level or beyond, where resetMap
            // recentres; deeper levels only log the event.
            if (latDiff != 0 || longDiff != 0) {
                // past the edges
                if (getZoomLevel() <= mZoomLevel1) {
                    // too far out
                    resetMap();
                }
                else {
                    Log.d(TAG, "adjusting location...");
                }
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // don't need
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            Log.d(TAG, "onDoubleTap!");

            // Only the second tap's ACTION_UP acts: at level 3 or deeper it pans to the tap, and
            // otherwise it snaps one allowed level in from the level recorded at that tap's
            // ACTION_DOWN.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // just on action up
                if (isFullyZoomedIn()) {
                    // already zoomed in, just center on the spot
                    centerOnPixel((int) event.getX(), (int) event.getY());
                }
                else {
                    zoomIn((int) event.getX(), (int) event.getY(), mZoomLevelOnDown);
                }
            }
            // Returning true for every double-tap event makes onTouchEvent skip the map's own
            // handling and the release snap for them.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        public Point getTouchUpEventCenter(MotionEvent event, Point recyclePoint) {
            // A supplied recyclePoint is filled and returned so no object is allocated per touch;
            // for example, fingers at (100,200) and (300,400) give (200,300).
            Point point = recyclePoint;

            if (point == null) {
                point = new Point();
            }

            // for multi-touch only
            if (mFinger1.x != -1 && mFinger2.x != -1) {
                Log.d(TAG, "multi touch");
                // midpoint between the two fingers
                point.x = (mFinger1.x + mFinger2.x) / 2;
                point.y = (mFinger1.y + mFinger2.y) / 2;
            }
            else {
                Log.d(TAG, "single touch");
                point.x = (int) event.getX();
                point.y = (int) event.getY();
            }
            return point;
        }

    }
}
