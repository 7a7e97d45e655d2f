/*
 * Stand-in for the Google Maps add-on's MapController (com.google.android.maps): moves and zooms
 * its MapView. There are no tiles to wait for, so every move lands at once.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Sets the zoom level, kept within 1 and 21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/**
	 * Lands on the point at once and posts the runnable to the view.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		mMapView.setCenter(point);
		if (runnable != null) {
			mMapView.post(runnable);
		}
	}

	/**
	 * Moves are not animated, so there is never one to stop.
	 */
	public void stopAnimation(boolean jumpToFinish) {
	}

	/**
	 * Zooms in one level, keeping the point under pixel (x, y) where it is. Returns false at the
	 * deepest level.
	 */
	public boolean zoomInFixing(int x, int y) {
		return mMapView.zoomFixing(mMapView.getZoomLevel() + 1, x, y);
	}

	/**
	 * Zooms out one level, keeping the point under pixel (x, y) where it is. Returns false at
	 * level 1.
	 */
	public boolean zoomOutFixing(int x, int y) {
		return mMapView.zoomFixing(mMapView.getZoomLevel() - 1, x, y);
	}
}
