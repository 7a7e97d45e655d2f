package com.ixravia.oneohsix;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part: an activity's parent. Robolectric's ShadowActivity answers getParent() only
 * with what a test set, so an activity that an ActivityGroup started (ArtistActivityGroup's tabs)
 * had none; this answers the parent the activity was attached with, as the phone does.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
