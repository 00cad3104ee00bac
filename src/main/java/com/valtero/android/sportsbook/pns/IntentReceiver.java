package com.valtero.android.sportsbook.pns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.activities.SportsbookActivity;
import com.urbanairship.push.PushManager;

/**
 * Receives the push manager's intents. An opened notification brings SportsbookActivity to the
 * site address that the push carries, or to the site's first page when it carries none.
 */
public class IntentReceiver extends BroadcastReceiver {

	/**
	 * Key of the push extra that holds the address to open, relative to the site base url.
	 */
	public static final String PUSH_EXTRA_URL = "url";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("IntentReceiver", intent.getAction() + ": " + intent.getStringExtra(PushManager.EXTRA_ALERT));
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent launch = new Intent(context, SportsbookActivity.class);
			launch.setAction(SportsbookApplication.SPORTSBOOK_ACTION_VIEW_NAME);
			if (intent.hasExtra(PUSH_EXTRA_URL)) {
				launch.putExtra(SportsbookActivity.INTENT_EXTRA_PARAM_URL, intent.getStringExtra(PUSH_EXTRA_URL));
			}
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(launch);
		}
	}
}
