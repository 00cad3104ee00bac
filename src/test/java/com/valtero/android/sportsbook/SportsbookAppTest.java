/*
 * Drives SportsbookActivity end to end under Robolectric against the local server that
 * SportsbookTestSupport.start launches once per class on ports 8090 and 8091, with SITE as the
 * site address. Each test builds the activity through start or startConfigured, which keep the
 * controller, so later lifecycle steps such as pause, resume and newIntent act on that same
 * activity. Results are read from the shared application object, the fragment's shadow WebView,
 * the latest shadow AlertDialog and ShadowLog entries. Asynchronous work such as the configuration
 * fetch, the download and the push connection is awaited with waitFor, which idles the main looper
 * between checks.
 */
package com.valtero.android.sportsbook;

import static com.valtero.android.sportsbook.SportsbookTestSupport.SITE;
import static com.valtero.android.sportsbook.SportsbookTestSupport.properties;
import static com.valtero.android.sportsbook.SportsbookTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.urbanairship.push.PushManager;
import com.valtero.android.sportsbook.activities.SportsbookActivity;
import com.valtero.android.sportsbook.fragments.SportsbookFragment;
import com.valtero.android.sportsbook.pns.IntentReceiver;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs, from SportsbookApplication and SportsbookActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsbookAppTest {

	/**
	 * The one application object for the test; its properties persist across every activity a test
	 * starts, so tests set or clear them beforehand to steer which dialog appears on start.
	 */
	private final SportsbookApplication app = (SportsbookApplication) RuntimeEnvironment.getApplication();
	/**
	 * Controller of the most recently started activity; each call to start overwrites it, so
	 * lifecycle calls act on the last activity built.
	 */
	private ActivityController<SportsbookActivity> controller;

	/**
	 * Runs once per class; SportsbookTestSupport.start returns at once when it already started a
	 * server or both ports already accept connections, so several test classes can share one
	 * server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		SportsbookTestSupport.start();
	}

	private SportsbookActivity start(Intent intent) {
		// setup drives create, start, post-create, resume and visible, so the activity's start-up
		// work has already begun when it is returned.
		controller = Robolectric.buildActivity(SportsbookActivity.class, intent).setup();
		return controller.get();
	}

	private SportsbookActivity startConfigured(Intent intent) throws Exception {
		SportsbookActivity activity = start(intent);
		// The configuration arrives asynchronously from the server, so this waits, idling the main
		// looper, until the application holds it, and fails the test after thirty seconds.
		waitFor(() -> app.getProperties() != null);
		return activity;
	}

	private static SportsbookFragment fragment(SportsbookActivity activity) {
		// The web fragment sits in the layout slot R.id.sportsbook; the cast fails if another
		// fragment type is placed there.
		return (SportsbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sportsbook);
	}

	private static String loadedUrl(SportsbookActivity activity) {
		// The shadow records the last URL passed to loadUrl, including javascript: URLs, which is
		// how the menu test sees the script call.
		return shadowOf(fragment(activity).getWebView()).getLastLoadedUrl();
	}

	private static AlertDialog dialog() {
		// Latest AlertDialog Robolectric has recorded, or null when none was shown; tests compare
		// identities with it to tell a new dialog from an old one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		// The click only queues the dialog's button handling on the main looper; idling it runs
		// the handler and whatever it posts before the test checks the result.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String tag, String message) {
		// Only an exact match on the whole message counts; returns false when nothing was logged
		// under the tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startTurnsPushOnRegistersAndConnectsToThePns() throws Exception {
		SportsbookActivity activity = start(null);
		// Starting the activity alone must leave both a push id and a non-empty registration id
		// behind.
		assertNotNull(PushManager.shared().getPreferences().getPushId());
		assertFalse(GCMRegistrar.getRegistrationId(activity).isEmpty());
		// The push connection is made asynchronously, so the test waits for its Connected log
		// entry.
		waitFor(() -> logged("Diffusion-PNS", "Connected"));
		assertTrue(logged("FlurryAgent", "session started with key YOUR_FLURRY_API_KEY"));
		// Pausing and stopping ends the analytics session that starting the activity opened.
		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "session ended"));
	}

	@Test
	public void fetchesTheConfigurationAndOpensTheDeepLink() throws Exception {
		// The deep-link extra has spaces around the path; the expected URL shows it is trimmed and
		// appended to SITE, so " /event/42 " becomes SITE + "/event/42".
		SportsbookActivity activity = startConfigured(new Intent(app, SportsbookActivity.class)
				.putExtra(SportsbookActivity.INTENT_EXTRA_PARAM_URL, " /event/42 "));
		// Nothing set the properties before start, so this domain was read from the fetched
		// configuration.
		assertEquals("localhost", app.getProperties().getWebviewPageDomain());
		assertEquals(SITE + "/event/42", loadedUrl(activity));
		// No dialog means neither a connection error nor an update prompt was raised.
		assertNull(dialog());

		WebView webView = fragment(activity).getWebView();
		// Robolectric does not run page loads, so onPageFinished is called by hand to mark the
		// content loaded and hide the splash.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl(activity));
		assertTrue(fragment(activity).hasContentLoaded());
		assertEquals(View.GONE, activity.findViewById(R.id.splash_container).getVisibility());
	}

	@Test
	public void connectionErrorDialogRetriesAndCancelCloses() throws Exception {
		// The current network is saved so it can be restored, then removed so the activity sees no
		// connection at start.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SportsbookActivity activity = start(null);
		AlertDialog offline = dialog();
		assertEquals(activity.getString(R.string.dialog_connection_error_description), message(offline));

		// The positive button retries; with the network still gone a fresh dialog appears, hence
		// assertNotSame.
		click(offline, DialogInterface.BUTTON_POSITIVE);
		assertNotSame(offline, dialog());
		// Once the network is back, the next retry fetches the configuration.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getProperties() != null);

		// no configuration at the site address: the same dialog, whose cancel closes the app while no page has loaded
		ReflectionHelpers.setField(activity, "siteBaseUrl", SITE + "/none");
		// Clearing the properties and pointing the private base URL at an address without a
		// configuration makes the next fetch fail.
		app.setProperties(null);
		// Kept so that the wait below can tell a newly shown dialog from this one.
		AlertDialog retried = dialog();
		// The pause and resume cycle is what leads to another fetch and its error dialog; the wait
		// relies on it.
		controller.pause().resume();
		waitFor(() -> dialog() != retried);
		assertEquals(activity.getString(R.string.dialog_connection_error_description), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mandatoryAndOptionalUpdateDialogs() throws Exception {
		// Minimum and current 2.3.0 are above the app's 2.2.1, so the prompt is mandatory and
		// cannot be cancelled.
		app.setProperties(properties("2.3.0", "2.3.0", 7, null, null));
		SportsbookActivity activity = start(null);
		assertEquals(activity.getString(R.string.dialog_mandatory_update_description), message(dialog()));
		assertFalse(shadowOf(dialog()).isCancelable());
		assertTrue(logged("FlurryAgent", "event mandatory_upgrade_prompt"));

		// Minimum 2.0.0 is met while current 2.3.0 is newer, so the prompt is only optional.
		app.setProperties(properties("2.0.0", "2.3.0", 7, null, null));
		activity = start(null);
		AlertDialog optional = dialog();
		assertEquals(activity.getString(R.string.dialog_optional_update_description), message(optional));
		// Dismissing records the prompt time, which with the seven-day interval suppresses the
		// next optional prompt.
		click(optional, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(logged("FlurryAgent", "event optional_upgrade_dismissed"));

		// not again within the interval
		start(null);
		// assertSame shows the third activity created no new dialog.
		assertSame(optional, dialog());
	}

	@Test
	public void downloadSavesTheApkAndStartsTheInstaller() throws Exception {
		File apk = new File(app.getCacheDir(), "update.apk");
		// Registers free space for external storage so the space check passes; the error test
		// registers zero free blocks instead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		// The APK URL points at the local server and the save path into the cache directory; the
		// mandatory prompt's positive button begins the download.
		app.setProperties(properties("2.3.0", "2.3.0", 7, SITE + "/sportsbook.apk", apk.getPath()));
		SportsbookActivity activity = start(null);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The download runs asynchronously and is finished once the installer intent has been
		// started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The saved file must match the served file byte for byte; the path is relative to the
		// working directory of the test run.
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/sportsbook.apk").toPath()), Files.readAllBytes(apk.toPath()));
		assertTrue(logged("FlurryAgent", "timed event update_download_start"));
		assertTrue(logged("FlurryAgent", "end of timed event update_download_start"));
	}

	@Test
	public void downloadErrorsShowTheirDialogs() throws Exception {
		File apk = new File(app.getCacheDir(), "update.apk");
		// Zero free and available blocks make the space check fail before anything is written, so
		// no file appears.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		app.setProperties(properties("2.3.0", "2.3.0", 7, SITE + "/sportsbook.apk", apk.getPath()));
		SportsbookActivity activity = start(null);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		String notEnoughMemory = activity.getString(R.string.dialog_not_enough_memory_description);
		waitFor(() -> notEnoughMemory.equals(message(dialog())));
		assertFalse(apk.exists());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		// The properties persist from the first activity, so only the URL is changed, to one that
		// makes the download fail.
		app.getProperties().setUpdateApkUrl(SITE + "/missing.apk");
		activity = start(null);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		String downloadError = activity.getString(R.string.dialog_download_error_description);
		waitFor(() -> downloadError.equals(message(dialog())));
		assertFalse(shadowOf(dialog()).isCancelable());
		assertEquals(activity.getString(R.string.button_try_again), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void openedPushBringsTheAppToItsAddress() throws Exception {
		SportsbookActivity activity = startConfigured(null);
		Bundle extras = new Bundle();
		extras.putString(IntentReceiver.PUSH_EXTRA_URL, "/event/7");
		// Opening the notification makes the receiver start the activity with the view action and
		// the address from the extras.
		PushManager.shared().notificationOpened("Goal!", extras);

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SportsbookApplication.SPORTSBOOK_ACTION_VIEW_NAME, intent.getAction());
		assertEquals(SportsbookActivity.class.getName(), intent.getComponent().getClassName());
		// The running activity receives it as a new intent and loads SITE plus the path.
		controller.newIntent(intent);
		assertEquals(SITE + "/event/7", loadedUrl(activity));
	}

	@Test
	public void openedPushWithoutAddressStartsTheAppOnItsFirstPage() throws Exception {
		// With no URL in the extras the receiver still starts the activity.
		PushManager.shared().notificationOpened("Big match tonight", new Bundle());
		// That started intent launches a fresh activity, which loads SITE itself.
		SportsbookActivity activity = startConfigured(shadowOf(app).getNextStartedActivity());
		assertEquals(SITE, loadedUrl(activity));
	}

	@Test
	public void backGoesBackInThePageHistory() throws Exception {
		SportsbookActivity activity = startConfigured(null);
		// Two history entries, so the first back press steps back a page and the second, with no
		// history left, finishes the activity.
		shadowOf(fragment(activity).getWebView()).pushEntryToHistory(SITE);
		shadowOf(fragment(activity).getWebView()).pushEntryToHistory(SITE + "/event/1");
		activity.onBackPressed();
		assertEquals(SITE, fragment(activity).getWebView().getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKeyTogglesThePageMenu() throws Exception {
		SportsbookActivity activity = startConfigured(null);
		View window = activity.getWindow().getDecorView();
		// Down and up both go through the decor view, as from a hardware key; the fragment answers
		// by loading the page's menu toggle script.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:mantis.menu.toggle()", loadedUrl(activity));
	}
}
