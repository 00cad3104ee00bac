package com.dortaria.mobile.internal.service;

import com.dortaria.mobile.APIException;
import com.dortaria.mobile.DiffusionClientImpl;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.Record;
import com.dortaria.mobile.ServiceTopicHandler;
import com.dortaria.mobile.ServiceTopicListener;
import com.dortaria.mobile.ServiceTopicResponse;
import com.dortaria.mobile.TopicListener;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.MessageType;
import com.dortaria.mobile.enums.ServiceErrorType;
import com.dortaria.mobile.internal.MessageImpl;
import com.dortaria.mobile.internal.Utility;

import java.util.Vector;

/**
 * Class for dealing with service topics.
 * 
 * @see ServiceTopicHandler
 * 
 */
public class ServiceTopicHandlerImpl implements ServiceTopicHandler, TopicListener {

	/**
	 * Last request number generated.
	 */
	private int theLastRequestNumber;

	/**
	 * Client wrapper object.
	 */
	private DiffusionClientImpl theClient;

	/**
	 * Load message which opened this topic.
	 */
	private Message theServiceLoadMessage;

	/**
	 * Listener.
	 */
	private ServiceTopicListener theListener;

	/**
	 * Topic to which this Service is related
	 */
	private String theTopic;

	/**
	 * Service topic category (first header of the load message)
	 */
	private String theTopicCategory;

	/**
	 * Service type (the service required).
	 */
	private String theServiceType;

	/**
	 * Service data taken from the load message
	 */
	private MessageImpl theServiceData;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            Instance of DiffusionClientImpl
	 * @param loadMessage
	 *            The load message
	 * @param listener
	 *            The listener
	 */
	public ServiceTopicHandlerImpl(DiffusionClientImpl connection, Message loadMessage, ServiceTopicListener listener) {
		theClient = connection;
		theServiceLoadMessage = loadMessage;
		theListener = listener;

		theTopic = theServiceLoadMessage.getTopic();

		// The load message must carry at least two headers: the category first, then the service
		// type.
		theTopicCategory = theServiceLoadMessage.getHeaders()[0];
		theServiceType = theServiceLoadMessage.getHeaders()[1];

		// drop the category and service type headers, keeping the user headers
		String[] userHeaders = Utility.slice(loadMessage.getHeaders(), 2);

		// create the service msg
		theServiceData = new MessageImpl(theTopic, MessageType.TOPIC_LOAD_MESSAGE, userHeaders,
			loadMessage.asBytes());

		// Registration comes after every field is set, so responses never see a partly built
		// handler.
		connection.insertTopicListener(this);
	}

	/**
	 * Get the message topic
	 */
	public String getTopic() {
		return theTopic;
	}

	/**
	 * Get the client wrapper object
	 * 
	 * @return DiffusionClientImpl The client wrapper object
	 */
	public DiffusionClientImpl getConnection() {
		return theClient;
	}

	/**
	 * Get the service type
	 * 
	 * @return String The type
	 */
	public String getServiceType() {
		return theServiceType;
	}

	/**
	 * Get the topic load data
	 * 
	 * @see ServiceTopicHandler#getServiceData()
	 * 
	 * @return Message The load message
	 */
	public Message getServiceData() {
		return theServiceData;
	}

	/**
	 * Implementation of payload request.
	 * 
	 * @see ServiceTopicHandler#request(String,TopicMessage)
	 * 
	 * @param requestType
	 *            The request type
	 * @param userMessage
	 *            The request message
	 * @return String The request identifier
	 * @exception APIException
	 *                Reported if send fails
	 */
	public String request(String requestType, TopicMessage userMessage) throws APIException {
		// The request keeps only the user message's body and is always addressed to this handler's
		// topic.
		TopicMessage request = new TopicMessage(getTopic(), userMessage.asBytes());
		// The header order is request type, request identifier, then user headers. Responses carry
		// their type and identifier at indexes 0 and 1.
		String requestID = getNextRequestId();
		Vector reqHeaders = new Vector();
		reqHeaders.addElement(requestType);
		reqHeaders.addElement(requestID);
		// append the user's own headers after the request type and identifier
		Vector userHeaders = userMessage.getUserHeaders();
		// Null user headers are allowed and give a request with just the two leading headers.
		for (int i = 0; (userHeaders != null) && (i < userHeaders.size()); i++) {
			reqHeaders.addElement(userHeaders.elementAt(i));
		}
		request.setUserHeaders(reqHeaders);
		theClient.sendMessage(request, MessageType.COMMAND);

		return requestID;
	}

	/**
	 * Generate the request identifier.
	 * 
	 * @return String Next unique request identifier
	 */
	private String getNextRequestId() {
		// The lock makes concurrent requests get distinct numbers.
		synchronized (this) {
			theLastRequestNumber++;
			// Identifiers are in base 32 and start at "1". For example, 31 gives "v" and 32 gives
			// "10". Past Integer.MAX_VALUE the counter wraps to negative, which gives a leading
			// "-".
			return Integer.toString(theLastRequestNumber, 32);
		}
	}

	/**
	 * Implementation of message delivery.
	 * 
	 * @param message
	 *            The incoming message
	 * @return boolean Always true
	 */
	public boolean onMessage(Message message) {
		// a type of "!ERR" marks an error response, anything else is a normal
		// response
		try {
			// Any failure here is caught below and logged, including a message with fewer than two
			// headers, and true is still returned.
			String[] headers = message.getHeaders();
			String type = headers[0];
			String requestId = headers[1];

			if (requestId == null) {
				throw new APIException("Command notification has no request identifier");
			}

			if ("!ERR".equals(type)) {
				handleErrorResponse(message, requestId);
			} else {
				handleResponse(type, requestId, message);
			}
		} catch (Throwable ex) {
			theClient.logException(ex);
		}
		return true;
	}

	/**
	 * Process a response from the server
	 * 
	 * @param type
	 *            The response type
	 * @param requestId
	 *            The request identifier
	 * @param message
	 *            The response message
	 */
	private void handleResponse(String type, String requestId, Message message) throws APIException {
		// remove the response type and request identifier from headers
		String[] userHeaders = Utility.slice(message.getHeaders(), 2);
		// The response is passed on as a delta message whose headers exclude the type and
		// identifier.
		MessageImpl responseMessage = new MessageImpl(theTopic, MessageType.DELTA_MESSAGE, userHeaders, message
			.asBytes());
		// Listener failures are logged here, so one bad callback does not stop later responses.
		try {
			ServiceTopicResponse responseDetails = new ServiceTopicResponseImpl(this, requestId, type, responseMessage);
			theListener.serviceResponse(responseDetails);
		} catch (Throwable ex) {
			theClient.logException(ex);
		}
	}

	/**
	 * Process an error response from the server
	 * 
	 * @param message
	 *            The error message
	 * @param requestId
	 *            The request identifier
	 */
	private void handleErrorResponse(Message message, String requestId) throws APIException {
		// Process error request
		// Header at index 2 is the error type
		String errorTypeString = message.getHeaders()[2];

		// The error type is read from header index 2.
		if (errorTypeString == null) {
			throw new APIException("Error reply has no error type " + message);
		}

		// A valid error type has been provided
		ServiceErrorType errorType = ServiceErrorType.parse(errorTypeString);

		// The error message is in the record
		Record records[] = message.getRecords();

		if (records.length < 1) {
			throw new APIException("Error reply has no error message " + message);
		}

		// The first field is the error message
		Object[] fields = records[0].getFields();
		if (fields.length < 1) {
			throw new APIException("Error reply has no error message " + message);
		}
		// The fields are cast to String. A non-string field throws, and onMessage logs it.
		String errorMessage = (String) fields[0];
		ServiceTopicErrorImpl serviceError = new ServiceTopicErrorImpl(this, requestId, errorType, errorMessage);
		if (fields.length > 1) {
			// The second field is the exception message
			String exceptionMessage = (String) fields[1];
			serviceError.setExceptionMessage(exceptionMessage);
		}

		if (fields.length > 2) {
			// Optional third field holds additional details
			String additionalDetails = (String) fields[2];
			serviceError.setAdditonalDetails(additionalDetails);
		}
		// A listener failure is rethrown carrying only its message text, which onMessage then
		// logs.
		try {
			theListener.serviceError(serviceError);
		} catch (Throwable ex) {
			throw new APIException(ex.getMessage());
		}
	}
}
