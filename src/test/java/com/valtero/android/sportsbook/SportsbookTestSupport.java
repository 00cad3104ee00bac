package com.valtero.android.sportsbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valtero.android.sportsbook.properties.SportsbookProperties;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Helpers of the app's tests. start() runs the stand-in server (Diffusion and the site) in a JVM of
 * its own, as on a user's machine, unless one already listens on the ports that the app names.
 */
final class SportsbookTestSupport {

	static final String SITE = "http://localhost:8091";
	private static Process server;

	static synchronized void start() throws Exception {
		if (server != null || (listening(8090) && listening(8091))) {
			return;
		}
		File log = new File(System.getProperty("java.io.tmpdir"), "sportsbook-standin.log");
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"com.valtero.standin.StandInServer").redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!(listening(8090) && listening(8091)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("the stand-in server did not listen on 8090 and 8091, see " + log, listening(8090) && listening(8091));
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static SportsbookProperties properties(String minVersion, String currentVersion, int intervalDays, String apkUrl, String apkSave) {
		SportsbookProperties properties = new SportsbookProperties();
		properties.setMinVersion(minVersion);
		properties.setCurrentVersion(currentVersion);
		properties.setOptionalPromptIntervalDays(intervalDays);
		properties.setUpdateApkUrl(apkUrl);
		properties.setUpdateApkSavePath(apkSave);
		properties.setWebviewPageDomain("localhost");
		properties.setWebviewExceptionUrls(new String[] {"/external/"});
		return properties;
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}
}
