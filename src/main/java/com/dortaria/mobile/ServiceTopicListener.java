package com.dortaria.mobile;

/**
 * Receives the replies to requests made through a ServiceTopicHandler.
 */
public interface ServiceTopicListener
{
	/**
	 * A request has been answered.
	 * @param response the response
	 */
	public void serviceResponse(ServiceTopicResponse response);

	/**
	 * A request has failed on the server.
	 * @param error the error reply
	 */
	public void serviceError(ServiceTopicError error);
}
