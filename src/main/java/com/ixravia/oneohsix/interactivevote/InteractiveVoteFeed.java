/*
 * Parses the poll definition JSON into the poll id, title, hot flag, timestamp and an ordered list
 * of contestants. Each contestant carries the fields from the JSON plus two local vote counters.
 * The activity mutates these counters as the user votes, reads them back to decide whether to
 * submit, and builds the submission query from them.
 */
package com.ixravia.oneohsix.interactivevote;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveVoteFeed extends BaseFeed {

    /**
     * Passed with the initial poll feed download in the activity's onCreate.
     */
    public static final long CACHE_LIFETIME = 10000;
    private static final String FEED_TIMESTAMP = "ts";
    private static final String FEED_HOT = "hot";
    private static final String FEED_POLL_ID = "pollID";
    private static final String FEED_TITLE = "title";
    private static final String FEED_CONTESTANTS = "contestants";

    public long pollId;
    public String title;

    public boolean hot;
    public Date timestamp;
    /**
     * Keeps the JSON array order, which sendVotes follows when choosing the first sms and building
     * the query.
     */
    public List<Contestant> contestants;

    public static class Contestant {
        private static final String FEED_CONTESTANT_ID = "id";
        private static final String FEED_CONTESTANT_SMS = "sms";
        private static final String FEED_CONTESTANT_NAME = "name";
        private static final String FEED_CONTESTANT_DESCRIPTION = "description";
        private static final String FEED_CONTESTANT_IMAGE_URL = "iURL";

        public int id;
        public String sms;
        public String name;
        public String description;
        public String iUrl;
        /**
         * Not read from the JSON. Both counters start at 0 and grow by one per vote cast in the
         * activity.
         */
        public int voteUpCount;
        public int voteDownCount;

        public Contestant(JSONObject contestantJson) throws JSONException {
            id = contestantJson.getInt(FEED_CONTESTANT_ID);
            sms = contestantJson.getString(FEED_CONTESTANT_SMS);
            name = contestantJson.getString(FEED_CONTESTANT_NAME);
            description = contestantJson.getString(FEED_CONTESTANT_DESCRIPTION);
            iUrl = contestantJson.getString(FEED_CONTESTANT_IMAGE_URL);
            voteUpCount = 0;
            voteDownCount = 0;
        }

        /**
         * The net local score. It is negative when down votes outnumber up votes, which switches
         * the bar label.
         */
        public int getVoteSum() {
            return voteUpCount - voteDownCount;
        }
    }

    /**
     * The fields are read in order, and the first missing or mistyped key throws, so no partial
     * feed is produced. The timestamp string goes through BaseFeed's parseDateString, which can
     * throw ParseException. Contestants are added in array order.
     */
    public InteractiveVoteFeed(String json) throws JSONException, ParseException {
        JSONObject voteFeedObj = new JSONObject(json);
        timestamp = parseDateString(voteFeedObj.getString(FEED_TIMESTAMP));
        pollId = voteFeedObj.getLong(FEED_POLL_ID);
        title = voteFeedObj.getString(FEED_TITLE);
        hot = voteFeedObj.getBoolean(FEED_HOT);

        contestants = new ArrayList<Contestant>();
        JSONArray jsonContestants = voteFeedObj.getJSONArray(FEED_CONTESTANTS);
        for (int i = 0; i < jsonContestants.length(); i++) {
            Contestant tmpContestant = new Contestant(jsonContestants.getJSONObject(i));
            contestants.add(tmpContestant);
        }
    }
}
