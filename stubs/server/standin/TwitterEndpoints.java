/*
 * Answers the app's Twitter calls from the content files, which are read again on every request,
 * together with the statuses posted here. register routes one users/show path per user and one
 * retweet path per content tweet, and post adds a retweet path for each new status. A token from
 * accessToken is kept in memory and looked up by caller before an update or a retweet. Each new
 * status gets the highest id seen so far plus one, so it comes first in the public feed.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Twitter part of the stand-in server. The two BET Twitter feeds (/twitter/search.json and
 * /twitter/celebrity.json, the old Twitter search shape) are computed from content/twitter/
 * tweets.json plus the statuses posted here, filtered by q and since_id. Twitter's API as twitter4j
 * calls it (REST base /1.1/, see src/main/resources/twitter4j.properties): xAuth sign-in
 * (/oauth/access_token) with the users and passwords of content/twitter/users.json, a wrong
 * password refused with 401; account/verify_credentials, statuses/update, statuses/retweet/:id
 * and users/show/:name for the access token the request carries. OAuth signatures are not checked.
 */
final class TwitterEndpoints {
	private static final String REST = "/1.1/";
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final StandInServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	/** Statuses posted here, in the search shape, oldest first. */
	private final List<JSONObject> mPosted = new ArrayList<JSONObject>();
	/** Access token to screen name. */
	private final Map<String, String> mTokens = new HashMap<String, String>();

	private TwitterEndpoints(StandInServer server) {
		mServer = server;
	}

	static void register(StandInServer server) {
		TwitterEndpoints twitter = new TwitterEndpoints(server);
		server.route("/twitter/search.json", request -> twitter.feed("public", request.params));
		server.route("/twitter/celebrity.json", request -> twitter.feed("celebrity", request.params));
		server.route("/oauth/access_token", twitter::accessToken);
		server.route(REST + "account/verify_credentials.json", request -> twitter.user(twitter.caller(request)).toString());
		server.route(REST + "statuses/update.json", twitter::update);
		try {
			for (JSONObject user : twitter.users()) {
				String name = user.getString("screen_name");
				server.route(REST + "users/show/" + name + ".json", request -> twitter.user(name).toString());
			}
			for (String type : new String[] { "public", "celebrity" }) {
				for (JSONObject tweet : twitter.contentTweets(type)) {
					twitter.routeRetweet(tweet.getLong("id"));
				}
			}
		} catch (IOException | JSONException e) {
			System.out.println("[server] twitter content: " + e);
		}
	}

	private JSONObject content(String name) throws IOException, JSONException {
		File file = new File(mServer.getContent(), "twitter/" + name);
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private List<JSONObject> users() throws IOException, JSONException {
		return list(content("users.json").getJSONArray("users"));
	}

	private List<JSONObject> contentTweets(String type) throws IOException, JSONException {
		return list(content("tweets.json").getJSONArray(type));
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/**
	 * A feed's tweets newer than since_id, newest first, by the user q names (with or without "@")
	 * or containing q; at most limit of them. refresh_url asks for what comes after them.
	 */
	private synchronized String feed(String type, Map<String, String> params) throws IOException {
		try {
			long sinceId = Long.parseLong(params.getOrDefault("since_id", "0"));
			String q = params.getOrDefault("q", "");
			List<JSONObject> tweets = contentTweets(type);
			if (type.equals("public")) {
				tweets.addAll(mPosted);
			}
			List<JSONObject> results = new ArrayList<JSONObject>();
			for (JSONObject tweet : tweets) {
				if (tweet.getLong("id") > sinceId && matches(tweet, q)) {
					results.add(tweet);
				}
			}
			results.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
			if (params.containsKey("limit")) {
				results = results.subList(0, Math.min(results.size(), Integer.parseInt(params.get("limit"))));
			}
			long maxId = results.isEmpty() ? sinceId : results.get(0).getLong("id");
			JSONObject answer = new JSONObject();
			answer.put("results", new JSONArray(results));
			answer.put("max_id", maxId);
			answer.put("since_id", sinceId);
			answer.put("query", q);
			answer.put("refresh_url", "?since_id=" + maxId + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8));
			return answer.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static boolean matches(JSONObject tweet, String q) {
		String user = q.startsWith("@") ? q.substring(1) : q;
		return q.isEmpty() || tweet.optString("from_user").equalsIgnoreCase(user)
				|| tweet.optString("text").toLowerCase(Locale.US).contains(q.toLowerCase(Locale.US));
	}

	/** xAuth: a user name and password of users.json for a new access token. */
	private synchronized String accessToken(StandInServer.Request request) throws IOException {
		try {
			for (JSONObject user : users()) {
				if (user.getString("screen_name").equalsIgnoreCase(request.params.getOrDefault("x_auth_username", ""))
						&& user.has("password") && user.getString("password").equals(request.params.get("x_auth_password"))) {
					String token = user.getLong("id") + "-" + Long.toHexString(mRandom.nextLong());
					mTokens.put(token, user.getString("screen_name"));
					System.out.println("[server] twitter sign-in " + user.getString("screen_name"));
					return "oauth_token=" + token + "&oauth_token_secret=" + Long.toHexString(mRandom.nextLong())
							+ "&user_id=" + user.getLong("id") + "&screen_name=" + user.getString("screen_name") + "&x_auth_expires=0";
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		throw new StandInServer.Refusal(401, error(32, "Could not authenticate you."));
	}

	/** The screen name the request's access token was given to; 401 for none or an unknown one. */
	private synchronized String caller(StandInServer.Request request) throws IOException {
		String authorization = request.headers.getFirst("Authorization");
		Matcher m = TOKEN.matcher(authorization == null ? "" : authorization);
		String name = m.find() ? mTokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
		if (name == null) {
			throw new StandInServer.Refusal(401, error(89, "Invalid or expired token."));
		}
		return name;
	}

	private static String error(int code, String message) {
		return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
	}

	/** The user as Twitter's API shows one; 404 for a name users.json lacks. */
	private JSONObject user(String name) throws IOException {
		try {
			for (JSONObject user : users()) {
				if (user.getString("screen_name").equalsIgnoreCase(name)) {
					JSONObject shown = new JSONObject(user.toString());
					shown.remove("password");
					shown.put("id_str", String.valueOf(user.getLong("id")));
					return shown;
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		throw new StandInServer.Refusal(404, error(50, "User not found."));
	}

	private String update(StandInServer.Request request) throws IOException {
		// Only the status parameter is read; Twitter's statuses/update also takes parameters such
		// as in_reply_to_status_id, which this stub ignores.
		return post(caller(request), request.params.getOrDefault("status", ""), null).toString();
	}

	private void routeRetweet(long id) {
		mServer.route(REST + "statuses/retweet/" + id + ".json", request -> retweet(request, id));
	}

	private synchronized String retweet(StandInServer.Request request, long id) throws IOException {
		String name = caller(request);
		try {
			List<JSONObject> tweets = contentTweets("public");
			tweets.addAll(contentTweets("celebrity"));
			tweets.addAll(mPosted);
			for (JSONObject tweet : tweets) {
				if (tweet.getLong("id") == id) {
					JSONObject original = status(tweet, user(tweet.getString("from_user")));
					return post(name, "RT @" + tweet.getString("from_user") + ": " + tweet.getString("text"), original).toString();
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		throw new StandInServer.Refusal(404, error(144, "No status found with that ID."));
	}

	/** Stores a new status of the user for the public feed and answers it as Twitter's API does. */
	private synchronized JSONObject post(String name, String text, JSONObject retweeted) throws IOException {
		try {
			JSONObject user = user(name);
			long id = 0;
			for (String type : new String[] { "public", "celebrity" }) {
				for (JSONObject tweet : contentTweets(type)) {
					id = Math.max(id, tweet.getLong("id"));
				}
			}
			for (JSONObject tweet : mPosted) {
				id = Math.max(id, tweet.getLong("id"));
			}
			id++;
			SimpleDateFormat search = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			search.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject tweet = new JSONObject();
			tweet.put("id", id);
			tweet.put("from_user", user.getString("screen_name"));
			tweet.put("text", text);
			tweet.put("profile_image_url", user.getString("profile_image_url"));
			tweet.put("created_at", search.format(new Date()));
			mPosted.add(tweet);
			routeRetweet(id);
			System.out.println("[server] twitter status " + id + " by " + name + ": " + text);
			JSONObject status = status(tweet, user);
			if (retweeted != null) {
				status.put("retweeted_status", retweeted);
			}
			return status;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A tweet of the search shape as a status of Twitter's API. */
	private static JSONObject status(JSONObject tweet, JSONObject user) throws JSONException {
		SimpleDateFormat search = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		SimpleDateFormat api = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		api.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The status holds only id, id_str, text, created_at, user and, for a retweet,
		// retweeted_status, far fewer fields than Twitter's API returns.
		JSONObject status = new JSONObject();
		status.put("id", tweet.getLong("id"));
		status.put("id_str", String.valueOf(tweet.getLong("id")));
		status.put("text", tweet.getString("text"));
		try {
			status.put("created_at", api.format(search.parse(tweet.getString("created_at"))));
		} catch (java.text.ParseException e) {
			throw new JSONException(e.toString());
		}
		status.put("user", user);
		return status;
	}
}
