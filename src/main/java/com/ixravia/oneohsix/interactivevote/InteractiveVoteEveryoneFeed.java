/*
 * Parses the current everyone-results JSON for a poll into a map from contestant id to up and down
 * totals. The activity polls this feed, then uses getMaxVotes together with each contestant's net
 * sum to scale that contestant's view.
 */
package com.ixravia.oneohsix.interactivevote;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveVoteEveryoneFeed extends BaseFeed {
    /**
     * Passed by the activity to FeedDownloadService on each results poll.
     */
    public static final long CACHE_LIFETIME = 1000;
    private static final String FEED_POLL_ID = "pollID";
    private static final String FEED_TITLE = "title";
    private static final String FEED_CONTESTANTS = "contestants";

    public long pollId;
    public String title;

    public boolean hot;
    public Date timestamp;
    /**
     * Keyed by contestant id, so the activity can match entries to its views.
     */
    public HashMap<Integer, EveryoneContestant> contestants;

    public static class EveryoneContestant {
        private static final String FEED_CONTESTANT_ID = "id";
        private static final String FEED_CONTESTANT_SMS = "sms";
        private static final String FEED_CONTESTANT_UP = "positive";
        private static final String FEED_CONTESTANT_DOWN = "negative";

        public int id;
        public String sms;
        public int voteUpCount;
        public int voteDownCount;

        public EveryoneContestant(JSONObject contestantJson) throws JSONException {
            id = contestantJson.getInt(FEED_CONTESTANT_ID);
            sms = contestantJson.getString(FEED_CONTESTANT_SMS);
            voteUpCount = contestantJson.getInt(FEED_CONTESTANT_UP);
            voteDownCount = contestantJson.getInt(FEED_CONTESTANT_DOWN);
        }

        public int getVoteSum() {
            // A net score that can be negative: 3 up and 7 down gives -4.
            return voteUpCount - voteDownCount;
        }
    }

    /**
     * A missing or mistyped key throws JSONException, which the activity catches and logs. When
     * ids repeat, the later entry replaces the earlier one.
     */
    public InteractiveVoteEveryoneFeed(String json) throws JSONException, ParseException {
        JSONObject voteFeedObj = new JSONObject(json);
        pollId = voteFeedObj.getLong(FEED_POLL_ID);
        title = voteFeedObj.getString(FEED_TITLE);

        contestants = new HashMap<Integer, EveryoneContestant>();
        JSONArray jsonContestants = voteFeedObj.getJSONArray(FEED_CONTESTANTS);
        for (int i = 0; i < jsonContestants.length(); i++) {
            EveryoneContestant tmpContestant = new EveryoneContestant(
                    jsonContestants.getJSONObject(i));
            contestants.put(tmpContestant.id, tmpContestant);
        }
    }

    /**
     * Returns the highest net sum. For example, sums of 5, -2 and 3 give 5. For an empty map it
     * returns Integer.MIN_VALUE.
     */
    public int getMaxVotes() {
        int maxVotes = Integer.MIN_VALUE;

        for (EveryoneContestant contestant : contestants.values()) {
            if (maxVotes < contestant.getVoteSum()) {
                maxVotes = contestant.getVoteSum();
            }
        }

        return maxVotes;
    }
}
