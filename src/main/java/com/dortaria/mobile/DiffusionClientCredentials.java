package com.dortaria.mobile;

/**
 * The user name and password a client offers the server when it connects.
 */
public class DiffusionClientCredentials
{
	private String theUsername;
	private String thePassword;

	public DiffusionClientCredentials(String username, String password) {
		theUsername = username;
		thePassword = password;
	}

	public String getUsername() {
		return theUsername;
	}

	public String getPassword() {
		return thePassword;
	}

	public String toString() {
		// The password is left out.
		return "[username=" + theUsername + "]";
	}
}
