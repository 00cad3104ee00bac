/*
 * Stand-in for Urban Airship's PushPreferences (push service, which cannot be had here): the
 * device's push identifiers, kept in the application's shared preferences.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.util.UUID;

public class PushPreferences {

	private static final String PUSH_ENABLED = "push_enabled";
	private static final String APID = "apid";
	private static final String DEVICE_ID = "device_id";

	private final Context context;
	private final SharedPreferences preferences;

	PushPreferences(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	/**
	 * Turns push on; the device gets its push id (APID) the first time.
	 */
	void setPushEnabled(boolean enabled) {
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PUSH_ENABLED, enabled);
		if (!preferences.contains(APID)) {
			editor.putString(APID, UUID.randomUUID().toString());
			editor.putString(DEVICE_ID, UUID.randomUUID().toString());
		}
		editor.commit();
	}

	/**
	 * The push id, or null while push has never been on.
	 */
	public String getPushId() {
		return preferences.getBoolean(PUSH_ENABLED, false) ? preferences.getString(APID, null) : null;
	}

	/**
	 * The GCM registration id of the device, "" while it is not registered.
	 */
	public String getGcmId() {
		return GCMRegistrar.getRegistrationId(context);
	}

	public String getDeviceId() {
		return preferences.getString(DEVICE_ID, null);
	}
}
