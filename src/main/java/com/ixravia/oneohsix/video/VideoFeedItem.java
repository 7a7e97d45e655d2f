/*
 * Holds one video entry and converts it between three forms: a JSON object from the feed, a
 * ContentValues row for the content provider, and a Cursor row read back from it. Column names in
 * getSqlCv and in the Cursor constructor must match, with the thumbnail and title stored under
 * suggest_icon_1 and suggest_text_1. Artists are flattened into one comma-separated string and
 * split again on read.
 */
package com.ixravia.oneohsix.video;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedItem
        implements
        Serializable {

    private static final long serialVersionUID = 1435321356556915141L;

    private static final String FEED_VURL =
            "vURL";
    private static final String FEED_TURL =
            "tURL";
    private static final String FEED_SURL =
            "sURL";
    private static final String FEED_TITLE =
            "title";
    private static final String FEED_CAPTION =
            "caption";
    private static final String FEED_FEATURED =
            "featured";
    private static final String FEED_ARTISTS =
            "artists";

    public String videoUrl;
    public String thumbnailUrl;
    public String articleUrl;
    public String title;
    public String caption;
    public boolean featured;
    public List<String> artists;

    /**
     * Every key is required; a missing or mistyped one throws JSONException to the caller.
     */
    public VideoFeedItem(JSONObject jsonVideo) throws JSONException {

        videoUrl =
                jsonVideo.getString(FEED_VURL);
        thumbnailUrl =
                jsonVideo.getString(FEED_TURL);
        articleUrl =
                jsonVideo.getString(FEED_SURL);
        title =
                jsonVideo.getString(FEED_TITLE);
        caption =
                jsonVideo.getString(FEED_CAPTION);
        featured =
                jsonVideo.getBoolean(FEED_FEATURED);

        artists =
                new ArrayList<String>();
        JSONArray artistArray =
                jsonVideo.getJSONArray(FEED_ARTISTS);
        for (int i = 0;
                i < artistArray.length();
                i++) {
            artists.add(artistArray.getString(i));
        }

    }

    /**
     * The cursor must be positioned on a row that carries the columns written by getSqlCv.
     */
    public VideoFeedItem(Cursor c) {
        videoUrl =
                c.getString(c.getColumnIndex("vurl"));
        thumbnailUrl =
                c.getString(c.getColumnIndex("suggest_icon_1"));
        articleUrl =
                c.getString(c.getColumnIndex("surl"));
        title =
                c.getString(c.getColumnIndex("suggest_text_1"));
        caption =
                c.getString(c.getColumnIndex("caption"));
        // getSqlCv writes featured as a boolean, and it is read back here as an integer where 1
        // means true.
        featured =
                c.getInt(c.getColumnIndex("featured")) == 1;
        artists =
                new ArrayList<String>();

        // Inverse of join in getSqlCv: "A, B" gives ["A", "B"], and an empty list stored as ""
        // comes back empty.
        for (String s : c.getString(c.getColumnIndex("artists"))
                .split(", ")) { // needs escaping
            if (s.length() > 0) {
                artists.add(s);
            }
        }
    }

    /**
     * Joins the items with the conjunction between them: ["A", "B", "C"] with ", " gives "A, B,
     * C", and an empty list gives "".
     */
    private String join(List<String> list, String conjunction)
    {
       StringBuilder sb = new StringBuilder();
       Iterator<String> iter = list.iterator();
       while (iter.hasNext())
       {
          sb.append(iter.next());
          if (iter.hasNext())
             sb.append(conjunction);
       }
       return sb.toString();
    }

    public ContentValues getSqlCv() {

        ContentValues contentValues =
                new ContentValues();
        contentValues.put("vurl", videoUrl);
        contentValues.put("suggest_icon_1", thumbnailUrl);
        contentValues.put("surl", articleUrl);
        contentValues.put("suggest_text_1", title);
        contentValues.put("caption", caption);
        // Written as a Boolean; the Cursor constructor reads it back as an integer.
        contentValues.put("featured", featured);
        // ["A", "B"] is stored as "A, B", and the Cursor constructor splits it back on ", ".
        contentValues.put("artists", join(artists, ", "));

        return contentValues;
    }

    public CharSequence getTitle() {
        // Returns a new String with the same text as title.
        return new String(title);
    }

    public CharSequence getSubtitle() {
        // Always returns null.
        return null;
    }

    public CharSequence getDescription() {
        // Returns a new String with the same text as the caption.
        return new String(caption);
    }

}
