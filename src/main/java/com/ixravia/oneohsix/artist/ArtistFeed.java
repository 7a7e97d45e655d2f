/*
 * Parses one artist's JSON feed into public fields: a timestamp, name, Twitter handle, bio, two
 * URLs, and lists of articles, photos and videos. Every key is read with getString or
 * getJSONArray, so a missing key or a rejected date throws out of the constructor and no partial
 * feed is returned. Articles and videos are built by the nested classes below, and photos reuse
 * PhotoFeedItem. The activities in this package build it from cached feed text and read its fields
 * directly.
 */
package com.ixravia.oneohsix.artist;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.photos.PhotoFeedItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistFeed extends BaseFeed {
	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	public static final long CACHE_LIFETIME = 30 * 60 * 1000;

	private static final String FEED_TIMESTAMP = "ts";
	private static final String FEED_ARTIST = "artist";
	private static final String FEED_TWITTER = "twitter";
	private static final String FEED_BIO = "bio";
	private static final String FEED_MURL = "mURL";
	private static final String FEED_TURL = "tURL";
	private static final String FEED_ARTICLES = "articles";
	private static final String FEED_PHOTOS = "photos";
	private static final String FEED_VIDEOS = "videos";

	public Date timestamp;
	public String artist;
	public String twitter;
	public String bio;
	public String mUrl;
	public String tUrl;
	public List<ArticleFeedItem> articles;
	public ArrayList<PhotoFeedItem> photos;
	public List<Video> videos;

	public ArtistFeed(String json) throws JSONException, ParseException {
		JSONObject root = new JSONObject(json);
		// The timestamp goes through BaseFeed's parseDateString, so a string it rejects ends the
		// parse with ParseException.
		timestamp = parseDateString(root.getString(FEED_TIMESTAMP));
		artist = root.getString(FEED_ARTIST);
		twitter = root.getString(FEED_TWITTER);
		bio = root.getString(FEED_BIO);
		mUrl = root.getString(FEED_MURL);
		tUrl = root.getString(FEED_TURL);
		JSONArray tmpArray = root.getJSONArray(FEED_ARTICLES);
		// Each list is created fresh and filled in array order, so an empty JSON array gives an
		// empty, non-null list.
		articles = new ArrayList<ArticleFeedItem>();
		for (int i = 0; i < tmpArray.length(); i++) {
			articles.add(new ArticleFeedItem(tmpArray.getJSONObject(i)));
		}

		// photos
		tmpArray = root.getJSONArray(FEED_PHOTOS);
		// Kept as an ArrayList rather than a List because ArtistPhotoActivity puts the whole list
		// into an Intent extra.
		photos = new ArrayList<PhotoFeedItem>();
		for (int i = 0; i < tmpArray.length(); i++) {
			photos.add(new PhotoFeedItem(tmpArray.getJSONObject(i)));
		}

		// videos
		tmpArray = root.getJSONArray(FEED_VIDEOS);
		videos = new ArrayList<Video>();
		for (int i = 0; i < tmpArray.length(); i++) {
			videos.add(new Video(tmpArray.getJSONObject(i)));
		}
	}

	/**
	 * Static, so an item can be created without an enclosing ArtistFeed.
	 */
	public static class ArticleFeedItem {
		private static final String FEED_TIMESTAMP = "ts";
		private static final String FEED_HEADLINE = "headline";
		private static final String FEED_IURL = "iURL";
		private static final String FEED_AURL = "aURL";
		private static final String FEED_SURL = "sURL";
		
		public Date timestamp;
		public String headline;
		public String iUrl;
		public String aUrl;
		public String sUrl;

		/**
		 * All five keys must be present. The "ts" value goes through BaseFeed's date parser, the
		 * others are read as strings.
		 */
		public ArticleFeedItem(JSONObject obj) throws JSONException, ParseException {
			timestamp = parseDateString(obj.getString(FEED_TIMESTAMP));
			aUrl = obj.getString(FEED_AURL);
			sUrl = obj.getString(FEED_SURL);
			headline = obj.getString(FEED_HEADLINE);
			iUrl = obj.getString(FEED_IURL);
		}

		/**
		 * Gives an item whose headline is an empty string and whose other fields stay null.
		 */
		public ArticleFeedItem() {
			this.headline = "";
		}
	}

	/**
	 * Video feed item.
	 */
	public class Video {
		private static final String FEED_TITLE = "title";
		private static final String FEED_ARTIST = "artist";
		private static final String FEED_SURL = "sURL";
		private static final String FEED_VURL = "vURL";
		private static final String FEED_TURL = "tURL";
		
		public String title;
		public String artist;
		public String sUrl;
		public String vUrl;
		public String tUrl;
		
		/**
		 * Video has no date field, so only JSONException can come out of here. It is an inner
		 * class, so each instance is created within an ArtistFeed, as the feed constructor does.
		 */
		public Video(JSONObject obj) throws JSONException{
			vUrl = obj.getString(FEED_VURL);
			tUrl = obj.getString(FEED_TURL);
			sUrl =  obj.getString(FEED_SURL);
			artist = obj.getString(FEED_ARTIST);
			title = obj.getString(FEED_TITLE);
		}	
	}

}
