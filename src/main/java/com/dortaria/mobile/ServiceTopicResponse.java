package com.dortaria.mobile;

/**
 * A service's response to one request.
 */
public interface ServiceTopicResponse
{
	/**
	 * @return the response, its headers without the response type and request identifier
	 */
	public Message getResponseMessage();
}
