/*
 * Parses the featured-videos JSON into a timestamp and an ordered list of VideoFeedItem objects.
 * Being Serializable, the result can be stored in a Bundle and restored.
 */
package com.ixravia.oneohsix.video;

import com.ixravia.oneohsix.BaseFeed;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedVideosFeed
        extends
        BaseFeed
        implements
        Serializable {

    private static final long serialVersionUID = -4984299978296760295L;

    private static final String FEED_VIDEOS =
            "videos";
    private static final String FEED_TIMESTAMP =
            "ts";

    public Date timestamp;

    public List<VideoFeedItem> videos;

    /**
     * Both "ts" and "videos" are required; a missing key, malformed JSON or an unparsable date
     * throws, and one bad video entry fails the whole feed.
     */
    public FeaturedVideosFeed(String json) throws JSONException, ParseException {

        JSONObject jsonRoot =
                new JSONObject(json);
        timestamp =
                parseDateString(jsonRoot.getString(FEED_TIMESTAMP));

        videos =
                new ArrayList<VideoFeedItem>();
        JSONArray videoArray =
                jsonRoot.getJSONArray(FEED_VIDEOS);
        for (int i = 0;
                i < videoArray.length();
                i++) {
            // Videos keep the order of the JSON array.
            videos.add(new VideoFeedItem(videoArray.getJSONObject(i)));
        }

    }

    public List<VideoFeedItem> getVideos() {
        return videos;
    }

}
