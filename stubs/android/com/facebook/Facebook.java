package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's sign-in and posting, used by share.FacebookActivity. No network
 * and no sign-in screen: authorize() signs in at once by issuing a generated access token, and
 * post() records the link and text in memory (getPosts()). The tokens this stand-in has issued are
 * the service's side of the session: a post with any other token is refused.
 */
public class Facebook {

	private static final Set<String> sIssuedTokens = new HashSet<String>();
	private static final List<Post> sPosts = new ArrayList<Post>();

	private String mAccessToken;

	/**
	 * One posted link, as the service received it.
	 */
	public static class Post {
		public final String accessToken;
		public final String link;
		public final String text;

		Post(String accessToken, String link, String text) {
			this.accessToken = accessToken;
			this.link = link;
			this.text = text;
		}
	}

	/**
	 * Signs in without a screen and gives this session a new access token.
	 */
	public void authorize() {
		String token = "fb-" + UUID.randomUUID().toString();
		synchronized (sIssuedTokens) {
			sIssuedTokens.add(token);
		}
		mAccessToken = token;
	}

	/**
	 * Restores a session from a token kept earlier.
	 */
	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * True when this session holds a token (checked locally, as the SDK does).
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.length() > 0;
	}

	/**
	 * Posts the link and text to the signed-in user's wall. Refused (false) unless the session
	 * holds a token this stand-in issued.
	 */
	public boolean post(String link, String text) {
		synchronized (sIssuedTokens) {
			if (!isSessionValid() || !sIssuedTokens.contains(mAccessToken)) {
				return false;
			}
		}
		synchronized (sPosts) {
			sPosts.add(new Post(mAccessToken, link, text));
		}
		return true;
	}

	/**
	 * Everything posted so far, oldest first.
	 */
	public static List<Post> getPosts() {
		synchronized (sPosts) {
			return Collections.unmodifiableList(new ArrayList<Post>(sPosts));
		}
	}
}
