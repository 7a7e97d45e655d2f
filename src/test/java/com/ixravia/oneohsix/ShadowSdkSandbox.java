package com.ixravia.oneohsix;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's part: the SDK sandbox check of every activity launch. Robolectric's package manager
 * cannot name the sandbox package, so an activity started inside the app (ArtistActivityGroup's
 * tabs through LocalActivityManager) failed; this phone has no sandbox package, so only the
 * sandbox action marks a sandbox activity. Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return intent != null && "android.app.sdksandbox.action.START_SANDBOXED_ACTIVITY".equals(intent.getAction());
	}
}
