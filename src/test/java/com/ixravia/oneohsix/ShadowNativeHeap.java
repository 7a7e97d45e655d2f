package com.ixravia.oneohsix;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * The phone's part: the free native heap that Debug reports. Robolectric has no native heap and
 * reports none free, which the ad banner takes for low memory; this reports the JVM's free memory.
 * Registered for every test in robolectric.properties.
 */
@Implements(Debug.class)
public class ShadowNativeHeap extends ShadowDebug {
	@Implementation
	protected static long getNativeHeapFreeSize() {
		return Runtime.getRuntime().freeMemory();
	}
}
