package com.ixravia.oneohsix.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixravia.oneohsix.Action;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper around Urban Airship to simplify calls.<br>
 * <br>
 * Subscriptions are stored as Urban Airship tags. These tags are un-typed and
 * inconvenient, so this class provides a slight bit of type checking and
 * convenience methods.<br>
 * <br>
 * <i>Artist subscriptions use the "Artist:" prefix and poll subscriptions use
 * the "PollID:" prefix.</i>
 */
public class AirshipManager {

	/**
	 * Tag used for every log line from this class, including the nested config.
	 */
	private final static String TAG = AirshipManager.class.getSimpleName();

	private static final String CONFIG_HAS_BEEN_PROMPTED = "hasBeenPrompted";
	private static final String CONFIG_HAS_BEEN_REREGISTERED_VERSION_CODE = "hasBeenReRegisteredVersionCode";

	/**
	 * Instances of this class represent an Airship config. You can get new
	 * instances by calling loadConfig().
	 */
	public static class AirshipConfig {
		/**
		 * Whether push notifications are enabled.
		 */
		boolean pushEnabled;

		/**
		 * IDs of the polls subscribed to.
		 */
		Set<String> polls;

		/**
		 * Artist names, used to get notified when there is new content for said
		 * artists.
		 */
		Set<String> artists;

		/**
		 * Loads new instance from list of tags and "enabled status".
		 *
		 * @param tags
		 * @param pushEnabled
		 */
		public AirshipConfig(Collection<String> tags, boolean pushEnabled) {
			artists = new HashSet<String>();
			polls = new HashSet<String>();

			for (String tag : tags) {
				Log.d(TAG, "Tag: " + tag);

				// Both prefixes are 7 characters long, so substring(7) keeps only the name or ID,
				// e.g. "Artist:drake" gives "drake". A prefix change needs a matching offset
				// change.
				if (tag.startsWith("Artist:")) {
					artists.add(tag.substring(7));
				} else if (tag.startsWith("PollID:")) {
					polls.add(tag.substring(7));
				} else {
					// Tags with any other prefix are dropped here, and getTags() rebuilds only
					// from artists and polls, so storeConfig() removes them from the device.
					Log.i(TAG, "Unexpected Tag: " + tag);
				}
			}

			this.pushEnabled = pushEnabled;
		}

		/**
		 * Returns list of tags that correspond the configuration within this
		 * instance.
		 *
		 * @return Set of all tags for this instance.
		 */
		public Set<String> getTags() {
			// HashSet, so a name that is both added and already present is written once; tag order
			// is not kept.
			Set<String> tags = new HashSet<String>();

			for (String artist : artists) {
				tags.add("Artist:" + artist);
			}

			for (String poll : polls) {
				tags.add("PollID:" + poll);
			}

			return tags;
		}
	}

	/**
	 * Calls PushPreferences and generates config from results.
	 */
	public static AirshipConfig loadConfig() {
		PushPreferences prefs = PushManager.shared().getPreferences();
		return new AirshipConfig(prefs.getTags(), prefs.isPushEnabled());
	}

	public static void storeConfig(AirshipConfig config) {
		// setTags replaces the whole tag set with the rebuilt one.
		PushManager.shared().setTags(config.getTags());
		if (config.pushEnabled) {
			enablePush();
		} else {
			disablePush();
		}
	}

	public static boolean hasBeenPrompted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Action.AIRSHIP_CONFIG_FILE, Context.MODE_PRIVATE);
		// False until setHasBeenPrompted has been called at least once.
		return settings.getBoolean(CONFIG_HAS_BEEN_PROMPTED, false);
	}

	public static void setHasBeenPrompted(Context context, boolean choice) {
		SharedPreferences settings = context.getSharedPreferences(
				Action.AIRSHIP_CONFIG_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CONFIG_HAS_BEEN_PROMPTED, choice);
		editor.commit();
	}

	/**
	 * Returns true if subscribed to artist and push is enabled.
	 */
	public static boolean isSubscribedToArtist(String artistName) {
		// Counts as subscribed only if push is on and the normalized name is stored.
		AirshipConfig config = loadConfig();
		return (config.pushEnabled && config.artists
				.contains(fixArtistName(artistName)));

	}

	public static void subscribeArtist(String artistName) {
		AirshipConfig config = loadConfig();
		// Names are stored normalized, so every lookup must go through fixArtistName as well.
		// Subscribing also switches push on.
		config.artists.add(fixArtistName(artistName));
		config.pushEnabled = true;
		storeConfig(config);
	}

	public static void unsubscribeArtist(String artistName) {
		AirshipConfig config = loadConfig();
		// Push stays enabled even when this removes the last subscription.
		config.artists.remove(fixArtistName(artistName));
		storeConfig(config);
	}

	/**
	 * Strips all non-alphanumeric characters from the artist name and
	 * lowercases it.
	 */
	public static String fixArtistName(String artistName) {
		// "Jay-Z" becomes "jayz". Non-ASCII letters are removed too, and names differing only in
		// case or punctuation share one tag. Lowercasing uses the default locale.
		return artistName.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
	}

	public static void subscribePollId(String id) {
		AirshipConfig config = loadConfig();
		// Poll IDs are stored as given, with no normalization.
		config.polls.add(id);
		config.pushEnabled = true;
		storeConfig(config);
	}

	/**
	 * Wrapper for PushManager.enablePush().
	 */
	public static void enablePush() {
		PushManager.enablePush();
	}

	/**
	 * Wrapper for PushManager.disablePush().
	 */
	public static void disablePush() {
		PushManager.disablePush();
	}

	/**
	 * Wrapper for isPushEnabled().
	 */
	public static boolean isPushEnabled() {
		PushPreferences prefs = PushManager.shared().getPreferences();
		return prefs.isPushEnabled();
	}

	public static void reregisterPushIfNeeded(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Action.AIRSHIP_CONFIG_FILE, Context.MODE_PRIVATE);
		PackageInfo packageInfo;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info there is no version to compare, so nothing is re-registered or
			// stored.
			Log.w(TAG, "not storing confirmation", e);
			return;
		}

		// With push off, no version is recorded, so the first call after push is turned on
		// re-registers even on the same version.
		if (isPushEnabled()) {
			// Defaults to 0, so the first check with push on re-registers unless versionCode is
			// itself 0.
			int lastVersionSeen = settings.getInt(
					CONFIG_HAS_BEEN_REREGISTERED_VERSION_CODE, 0);
			if (lastVersionSeen != packageInfo.versionCode) {
				Log.d(TAG, "reregistering Urban Airship");
				// Disable then enable forces a fresh push registration once per app version.
				AirshipManager.disablePush();
				AirshipManager.enablePush();
				// now save new version code
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(CONFIG_HAS_BEEN_REREGISTERED_VERSION_CODE,
						packageInfo.versionCode);
				// commit() writes synchronously, so the version is saved before this method
				// returns.
				editor.commit();

			}
		}
	}

}
