/*
 * Drives the app's notification features end to end. Robolectric starts SportsbookActivity for
 * each test, and the test calls the JSInterface object that the WebView exposes to page
 * JavaScript. It then checks the PostgreSQL subscription tables over JDBC, along with any dialog
 * or page callback the app produces. SportsbookTestSupport.start runs once per class, and each
 * setup waits until the topic handler is saved and the service answers an empty list before tests
 * begin.
 */
package com.valtero.android.sportsbook;

import static com.valtero.android.sportsbook.SportsbookTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.urbanairship.push.PushManager;
import com.valtero.android.sportsbook.activities.SportsbookActivity;
import com.valtero.android.sportsbook.fragments.SportsbookFragment;
import com.valtero.android.sportsbook.pns.SubscriptionManager;
import com.valtero.android.sportsbook.utils.JSInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.postgresql.Driver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The page's notification jobs, from the started app's JSInterface through the stand-in server's
 * push-notification service to the subscription store, whose tables each test reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

	/**
	 * Connection settings come from system properties and fall back to a local PostgreSQL
	 * database; SimpleDriverDataSource opens a new connection for every query, with no pool.
	 */
	private static final JdbcTemplate STORE = new JdbcTemplate(new SimpleDriverDataSource(new Driver(),
			System.getProperty("subscription.jdbc.url", "jdbc:postgresql://localhost:5432/pns_subscription"),
			System.getProperty("subscription.jdbc.user", "pns"), System.getProperty("subscription.jdbc.password", "pns")));
	/**
	 * Prefix of the URL the app loads to call the page's football callbacks; callback strips it to
	 * reach the JSON ids.
	 */
	private static final String FOOTBALL_CALLBACK = "javascript:mantis.wrapperNotificationsFootballEvent.";

	private SportsbookActivity activity;
	private WebView webView;
	private JSInterface js;
	/**
	 * The device's push id, which is also the REGISTRATION_ID that every store query binds.
	 */
	private String device;

	@BeforeClass
	public static void startServer() throws Exception {
		SportsbookTestSupport.start();
	}

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.buildActivity(SportsbookActivity.class).setup().get();
		// The app's calls go through the saved topic handler, so setup waits for the log line that
		// reports it was saved.
		waitFor(() -> ShadowLog.getLogsForTag("Diffusion-PNS").stream().anyMatch(l -> l.msg.startsWith("Saved topic handler")));
		SubscriptionManager.reset();
		device = PushManager.shared().getPreferences().getPushId();
		webView = ((SportsbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sportsbook)).getWebView();
		// This is the same JSInterface object registered with the WebView, so calling its methods
		// acts as if page JavaScript had called them.
		js = (JSInterface) shadowOf(webView).getJavascriptInterface(SportsbookFragment.JS_INTERFACE_NAME);
		// the service answers once the server has loaded the store
		waitFor(() -> "[]".equals(js.retrieveSubscriptionsForEvent("FOOTBALL", 1, null)));
	}

	/** The first column of the query's rows for this device (its one parameter). */
	private List<String> store(String sql) {
		// queryForList with String.class needs exactly one selected column and one placeholder;
		// numeric columns come back as strings, hence comparisons with values such as "3".
		return STORE.queryForList(sql, String.class, device);
	}

	private static List<String> strings(String json) throws Exception {
		JSONArray array = new JSONArray(json);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			result.add(array.getString(i));
		return sorted(result);
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place in natural String order and returns the same list, so "10" sorts before
		// "9"; store results are sorted the same way before being compared with JSON ids.
		list.sort(null);
		return list;
	}

	private static AlertDialog dialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the main looper's pending work so the button's handler, and whatever it posts,
		// finish before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ids that the page's callback got, once it is called. */
	private List<String> callback(String prefix) throws Exception {
		// String.valueOf turns a null last URL into "null", so the wait keeps polling instead of
		// throwing.
		waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(prefix));
		String url = shadowOf(webView).getLastLoadedUrl();
		// Drops the prefix, the two characters after it and the last two characters; for example,
		// a 40-character prefix and a 50-character URL give substring(42, 48).
		return strings(url.substring(prefix.length() + 2, url.length() - 2));
	}

	private List<String> activeTypes() {
		return store("select NOTIFICATION_TYPE_ID from TBL_PUSH_NOTIF_TYPES_STATUS where REGISTRATION_ID=? and ACTIVE_YN='Y' order by 1");
	}

	@Test
	public void masterSwitchTurnsTheServersTypesOnAndOff() throws Exception {
		assertFalse(js.hasNotifications());
		js.updateNotificationsTypeStatus("{\"FOOTBALL_KICK_OFF\":true}");
		// The type update is visible in the store as soon as the call returns, while the master
		// switch changes are only waited for.
		assertEquals(asList("3"), activeTypes());
		js.disableNotifications();
		assertFalse(js.hasNotifications());
		waitFor(() -> activeTypes().isEmpty());
		js.enableNotifications();
		assertTrue(js.hasNotifications());
		waitFor(() -> activeTypes().equals(asList("3")));
	}

	@Test
	public void changedTypesSubscribeTheirEventsAgain() throws Exception {
		js.updateNotificationsTypeStatus("{\"FOOTBALL_KICK_OFF\":true,\"FOOTBALL_RED_CARD\":true}");
		// Two ids come back for the two active types.
		assertEquals(2, new JSONArray(js.subscribeEvent("football", 10, null)).length());
		js.updateNotificationsTypeStatus("{\"FOOTBALL_RED_CARD\":false,\"FOOTBALL_HALF_TIME\":true}");

		JSONObject status = new JSONObject(js.getNotificationsTypeStatus("FOOTBALL"));
		// The status includes football types that were never set, five in all.
		assertEquals(5, status.length());
		assertTrue(status.getBoolean("FOOTBALL_HALF_TIME"));
		assertFalse(status.getBoolean("FOOTBALL_RED_CARD"));
		// The event has one more active subscription than there are active types: turning a type
		// off leaves the event's subscription for it active, while the newly enabled type gets
		// one.
		assertEquals(asList("3", "4"), activeTypes());
		assertEquals(asList("2", "3", "4"), store("select NOTIFICATION_TYPE_ID from TBL_PUSH_SUBSCRIPTIONS"
				+ " where REGISTRATION_ID=? and EVENT_ID=10 and ACTIVE_YN='Y' order by 1"));
	}

	@Test
	public void allOffDialogCancelsOrTurnsOnAndSubscribes() throws Exception {
		js.subscribeEventWithCheck("football", 20, null);
		click(dialog(activity.getString(R.string.all_notifsoff_popup_title)), DialogInterface.BUTTON_NEGATIVE);
		// The negative button cancels, so no subscription row is written for this device.
		assertTrue(store("select SUBSCRIPTION_ID from TBL_PUSH_SUBSCRIPTIONS where REGISTRATION_ID=?").isEmpty());

		js.subscribeEventWithCheck("football", 20, null);
		click(dialog(activity.getString(R.string.all_notifsoff_popup_title)), DialogInterface.BUTTON_POSITIVE);
		// After the positive button, the ids reach the page through its callback rather than as a
		// return value.
		List<String> ids = callback(FOOTBALL_CALLBACK + "subscribeEventCallback");
		assertTrue(js.hasNotifications());
		assertEquals(5, ids.size());
		assertEquals(ids, sorted(store("select SUBSCRIPTION_PUBLIC_ID from TBL_PUSH_SUBSCRIPTIONS"
				+ " where REGISTRATION_ID=? and EVENT_ID=20 and ACTIVE_YN='Y'")));
	}

	@Test
	public void sportOffDialogCancelsOrTurnsTheSportOnAndSubscribes() throws Exception {
		js.enableNotifications();
		js.subscribeEventWithCheck("tennis", 21, null);
		click(dialog(activity.getString(R.string.sport_notifsoff_popup_title)), DialogInterface.BUTTON_NEGATIVE);
		// Cancelling leaves every type off even though the master switch is on.
		assertTrue(activeTypes().isEmpty());

		js.subscribeEventWithCheck("tennis", 21, null);
		click(dialog(activity.getString(R.string.sport_notifsoff_popup_title)), DialogInterface.BUTTON_POSITIVE);
		List<String> ids = callback("javascript:mantis.wrapperNotificationsTennisEvent.subscribeEventCallback");
		// Accepting turns on the tennis types, and the event's subscriptions match the ids the
		// callback gets.
		assertEquals(asList("5", "6", "7"), activeTypes());
		assertEquals(ids, sorted(store("select SUBSCRIPTION_PUBLIC_ID from TBL_PUSH_SUBSCRIPTIONS"
				+ " where REGISTRATION_ID=? and EVENT_ID=21")));
	}

	@Test
	public void unsubscribeEventEndsItsSubscriptions() throws Exception {
		js.updateNotificationsTypeStatus("{\"HORSE_RACE_KICK_OFF\":true,\"HORSE_RACE_NON_RUNNER\":true}");
		String ids = js.subscribeEvent("HORSE_RACE", 30, null);
		js.unsubscribeEvent(ids);
		// Unsubscribing marks both rows inactive rather than deleting them, and the change happens
		// later, hence waitFor.
		waitFor(() -> store("select ACTIVE_YN from TBL_PUSH_SUBSCRIPTIONS where REGISTRATION_ID=?").equals(asList("N", "N")));
	}

	@Test
	public void retrieveSubscriptionsForEventListsTheActiveOnes() throws Exception {
		js.updateNotificationsTypeStatus("{\"TENNIS_KICK_OFF\":true,\"TENNIS_END_OF_SET\":true}");
		List<String> ids = strings(js.subscribeEvent("TENNIS", 31, null));
		js.unsubscribeEvent(new JSONArray(ids.subList(0, 1)).toString());

		// Only the subscription that is still active is listed, both by the interface and by the
		// store.
		assertEquals(ids.subList(1, 2), strings(js.retrieveSubscriptionsForEvent("TENNIS", 31, null)));
		assertEquals(ids.subList(1, 2), store("select SUBSCRIPTION_PUBLIC_ID from TBL_PUSH_SUBSCRIPTIONS"
				+ " where REGISTRATION_ID=? and ACTIVE_YN='Y'"));
		// the store keys subscriptions by event: no answer for a market
		assertEquals("null", js.retrieveSubscriptionsForEvent("TENNIS", 0, "market-1"));
	}

	@Test
	public void favouritesSubscribeRetrieveAndRemove() throws Exception {
		js.updateNotificationsTypeStatus("{\"FOOTBALL_KICK_OFF\":true}");
		List<String> ids = strings(js.subscribeFavourites("[{\"name\":\"Arsenal\",\"selectionId\":501}]", "FOOTBALL"));
		js.subscribeFavouritesWithCheck("[{\"name\":\"Chelsea\",\"selectionId\":502}]", "FOOTBALL");
		// The checked variant reports its ids through the page callback; appending them keeps ids
		// in selection id order, matching the query's ORDER BY SELECTION_ID.
		ids.addAll(callback(FOOTBALL_CALLBACK + "subscribeFavouriteCallback"));
		assertEquals(ids, store("select FAVOURITE_ID from TBL_PUSH_FAVOURITES where REGISTRATION_ID=? order by SELECTION_ID"));

		JSONArray chelsea = new JSONArray(js.retrieveFavourites("[502]", "FOOTBALL"));
		assertEquals(1, chelsea.length());
		assertEquals("Chelsea", chelsea.getJSONObject(0).getString("name"));
		// Only the requested selection comes back, with its stored name and its id under
		// favouriteSubscriptionId.
		assertEquals(ids.get(1), chelsea.getJSONObject(0).getString("favouriteSubscriptionId"));

		js.removeFavourites("[" + ids.get(0) + "]");
		// Removing the first favourite leaves only the row for selection 502.
		waitFor(() -> store("select SELECTION_ID from TBL_PUSH_FAVOURITES where REGISTRATION_ID=?").equals(asList("502")));
	}

	@Test
	public void marketingOnNeedsASessionAndOffTurnsTheSameAccountOff() throws Exception {
		String marketing = "select ACCOUNT_ID || ' ' || SOFTWARE_VENDOR_ID || ' ' || ACTIVE_YN from TBL_PUSH_MARKETING where REGISTRATION_ID=?";
		js.enableMarketingNotifications("", 77);
		// An empty session id leaves marketing off and writes no row.
		assertFalse(js.hasMarketingNotifications());
		assertTrue(store(marketing).isEmpty());

		js.enableMarketingNotifications("session-1", 77);
		assertTrue(js.hasMarketingNotifications());
		assertEquals(asList("77 7 Y"), store(marketing));
		js.disableMarketingNotifications();
		assertFalse(js.hasMarketingNotifications());
		// Disabling flips ACTIVE_YN on the same account row instead of deleting it.
		assertEquals(asList("77 7 N"), store(marketing));
	}

	@Test
	public void testShowsItsDialog() {
		// The dialog title carries the argument after a fixed text; dialog fails the test if the
		// latest dialog's title differs.
		js.test("x");
		dialog("Título da caixa - x");
	}
}
