/*
 * Turns the configuration JSON into a SportsbookProperties object. The root must hold
 * "sportsbook", "update" and "webview" objects; the website URL is read from the root itself, and
 * the other values from those sections. Any missing key or wrongly typed value throws
 * JSONException out of parse, which the fetcher task treats as having no configuration.
 */
package com.valtero.android.sportsbook.data.parsers.json;

import com.valtero.android.sportsbook.properties.SportsbookProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPropertiesParser extends BaseParser {

	// Update keys
	private static final String UPDATE_OPTIONAL_UPDATE_PROMPT_INTERVAL_KEY = "optionalPromptIntervalDays";
	private static final String UPDATE_APK_URL_KEY = "apkUrl";
	private static final String UPDATE_APK_SAVE_LOCATION_URI_KEY = "apkSave";

	//Sportsbook keys
	private static final String WEBSITE_URL_KEY = "websiteUrl";
	private static final String SPORTSBOOK_MIN_VERSION_KEY = "minVersion";
	private static final String SPORTSBOOK_CURRENT_VERSION_KEY = "currentVersion";
	
	// Web view keys
	private static final String WEBVIEW_PAGE_DOMAIN_KEY = "pageDomain";
	private static final String WEBVIEW_EXCEPTION_URLS_KEY = "exceptionUrls";
	
	private static final String UPDATE_OBJECT_KEY = "update";
	private static final String SPORTSBOOK_OBJECT_KEY = "sportsbook";
	private static final String WEBVIEW_OBJECT_KEY = "webview";
	
	public AppPropertiesParser(String jsonContent) {
		super(jsonContent);
	}

	public SportsbookProperties parse() throws JSONException {
		SportsbookProperties appProperties = new SportsbookProperties();

		// Throws JSONException when the text is not a JSON object.
		JSONObject jsonObj = super.buildJsonObject();

		// getJSONObject throws when the key is absent or holds no object, so all three sections
		// are required.
		JSONObject sportsbookObj = jsonObj.getJSONObject(SPORTSBOOK_OBJECT_KEY);
		JSONObject updateObj = jsonObj.getJSONObject(UPDATE_OBJECT_KEY);
		JSONObject webviewObj = jsonObj.getJSONObject(WEBVIEW_OBJECT_KEY);
		

		// getInt also accepts a numeric string such as "7", but throws on non-numeric text.
		appProperties.setOptionalPromptIntervalDays(updateObj.getInt(UPDATE_OPTIONAL_UPDATE_PROMPT_INTERVAL_KEY));
		appProperties.setUpdateApkUrl(updateObj.getString(UPDATE_APK_URL_KEY));
		appProperties.setUpdateApkSavePath(updateObj.getString(UPDATE_APK_SAVE_LOCATION_URI_KEY));
		
		// Website URL
		appProperties.setWebsiteURL(jsonObj.getString(WEBSITE_URL_KEY));
		
		// Minimum and current version
		appProperties.setMinVersion(sportsbookObj.getString(SPORTSBOOK_MIN_VERSION_KEY));
		appProperties.setCurrentVersion(sportsbookObj.getString(SPORTSBOOK_CURRENT_VERSION_KEY));
		
		// Webview configuration. 
		appProperties.setWebviewPageDomain(webviewObj.getString(WEBVIEW_PAGE_DOMAIN_KEY));
		
		String exceptionUrlArray[] = null;
		final JSONArray jsonArray = webviewObj.getJSONArray(WEBVIEW_EXCEPTION_URLS_KEY);
		if(jsonArray!=null)  { 
			int len = jsonArray.length();
			// An empty array gives a zero-length array, not null.
			exceptionUrlArray = new String[len];
			for (int i=0;i<len;i++){ 
				// toString keeps non-string entries as their text, so the number 5 becomes "5" and
				// a JSON null becomes "null".
				exceptionUrlArray[i] = jsonArray.get(i).toString(); 
			} 			
		}

		appProperties.setWebviewExceptionUrls(exceptionUrlArray);

		return appProperties;
	}

}
