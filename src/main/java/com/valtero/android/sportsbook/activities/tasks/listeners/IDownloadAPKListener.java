/*
 * Callback that receives the outcome of an APK download.
 */
package com.valtero.android.sportsbook.activities.tasks.listeners;

import com.valtero.android.sportsbook.data.model.UpgradeAPKInfo;

public interface IDownloadAPKListener {
	void onDownloadFinished(UpgradeAPKInfo apkInfo);
}
