/*
 * Parses a search result whose "results" array holds one object per tweet into Tweet objects,
 * taking the author only from the first entry. getUser returns that first tweet's user, or null
 * when there are no tweets. A feed without a "results" key gives an empty list rather than an
 * error.
 */
package com.ixravia.oneohsix.artist;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistTwitterFeed extends BaseFeed {
	public static final long CACHE_LIFETIME = 10000;

	/**
	 * Expects the weekday, day, month name, year, time and a numeric zone offset, with English
	 * names whatever the phone's language.
	 */
	protected static final String TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private static final String FEED_RESULTS = "results";
	/**
	 * Created once when the class loads and shared by every Tweet constructor.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);

	public List<Tweet> tweets;

	public ArtistTwitterFeed(String json) throws JSONException, ParseException {
		tweets = new ArrayList<Tweet>();
		JSONObject feed = new JSONObject(json);
		if (feed.has(FEED_RESULTS)) {
			JSONArray array = feed.getJSONArray(FEED_RESULTS);
			for (int i = 0; i < array.length(); i++) {
				// (i == 0) makes only the first tweet parse a user; later tweets keep user null.
				tweets.add(new Tweet(array.getJSONObject(i), (i == 0)));
			}
		}
	}

	public User getUser() {
		if (tweets != null && tweets.size() > 0) {
			return tweets.get(0).user;
		}
		return null;
	}

	public static class User {
		private static final String FEED_PROFILE_IMAGE_URL = "profile_image_url";
		private static final String FEED_SCREEN_NAME = "from_user";

		public String profileImageUrl;
		public String screenName;

		public User(JSONObject obj) throws JSONException {
			profileImageUrl = obj.getString(FEED_PROFILE_IMAGE_URL);
			screenName = obj.getString(FEED_SCREEN_NAME);
		}
	}

	public static class Tweet {
		private static final String FEED_TEXT = "text";
		private static final String FEED_CREATED_AT = "created_at";

		public String text;
		public Date createdAt;
		public User user;

		public Tweet(JSONObject obj, boolean parseUser) throws JSONException, ParseException {
			text = obj.getString(FEED_TEXT);
			// A created_at value that does not match TIME_FORMAT throws ParseException and ends
			// the whole feed parse.
			createdAt = sDateFormat.parse(obj.getString(FEED_CREATED_AT));
			if (parseUser) {
				// The user fields are read from the tweet object itself, not from a nested object.
				user = new User(obj);
			}
		}

		/**
		 * Blank placeholder tweet with empty text and no date or user.
		 */
		public Tweet() {
			text = "";
			createdAt = null;
			user = null;
		}
	}
}
