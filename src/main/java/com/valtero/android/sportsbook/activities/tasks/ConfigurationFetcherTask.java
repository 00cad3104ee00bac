/*
 * Fetches the app's JSON configuration off the UI thread and hands the parsed properties to a
 * listener. doInBackground builds a user-agent string, requests the configuration URL and parses
 * the body with AppPropertiesParser. Any exception from the request or the parse is swallowed, so
 * the result stays null, and onPostExecute passes that result, null or not, to the listener on the
 * UI thread.
 */
package com.valtero.android.sportsbook.activities.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.valtero.android.sportsbook.activities.tasks.listeners.IConfigurationFetcherListener;
import com.valtero.android.sportsbook.data.parsers.json.AppPropertiesParser;
import com.valtero.android.sportsbook.data.requests.HTTPGetRequest;
import com.valtero.android.sportsbook.properties.SportsbookProperties;

import java.util.Calendar;

public class ConfigurationFetcherTask extends AsyncTask<String, Void, SportsbookProperties> {

	public static final String SPORTSBOOK_USER_AGENT_PREFIX = "Android";
	private static final String CONFIGURATION_URL_PATH = "/wrapper/config.json?";
	
	private final IConfigurationFetcherListener mConfigFetcherListener;
	private final String configJsonUrlBase;
	private String appVersionName = null;
	
	
	public ConfigurationFetcherTask(String configJsonUrlBase, IConfigurationFetcherListener configFetcherListener, String appVersionName) {
		this.configJsonUrlBase = configJsonUrlBase;
		mConfigFetcherListener = configFetcherListener;
		this.appVersionName = appVersionName;
	}

	@Override
	protected SportsbookProperties doInBackground(String... params) {
			

		// For example, version "2.3" on Android release "13" gives "Android 13
		// SportsbookNativev2/2.3"; a null version name is appended as the text "null".
		String userAgent = SPORTSBOOK_USER_AGENT_PREFIX + " " + android.os.Build.VERSION.RELEASE + " SportsbookNativev2/" + this.appVersionName;
		// The current time in milliseconds after the "?" makes each request URL differ, so a cache
		// keyed on the URL cannot return an earlier copy.
		HTTPGetRequest propertiesJsonReq = new HTTPGetRequest(configJsonUrlBase + CONFIGURATION_URL_PATH + Calendar.getInstance().getTimeInMillis(), userAgent);
		
		SportsbookProperties appProperties = null;
		try {
			String propertiesJson = propertiesJsonReq.doRequest();
			
			AppPropertiesParser propertiesParser = new AppPropertiesParser(propertiesJson);
			appProperties = propertiesParser.parse();
		} catch(Exception e) {
		}
		
		return appProperties;
	}

	@Override
    protected void onPostExecute(SportsbookProperties sportsbookProperties) {
		// Listeners must accept null, which marks a failed fetch or parse.
		mConfigFetcherListener.onConfigurationReady(sportsbookProperties);
	}

}
