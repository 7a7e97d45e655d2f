/*
 * Turns the featured-artists JSON into a timestamp and a list of Profile entries. Each entry holds
 * an artist name, an artist feed URL and one image URL that serves as both thumbnail and full
 * image. The constructor throws on malformed JSON, a missing key or an unparsable timestamp, so a
 * caller gets either a whole feed or none. Entries without a feed URL or image URL are dropped
 * during parsing, and the feed and its profiles are Serializable so an activity can keep them in
 * saved state.
 */
package com.ixravia.oneohsix.artist;

import android.text.TextUtils;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.ui.GalleryAdapter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedArtistsFeed extends BaseFeed implements Serializable {

	/**
	 * Not a static class, so each Profile refers to its enclosing feed, and serializing a Profile
	 * serializes that feed too.
	 */
	public class Profile implements Serializable, GalleryAdapter.GalleryItem {
		
		private static final long serialVersionUID = 4060426579342085920L;
		
		private static final String FEED_ARTIST = "artist"; 
		private static final String FEED_FURL = "fURL";
		private static final String FEED_IURL = "iURL";
		
		private String artist;
		private String fUrl;
		private String iUrl;

		/**
		 * getString throws JSONException for a missing key, which aborts the whole feed parse
		 * rather than skipping this entry.
		 */
		public Profile(JSONObject obj) throws JSONException {
			
			this.artist = obj.getString(FEED_ARTIST);
			this.fUrl = obj.getString(FEED_FURL);
			this.iUrl = obj.getString(FEED_IURL);
		}

		public String getArtistName() {
			return new String(artist);
		}

		public String getImageUrl() {
			return new String(iUrl);
		}

		public String getArtistFeedUrl() {
			return new String(fUrl);
		}

		@Override
		public String getFullImageUrl() {
			// Full image and thumbnail are the same iURL.
			return getImageUrl();
		}

		@Override
		public String getThumbnailUrl() {
			return getImageUrl();
		}
	}

	private static final String FEED_TIMESTAMP = "ts";
	private static final String FEED_PROFILES = "profiles";

	private static final String TAG = "FeaturedArtistsFeed";

	private static final long serialVersionUID = -6744902155606193522L;

	public Date timestamp;
	public List<Profile> profiles;

	public FeaturedArtistsFeed(String feedData) throws JSONException, ParseException {
		JSONObject object = new JSONObject(feedData);
		// parseDateString may throw ParseException, which propagates out of the constructor.
		timestamp = parseDateString(object.getString(FEED_TIMESTAMP));
		profiles = new ArrayList<Profile>();

		JSONArray array = object.getJSONArray(FEED_PROFILES);

		for (int i = 0; i < array.length(); i++) {
			Profile profile = new Profile(array.getJSONObject(i));

			// A missing image is logged on its own before the filter below, so such an entry
			// produces two warnings.
			if (TextUtils.isEmpty(profile.iUrl)) {
				Log.w(TAG, "feed did not contain image for: " + profile.artist);
			}

			// profiles without a feed URL or an image URL are left out of the list
			if (TextUtils.isEmpty(profile.fUrl) || TextUtils.isEmpty(profile.iUrl)) {
				Log.w(TAG, "not displaying artist profile: " + profile.artist);
			} else {
				profiles.add(profile);
			}
		}
	}

}
