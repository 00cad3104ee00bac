/*
 * Decides whether to show a mandatory, optional or no update prompt. It compares the installed
 * version name with the configured minimum and current versions, and checks how many days have
 * passed since the last optional prompt. That date is written by
 * updateLastPromptDateForOptionalDialog, which restarts the optional-prompt interval.
 */
package com.valtero.android.sportsbook.data.model;

import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.preferences.SportsbookSharedPreferences;
import com.valtero.android.sportsbook.properties.SportsbookProperties;
import com.valtero.android.sportsbook.utils.AppUtils;
import com.valtero.android.sportsbook.utils.DateUtils;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class UpdateManager {

	public enum UpdateType {MANDATORY, OPTIONAL, NONE};

	private final SportsbookApplication mApplication;
	private final SportsbookProperties mAppProperties;
	private final SportsbookSharedPreferences mAppPreferences;

	public UpdateManager(SportsbookApplication application) {
		mApplication = application;
		mAppProperties = application.getProperties();
		mAppPreferences = application.getPreferences();
	}
	
	public UpdateType getUpdatePromptType() {
		String appVersion =	AppUtils.getAppVersionName(mApplication);
		
		UpdateType type;
		// Null properties, such as after a failed configuration fetch, always give NONE.
		if(mAppProperties == null) {
			type = UpdateType.NONE;
		}
		else {
			Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
			long daysBetween = DateUtils.getDaysBetween(
					mAppPreferences.getOptionalUpdateLastPrompt(),
					currentDate);

			// Mandatory wins over optional and ignores the prompt interval.
			if(compareVersions(appVersion, mAppProperties.getMinVersion()) < 0) {
				type = UpdateType.MANDATORY;
			}
			else if ( (compareVersions(appVersion, mAppProperties.getCurrentVersion()) < 0) 
					&& (daysBetween >= mAppProperties.getOptionalPromptIntervalDays()) ) {
				// With an interval of 7 days and a last prompt 3 days ago, an outdated version
				// still gives NONE.
				type = UpdateType.OPTIONAL;
			}
			else {
				type = UpdateType.NONE;
			}
		}
		
		return type;
	}
	
	/**
	 * Compares dotted versions part by part, as numbers where both parts are digits, so that 2.10
	 * comes after 2.9. A missing part counts as 0.
	 */
	private static int compareVersions(String version, String other) {
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		// For "3" against "3.0.1", the third pass compares "0" with "1" and returns a negative
		// value. A null argument throws NullPointerException at split.
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			String part = i < parts.length ? parts[i] : "0";
			String otherPart = i < otherParts.length ? otherParts[i] : "0";
			// Mixed parts fall back to string order: "1b" against "10" compares 'b' with '0', so
			// "1b" sorts after.
			int result = part.matches("\\d+") && otherPart.matches("\\d+")
					? new BigInteger(part).compareTo(new BigInteger(otherPart)) : part.compareTo(otherPart);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * Resets the day the optional-prompt interval is counted from.
	 */
	public void updateLastPromptDateForOptionalDialog() {
		mAppPreferences.setOptionalUpdateLastPrompt(new Date(Calendar.getInstance().getTimeInMillis()));
	}
	
}
