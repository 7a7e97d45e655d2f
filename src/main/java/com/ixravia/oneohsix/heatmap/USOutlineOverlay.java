package com.ixravia.oneohsix.heatmap;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.ixravia.oneohsix.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Overlay drawing the outline of the contiguous United States over its projected box, the box
 * HeatMapView keeps the map in (26.3 to 49.0 degrees north, 64 to 123 degrees west).
 */
public class USOutlineOverlay extends Overlay {
	private static final GeoPoint NORTH_WEST = new GeoPoint(49000000, -123000000);
	private static final GeoPoint SOUTH_EAST = new GeoPoint(26300000, -64000000);

	/**
	 * Loaded on the first draw, from the map view's resources.
	 */
	private Drawable mOutline;
	private Point mNorthWest = new Point();
	private Point mSouthEast = new Point();

	public USOutlineOverlay() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mOutline == null) {
			mOutline = mapView.getResources().getDrawable(R.drawable.heatmap_us_outline);
		}
		mapView.getProjection().toPixels(NORTH_WEST, mNorthWest);
		mapView.getProjection().toPixels(SOUTH_EAST, mSouthEast);
		mOutline.setBounds(mNorthWest.x, mNorthWest.y, mSouthEast.x, mSouthEast.y);
		mOutline.draw(canvas);
	}
}
