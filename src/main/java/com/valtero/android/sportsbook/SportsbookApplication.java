/*
 * Process-wide setup that runs once when the Android application is created. It publishes itself
 * as a static singleton, wraps the default shared preferences, starts the Urban Airship library
 * and turns on push delivery to IntentReceiver. It also carries the fetched SportsbookProperties.
 * These stay null until some caller stores them through setProperties, so readers must handle
 * null.
 */
package com.valtero.android.sportsbook;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtero.android.sportsbook.pns.IntentReceiver;
import com.valtero.android.sportsbook.preferences.SportsbookSharedPreferences;
import com.valtero.android.sportsbook.properties.SportsbookProperties;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class SportsbookApplication  extends Application {

	public static final String SPORTSBOOK_ACTION_VIEW_NAME = "com.valtero.android.sportsbook.SPORTSBOOK_ACTION_VIEW";
	
	private SportsbookProperties properties;
	private SportsbookSharedPreferences preferences;
	
	private static SportsbookApplication mInstance;

	@Override
	public void onCreate(){

		super.onCreate();
		// Set before anything else so that getApplicationInstance returns this object to
		// activities; before onCreate runs, it returns null.
		mInstance = this;
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferences = new SportsbookSharedPreferences(sharedPreferences);

        // Create AirshipConfigOptions
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

        // Take off!
        UAirship.takeOff(this, options);

        // Enable Push
        PushManager.enablePush();

        // Set our receiver
        PushManager.shared().setIntentReceiver(IntentReceiver.class);

        // Use the built-in notification builder
        PushManager.shared().setNotificationBuilder(null);
        
        // Log push identifiers for verification
        PushPreferences prefs = PushManager.shared().getPreferences();

        Log.i("GCM", "MyApplication onCreate - App APID: " + prefs.getPushId());
        Log.i("GCM", "MyApplication onCreate - GCM ID: " + prefs.getGcmId());
        Log.i("GCM", "MyApplication onCreate - Device ID: " + prefs.getDeviceId());
     }
	
	public SportsbookProperties getProperties() {
		return properties;
	}

	/**
	 * Called by the activity once a configuration has been fetched, so later resumes can reuse it
	 * instead of fetching again.
	 */
	public void setProperties(SportsbookProperties appProperties) {
		this.properties = appProperties;
	}
	
	public SportsbookSharedPreferences getPreferences() {
		return preferences;
	}

	public static SportsbookApplication getApplicationInstance() {
        return mInstance;
    }
}
