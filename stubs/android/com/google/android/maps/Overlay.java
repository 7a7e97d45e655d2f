/*
 * Stand-in for the Google Maps add-on's Overlay (com.google.android.maps): something drawn over
 * the map. MapView draws its overlays in list order and passes them touches and taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the overlay handled the event; later overlays and the map then do not
	 * see it.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Returns true when the overlay handled the tap at point p.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
