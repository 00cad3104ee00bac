/*
 * Holds one service reply built by its caller; getResponseMessage is the only accessor here, and
 * it returns the message exactly as it was passed in.
 */
package com.dortaria.mobile.internal.service;

import com.dortaria.mobile.Message;
import com.dortaria.mobile.ServiceTopicHandler;
import com.dortaria.mobile.ServiceTopicResponse;

/**
 * A service's response to one request, as ServiceTopicHandlerImpl hands it to the listener.
 */
public class ServiceTopicResponseImpl implements ServiceTopicResponse
{
	private ServiceTopicHandler theHandler;
	private String theRequestId;
	private String theResponseType;
	private Message theResponseMessage;

	public ServiceTopicResponseImpl(ServiceTopicHandler handler, String requestId, String responseType, Message responseMessage) {
		theHandler = handler;
		theRequestId = requestId;
		theResponseType = responseType;
		theResponseMessage = responseMessage;
	}

	/**
	 * Returns the same reference the constructor was given, so it is null if null was passed.
	 */
	public Message getResponseMessage() {
		return theResponseMessage;
	}
}
