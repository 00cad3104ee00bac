/*
 * Hosts the sportsbook web content in a SportsbookFragment's WebView and drives the startup flow
 * around it. onCreate registers for GCM, connects to Diffusion for push subscriptions and reads
 * the site base URL from the bundled app.properties asset. onResume then either fetches the remote
 * configuration or reuses the one cached on the application object. onConfigurationReady loads the
 * start page and decides whether to prompt for an app update. Update downloads go through
 * DownloadAPKTask, whose result comes back to onDownloadFinished and ends in the system installer
 * or an error dialog; the listener fields back the buttons of these dialogs.
 */
package com.valtero.android.sportsbook.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valtero.android.sportsbook.R;
import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.activities.tasks.ConfigurationFetcherTask;
import com.valtero.android.sportsbook.activities.tasks.DownloadAPKTask;
import com.valtero.android.sportsbook.activities.tasks.listeners.IConfigurationFetcherListener;
import com.valtero.android.sportsbook.activities.tasks.listeners.IDownloadAPKListener;
import com.valtero.android.sportsbook.constants.FlurryConstants;
import com.valtero.android.sportsbook.data.model.UpdateManager;
import com.valtero.android.sportsbook.data.model.UpgradeAPKInfo;
import com.valtero.android.sportsbook.diffusion.DiffusionConnector;
import com.valtero.android.sportsbook.fragments.SportsbookFragment;
import com.valtero.android.sportsbook.pns.SubscriptionManager;
import com.valtero.android.sportsbook.properties.SportsbookProperties;
import com.valtero.android.sportsbook.utils.AppUtils;
import com.valtero.android.sportsbook.utils.NetworkUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SportsbookActivity extends FragmentActivity implements IConfigurationFetcherListener, IDownloadAPKListener {
	
	/**
	 * Assigned in loadView from the layout; the menu, URL and configuration callbacks all assume
	 * it is already set.
	 */
	SportsbookFragment mSportsFragment;
	
	public static final String SITE_BASE_URL_KEY = "site.base.url";

	private static final String INSTALLER_INTENT = "application/vnd.android.package-archive";
	
	public static final String APP_PROPERTIES_ASSET_NAME = "app.properties";
	
	/**
	 * Read from app.properties in onCreate, and every page URL this activity builds starts with
	 * it; it stays null if the asset can't be read.
	 */
	private String siteBaseUrl;
	
	public static final String INTENT_EXTRA_PARAM_URL = "urlToOpen";  

	/**
	 * The download progress dialog from startDownloadUpdateAPK, kept so onDownloadFinished can
	 * dismiss it.
	 */
	private Dialog mActivityDialog;

	/**
	 * Parsed from the app_id string resource, or left null when that resource is blank or N/A,
	 * then passed to SubscriptionManager.
	 */
	private Integer pnsAppId = null;
	
	/**
	 * Cancel on the no-connection dialog closes the activity only when no page has loaded yet;
	 * otherwise the content already shown stays in place.
	 */
	DialogInterface.OnClickListener dismissRetryInternetConnectionClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if ((mSportsFragment == null) || (mSportsFragment.hasContentLoaded() == false)) {
				finish();
			}
		}
	};
	
	/**
	 * Try again re-checks the network. Still offline shows the same dialog again; online starts a
	 * fresh configuration fetch with this activity as its listener.
	 */
	DialogInterface.OnClickListener retryInternetConnectionClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (NetworkUtils.isNetworkAvailable(SportsbookActivity.this) == false) {
				showNoInternetConnectionDialog();
			} else {
				new ConfigurationFetcherTask(siteBaseUrl, SportsbookActivity.this, AppUtils.getAppVersionName(SportsbookActivity.this)).execute();
			}
		}
	};
	
	/**
	 * The retry buttons of the download error dialog restart the download with the same mandatory
	 * flag that the failed attempt had.
	 */
	DialogInterface.OnClickListener mandatoryRetryDownloadClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			startDownloadUpdateAPK(true);
		}
	};
	
	DialogInterface.OnClickListener optionalRetryDownloadClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			startDownloadUpdateAPK(false);
		}
	};
	
	DialogInterface.OnClickListener dismissDownloadRetryClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Download buttons of the update prompts; the flag is handed on to DownloadAPKTask.
	 */
	DialogInterface.OnClickListener mandatoryUpgradeAppClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			startDownloadUpdateAPK(true);
		}
	};
	
	DialogInterface.OnClickListener optionalUpgradeAppClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			startDownloadUpdateAPK(false);
		}
	};

	/**
	 * Cancel on the optional update prompt logs the dismissal to Flurry before closing.
	 */
	DialogInterface.OnClickListener dismissUpgradeAppClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			FlurryAgent.logEvent(FlurryConstants.OPTIONAL_UPDATE_DISMISSED_CLICK);
			dialog.dismiss();
		}
	};
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  

        setContentView(R.layout.activity_sportsbook);

		// GCM
		// Make sure the manifest and the device support GCM
		GCMRegistrar.checkManifest(this);
		GCMRegistrar.checkDevice(this);

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(this);

		Log.i("GCM", regId);

		// An empty registration id means this device has not registered with GCM yet, so
		// registration is requested; otherwise the stored id is kept.
		if (regId.equals("")) {
			// Now register with GCM
			Log.i("GCM", "Not registreed");
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			Log.i("GCM", "Already registered");
		}

        // The Diffusion topic is connected before the app id is parsed below; the connector and
        // that id then go together to SubscriptionManager.
        DiffusionConnector pnsDiffusion = createDiffusionConnection(R.string.pns_diffusion_url, R.string.pns_topic_name, R.string.pns_request_type, R.string.app_id);
        
        String appIdStr = getResources().getString(R.string.app_id);
        pnsAppId = null;
        // Null, blank or N/A leave pnsAppId null. Any other value must be a decimal integer for
        // Integer.parseInt, e.g. "42" gives 42; a non-numeric value makes it throw
        // NumberFormatException.
        if ((appIdStr != null) && ("N/A".equals(appIdStr) == false) && (appIdStr.trim().length() != 0)) {
        	Log.i("PNS-Diffusion", "Will attempt to use app id = "+appIdStr);
        	pnsAppId = Integer.parseInt(appIdStr);
		} else {
			Log.i("PNS-Diffusion", "No application id supplied; will not use app id in calls to PNS");
		}

        SubscriptionManager.changeBasicParams(pnsDiffusion, pnsAppId);

    	// retrieve the Site Base Url from the application properties files
    	Resources resources = getResources();
    	AssetManager assetManager = resources.getAssets();
    	// try-with-resources closes the asset stream; on an IOException, siteBaseUrl keeps its
    	// previous value, which is null on a fresh activity.
    	try (InputStream inputStream = assetManager.open(APP_PROPERTIES_ASSET_NAME)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            siteBaseUrl = properties.getProperty(SITE_BASE_URL_KEY);
        } catch (IOException e) {
        }
    	
    	// load the view
    	loadView();
    }  
    
	private void loadView() {  
		// Looked up by id in the inflated layout; the cast assumes that id holds a
		// SportsbookFragment.
		mSportsFragment = (SportsbookFragment) getSupportFragmentManager().findFragmentById(R.id.sportsbook);
		
		WebChromeClient chromeClient = new WebChromeClient();
		mSportsFragment.getWebView().setWebChromeClient(chromeClient);
		
    	ProgressBar indeterminateProgress = (ProgressBar) findViewById(R.id.indeterminate_progress);
    	
    	// reposition Indeterminate progress bar to center to the screen, 
    	// but put it on the first quarter of the screen
		final Point screenDimension = getScreenDimensions();
		RelativeLayout.LayoutParams progressBarParams = (RelativeLayout.LayoutParams) indeterminateProgress.getLayoutParams();
		// Only the bottom margin is set, to a quarter of the screen height; on a 1920-pixel-tall
		// screen that is 480 pixels, which raises the bar above its default spot.
		progressBarParams.setMargins(0, 0, 0, screenDimension.y/4);
		indeterminateProgress.setLayoutParams(progressBarParams);
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Paired with onEndSession in onStop so that each visible period of the activity counts as
		// one Flurry session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
    @Override
    public void onResume() {
        super.onResume();

    	if (NetworkUtils.isNetworkAvailable(this) == false) {
        	// inform the user that there is no network available
        	showNoInternetConnectionDialog();
        } else {
            
        	// The application object outlives this activity, so a configuration fetched earlier is
        	// reused here instead of being requested on every resume.
        	final SportsbookProperties properties = SportsbookApplication.getApplicationInstance().getProperties();
    		
    		if (properties == null) {
    			// if there are no properties objects, perform the request again
            	new ConfigurationFetcherTask(siteBaseUrl, this, AppUtils.getAppVersionName(this)).execute();
            } else {
            	// Calling the listener method directly runs the same load and update-check path as
            	// a completed fetch.
            	onConfigurationReady(properties);
            }
        }
        
    }
    
    private Point getScreenDimensions() {
    	// Pixel sizes of the current display as reported by resources; loadView uses only the
    	// height.
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	int screenWidthPixels = displayMetrics.widthPixels;
    	int screenHeightPixels = displayMetrics.heightPixels;
    	
    	Point screenPixelsSize = new Point(screenWidthPixels, screenHeightPixels);
    	
    	return screenPixelsSize;
    }
    
	@Override 
	public boolean onCreatePanelMenu (int featureId, Menu menu) {
		// The menu key opens no native menu. Instead it runs the page's own menu toggle script in
		// the WebView, and returning false keeps the system panel from showing.
		mSportsFragment.getWebView().loadUrl("javascript:mantis.menu.toggle()");
		return false;
	}
	
	@Override 
	public void onBackPressed() {
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sportsbook);
		if (fragment instanceof SportsbookFragment) {
			 WebView sportsWebView = ((SportsbookFragment)fragment).getWebView();
			 // Back first walks the WebView's own history; only when there is no earlier page does
			 // the default behaviour finish the activity.
			 if (sportsWebView.canGoBack()) {
			      sportsWebView.goBack();
			      return;
			 }
		}
		
		super.onBackPressed();
	}
       
	private void showOptionalUpgradeDialog() {
		FlurryAgent.logEvent(FlurryConstants.OPTIONAL_UPDATE_PROMPT);
		UpdateManager updateManager = new UpdateManager(SportsbookApplication.getApplicationInstance());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_optional_update_description));
		builder.setPositiveButton(getResources().getString(R.string.button_download), optionalUpgradeAppClickListener);
		builder.setNegativeButton(android.R.string.cancel, dismissUpgradeAppClickListener);
		
		// Stores, through UpdateManager, when the optional prompt was last shown, before the
		// dialog appears.
		updateManager.updateLastPromptDateForOptionalDialog();
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showMandatoryUpgradeDialog() {
		FlurryAgent.logEvent(FlurryConstants.MANDATORY_UPDATE_PROMPT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_mandatory_update_description));
		builder.setPositiveButton(getResources().getString(R.string.button_download), mandatoryUpgradeAppClickListener);
		// Not cancelable and with no negative button, so the download button is the only way out.
		builder.setCancelable(false);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showNotEnoughMemoryForDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_not_enough_memory_description));
		builder.setPositiveButton(android.R.string.ok, dismissDownloadRetryClickListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showNoInternetConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick Cancel or Try again, and one of the two listeners
		// above always runs.
		builder.setCancelable(false);
		builder.setMessage(R.string.dialog_connection_error_description);
		builder.setNegativeButton(android.R.string.cancel, dismissRetryInternetConnectionClickListener);
		builder.setPositiveButton(R.string.button_try_again, retryInternetConnectionClickListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showDownloadUnknownErrorDialog(UpdateManager.UpdateType updateType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_download_error_description));
		
		// Mandatory failures get only a retry button and cannot be dismissed, while optional ones
		// add Cancel. Any other update type gets the message with no buttons.
		if (updateType == UpdateManager.UpdateType.MANDATORY) {
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.button_try_again), mandatoryRetryDownloadClickListener);
		} else if (updateType == UpdateManager.UpdateType.OPTIONAL) {
			builder.setPositiveButton(getResources().getString(R.string.button_try_again), optionalRetryDownloadClickListener);
			builder.setNegativeButton(android.R.string.cancel, dismissDownloadRetryClickListener);
		}
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Unlike onConfigurationReady, this always loads, even when a page is already shown. The
		// trimmed extra is appended to the base, so base B with extra " /live " loads "B/live",
		// while a missing or blank extra loads B itself. siteBaseUrl must be non-null here, since
		// new StringBuilder(null) throws NullPointerException.
		StringBuilder urlBuilder = new StringBuilder(siteBaseUrl);
		String urlParameter = intent.getStringExtra(INTENT_EXTRA_PARAM_URL);
		if ((urlParameter != null) && (urlParameter.trim().length() > 0)) {
			urlBuilder.append(urlParameter.trim());
		}
		
		String builtUrl = urlBuilder.toString();
		Log.i(getClass().getSimpleName(), builtUrl);
		
		mSportsFragment.getWebView().loadUrl(builtUrl);
	}

	@Override
	public void onConfigurationReady(SportsbookProperties configuration) {
		// A null configuration is treated like a failed connection and offers Try again.
		if (configuration == null) {
			showNoInternetConnectionDialog();
		} else {
			// Cached on the application and given to the fragment before any URL is loaded.
			SportsbookApplication.getApplicationInstance().setProperties(configuration);
			mSportsFragment.setProperties(configuration);
			
			// When the fragment reports content already loaded, the current page is left as it is
			// and only the update check below runs.
			if (mSportsFragment.hasContentLoaded() == false) {
				
				Intent intent = getIntent();
				// A path extra on the launching intent is trimmed and appended to the base URL,
				// the same way as in onNewIntent.
				if ((intent != null) && (intent.hasExtra(INTENT_EXTRA_PARAM_URL) == true)) {
					
					StringBuilder urlBuilder = new StringBuilder(siteBaseUrl);
					String urlParameter = intent.getStringExtra(INTENT_EXTRA_PARAM_URL);
					if (urlParameter.trim().length() > 0) {
						urlBuilder.append(urlParameter.trim());
					}
					String builtUrl = urlBuilder.toString();
					Log.i(getClass().getSimpleName(), builtUrl);
					mSportsFragment.getWebView().loadUrl(builtUrl);
					
				} else {
					// load website first page if no other url has been sent
					mSportsFragment.getWebView().loadUrl(siteBaseUrl);
				}
			}
			
			UpdateManager updateManager = new UpdateManager(SportsbookApplication.getApplicationInstance());
			// The update check runs on every successful configuration, including ones reused in
			// onResume, so a prompt can appear on each resume unless UpdateManager returns another
			// type.
			UpdateManager.UpdateType promptStatus = updateManager.getUpdatePromptType();
			
			switch (promptStatus) {
			case MANDATORY:
				showMandatoryUpgradeDialog();
				break;
			// OPTIONAL has no break and falls into default, which only breaks, so no other dialog
			// appears.
			case OPTIONAL:
				showOptionalUpgradeDialog();
			default:
				break;
			}
		}
	}

	private void launchPackageManager(String apkFileUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    // ACTION_VIEW with the APK MIME type on a file URI hands the downloaded package to the
	    // system installer; apkFileUri is used as a filesystem path.
	    intent.setDataAndType(Uri.fromFile(new File(apkFileUri)), INSTALLER_INTENT);
	    startActivity(intent);
	}

	@Override
	public void onDownloadFinished(UpgradeAPKInfo upgradeAPKInfo) {
		// Closes the progress dialog from startDownloadUpdateAPK before any result dialog, so this
		// callback must only follow that method.
		mActivityDialog.dismiss();
		
		// Statuses other than the three handled here end with nothing shown.
		switch (upgradeAPKInfo.getFileStatus()) {
		case NOT_ENOUGH_MEMORY:
			showNotEnoughMemoryForDownloadDialog();
			break;

		case UNKNOWN_ERROR:
			showDownloadUnknownErrorDialog(upgradeAPKInfo.getType());
			break;
			
		case VALID:
			launchPackageManager(upgradeAPKInfo.getAPKFileUri());
			break;
		
		default:
			break;
		}
	}
	
	private void startDownloadUpdateAPK(boolean isMandatory) {
		FlurryAgent.logEvent(FlurryConstants.UPDATE_APP_CLICK);
		// Indeterminate progress dialog; its reference replaces mActivityDialog and is dismissed
		// when the task reports back.
		mActivityDialog = ProgressDialog.show(this,
				getResources().getString(R.string.dialog_downloading_title), 
				getResources().getString(R.string.dialog_downloading_description), 
				true);
		
		// Requires a configuration already stored on the application, which happens in
		// onConfigurationReady, because the download URL and save path come from it.
		final SportsbookProperties properties = SportsbookApplication.getApplicationInstance().getProperties();
		DownloadAPKTask downloadTask = new DownloadAPKTask(this, 
				properties.getUpdateApkUrl(), 
				properties.getUpdateApkSavePath(), 
				isMandatory);
		
		downloadTask.execute();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Creates a connection to PNS Diffusion and subscribes to the specified topic.
	 * @return the connected Diffusion connector
	 */
	private DiffusionConnector createDiffusionConnection(int urlResourceId, int topicResourceId, int requestTypeResourceId, Integer appKeyResourceId) {
        
		// Each id is resolved to its string resource. The app key id is boxed, so null would skip
		// the lookup and pass a null key; onCreate always supplies one.
		String diffusionUrl = getResources().getString(urlResourceId);
		String topicName = getResources().getString(topicResourceId);
		String requestType = getResources().getString(requestTypeResourceId);
		String appKey = null;
		if (appKeyResourceId != null) {
			appKey = getResources().getString(appKeyResourceId);
		}
		
		Log.i("Creating diffusion connector with params: ", diffusionUrl+" "+topicName+" "+requestType+" "+appKey);

    	DiffusionConnector diffusionConnector = new DiffusionConnector(diffusionUrl, topicName, requestType, appKey);
    	// The topic connection is started here, before the connector is returned and registered
    	// with SubscriptionManager.
    	diffusionConnector.connectToTopic();
		
        return diffusionConnector;
	}

	// loads the given url into the webview
	public void loadUrl(String url) {
		// Public entry for loading any URL into the fragment's WebView; unlike the internal paths,
		// it does not prefix siteBaseUrl.
		mSportsFragment.getWebView().loadUrl(url);
	}

	
}
