/*
 * Stand-in for the Google Maps add-on's Projection (com.google.android.maps): converts between
 * points and the map view's pixels. MapView implements it with a Web-Mercator projection.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/**
	 * Fills out (or a new Point when out is null) with the pixel of the point and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
