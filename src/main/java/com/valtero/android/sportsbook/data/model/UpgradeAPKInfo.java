/*
 * Result of an APK download: the save location, the update type and a file status that the
 * download task sets.
 */
package com.valtero.android.sportsbook.data.model;

import com.valtero.android.sportsbook.data.model.UpdateManager.UpdateType;

public class UpgradeAPKInfo {
	
	public enum APKFileStatus { NOT_ENOUGH_MEMORY, UNKNOWN_ERROR, VALID }

	private final UpdateType mUpdateType; 
	private final String mAPKFileUri;
	private APKFileStatus mFileStatus;
	
	public UpgradeAPKInfo(String APKFileUri, UpdateType updateType) {
		mAPKFileUri = APKFileUri;
		// Defaults to failure, so a status that is never set reads as UNKNOWN_ERROR.
		mFileStatus = APKFileStatus.UNKNOWN_ERROR;
		mUpdateType = updateType;
	}
	
	public UpdateType getType() {
		return mUpdateType;
	}
	
	public APKFileStatus getFileStatus() {
		return mFileStatus;
	}
	
	public void setFileStatus(APKFileStatus fileStatus) {
		mFileStatus = fileStatus;
	}
	
	public String getAPKFileUri() {
		return mAPKFileUri;
	}
	
}
