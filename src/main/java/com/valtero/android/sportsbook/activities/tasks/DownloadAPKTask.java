/*
 * Downloads an update APK on a background thread and reports the outcome to a listener as an
 * UpgradeAPKInfo. The mandatory flag picks the UpdateType, the file is written to the given save
 * location, and the download is timed with Flurry events. Failures are caught and mapped to a file
 * status rather than thrown, so onPostExecute always receives a non-null result.
 */
package com.valtero.android.sportsbook.activities.tasks;

import android.os.AsyncTask;

import com.valtero.android.sportsbook.activities.tasks.listeners.IDownloadAPKListener;
import com.valtero.android.sportsbook.constants.FlurryConstants;
import com.valtero.android.sportsbook.data.model.UpdateManager.UpdateType;
import com.valtero.android.sportsbook.data.model.UpgradeAPKInfo;
import com.valtero.android.sportsbook.data.model.UpgradeAPKInfo.APKFileStatus;
import com.valtero.android.sportsbook.data.requests.DownloadFileRequest;
import com.flurry.android.FlurryAgent;

public class DownloadAPKTask extends AsyncTask<String, Void, UpgradeAPKInfo> {

	private final String mAPKFileURL;
	private final String mSaveFileLocation;
	private final boolean mIsMandatory;
	private final IDownloadAPKListener mDownloadListener;

	public DownloadAPKTask(IDownloadAPKListener downloadListener, String apkURL, String saveFileLocation, boolean isMandatory) {
		mAPKFileURL = apkURL;
		mSaveFileLocation = saveFileLocation;
		mIsMandatory = isMandatory;
		mDownloadListener = downloadListener;
	}
	
	@Override
	protected UpgradeAPKInfo doInBackground(String... params) {
		UpdateType updateType;
		if(mIsMandatory) {
			updateType = UpdateType.MANDATORY;
		}
		else {
			updateType = UpdateType.OPTIONAL;
		}

		// The status starts as UNKNOWN_ERROR in the constructor, so it only becomes VALID once the
		// download returns normally.
		UpgradeAPKInfo apkInfo = new UpgradeAPKInfo(
				mSaveFileLocation,
				updateType
				);

		DownloadFileRequest downloadAPKRequest = new DownloadFileRequest(mAPKFileURL, mSaveFileLocation);
		try {
			// Passing true starts a timed event; the matching endTimedEvent call below runs only
			// when doRequest returns without throwing.
			FlurryAgent.logEvent(FlurryConstants.UPDATE_DOWNLOAD_START, true);
			downloadAPKRequest.doRequest();
			FlurryAgent.endTimedEvent(FlurryConstants.UPDATE_DOWNLOAD_START);
			
			apkInfo.setFileStatus(APKFileStatus.VALID);
			
			FlurryAgent.logEvent(FlurryConstants.DOWNLOAD_APK_SUCCESSFUL);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; without
			// it the error would escape the task instead of becoming NOT_ENOUGH_MEMORY.
			apkInfo.setFileStatus(APKFileStatus.NOT_ENOUGH_MEMORY);
		} catch (Exception e) {
			apkInfo.setFileStatus(APKFileStatus.UNKNOWN_ERROR);
		}
		
		return apkInfo;
	}

	@Override
    protected void onPostExecute(UpgradeAPKInfo apkInfo) {
		mDownloadListener.onDownloadFinished(apkInfo);
	}

}
