package com.valtero.android.sportsbook.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/**
	 * The versionName of the manifest, or null if the package cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
