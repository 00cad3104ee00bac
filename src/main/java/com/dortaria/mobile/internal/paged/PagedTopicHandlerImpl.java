package com.dortaria.mobile.internal.paged;

import com.dortaria.mobile.APIException;
import com.dortaria.mobile.DiffusionClientImpl;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.PagedTopicHandler;
import com.dortaria.mobile.PagedTopicListener;
import com.dortaria.mobile.TopicListener;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.MessageType;
import com.dortaria.mobile.enums.PageOption;

/**
 * Implementation of PagedTopicHandler.
 * 
 */
public class PagedTopicHandlerImpl implements PagedTopicHandler, TopicListener {

	/**
	 * Client returned from getConnection()
	 */
	private DiffusionClientImpl theClient;

	/**
	 * Topic name
	 */
	private String theTopicName;

	/**
	 * Listener object
	 */
	private PagedTopicListener theListener;

	/**
	 * Data handling helper.
	 */
	private PagedTopicHelper theHelper;

	/**
	 * Special header for open command
	 */
	final static String OPEN_COMMAND = "O";

	/**
	 * Special header for close command
	 */
	final static String CLOSE_COMMAND = "C";

	/**
	 * Constructor.
	 * 
	 * @param client
	 *            The client wrapper object.
	 * @param loadMessage
	 *            The load message which triggered paged load handling.
	 * @param listener
	 *            The listener object.
	 * @throws APIException
	 *             If the load message is not a paged load message, the data
	 *             type is unknown or the listener has not been provided.
	 */
	public PagedTopicHandlerImpl(DiffusionClientImpl client, Message loadMessage, PagedTopicListener listener)
		throws APIException {
		// Fields are set before the checks, but a failed check throws and leaves no usable handler
		// behind.
		theClient = client;
		theListener = listener;

		if (loadMessage == null)
			throw new APIException("Load message must be specified");
		if (!loadMessage.isPagedLoad())
			throw new APIException("The supplied message is not a paged load");
		if (listener == null)
			throw new APIException("Listener not supplied");

		theTopicName = loadMessage.getTopic();
		// The second load header picks the data helper: "PS" for strings and "PR" for records. Any
		// other value throws, so the handler is never registered.
		String dataType = loadMessage.getHeaders()[1];
		if (dataType.equals("PS")) {
			theHelper = new PagedTopicHelperString(this, theListener);
		} else if (dataType.equals("PR")) {
			theHelper = new PagedTopicHelperRecord(this, theListener);
		} else {
			throw new APIException("Unknown Paged Topic Data Type " + dataType);
		}
		// Registration comes last, so onMessage can never run with a null helper.
		theClient.insertTopicListener(this);
	}

	/**
	 * @see PagedTopicHandler.getConnection
	 */
	public DiffusionClientImpl getConnection() {
		return theClient;
	}

	/**
	 * @see PagedTopicHandler.open
	 */
	public void open(int linesPerPage, int openPage) throws APIException {
		// Only linesPerPage is checked. openPage goes to the server as given.
		if (linesPerPage < 1)
			throw new APIException("Invalid lines per page value " + linesPerPage);
		TopicMessage request = new TopicMessage(getTopic());
		request.addUserHeader(OPEN_COMMAND);
		// Numbers go as decimal text headers, e.g. 20 becomes "20".
		request.addUserHeader("" + linesPerPage);
		request.addUserHeader("" + openPage);
		theClient.sendMessage(request, MessageType.COMMAND);
	}

	/**
	 * @see PagedTopicHandler.page
	 */
	public void page(PageOption option) throws APIException {
		if (option == null)
			throw new APIException("Page Option not specified");
		TopicMessage request = new TopicMessage(getTopic());
		// A page move sends only the option's code, with no command header, unlike open and close.
		request.addUserHeader("" + option.getCode());
		theClient.sendMessage(request, MessageType.COMMAND);
	}

	/**
	 * @see PagedTopicHandler.page
	 */
	public void page(int number) throws APIException {
		TopicMessage request = new TopicMessage(getTopic());
		// The page number is sent unchecked, so any range check is left to the server.
		request.addUserHeader("" + number);
		theClient.sendMessage(request, MessageType.COMMAND);
	}

	/**
	 * @see PagedTopicHandler.close
	 */
	public void close() throws APIException {
		TopicMessage request = new TopicMessage(getTopic());
		request.addUserHeader(CLOSE_COMMAND);
		theClient.sendMessage(request, MessageType.COMMAND);
	}

	/**
	 * @see PagedTopicHandler.getTopic
	 */
	public String getTopic() {
		return theTopicName;
	}

	/**
	 * @see TopicListener.onMessage
	 */
	public boolean onMessage(Message message) {
		// Helper failures are logged and not rethrown, and the method always returns true.
		try {
			theHelper.notify(message);
		} catch (Throwable ex) {
			theClient.logException(ex);
		}
		return true;
	}
}
