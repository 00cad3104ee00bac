package com.dortaria.mobile;

/**
 * Reported by the API when a call cannot be carried out, such as a call that needs a connection
 * made before any connect.
 */
public class APIException extends Exception
{
	public APIException(String message) {
		super(message);
	}
}
