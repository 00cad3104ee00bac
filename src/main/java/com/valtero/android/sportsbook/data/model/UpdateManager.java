package com.valtero.android.sportsbook.data.model;

import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.preferences.SportsbookSharedPreferences;
import com.valtero.android.sportsbook.properties.SportsbookProperties;
import com.valtero.android.sportsbook.utils.AppUtils;
import com.valtero.android.sportsbook.utils.DateUtils;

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
		if(mAppProperties == null) {
			type = UpdateType.NONE;
		}
		else {
			Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
			long daysBetween = DateUtils.getDaysBetween(
					mAppPreferences.getOptionalUpdateLastPrompt(),
					currentDate);

			if(appVersion.compareTo(mAppProperties.getMinVersion()) < 0) {
				type = UpdateType.MANDATORY;
			}
			else if ( (appVersion.compareTo(mAppProperties.getCurrentVersion()) < 0) 
					&& (daysBetween >= mAppProperties.getOptionalPromptIntervalDays()) ) {
				type = UpdateType.OPTIONAL;
			}
			else {
				type = UpdateType.NONE;
			}
		}
		
		return type;
	}
	
	public void updateLastPromptDateForOptionalDialog() {
		mAppPreferences.setOptionalUpdateLastPrompt(new Date(Calendar.getInstance().getTimeInMillis()));
	}
	
}
