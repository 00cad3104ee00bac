/*
 * Stand-in for Urban Airship's AirshipConfigOptions (push service, which cannot be had here):
 * the options UAirship takes off with. The stand-in needs no keys, so the defaults are empty.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
