/*
 * Stand-in for Flurry's analytics agent (an ad/analytics service, not rebuilt here): sessions and
 * events are written to the log under the tag "FlurryAgent" instead of being sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent agent = new FlurryAgent();

	/**
	 * True once the agent has been set up by its first session.
	 */
	boolean t;
	private String apiKey;

	public static void onStartSession(Context context, String apiKey) {
		agent.apiKey = apiKey;
		new SessionTask(agent, context, true).a();
	}

	public static void onEndSession(Context context) {
		new SessionTask(agent, context, false).a();
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, (timed ? "timed event " : "event ") + eventId);
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "end of timed event " + eventId);
	}

	// sets the agent up
	static void access$2400(FlurryAgent flurryAgent, Context context) {
		flurryAgent.t = true;
		Log.i(TAG, "agent set up for " + context.getPackageName());
	}

	// starts (true) or ends (false) a session of an activity
	static void access$2700(FlurryAgent flurryAgent, Context context, boolean start) {
		Log.i(TAG, start ? "session started with key " + flurryAgent.apiKey : "session ended");
	}
}
