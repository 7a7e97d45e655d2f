package com.ixravia.oneohsix.photos;

import com.ixravia.oneohsix.ui.GalleryAdapter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo of a feed: its thumbnail ("tURL", may be absent) and its full image ("iURL",
 * required).
 */
public class PhotoFeedItem implements Serializable, GalleryAdapter.GalleryItem {
	private static final long serialVersionUID = 2364919460523305571L;

	private static final String FEED_TURL = "tURL";
	private static final String FEED_IURL = "iURL";

	public String tUrl;
	public String iUrl;

	public PhotoFeedItem(JSONObject obj) throws JSONException {
		tUrl = obj.optString(FEED_TURL);
		iUrl = obj.getString(FEED_IURL);
	}

	@Override
	public String getThumbnailUrl() {
		return tUrl;
	}

	@Override
	public String getFullImageUrl() {
		return iUrl;
	}
}
