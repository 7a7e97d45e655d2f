/*
 * Parses a JSON string into a timestamp ("ts") and a list of artist profiles ("profiles"), each
 * with an "artist" name and an "fURL" feed URL. The activities in this package read the fields
 * directly.
 */
package com.ixravia.oneohsix.artist;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllArtistsFeed extends BaseFeed {
    private static final String FEED_TIMESTAMP = "ts";
    private static final String FEED_PROFILES = "profiles";

    Date timestamp;
    List<Profile> profiles;

    public AllArtistsFeed(String config) throws JSONException, ParseException {
        JSONObject json_artistsfeed = new JSONObject(config);
        // parseDateString comes from BaseFeed; its ParseException propagates to the caller.
        timestamp = parseDateString(json_artistsfeed.getString(FEED_TIMESTAMP));
        profiles = new ArrayList<AllArtistsFeed.Profile>();
        JSONArray json_profiles = json_artistsfeed.getJSONArray(FEED_PROFILES);
        // A missing key in any single profile throws JSONException, which fails the whole feed.
        for (int i = 0; i < json_profiles.length(); i++) {
            profiles.add(new Profile(json_profiles.getJSONObject(i)));

        }
    }

    /**
     * An inner, non-static class, so each Profile is created through, and keeps a reference to,
     * its enclosing feed.
     */
    public class Profile implements Comparable<Profile> {
        private static final String ARTIST = "artist";
        private static final String FURL = "fURL";

        private String artist;
        private String fUrl;

        public Profile(JSONObject json) throws JSONException {
            artist = json.getString(ARTIST);
            fUrl = json.getString(FURL);
        }

        // Orders profiles alphabetically by artist name.
        public int compareTo(Profile compareProfile) {
            // String.compareTo compares character codes, so uppercase letters sort before
            // lowercase ones.
            return this.artist.compareTo(compareProfile.artist);
        }

        public String getArtistName() {
            return new String(this.artist);
        }

        public String getArtistFeedUrl() {
            return new String(this.fUrl);
        }
    }

}
