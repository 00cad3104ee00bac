package com.valtero.android.sportsbook.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

	/**
	 * True when the external storage has at least the given number of bytes available.
	 */
	public static boolean isEnoughExternalMemoryAvailable(long bytes) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() >= bytes;
	}
}
