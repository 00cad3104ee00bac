package com.dortaria.mobile.internal;

import com.dortaria.mobile.ConnectionDetails;
import com.dortaria.mobile.DiffusionClientCredentials;

/**
 * Settings a server connection can have itself, or take from its ConnectionDetails: the topics
 * subscribed at connect, the credentials and the connect timeout.
 */
public class BaseServerDetails
{
	private String theTopics;
	private DiffusionClientCredentials theCredentials;
	private Long theTimeout;

	/** Consulted for each setting left unset here, at the time it is read. */
	private BaseServerDetails theDefaults;

	public void setDefaults(ConnectionDetails defaults) {
		theDefaults = defaults;
	}

	/**
	 * @return the topics subscribed at connect, comma separated, or null
	 */
	public String getTopics() {
		return theTopics != null || theDefaults == null ? theTopics : theDefaults.getTopics();
	}

	public void setTopics(String topics) {
		theTopics = topics;
	}

	public DiffusionClientCredentials getCredentials() {
		return theCredentials != null || theDefaults == null ? theCredentials : theDefaults.getCredentials();
	}

	public void setCredentials(DiffusionClientCredentials credentials) {
		theCredentials = credentials;
	}

	/**
	 * @return the connect timeout in milliseconds, or null for the transport's default
	 */
	public Long getTimeout() {
		return theTimeout != null || theDefaults == null ? theTimeout : theDefaults.getTimeout();
	}

	public void setTimeout(Long timeout) {
		theTimeout = timeout;
	}

	public String toString() {
		return Utility.toHashtable(new Object[] {
			"topics", getTopics(),
			"credentials", getCredentials(),
			"timeout", getTimeout()
		}).toString();
	}
}
