/*
 * Stand-in for the sportsbook's sign-in service (a sign-in service is not rebuilt here): tells the
 * push-notification service whether a session token is a signed-in user's. It accepts any
 * non-empty token and refuses an empty one.
 */
package com.valtero.standin;

public class SignInStandIn {

	/** @throws SecurityException for a token that no user is signed in with */
	public void checkSession(String sessionToken) {
		if (sessionToken == null || sessionToken.isEmpty())
			throw new SecurityException("Not signed in");
	}
}
