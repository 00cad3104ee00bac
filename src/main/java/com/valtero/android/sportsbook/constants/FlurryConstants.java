/*
 * Flurry application keys and the event names logged around update prompts and APK downloads.
 * UPDATE_DOWNLOAD_START is logged as a timed event, so its recorded duration spans the download.
 */
package com.valtero.android.sportsbook.constants;

public class FlurryConstants {
	public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
	
	public static final String FLURRY_TEST_APP_KEY = "YOUR_FLURRY_TEST_APP_KEY";
	
	public static final String OPTIONAL_UPDATE_PROMPT = "optional_upgrade_prompt";
	public static final String OPTIONAL_UPDATE_DISMISSED_CLICK = "optional_upgrade_dismissed";
	public static final String MANDATORY_UPDATE_PROMPT = "mandatory_upgrade_prompt";
	public static final String UPDATE_DOWNLOAD_START = "update_download_start";
	public static final String DOWNLOAD_APK_SUCCESSFUL = "download_apk_successful";
	public static final String UPDATE_APP_CLICK = "update_app_click";
}
