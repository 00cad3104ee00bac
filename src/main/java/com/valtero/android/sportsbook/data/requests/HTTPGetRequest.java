/*
 * Performs one HTTP GET on a fixed URL with a given User-Agent and returns the whole response body
 * as a string. doRequest gets the request from createGet, which calls the empty setHeaderOptions
 * hook, and the client from createClient, which applies a 10-second connection timeout; subclasses
 * can override these protected methods. Each call uses a new client and shuts it down afterwards.
 */
package com.valtero.android.sportsbook.data.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HTTPGetRequest {

	private final String mUrl;
	private String userAgent;
	private static int CONNECTION_TIMEOUT = 1000 * 10;

	public HTTPGetRequest(String url, String userAgent) {
		mUrl = url;
		this.userAgent = userAgent;
	}

	public String doRequest() throws IOException {

		HttpGet httpGet = createGet(mUrl);
		HttpClient httpClient = createClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// The status code is not checked, so any body is returned; reading must finish here,
			// before the finally block runs.
			return getString(entity.getContent());
		} finally {
			// Closes the connection, and with it the response's content stream.
			httpClient.getConnectionManager().shutdown();
		}
	}

	protected String getString(InputStream inputStream) throws IOException {

		// Decodes with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line terminators and no separator is added, so "a\nb" becomes "ab".
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();

	}

	protected HttpGet createGet(String fullUrl) {
		HttpGet httpGet = new HttpGet(fullUrl);
		setHeaderOptions(httpGet);
		return httpGet;
	}

	/**
	 * Empty by default; subclasses add headers here.
	 */
	protected void setHeaderOptions(HttpGet httpGet) {
	}

	protected HttpClient createClient() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
		return httpClient;
	}

}
