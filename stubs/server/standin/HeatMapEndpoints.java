package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the show's heat map server and the reverse geocoder the app asks for the place's
 * name: insert stores (or replaces) a user by udid, update marks a udid active, points answers the
 * users inside a box, overview groups all users by whole-degree cell, and geocode answers the
 * nearest place of a small table in the Google geocoding shape. The users are the content's
 * heatmap/users.json plus those registered here; the places are the content's heatmap/places.json.
 */
public class HeatMapEndpoints {
	/** The users registered through insert: udid, then the parameters sent. */
	public static final Map<String, Map<String, String>> sRegistered = new LinkedHashMap<String, Map<String, String>>();
	/** The udids that said they are active, with the number of times each said so. */
	public static final Map<String, Integer> sActive = new LinkedHashMap<String, Integer>();
	/** The latlng of each geocode asked for. */
	public static final List<String> sGeocoded = new ArrayList<String>();

	static void register(StandInServer server) {
		server.route("/heatmap/insert", request -> {
			Map<String, String> user = request.params;
			try {
				Double.parseDouble(user.get("lat"));
				Double.parseDouble(user.get("long"));
			} catch (RuntimeException e) {
				System.out.println("[server] heatmap insert refused, no location: " + user.get("udid"));
				return "bad lat";
			}
			synchronized (sRegistered) {
				sRegistered.put(user.get("udid"), user);
			}
			System.out.println("[server] heatmap user " + user.get("udid") + ": " + user.get("first") + " " + user.get("last")
					+ " at " + user.get("lat") + "/" + user.get("long") + " (" + user.get("city") + ")");
			return "OK";
		});
		server.route("/heatmap/update", request -> {
			synchronized (sActive) {
				sActive.merge(request.params.get("udid"), 1, Integer::sum);
			}
			System.out.println("[server] heatmap active: " + request.params.get("udid"));
			return "OK";
		});
		server.route("/heatmap/points", request -> {
			double lat1 = Double.parseDouble(request.params.get("lat1"));
			double lat2 = Double.parseDouble(request.params.get("lat2"));
			double long1 = Double.parseDouble(request.params.get("long1"));
			double long2 = Double.parseDouble(request.params.get("long2"));
			StringBuilder points = new StringBuilder();
			int count = 0;
			for (double[] user : users(server).values()) {
				if (user[0] >= lat1 && user[0] <= lat2 && user[1] >= long1 && user[1] <= long2) {
					points.append(';').append(user[0]).append('/').append(user[1]);
					count++;
				}
			}
			return count + points.toString();
		});
		server.route("/heatmap/overview", request -> {
			// cell "lat:lon" (its south-west corner), then its users and its active users
			Map<String, int[]> cells = new LinkedHashMap<String, int[]>();
			Map<String, double[]> users = users(server);
			for (Map.Entry<String, double[]> user : users.entrySet()) {
				String cell = (int) Math.floor(user.getValue()[0]) + ":" + (int) Math.floor(user.getValue()[1]);
				int[] counts = cells.computeIfAbsent(cell, c -> new int[2]);
				counts[0]++;
				synchronized (sActive) {
					counts[1] += sActive.containsKey(user.getKey()) ? 1 : 0;
				}
			}
			// lat:lon:a:b:n! with the cell's centre, a its active users, b its share of all users
			StringBuilder overview = new StringBuilder();
			for (Map.Entry<String, int[]> cell : cells.entrySet()) {
				String[] corner = cell.getKey().split(":");
				int[] counts = cell.getValue();
				overview.append(Integer.parseInt(corner[0]) + 0.5).append(':').append(Integer.parseInt(corner[1]) + 0.5)
						.append(':').append(counts[1]).append(':')
						.append(String.format(Locale.US, "%.3f", (double) counts[0] / users.size())).append(':')
						.append(counts[0]).append('!');
			}
			return overview.toString();
		});
		server.route("/heatmap/geocode", request -> {
			synchronized (sGeocoded) {
				sGeocoded.add(request.params.get("latlng"));
			}
			String[] latlng = request.params.get("latlng").split(",");
			double lat = Double.parseDouble(latlng[0]);
			double lon = Double.parseDouble(latlng[1]);
			try {
				JSONArray places = read(server, "heatmap/places.json");
				JSONObject nearest = null;
				double nearestDistance = Double.MAX_VALUE;
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					double dLat = place.getDouble("lat") - lat;
					double dLon = (place.getDouble("long") - lon) * Math.cos(Math.toRadians(lat));
					double distance = dLat * dLat + dLon * dLon;
					if (distance < nearestDistance) {
						nearest = place;
						nearestDistance = distance;
					}
				}
				JSONArray components = new JSONArray()
						.put(component(nearest.getString("city"), nearest.getString("city"), "locality"))
						.put(component(nearest.getString("state"), nearest.getString("code"), "administrative_area_level_1"))
						.put(component("United States", "US", "country"));
				JSONObject result = new JSONObject().put("address_components", components)
						.put("formatted_address", nearest.getString("city") + ", " + nearest.getString("code") + ", USA");
				System.out.println("[server] heatmap geocode " + lat + "," + lon + ": " + nearest.getString("city"));
				return new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK").toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	private static JSONObject component(String longName, String shortName, String type) throws JSONException {
		return new JSONObject().put("long_name", longName).put("short_name", shortName)
				.put("types", new JSONArray().put(type).put("political"));
	}

	/** Every user's latitude and longitude by udid: the content's users, then those registered. */
	private static Map<String, double[]> users(StandInServer server) throws IOException {
		Map<String, double[]> users = new LinkedHashMap<String, double[]>();
		try {
			JSONArray content = read(server, "heatmap/users.json");
			for (int i = 0; i < content.length(); i++) {
				JSONObject user = content.getJSONObject(i);
				users.put(user.getString("udid"), new double[] { user.getDouble("lat"), user.getDouble("long") });
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		synchronized (sRegistered) {
			for (Map<String, String> user : sRegistered.values()) {
				users.put(user.get("udid"), new double[] { Double.parseDouble(user.get("lat")), Double.parseDouble(user.get("long")) });
			}
		}
		return users;
	}

	private static JSONArray read(StandInServer server, String path) throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(new File(server.getContent(), path).toPath()), StandardCharsets.UTF_8));
	}
}
