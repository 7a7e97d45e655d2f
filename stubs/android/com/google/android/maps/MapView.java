/*
 * Stand-in for the Google Maps add-on's MapView (com.google.android.maps), which is not to be had.
 * It draws no tiles: only its overlays, in list order, over a Web-Mercator map of 256-pixel tiles
 * at zoom levels 1 to 21. Touches go to the overlays first (last overlay first); those
 * none of them takes pan the map with one finger, zoom it with two, and a tap goes to the
 * overlays' onTap (last overlay first).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 21;
	private static final int TILE_SIZE = 256;

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_TAP = 1;
	private static final int TOUCH_PAN = 2;
	private static final int TOUCH_PINCH = 3;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();
	/**
	 * The centre in Mercator units: 0 to 1 from longitude -180 to 180 and from the north edge to
	 * the south edge of the world.
	 */
	private double mCenterX = 0.5;
	private double mCenterY = 0.5;
	private int mZoomLevel = MIN_ZOOM_LEVEL;

	private int mTouchMode = TOUCH_NONE;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private double mPinchSpacing;
	private int mPinchZoomLevel;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * The stand-in has no built-in zoom controls to show.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(toLatitudeE6(mCenterY), toLongitudeE6(mCenterX));
	}

	/**
	 * Microdegrees from the top edge of the view to its bottom edge.
	 */
	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6()
				- mProjection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/**
	 * Microdegrees from the left edge of the view to its right edge.
	 */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / worldSize() * 360 * 1e6);
	}

	void setCenter(GeoPoint point) {
		mCenterX = toMercatorX(point.getLongitudeE6());
		mCenterY = toMercatorY(point.getLatitudeE6());
		invalidate();
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	/**
	 * Sets the zoom level, keeping the point under pixel (x, y) where it is. Returns false when
	 * the level does not change.
	 */
	boolean zoomFixing(int zoomLevel, float x, float y) {
		double fixedX = mCenterX + (x - getWidth() / 2.0) / worldSize();
		double fixedY = mCenterY + (y - getHeight() / 2.0) / worldSize();
		int oldZoomLevel = mZoomLevel;
		if (setZoomLevel(zoomLevel) == oldZoomLevel) {
			return false;
		}
		mCenterX = fixedX - (x - getWidth() / 2.0) / worldSize();
		mCenterY = fixedY - (y - getHeight() / 2.0) / worldSize();
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A copy, as overlays may change the list while they handle the event.
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				mTouchMode = TOUCH_NONE;
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchMode = TOUCH_TAP;
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mTouchMode = TOUCH_PINCH;
				mPinchSpacing = spacing(event);
				mPinchZoomLevel = mZoomLevel;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == TOUCH_PINCH && event.getPointerCount() >= 2 && mPinchSpacing > 0) {
				// each doubling of the fingers' spacing is one level
				double levels = Math.log(spacing(event) / mPinchSpacing) / Math.log(2);
				zoomFixing(mPinchZoomLevel + (int) Math.round(levels),
						(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			}
			else if (mTouchMode == TOUCH_TAP) {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop) {
					mTouchMode = TOUCH_PAN;
				}
			}
			else if (mTouchMode == TOUCH_PAN) {
				mCenterX -= (x - mLastX) / worldSize();
				mCenterY -= (y - mLastY) / worldSize();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mTouchMode = TOUCH_NONE;
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchMode == TOUCH_TAP) {
				GeoPoint point = mProjection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			mTouchMode = TOUCH_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchMode = TOUCH_NONE;
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	private static double spacing(MotionEvent event) {
		return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/**
	 * Width of the whole world in pixels at the current level.
	 */
	private double worldSize() {
		return (double) TILE_SIZE * (1 << mZoomLevel);
	}

	private static double toMercatorX(int longitudeE6) {
		return (longitudeE6 / 1e6 + 180) / 360;
	}

	private static double toMercatorY(int latitudeE6) {
		double lat = Math.toRadians(latitudeE6 / 1e6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	private static int toLongitudeE6(double x) {
		return (int) Math.round((x * 360 - 180) * 1e6);
	}

	private static int toLatitudeE6(double y) {
		return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))) * 1e6);
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round((toMercatorX(in.getLongitudeE6()) - mCenterX) * worldSize()
					+ getWidth() / 2.0);
			out.y = (int) Math.round((toMercatorY(in.getLatitudeE6()) - mCenterY) * worldSize()
					+ getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double mercatorX = mCenterX + (x - getWidth() / 2.0) / worldSize();
			double mercatorY = mCenterY + (y - getHeight() / 2.0) / worldSize();
			return new GeoPoint(toLatitudeE6(mercatorY), toLongitudeE6(mercatorX));
		}
	}
}
