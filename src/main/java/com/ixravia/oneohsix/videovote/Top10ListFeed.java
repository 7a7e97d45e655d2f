/*
 * Parses a JSON string with a timestamp, a description and an array of video objects into a
 * serializable top-10 feed. The constructor does all parsing at once. A missing "ts",
 * "description" or "videos" key, or any video without "tURL", makes construction throw
 * JSONException, so no partly filled feed is returned. Each nested Video keeps only the display
 * fields: title, artist, description and list thumbnail URL.
 */
package com.ixravia.oneohsix.videovote;

import com.ixravia.oneohsix.BaseFeed;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top10ListFeed extends BaseFeed implements Serializable {

  private static final long serialVersionUID = -6022290256834779739L;
  public static final String VIDEOS = "videos";
  public static final String TIMESTAMP = "ts";
  public static final String DESCRIPTION = "description";

  public static final String EXTRA_FEED_URL = VideoVoteListActivity.class.getCanonicalName() + ".feedUrl";

  public static final long CACHE_LIFETIME = 60 * 60 * 1000; // one hour

  public Date timestamp;
  public long pollId;
  public String description;
  ArrayList<Video> videos;

  public Top10ListFeed(String jsonString) throws JSONException, ParseException {
    createFromJson(jsonString);
  }

  /**
   * Parses the string in a fixed order: the timestamp (through the inherited parseDateString),
   * then the description, then each video in array order. The list therefore keeps the feed's
   * ranking order.
   */
  private void createFromJson(String jsonString) throws JSONException, ParseException {
    JSONObject jObject = new JSONObject(jsonString);
    String datetimeString = jObject.getString(TIMESTAMP);
    timestamp = parseDateString(datetimeString);
    description = jObject.getString(DESCRIPTION);
    JSONArray jArray = jObject.getJSONArray(VIDEOS);
    // The list is created with the array's exact size. An empty "videos" array gives an empty
    // list, not null.
    videos = new ArrayList<Video>(jArray.length());
    for (int i = 0; i < jArray.length(); i++) {
      JSONObject jVideo = jArray.getJSONObject(i);
      Video video = new Video(jVideo);
      videos.add(video);
    }
  }

  public List<Video> getVideoList() {
    return videos;
  }

  public String getDescription() {
    return description;
  }

  public static class Video implements Serializable {
    private static final String DESCRIPTION = "description";
    private static final long serialVersionUID = 2867977618558059097L;
    private static final String TITLE = "title";
    private static final String ARTIST = "artist";
    private static final String LIST_THUMBNAIL = "tURL";

    public String title;
    public String description;
    public String artist;
    public String listThumbnailUrl;

    /**
     * Artist, title and description are read with optString, so a missing key gives the library's
     * fallback instead of an exception. The list thumbnail URL is read with getString and is
     * required.
     */
    public Video(JSONObject jVideo) throws ParseException, JSONException {
      artist = jVideo.optString(ARTIST);
      title = jVideo.optString(TITLE);
      listThumbnailUrl = jVideo.getString(LIST_THUMBNAIL);
      description = jVideo.optString(DESCRIPTION);
    }

    public CharSequence getTitle() {
      return title;
    }

    public CharSequence getArtist() {
      return artist;
    }

    public String getListThumbnailUrl() {
      return listThumbnailUrl;
    }

    public String getDescription() {
      return description;
    }
  }
}
