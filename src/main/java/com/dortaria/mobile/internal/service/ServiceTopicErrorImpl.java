package com.dortaria.mobile.internal.service;

import com.dortaria.mobile.ServiceTopicError;
import com.dortaria.mobile.ServiceTopicHandler;
import com.dortaria.mobile.enums.ServiceErrorType;

/**
 * A service's error reply to one request, as ServiceTopicHandlerImpl hands it to the listener.
 */
public class ServiceTopicErrorImpl implements ServiceTopicError
{
	private ServiceTopicHandler theHandler;
	private String theRequestId;
	private ServiceErrorType theErrorType;
	private String theErrorMessage;
	private String theExceptionMessage;
	private String theAdditionalDetails;

	public ServiceTopicErrorImpl(ServiceTopicHandler handler, String requestId, ServiceErrorType errorType, String errorMessage) {
		theHandler = handler;
		theRequestId = requestId;
		theErrorType = errorType;
		theErrorMessage = errorMessage;
	}

	public String getRequestId() {
		return theRequestId;
	}

	/**
	 * @return the error type, or null for a code the client does not know
	 */
	public ServiceErrorType getErrorType() {
		return theErrorType;
	}

	public String getErrorMessage() {
		return theErrorMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		theExceptionMessage = exceptionMessage;
	}

	public void setAdditonalDetails(String additionalDetails) {
		theAdditionalDetails = additionalDetails;
	}
}
