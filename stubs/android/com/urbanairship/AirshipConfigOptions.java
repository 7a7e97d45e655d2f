/*
 * Stand-in for the Urban Airship push SDK's AirshipConfigOptions (com.urbanairship). The
 * stand-in push service talks to no server, so it needs no settings from the options.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
