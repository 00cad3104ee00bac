/*
 * Stand-in for Urban Airship's PushManager (push service, which cannot be had here): turns push
 * on, keeps the application's receiver, and hands it the notifications that the user opens
 * (notificationOpened, called where the push service would open one).
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;

public class PushManager {

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final PushManager sharedManager = new PushManager();

	private Class<? extends BroadcastReceiver> intentReceiver;

	public static PushManager shared() {
		return sharedManager;
	}

	public static void enablePush() {
		shared().getPreferences().setPushEnabled(true);
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	/**
	 * The stand-in shows no notifications, so it has no use for a builder.
	 */
	public void setNotificationBuilder(Object builder) {
	}

	/**
	 * The preferences of the application that took off.
	 */
	public PushPreferences getPreferences() {
		return new PushPreferences(UAirship.shared().getApplicationContext());
	}

	/**
	 * The user opened the notification of a push with the given alert and extras: the registered
	 * receiver gets ACTION_NOTIFICATION_OPENED with them.
	 */
	public void notificationOpened(String alert, Bundle extras) throws Exception {
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
		intent.putExtras(extras);
		intent.putExtra(EXTRA_ALERT, alert);
		Context context = UAirship.shared().getApplicationContext();
		intent.setClass(context, intentReceiver);
		intentReceiver.newInstance().onReceive(context, intent);
	}
}
