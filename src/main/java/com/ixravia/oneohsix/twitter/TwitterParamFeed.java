/*
 * Parses a JSON object holding a "topics" array of hashtag and time pairs, and picks the hashtag
 * whose time passed most recently. The constructor reads every entry into mTopics, keeping an
 * entry whose time fails to parse with a null time; getCurrentTopic then skips such entries and
 * any time not yet reached.
 */
package com.ixravia.oneohsix.twitter;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterParamFeed extends BaseFeed {

	private static final String TAG = "TwitterParamFeed";

	private static final String TOPICS = "topics";

	private static final String TIME = "time";

	private static final String HASHTAG = "hashtag";

	private static final class Topic {
		String hashtag;

		Date time;
	}

	private ArrayList<Topic> mTopics = new ArrayList<Topic>();

	public TwitterParamFeed(String json) throws JSONException {
		super();
		JSONObject feed = new JSONObject(json);

		JSONArray array = feed.getJSONArray(TOPICS);
		for (int i = 0; i < array.length(); i++) {
			JSONObject topicJSON = array.getJSONObject(i);
			Topic t = new Topic();
			t.hashtag = topicJSON.getString(HASHTAG);
			try {
				// A bad date is logged and the topic kept with a null time, while a missing
				// hashtag or time key throws JSONException out of the constructor.
				String dateString = topicJSON.getString(TIME);
				Date date = parseDateString(dateString);
				t.time = date;
			} catch (ParseException e) {
				Log.e(TAG, "parse error", e);
			}
			mTopics.add(t);
		}
	}

	/**
	 * Attempts to extract a hashtag that is in use now or an appropriate time
	 * in the past.
	 */
	public String getCurrentTopic() {
		String hashtag = null;
		if (mTopics != null && mTopics.size() != 0) {
			Date now = new Date();

			// Walk list and find most recent time
			Topic best = null;
			for (Topic candidate : mTopics) {
				if (candidate.time != null && candidate.time.before(now)) {
					// Example: times 09:00, 11:00 and 13:00 with now at 12:00 leave 11:00 as best;
					// if no time is before now, null is returned.
					if (best == null || best.time.before(candidate.time)) {
						best = candidate;
					}
				}
			}
			if (best != null) {
				hashtag = best.hashtag;
			}
		}
		return hashtag;
	}
}
