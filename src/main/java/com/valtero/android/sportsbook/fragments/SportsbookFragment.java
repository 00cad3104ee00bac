package com.valtero.android.sportsbook.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtero.android.sportsbook.R;
import com.valtero.android.sportsbook.properties.SportsbookProperties;
import com.valtero.android.sportsbook.utils.JSInterface;

/**
 * Shows the site in a WebView. Pages of the configured page domain stay in the app, other pages
 * and the configured exception URLs open in the browser.
 */
public class SportsbookFragment extends Fragment {

	/**
	 * Name under which the page's JavaScript reaches JSInterface.
	 */
	public static final String JS_INTERFACE_NAME = "Android";

	private WebView mWebView;
	private boolean mContentLoaded = false;
	private SportsbookProperties mProperties;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JSInterface(mWebView, getActivity()), JS_INTERFACE_NAME);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isSitePage(url)) {
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// the first finished page replaces the splash
				if (mContentLoaded == false) {
					mContentLoaded = true;
					getActivity().findViewById(R.id.splash_container).setVisibility(View.GONE);
				}
			}
		});
		return mWebView;
	}

	/**
	 * A page stays in the app while no properties are known, or when its host is the page domain
	 * or below it and it contains none of the exception URLs.
	 */
	private boolean isSitePage(String url) {
		if (mProperties == null) {
			return true;
		}
		String[] exceptionUrls = mProperties.getWebviewExceptionUrls();
		if (exceptionUrls != null) {
			for (String exceptionUrl : exceptionUrls) {
				if (url.contains(exceptionUrl)) {
					return false;
				}
			}
		}
		String host = Uri.parse(url).getHost();
		String domain = mProperties.getWebviewPageDomain();
		return (host != null) && (host.equals(domain) || host.endsWith("." + domain));
	}

	public WebView getWebView() {
		return mWebView;
	}

	public boolean hasContentLoaded() {
		return mContentLoaded;
	}

	public void setProperties(SportsbookProperties properties) {
		mProperties = properties;
	}
}
