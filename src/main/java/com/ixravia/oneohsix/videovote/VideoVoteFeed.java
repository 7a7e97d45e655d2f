/*
 * Parses a video-vote feed made of a timestamp, a poll id, a list of timed top-10 actions and a
 * list of voteable videos. The constructor records whether the device counts as west coast before
 * it parses. getTop10Action later uses that flag to shift the current time back by the configured
 * delay before choosing an action. The nested Video holds the id, SMS keyword and display fields.
 * Top10Action pairs a target URL with its start time.
 */
package com.ixravia.oneohsix.videovote;

import android.content.Context;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.Util;
import com.ixravia.oneohsix.home.HomeFeed;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoVoteFeed extends BaseFeed implements Serializable {

  private static final long serialVersionUID = 4258955524836605708L;
  public static final String VIDEOS = "videos";
  public static final String TIMESTAMP = "ts";
  public static final String TOP10ACTIONS = "top10actions";
  public static final String POLL_ID = "pollID";
  public long pollId;
  
  public static final long CACHE_LIFETIME = 60 * 60 * 1000; // one hour
  
  private boolean mIsWestCoast;
  
  public Date timestamp;
  ArrayList<Video> videos;
  ArrayList<Top10Action> top10Actions;
  
  public VideoVoteFeed(String jsonString) throws JSONException, ParseException {
    // The region is read once, here. It is a serialized field, so a feed restored from saved state
    // keeps the value it had when it was first parsed.
    mIsWestCoast = Util.isWestCoast();
    createFromJson(jsonString);
  }
 
  private void createFromJson(String jsonString) throws JSONException, ParseException {
    JSONObject jObject = new JSONObject(jsonString);
    String datetimeString = jObject.getString(TIMESTAMP);
    timestamp = parseDateString(datetimeString);
    // "pollID" is required; the activity passes it along with every selected video.
    pollId = jObject.getLong(POLL_ID);
    
    // Actions are parsed before videos. A malformed action throws and stops parsing before any
    // video is read.
    JSONArray jArray = jObject.getJSONArray(TOP10ACTIONS);
    top10Actions = new ArrayList<Top10Action>(jArray.length());
    for (int i = 0; i < jArray.length(); i++) {
      JSONObject jAction = jArray.getJSONObject(i);
      Top10Action action = new Top10Action(jAction);
      top10Actions.add(action);
    }
    
    jArray = jObject.getJSONArray(VIDEOS);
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

  /**
   * Returns the action with the latest time that is already past, or null when every action lies
   * in the future or the list is empty. For example, with actions at 20:00 and 21:00 and a current
   * time of 22:30, the 21:00 action wins. For a west-coast user with a delay of 180, the effective
   * time is 19:30, so the method returns null.
   */
  public Top10Action getTop10Action(Context context) {
    Top10Action action = null;
    Date now = new Date();
    // The delay is multiplied by 60,000 ms, so it is treated as a number of minutes.
    if (mIsWestCoast)
      now.setTime(now.getTime() - 1000L * 60 * HomeFeed.getWestCoastDelay(context));
    for (Top10Action a : top10Actions) {
      // Date.after is strict, so an action whose time equals the effective now is not yet chosen.
      // When two actions share the latest time, the first one in the list is kept.
      if (now.after(a.time)) {
        Log.d("Top 10 Action", "Action: "+a.time);
        if (action == null)
          action = a;
        else if (a.time.after(action.time))
          action = a;
      }
    }
    return action;
  }
  
  /**
   * id and "sms" are required and throw when absent. The other fields are optional strings.
   */
  public static class Video implements Serializable {
    private static final long serialVersionUID = 2867977618558059097L;
    public static final String SMS = "sms";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String ARTIST = "artist";
    public static final String LIST_THUMBNAIL = "tURL";
    public static final String VOTE_THUMBNAIL = "vURL";
    long id;
    String artist;
    String title;
    String description;
    String listThumbnailUrl;
    String voteThumbnailUrl;
    String sms;
    
    public Video(JSONObject jVideo) throws ParseException, JSONException {
      id = jVideo.getLong(ID);
      sms = jVideo.getString(SMS);
      artist = jVideo.optString(ARTIST);
      title = jVideo.optString(TITLE);
      listThumbnailUrl = jVideo.optString(LIST_THUMBNAIL);
      voteThumbnailUrl = jVideo.optString(VOTE_THUMBNAIL);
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
    
    public String getVoteThumbnailUrl() {
      return voteThumbnailUrl;
    }
    
    public long getId() {
      return id;
    }
    
    public String getSms() {
      return sms;
    }

    public String getDescription() {
      return description;
    }
  }
  
  /**
   * A non-static inner class, because its constructor calls the enclosing feed's parseDateString.
   * It can only be created through a feed instance, and serializing it also serializes that feed.
   */
  public class Top10Action implements Serializable {
    private static final long serialVersionUID = -6738131387516294379L; 
    public static final String TIME = "time";
    public static final String BURL = "bURL";
    String url;
    Date time;
    
    public Top10Action(JSONObject jAction) throws ParseException, JSONException {
      // Both "bURL" and "time" are required. The time string goes through the same parser as the
      // feed timestamp.
      url = jAction.getString(BURL);
      String timeStr = jAction.getString(TIME);
      time = parseDateString(timeStr);
    }
  }
}
