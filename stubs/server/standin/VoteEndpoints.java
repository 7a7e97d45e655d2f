/*
 * Keeps the votes in static maps shared by all requests, each changed and read under its own map's
 * lock. A contestant's sms is replaced by its latest vote while its positive and negative counts
 * add up, and the current results list contestants in the order their first votes came.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the show's vote servers: records the countdown (record-scratch) votes per poll and
 * song, and the interactive votes per poll and contestant, and answers the interactive vote's
 * current results from those tallies.
 */
public class VoteEndpoints {
	/** One contestant's interactive votes. */
	public static class Tally {
		public String sms;
		public int positive;
		public int negative;
	}

	/** Countdown votes: poll, then song id, then the votes sent for it. */
	public static final Map<String, Map<String, Integer>> sCountdown = new LinkedHashMap<String, Map<String, Integer>>();
	/** Interactive votes: poll, then contestant id, then its tally. */
	public static final Map<String, Map<String, Tally>> sInteractive = new LinkedHashMap<String, Map<String, Tally>>();

	static void register(StandInServer server) {
		server.route("/vote/countdown", request -> {
			String poll = request.params.get("poll");
			String song = request.params.get("songid");
			int votes = Integer.parseInt(request.params.get("votes"));
			synchronized (sCountdown) {
				sCountdown.computeIfAbsent(poll, p -> new LinkedHashMap<String, Integer>()).merge(song, votes, Integer::sum);
				System.out.println("[server] countdown poll " + poll + ": " + sCountdown.get(poll));
			}
			return "{\"status\":\"ok\"}";
		});
		server.route("/vote/interactive", request -> {
			String poll = request.params.get("contest");
			synchronized (sInteractive) {
				Map<String, Tally> tally = sInteractive.computeIfAbsent(poll, p -> new LinkedHashMap<String, Tally>());
				for (String entry : request.params.get("contestants").split("-")) {
					String[] vote = entry.split(":");
					Tally total = tally.computeIfAbsent(vote[0], id -> new Tally());
					total.sms = vote[1];
					total.positive += Integer.parseInt(vote[2]);
					total.negative += Integer.parseInt(vote[3]);
				}
				System.out.println("[server] interactive poll " + poll + ": " + describe(tally));
			}
			return "{\"status\":\"ok\"}";
		});
		server.route("/vote/interactive/current", request -> {
			String poll = request.params.get("contest");
			StringBuilder json = new StringBuilder("{\"pollID\":" + poll + ",\"title\":\"\",\"contestants\":[");
			synchronized (sInteractive) {
				Map<String, Tally> tally = sInteractive.getOrDefault(poll, new LinkedHashMap<String, Tally>());
				String separator = "";
				for (Map.Entry<String, Tally> entry : tally.entrySet()) {
					Tally total = entry.getValue();
					json.append(separator).append("{\"id\":").append(entry.getKey()).append(",\"sms\":\"").append(total.sms)
							.append("\",\"positive\":").append(total.positive).append(",\"negative\":").append(total.negative).append('}');
					separator = ",";
				}
			}
			return json.append("]}").toString();
		});
	}

	private static String describe(Map<String, Tally> tally) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Tally> entry : tally.entrySet()) {
			Tally total = entry.getValue();
			text.append(entry.getKey()).append(" (").append(total.sms).append(") +").append(total.positive).append(" -")
					.append(total.negative).append("  ");
		}
		return text.toString().trim();
	}
}
