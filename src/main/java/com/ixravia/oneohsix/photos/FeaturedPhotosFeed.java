/*
 * Parses the featured-photos JSON into a timestamp and a list of galleries, each with two image
 * URLs, a rotation, a view rectangle and its photo items. A gallery whose parse throws is logged
 * and skipped, while a missing or invalid "ts" or "galleries" entry makes the whole constructor
 * throw. Both classes are Serializable so that a FeaturedGallery can travel in an Intent extra.
 */
package com.ixravia.oneohsix.photos;

import android.text.TextUtils;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedPhotosFeed extends BaseFeed implements Serializable {
	
	/**
	 * 1 × 30 × 60 × 1000 = 1,800,000 ms.
	 */
	public static final long CACHE_LIFETIME = 1 * 30 * 60 * 1000;
	
	private static final long serialVersionUID = -6781131469614211537L;

	private static final String TAG = "FeaturedPhotosFeed";
	
	private static final String FEED_TIMESTAMP = "ts";
	private static final String FEED_GALLERIES = "galleries";

	public Date timestamp;
	public List<FeaturedGallery> galleries;

	public FeaturedPhotosFeed(String jsonFeed) throws JSONException, ParseException, NumberFormatException {
		JSONObject root = new JSONObject(jsonFeed);
		
		timestamp = parseDateString(root.getString(FEED_TIMESTAMP));
			
		galleries = new ArrayList<FeaturedGallery>();
		
		JSONArray jsongalleries = root.getJSONArray(FEED_GALLERIES);
		// Galleries are kept in feed order, and any that fail to parse are left out, so list
		// indexes may not match the JSON indexes.
		for (int i = 0; i < jsongalleries.length(); i++) {
			FeaturedGallery gal = null;
			try {
				gal = new FeaturedGallery(jsongalleries.getJSONObject(i));
			} catch (Exception e) {
				Log.w(TAG, "parse error. skipping gallery");
			}
			if (gal != null) {
				galleries.add(gal);
			}
		}
	}
        
    /**
     * Read by FeaturedGallery, which is an inner class and can therefore see this instance field.
     */
    public boolean sForceJpg = false;
    
	class FeaturedGallery implements Serializable {
		private static final long serialVersionUID = -6301043313704577855L;
		
		private static final String FEED_WHEEL_IMAGE = "wheel_image";
		private static final String FEED_SELECT_IMAGE = "select_image";
		private static final String FEED_VIEW_ROT = "view_rot";
		private static final String FEED_VIEW_RECT = "view_rect";
		private static final String FEED_PHOTOS = "photos";
			
		public String wheelImage;
		public String selectImage;
		public double viewRot;
		public int viewRectL;
		public int viewRectT;
		public int viewRectR;
		public int viewRectB;
		
		public ArrayList<PhotoFeedItem> photos;
		
		public FeaturedGallery(JSONObject jsonGallery) throws JSONException, NumberFormatException {
			wheelImage = jsonGallery.getString(FEED_WHEEL_IMAGE);
        	// Removes the five-character ".dpng" suffix and appends ".djpg", so "a.dpng" becomes
        	// "a.djpg", but only when sForceJpg is set.
        	if (sForceJpg && wheelImage.endsWith(".dpng")) {
        		wheelImage = wheelImage.substring(0, wheelImage.length() - 5) + ".djpg";
        		Log.d(TAG, "using jpg: " + wheelImage);
        	}
        		
			selectImage = jsonGallery.getString(FEED_SELECT_IMAGE);
        	if (sForceJpg && selectImage.endsWith(".dpng")) {
        		selectImage = selectImage.substring(0, selectImage.length() - 5) + ".djpg";
        		Log.d(TAG, "using jpg: " + selectImage);
        	}
        		
			viewRot = jsonGallery.getDouble(FEED_VIEW_ROT);
			
			// "left, top, width, height"; stored as left/top/right/bottom
			String[] strRectSplit = jsonGallery.getString(FEED_VIEW_RECT).split(",");
			// For "10, 20, 100, 50" this gives L=10, T=20, R=110 and B=70; any other number of
			// parts leaves all four values at 0.
			if (strRectSplit.length == 4) {
				viewRectL = Integer.parseInt(strRectSplit[0].trim());
				viewRectT = Integer.parseInt(strRectSplit[1].trim());
				viewRectR = viewRectL + Integer.parseInt(strRectSplit[2].trim());
				viewRectB = viewRectT + Integer.parseInt(strRectSplit[3].trim());
			}
			
			photos = new ArrayList<PhotoFeedItem>();
			
			JSONArray jsonPhotos = jsonGallery.getJSONArray(FEED_PHOTOS);
			for (int i = 0; i < jsonPhotos.length(); i++) {
				PhotoFeedItem item = new PhotoFeedItem(jsonPhotos.getJSONObject(i));
				// Photo items with an empty tUrl are dropped.
				if (item != null && !TextUtils.isEmpty(item.tUrl)) {
					photos.add(new PhotoFeedItem(jsonPhotos.getJSONObject(i)));
				}
			}
		}  
	};
};
