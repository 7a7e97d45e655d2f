/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay (com.google.android.maps): an overlay of
 * items, each drawn as the default marker at its projected point. The marker's bounds are
 * relative to that point (see boundCenterBottom), and a tap on a marker goes to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private Item mFocusedItem;
	private boolean mDrawFocusedItem = true;
	private final Point mScratch = new Point();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its bottom centre sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through size() and createItem().
	 */
	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
		mItems = items;
		if (mFocusedItem != null && !items.contains(mFocusedItem)) {
			mFocusedItem = null;
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public void setDrawFocusedItem(boolean drawFocusedItem) {
		mDrawFocusedItem = drawFocusedItem;
	}

	public void setFocus(Item item) {
		mFocusedItem = item;
	}

	/**
	 * Draws the markers in item order, the focused item last (on top) when it is to be drawn.
	 * The shadow pass draws nothing.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		for (Item item : mItems) {
			if (item != mFocusedItem) {
				drawMarker(canvas, projection, item);
			}
		}
		if (mFocusedItem != null && mDrawFocusedItem) {
			drawMarker(canvas, projection, mFocusedItem);
		}
	}

	private void drawMarker(Canvas canvas, Projection projection, Item item) {
		Point point = projection.toPixels(item.getPoint(), mScratch);
		canvas.save();
		canvas.translate(point.x, point.y);
		mDefaultMarker.draw(canvas);
		canvas.restore();
	}

	/**
	 * Hit-tests the markers, topmost first, and hands a hit to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Rect bounds = mDefaultMarker.getBounds();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Point point = projection.toPixels(mItems.get(i).getPoint(), mScratch);
			int dx = tap.x - point.x;
			int dy = tap.y - point.y;
			// edges included, so a tap on the point itself hits a bottom-anchored marker
			if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Called when the marker of item index is tapped: focuses the item.
	 */
	protected boolean onTap(int index) {
		setFocus(getItem(index));
		return true;
	}
}
