/*
 * Holds the real name and location read from a user-info JSON object, and builds the REST URL that
 * fetches that object. It is Serializable so the tweet screen can keep it across recreation.
 * getUri joins the REST base URL configured in twitter4j, "users/show/", the user name and
 * ".json".
 */
package com.ixravia.oneohsix.twitter;

import android.text.TextUtils;

import com.ixravia.oneohsix.BaseFeed;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.conf.ConfigurationContext;

/**
 * Represents the twitter feed for user information. This is a different feed
 * than tweets themselves.
 */
public class TwitterUserFeed extends BaseFeed implements Serializable {

    private static final long serialVersionUID = -6120015611258997263L;

    /**
     * For example, with a base URL B and user "abc", getUri returns B + "users/show/abc.json".
     */
    private static final String URL = ConfigurationContext.getInstance().getRestBaseURL() + "users/show/";
    private static final String URL_END = ".json";

    private String mRealName;
    private String mLocation;

    public static class User {
        public static final String REAL_NAME = "name";
        public static final String LOCATION = "location";

    }

    public TwitterUserFeed(String feed) throws JSONException, ParseException {
        JSONObject root = new JSONObject(feed);
        // optString gives "" for a missing key, so the constructor throws only on text that is not
        // valid JSON.
        mRealName = root.optString(User.REAL_NAME);
        mLocation = root.optString(User.LOCATION);
    }

    public String getRealName() {
        return mRealName;
    }

    public String getLocation() {
        // The literal text "null" is returned as null. Any other value, including "", is passed
        // through unchanged.
        return TextUtils.equals(mLocation, "null") ? null : mLocation;
    }

    public static final String getUri(String user) {
        return URL + user + URL_END;
    }
}
