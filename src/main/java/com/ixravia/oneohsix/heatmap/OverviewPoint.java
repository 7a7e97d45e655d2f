/*
 * Represents one heatmap point: a map position in microdegrees, two float values and a user count,
 * either parsed from text or built directly; the overlays read its GeoPoint copy and its count.
 */
package com.ixravia.oneohsix.heatmap;

import com.google.android.maps.GeoPoint;

public class OverviewPoint extends GeoPoint {
	private float mValueA;
	private float mValueB;
	private int mNumUsers;
	private GeoPoint mGeoPoint;
	
	public OverviewPoint(int latitudeE6, int longitudeE6, float valueA, float valueB, int numUsers) {
		super(latitudeE6, longitudeE6);
		
		mValueA = valueA;
		mValueB = valueB;
		mNumUsers = numUsers;
		mGeoPoint = new GeoPoint(latitudeE6, longitudeE6);		
	}
	
	/**
	 * Needs exactly five colon-separated fields or it throws; degrees are scaled by 1E6 and
	 * truncated, so "40.5" becomes 40500000.
	 */
	public static OverviewPoint parseHeatmapPoint(String string) {
		String [] items = string.split(":");

		if (items.length != 5) {
			throw new RuntimeException("failed to parse HeatmapPoint");
		}

		float lat = Float.parseFloat(items[0]);
		float lon = Float.parseFloat(items[1]);
		float a = Float.parseFloat(items[2]);
		float b = Float.parseFloat(items[3]);
		int numUsers = Integer.parseInt(items[4]);

		return new OverviewPoint((int) (lat * 1E6), (int) (lon * 1E6), a, b, numUsers);
	}

	/**
	 * @return the GeoPoint
	 */
	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}
	
	public int getNumUsers() {
		return mNumUsers;
	}
}
