/*
 * Stand-in for Urban Airship's UAirship (push service, which cannot be had here): holds the
 * application that took off, for the push manager.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

	private static final UAirship sharedAirship = new UAirship();

	private Context applicationContext;

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship.applicationContext = application.getApplicationContext();
	}

	public static UAirship shared() {
		return sharedAirship;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
