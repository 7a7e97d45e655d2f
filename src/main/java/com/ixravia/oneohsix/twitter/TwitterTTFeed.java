/*
 * Parses a JSON feed made of a "ts" timestamp and a "topics" array of hashtag and time pairs,
 * converting dates through the inherited parseDateString. getCurrentTopic then picks the hashtag
 * whose time passed most recently. A missing key or a bad date throws from the constructor, so a
 * partial feed is never built.
 */
package com.ixravia.oneohsix.twitter;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterTTFeed extends BaseFeed {

    public Date timestamp;
    public List<TrendingTopic> trendingTopics;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
     */
    public static final long CACHE_LIFETIME = 30 * 60 * 1000;

    private static final String TIMESTAMP = "ts";
    private static final String TOPICS = "topics";

    public TwitterTTFeed(String feed) throws JSONException, ParseException {

        JSONObject feedObject = new JSONObject(feed);
        this.timestamp = parseDateString(feedObject.getString(TIMESTAMP));
        this.trendingTopics = new ArrayList<TrendingTopic>();

        JSONArray topicsArray = feedObject.getJSONArray(TOPICS);
        // Topics keep their array order. Any malformed entry fails the whole feed.
        for (int i = 0; i < topicsArray.length(); i++) {
            JSONObject topicObject = topicsArray.getJSONObject(i);
            this.trendingTopics.add(new TrendingTopic(topicObject));
        }
    }

    /**
     * Get the currently trending topic
     */
    public String getCurrentTopic() {
        // Of the topics whose time has already passed, return the one
        // that is closest to now

        String topic = null;
        Date topicTime = null;

        Date now = new Date();
        // For example, with topics at 10:00, 11:00 and 12:00 and the time now 11:30, the result is
        // the 11:00 hashtag. If no topic time has passed, or the list is empty, the result is
        // null. Topics with equal times keep the first one, because after is strict.
        for (TrendingTopic trendingTopic : trendingTopics) {
            if (trendingTopic.time.before(now)) {
                if (topicTime == null || trendingTopic.time.after(topicTime)) {
                    topicTime = trendingTopic.time;
                    topic = trendingTopic.hashtag;
                }
            }
        }

        return topic;
    }

    /**
     * An inner class so that it can use the outer feed's inherited parseDateString.
     */
    class TrendingTopic {
        private static final String HASHTAG = "hashtag";
        private static final String TIME = "time";

        public String hashtag;
        public Date time;

        public TrendingTopic(JSONObject obj) throws JSONException, ParseException {
            this.hashtag = obj.getString(HASHTAG);
            this.time = parseDateString(obj.getString(TIME));
        }
    }
}
