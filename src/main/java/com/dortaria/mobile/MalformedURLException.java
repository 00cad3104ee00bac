package com.dortaria.mobile;

/**
 * Reported by URL when the text given is not a server URL.
 */
public class MalformedURLException extends Exception
{
	public MalformedURLException(String message) {
		super(message);
	}
}
