/*
 * Draws each collected heatmap point as a small filled circle on a map, coloured by its user
 * count. Callers fill the point list with addItem or empty it with clear. Each draw pass projects
 * every point to screen pixels and picks one of six paints, which are created on first use.
 */
package com.ixravia.oneohsix.heatmap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

/**
 * Overlay displayed on the Heatmap overview map to represent regional user data
 */
public class OverviewPointsOverlay extends Overlay {
	private static final String TAG = "OverviewPointsOverlay";

	private Paint mPaint1, mPaint2, mPaint3, mPaint4, mPaint5, mPaint6;
	private static final float POINT_RADIUS = 1.4f;
	private static final int COLOR1 = Color.rgb(208, 175, 220);
	private static final int COLOR2 = Color.rgb(221, 197, 215);
	private static final int COLOR3 = Color.rgb(239, 227, 208);
	private static final int COLOR4 = Color.rgb(237, 219, 172);
	private static final int COLOR5 = Color.rgb(255, 193,   0);
	private static final int COLOR6 = Color.rgb(255, 164,   0);
	
	
	/**
	 * Points are drawn in insertion order, so later points paint over earlier ones.
	 */
	ArrayList<OverviewPoint> mPoints = new ArrayList<OverviewPoint>();

	public OverviewPointsOverlay() {
	}

	public void clear() {
		mPoints.clear();
	}

	public void addItem(OverviewPoint item) {
		mPoints.add(item);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// One Point is reused for every projection in this pass, because toPixels fills and
		// returns the object it is given.
		Point scratch = new Point();

		for (OverviewPoint point : mPoints) {
			scratch = mapView.getProjection().toPixels(point.getGeoPoint(), scratch);
			Paint p = getPaintForPoint(point);
			canvas.drawCircle(scratch.x, scratch.y, POINT_RADIUS, p);
		}
	}

	/**
	 * Counts below 1 take the first colour, 1 to 4 each get their own, and 5 or more share the
	 * last; a count of 3, for example, fails the first three tests and uses the fourth paint.
	 */
	private Paint getPaintForPoint(OverviewPoint point) {
		if (mPaint1 == null) {
			initPaints();
		}
		
		int numUsers = point.getNumUsers();
		
		if (numUsers < 1) {
			return mPaint1;
		}
		else if (numUsers < 2) {
			return mPaint2;
		}
		else if (numUsers < 3) {
			return mPaint3;
		}
		else if (numUsers < 4) {
			return mPaint4;
		}
		else if (numUsers < 5) {
			return mPaint5;
		}
		else {
			return mPaint6;
		}
	}

	private void initPaints() {
		mPaint1 = new Paint();
		mPaint1.setAntiAlias(true);
		mPaint1.setDither(true);
		mPaint1.setColor(COLOR1);
		
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setDither(true);
		mPaint2.setColor(COLOR2);
		
		mPaint3 = new Paint();
		mPaint3.setAntiAlias(true);
		mPaint3.setDither(true);
		mPaint3.setColor(COLOR3);
		
		mPaint4 = new Paint();
		mPaint4.setAntiAlias(true);
		mPaint4.setDither(true);
		mPaint4.setColor(COLOR4);
		
		mPaint5 = new Paint();
		mPaint5.setAntiAlias(true);
		mPaint5.setDither(true);
		mPaint5.setColor(COLOR5);
		
		mPaint6 = new Paint();
		mPaint6.setAntiAlias(true);
		mPaint6.setDither(true);
		mPaint6.setColor(COLOR6);
	}
}
