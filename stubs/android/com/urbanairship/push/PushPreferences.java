/*
 * Stand-in for the Urban Airship push SDK's PushPreferences (com.urbanairship.push): push on/off
 * and the device's tags, kept in SharedPreferences.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushPreferences {
	private static final String PREFS_NAME = "com.urbanairship.push";
	private static final String KEY_PUSH_ENABLED = "push_enabled";
	private static final String KEY_TAGS = "tags";

	private final SharedPreferences mPrefs;

	PushPreferences(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Off until PushManager.enablePush() is called.
	 */
	public boolean isPushEnabled() {
		return mPrefs.getBoolean(KEY_PUSH_ENABLED, false);
	}

	void setPushEnabled(boolean enabled) {
		mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
	}

	public Set<String> getTags() {
		return new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
	}

	void setTags(Set<String> tags) {
		mPrefs.edit().putStringSet(KEY_TAGS, new HashSet<String>(tags)).commit();
	}
}
