/*
 * Shows user location markers as pins anchored at their bottom centre, backed by a plain list.
 * Callers add items and then call doPopulate, so that the base ItemizedOverlay reads size and
 * createItem; the base class sees list changes only after populate runs.
 */
package com.ixravia.oneohsix.heatmap;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class UserLocationOverlay extends ItemizedOverlay<OverlayItem> {
    ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

    public UserLocationOverlay(Drawable pin) {
        super(boundCenterBottom(pin));

        setDrawFocusedItem(false);
    }

    public void addItem(OverlayItem item) {
        mItems.add(item);
    }

    @Override protected OverlayItem createItem(int i) {
        return mItems.get(i);
    }

    @Override public int size() {
        return mItems.size();
    }

    public void doPopulate() {
        populate();
    }

    public void clear() {
        mItems.clear();
    }

    @Override public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // With no items, touches pass straight through without reaching the base class.
        if (mItems.size() == 0) {
            return false;
        }

        return super.onTouchEvent(event, mapView);
    }

    /**
     * Taps are always consumed and setFocus does nothing, so no marker ever becomes focused.
     */
    @Override public boolean onTap(GeoPoint p, MapView mapView) {
        return true;
    }

    @Override public void setFocus(OverlayItem item) {
    }

    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Always passes false for shadow, so the pins are never drawn with a shadow.
        super.draw(canvas, mapView, false);
    }
}
