package com.dortaria.mobile;

/**
 * A service's error reply to one request.
 */
public interface ServiceTopicError
{
	/**
	 * @return the error message the service gave
	 */
	public String getErrorMessage();

	/**
	 * @return the identifier of the request that failed
	 */
	public String getRequestId();
}
