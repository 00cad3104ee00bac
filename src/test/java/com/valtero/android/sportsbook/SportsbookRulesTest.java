/*
 * Checks the decisions the app's jobs rest on: UpdateManager's choice of prompt from the minimum
 * and current versions and the time since the last optional prompt, AppPropertiesParser's reading
 * of the site configuration file and its refusal of malformed input, and the fragment's
 * WebViewClient rule for which URLs stay in the WebView. updateFor replaces the application's
 * properties before each UpdateManager is built, so each decision sees only its own versions and
 * interval, while the last-prompt date persists across calls within a test.
 */
package com.valtero.android.sportsbook;

import static com.valtero.android.sportsbook.SportsbookTestSupport.SITE;
import static com.valtero.android.sportsbook.SportsbookTestSupport.properties;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtero.android.sportsbook.activities.SportsbookActivity;
import com.valtero.android.sportsbook.data.model.UpdateManager;
import com.valtero.android.sportsbook.data.model.UpdateManager.UpdateType;
import com.valtero.android.sportsbook.data.parsers.json.AppPropertiesParser;
import com.valtero.android.sportsbook.fragments.SportsbookFragment;
import com.valtero.android.sportsbook.properties.SportsbookProperties;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the app's jobs rest on: the update choice, the configuration's parsing and the
 * page rules of the fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsbookRulesTest {

	private final SportsbookApplication app = (SportsbookApplication) RuntimeEnvironment.getApplication();

	/**
	 * Replaces the application's properties and asks a new UpdateManager for its decision, which
	 * therefore reflects just these versions and interval.
	 */
	private UpdateType updateFor(String minVersion, String currentVersion, int intervalDays) {
		app.setProperties(properties(minVersion, currentVersion, intervalDays, null, null));
		return new UpdateManager(app).getUpdatePromptType();
	}

	@Test
	public void updateManagerChoosesByVersionAndPromptInterval() {
		// the app is 2.2.1
		assertEquals(UpdateType.NONE, new UpdateManager(app).getUpdatePromptType());
		// A minimum of 2.2.2 is one patch step above 2.2.1, so the update is required.
		assertEquals(UpdateType.MANDATORY, updateFor("2.2.2", "2.2.2", 7));
		// A minimum equal to the app's version is met, and no newer current version exists.
		assertEquals(UpdateType.NONE, updateFor("2.2.1", "2.2.1", 7));
		assertEquals(UpdateType.OPTIONAL, updateFor("2.0.0", "2.3.0", 7));
		// Mandatory, so versions compare part by part as numbers: 10 is above 2 in the second
		// part, while as text "2.10" would sort below "2.2".
		assertEquals(UpdateType.MANDATORY, updateFor("2.10.0", "2.10.0", 7));

		// Marks an optional prompt as shown now; with a seven-day interval the same versions then
		// give no prompt, and with zero days the interval has already passed.
		new UpdateManager(app).updateLastPromptDateForOptionalDialog();
		assertEquals(UpdateType.NONE, updateFor("2.0.0", "2.3.0", 7));
		assertEquals(UpdateType.OPTIONAL, updateFor("2.0.0", "2.3.0", 0));
	}

	@Test
	public void configurationParserReadsTheSiteFileAndRefusesMissingParts() throws Exception {
		// Reads the site's configuration file relative to the working directory of the test run.
		String config = new String(Files.readAllBytes(Paths.get("stubs/site/wrapper/config.json")), "UTF-8");
		SportsbookProperties properties = new AppPropertiesParser(config).parse();
		assertEquals(SITE + "/sportsbook.apk", properties.getUpdateApkUrl());
		assertEquals(7, properties.getOptionalPromptIntervalDays());
		// The exception list is parsed as an array of path fragments.
		assertArrayEquals(new String[] {"/external/"}, properties.getWebviewExceptionUrls());

		// Each broken variant must raise JSONException: a renamed required key, a number given as
		// text, an array given as a plain string, and the file cut in half.
		for (String broken : new String[] {
				config.replace("\"minVersion\"", "\"min\""),
				config.replace("\"optionalPromptIntervalDays\": 7", "\"optionalPromptIntervalDays\": \"weekly\""),
				config.replace("[\"/external/\"]", "\"/external/\""),
				config.substring(0, config.length() / 2) }) {
			try {
				new AppPropertiesParser(broken).parse();
				// Reached only if parse accepts the input; the failure message is the offending
				// text.
				fail(broken);
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void fragmentKeepsSitePagesAndHandsOthersToTheBrowser() {
		SportsbookActivity activity = Robolectric.buildActivity(SportsbookActivity.class).setup().get();
		SportsbookFragment fragment = (SportsbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sportsbook);
		WebView webView = fragment.getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// With no properties no URL is overridden, not even one on another host.
		fragment.setProperties(null);
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://elsewhere.example/"));

		fragment.setProperties(properties("2.0.0", "2.0.0", 7, null, null));
		// False means the WebView keeps the page: the site domain and its subdomains stay inside
		// the app.
		assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/event/1"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://m.localhost/event/1"));
		// Each is overridden and handed to a browser: a site path containing an exception
		// fragment, another host, and a host that merely ends in the domain text with no dot
		// before it.
		for (String outside : new String[] {SITE + "/external/terms", "http://elsewhere.example/", "http://notlocalhost/"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, outside));
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(outside, browser.getDataString());
		}
	}
}
