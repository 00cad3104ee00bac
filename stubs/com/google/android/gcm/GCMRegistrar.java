/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar (a push service, which cannot be had here):
 * checks that the manifest declares the app's C2D_MESSAGE permission, and registers the device
 * with a new registration id kept in the application's shared preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String REGISTRATION_ID = "registration_id";

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
