package com.ixravia.oneohsix.twitter;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a BET Twitter feed's "results" array (the Twitter search shape). The service reuses
 * one instance for a whole feed, so each parse overwrites every field.
 */
public class BetTweet {

	/**
	 * created_at as the search feed writes it, e.g. "Tue, 12 Jun 2012 18:30:00 +0000".
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	public long id;
	public String text;
	public String fromUser;
	public String profileImageUrl;
	public int type;
	/** created_at in epoch milliseconds */
	public long date;

	public void parse(int feedType, JSONObject item) throws JSONException, ParseException {
		id = item.getLong("id");
		text = item.getString("text");
		fromUser = item.getString("from_user");
		profileImageUrl = item.getString("profile_image_url");
		type = feedType;
		date = mDateFormat.parse(item.getString("created_at")).getTime();
	}

	/**
	 * A new row for the provider's tweets table.
	 */
	public ContentValues getSqlCv() {
		ContentValues cv = new ContentValues();
		cv.put(BetTwitterProvider.Tweets._ID, id);
		cv.put(BetTwitterProvider.Tweets.TEXT, text);
		cv.put(BetTwitterProvider.Tweets.FROM_USER, fromUser);
		cv.put(BetTwitterProvider.Tweets.PROFILE_IMAGE_URL, profileImageUrl);
		cv.put(BetTwitterProvider.Tweets.TYPE, type);
		cv.put(BetTwitterProvider.Tweets.DATE, date);
		return cv;
	}
}
