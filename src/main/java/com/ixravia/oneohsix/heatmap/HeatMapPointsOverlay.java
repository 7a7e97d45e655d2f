/*
 * An ItemizedOverlay whose items live in an ArrayList: callers add them with addItem and then call
 * doPopulate, and the base class reads the list through size and createItem. It never takes focus,
 * treats every tap as handled and draws without a shadow.
 */
package com.ixravia.oneohsix.heatmap;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Overlay that draws the heat map points.
 */
public class HeatMapPointsOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Items are kept in the order they were added, and the base class addresses them by that
     * index.
     */
    private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();

    public HeatMapPointsOverlay(Drawable defaultMarker) {
        // boundCenterBottom anchors each marker so that the bottom centre of the image sits on the
        // item's point.
        super(boundCenterBottom(defaultMarker));
        setDrawFocusedItem(false);
    }

    public void addItem(OverlayItem overlay) {
        mOverlayItems.add(overlay);
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlayItems.get(i);
    }

    @Override
    public int size() {
        return mOverlayItems.size();
    }

    /**
     * Must follow any addItem or clear calls, because the base class reads the list through size
     * and createItem only when populate runs.
     */
    public void doPopulate() {
        populate();
    }

    public void clear() {
        // Only empties the list, so a doPopulate is still needed before the base class stops
        // showing the old items.
        mOverlayItems.clear();
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        // Reports every tap as handled without acting on it.
        return true;
    }

    @Override
    public void setFocus(OverlayItem item) {
        // ignore this so there isn't a focusable item.
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // always draw without the shadow
        super.draw(canvas, mapView, false);
    }

}
