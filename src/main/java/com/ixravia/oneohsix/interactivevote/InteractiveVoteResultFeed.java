/*
 * Parses a poll-results JSON document into a poll id, a title and an ordered list of contestants.
 * Each contestant carries a name, a description, an image URL and a score. A missing key raises
 * JSONException, and a score that is not an integer raises NumberFormatException, both from the
 * constructor. getMaxVotes and getNumberOfWinners scan the parsed list to find the top score and
 * how many contestants share it.
 */
package com.ixravia.oneohsix.interactivevote;

import com.ixravia.oneohsix.BaseFeed;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveVoteResultFeed extends BaseFeed {

    /**
     * Passed as the cache lifetime when the activity requests this feed from FeedDownloadService.
     */
    public static final long CACHE_LIFETIME = 1000;

    private static final String FEED_TITLE = "title";
    private static final String FEED_CONTESTANTS = "contestants";
    private static final String FEED_POLL_ID = "pollID";

    public long pollId;
    public String title;
    public Date timestamp;
    public ArrayList<ResultContestant> contestants;

    public InteractiveVoteResultFeed(String data) throws JSONException,
            NumberFormatException {
        JSONObject voteFeedObj = new JSONObject(data);
        pollId = voteFeedObj.getLong(FEED_POLL_ID);
        
        title = voteFeedObj.getString(FEED_TITLE);

        contestants = new ArrayList<ResultContestant>();

        // Contestants keep their order from the JSON array.
        JSONArray jsonContestants = voteFeedObj.getJSONArray(FEED_CONTESTANTS);
        for (int i = 0; i < jsonContestants.length(); i++) {
            contestants.add(new ResultContestant(jsonContestants
                    .getJSONObject(i)));
        }
    }
    
    /**
     * Starting from Integer.MIN_VALUE lets negative scores count. With an empty list the result is
     * Integer.MIN_VALUE.
     */
    public int getMaxVotes() {
    	int max = Integer.MIN_VALUE;
    	Iterator<ResultContestant> iter = contestants.iterator();
    	while(iter.hasNext()) {
    		ResultContestant cont = iter.next();
    		if (max < cont.votes) {
    			max = cont.votes;
    		}
    	}
    	return max;
    }

    /**
     * Counts ties at the top score, so scores 40, 40 and 20 give 2. An empty list gives 0.
     */
    public int getNumberOfWinners() {
    	int max = getMaxVotes();
    	int num = 0;
    	Iterator<ResultContestant> iter = contestants.iterator();
    	while(iter.hasNext()) {
    		ResultContestant cont = iter.next();
    		if (cont.votes == max) {
    			num++;
    		}
    	}
    	return num;
    }
    
    public static class ResultContestant {

        private static final String FEED_CONTESTANT_NAME = "name";
        private static final String FEED_CONTESTANT_DESCRIPTION = "description";
        private static final String FEED_CONTESTANT_IMAGE_URL = "iURL";
        private static final String FEED_CONTESTANT_SCORE = "score";

        public String name;
        public String description;
        public String iUrl;
        public int votes;

        public ResultContestant(JSONObject contestantJson) throws JSONException,
                NumberFormatException {
            name = contestantJson.getString(FEED_CONTESTANT_NAME);
            description = contestantJson
                    .getString(FEED_CONTESTANT_DESCRIPTION);
            iUrl = contestantJson.getString(FEED_CONTESTANT_IMAGE_URL);
            // The score is read as a string and parsed, so both "45" and 45 are accepted, while a
            // value such as 45.5 throws NumberFormatException.
            votes = Integer.parseInt(contestantJson
                    .getString(FEED_CONTESTANT_SCORE));
        }
    }
}
