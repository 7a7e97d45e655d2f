package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Facebook SDK's sign-in and posting, used by share.FacebookActivity. No network
 * and no sign-in screen: authorize() signs in at once by issuing a new access token, and post()
 * records the link and text in memory (getPosts()). Each token carries the service's signature
 * (HMAC-SHA256 under the service's key), so a token kept by an earlier process is still accepted,
 * while a post with a token this stand-in did not issue is refused.
 */
public class Facebook {

	private static final byte[] SERVICE_KEY = "facebook-stand-in-service-key".getBytes();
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
		String session = UUID.randomUUID().toString();
		mAccessToken = session + "." + sign(session);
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
		if (!isSessionValid()) {
			return false;
		}
		int dot = mAccessToken.lastIndexOf('.');
		if (dot < 0 || !mAccessToken.substring(dot + 1).equals(sign(mAccessToken.substring(0, dot)))) {
			return false;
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

	private static String sign(String session) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SERVICE_KEY, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(session.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
