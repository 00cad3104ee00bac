package com.valtero.android.sportsbook.diffusion;

import android.util.Log;

import com.valtero.android.sportsbook.pns.Pns;
import com.valtero.android.sportsbook.services.ServicesListener;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dortaria.android.diffusion.DiffusionClient;
import com.dortaria.mobile.APIException;
import com.dortaria.mobile.ConnectionDetails;
import com.dortaria.mobile.DiffusionClientCredentials;
import com.dortaria.mobile.DiffusionConnectionListener;
import com.dortaria.mobile.MalformedURLException;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.PingMessage;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.ServiceTopicError;
import com.dortaria.mobile.ServiceTopicHandler;
import com.dortaria.mobile.ServiceTopicListener;
import com.dortaria.mobile.ServiceTopicResponse;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.URL;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the Diffusion connector
 * 
 */
public class DiffusionConnector implements DiffusionConnectionListener, ServiceTopicListener {
	/**
	 * Upper bound for sendMessageSync's polling. With 30 ms steps this is about 67 sleeps.
	 */
	public static final Integer MAX_WAIT_TIME_MILLISECONDS = 2000;// the max time to wait until reply is received();
	private static final Integer WAIT_TIME_STEPS_MILLISECONDS = 30;// the steps
																	// size to
																	// use for
																	// waiting
	// for the response from the server
	private ServicesListener listener;// the listener to return the response to
	/**
	 * Replies keyed by request id. serviceResponse fills it and sendMessageSync drains it from
	 * another thread, hence the synchronized map.
	 */
	private final Map<String, Pns.ResponseMessage> activeRequests = Collections
			.synchronizedMap(new HashMap<String, Pns.ResponseMessage>()); // a list of
	// active
	// requests
	private final Set<String> activeRequestsIds = Collections.synchronizedSet(new HashSet<String>(5)); // a
																										// list
																										// of
																										// the
																										// only
																										// active
																										// requests
	// just save the list of the requests ids
	private final String host;
	private final String topicName;
	private final String requestType;
	private final String appKey;
	/**
	 * One handler per topic, stored when a service load message arrives. sendMessage sends nothing
	 * until a handler for topicName exists.
	 */
	private Map<String, ServiceTopicHandler> serviceTopicHandlers = new ConcurrentHashMap<String, ServiceTopicHandler>();
	/**
	 * True only after the connected callback. Every failure or disconnect callback clears it.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private final DiffusionClient diffusionClient = new DiffusionClient();
	private final String LOG_TAG;

	/**
	 * The constructor
	 * 
	 * @param host
	 *            the host to connect to
	 * @param topicName
	 *            the name of the topic to listen to
	 * @param requestType
	 *            The request type to use when sending messages to the server
	 * @param appKey
	 *            The app key for connecting to Diffusion
	 */
	public DiffusionConnector(String host, String topicName, String requestType, String appKey) {
		this.host = host;
		this.topicName = topicName;
		this.requestType = requestType;
		this.appKey = appKey;
		LOG_TAG = "Diffusion-" + this.topicName;
	}

	@Override
	public void connected() {
		Log.i(LOG_TAG, "Connected");
		// The flag is set before subscribing, so a failed subscribe still leaves it true.
		connected.set(true);
		try {
			// subscribe to the topic.
			diffusionClient.subscribe(topicName);
		} catch (APIException e) {
			Log.e(LOG_TAG, "Error subscribing: ", e);
		}
	}

	/**
	 * Connect to the topic
	 * 
	 */
	public void connectToTopic() {
		// Skips reconfiguring a client that is already connected. Calls made before connected()
		// fires each call connect() again.
		if (!connected.get()) {
			Log.i(LOG_TAG, "Connecting to diffusion");
			ConnectionDetails connectionDetails = createConnectionDetails();
			diffusionClient.setConnectionDetails(connectionDetails);
			diffusionClient.setConnectionListener(this);
			// The app key is sent with an empty password.
			DiffusionClientCredentials credentials = new DiffusionClientCredentials(appKey, "");
			diffusionClient.setCredentials(credentials);
			diffusionClient.connect();
		}
	}

	/**
	 * Create the connection details
	 * 
	 * @return the connection details
	 */
	private ConnectionDetails createConnectionDetails() {
		// A malformed host is only logged. url stays null and is still passed to ServerDetails.
		URL url = null;
		try {
			url = new URL(host);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Malformed URL", e);
		}
		ServerDetails serverDetails = new ServerDetails(url);
		serverDetails.setTopics(topicName);
		DiffusionClientCredentials credentials = new DiffusionClientCredentials(appKey, "");
		serverDetails.setCredentials(credentials);
		serverDetails.setTimeout(new Long(1000 * 10));
		ConnectionDetails connectionDetails = new ConnectionDetails(serverDetails);
		// Server details always get the credentials; the connection details get them only for a
		// non-null appKey.
		if (appKey != null) {
			connectionDetails.setCredentials(credentials);
		}
		return connectionDetails;
	}

	@Override
	public void errorConnecting(Exception e) {
		Log.e(LOG_TAG, "Error connecting: ", e);
		connected.set(false);
	}

	@Override
	public void disconnected() {
		Log.w(LOG_TAG, "Disconnected");
		connected.set(false);
	}

	@Override
	public void connectionAborted() {
		Log.w(LOG_TAG, "Connection aborted");
		connected.set(false);
	}

	@Override
	public void onMessage(Message msg) {
		// A service load message sets up the handler for its topic
		if (msg.isServiceLoad()) {
			try {
				String topic = msg.getTopic();
				Log.i(LOG_TAG, "Received service load message with topic " + topic);
				// A mismatch is only logged. The handler is stored under the received topic, but
				// sendMessage looks up topicName only.
				if (!topic.equals(topicName)) {
					Log.w(LOG_TAG, "Topic of the received service load message (" + topic
							+ ") is not equal with topic name for this diffusion connector " + topicName);
				}
				ServiceTopicHandler existingHandler = serviceTopicHandlers.get(topic);
				if (existingHandler != null) {
					Log.i(LOG_TAG, "Topic handler for topic " + topic + " already exists, will overrite it!");
				}
				// Replaces any earlier handler for the same topic.
				serviceTopicHandlers.put(topic, diffusionClient.createServiceTopicHandler(msg, this));
				Log.i(LOG_TAG, "Saved topic handler for topic " + topic);
			} catch (APIException e) {
				Log.e(LOG_TAG, "Error at onMessage: ", e);
			}
		}
	}

	@Override
	public void onPingMessage(PingMessage pingMessage) {
		Log.i(LOG_TAG, "Ping message: " + pingMessage);
	}

	@Override
	public void onServerRejectedCredentials() {
		Log.w(LOG_TAG, "Server rejected credentials");
		connected.set(false);
	}

	@Override
	public void onMessageNotAcknowledged(TopicMessage topicMessage) {
		Log.w(LOG_TAG, "Msg not acknowledged: " + topicMessage);
	}

	@Override
	public void onConnectionSequenceExhausted() {
		Log.w(LOG_TAG, "onConnectionSequenceExhausted()");

	}

	@Override
	public void onConnectionDetailsAcquired(ServerDetails serverDetails) {
		// Just for information
		Log.i(LOG_TAG, "Connection details acquired: " + serverDetails);
	}

	/**
	 * Process the response coming from the server
	 * 
	 * @param data
	 *            the data received
	 * @return the parsed response, or null if it could not be parsed
	 */
	private Pns.ResponseMessage processResponse(byte[] data) {
		Log.w(LOG_TAG, "DiffusionConnector#processResponse");
		Pns.ResponseMessage message = null;
		try {
			// A parse failure yields null, and the caller then drops the message.
			message = Pns.ResponseMessage.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return message;
	}

	// this will be called when a service response is recieved.
	@Override
	public void serviceResponse(ServiceTopicResponse serviceTopicResponse) {
		Message msg = serviceTopicResponse.getResponseMessage();
		int msgSize = msg.asBytes().length;
		Log.i(LOG_TAG, String.format("DiffusionConnector#serviceResponse (msg received): size:%d  on topic:%s", msgSize, msg.getTopic()));
		// ignore any processing of the erostream data
		if (msgSize != 0 && !topicName.contains("erostream")) {
			Pns.ResponseMessage resp = processResponse(msg.asBytes());
			if (resp == null) {
				return;
			}
			String reqid = resp.getRequestId();
			// Replies nobody is waiting for are dropped, including late ones after a timeout, so
			// activeRequests does not fill with unclaimed entries.
			if (activeRequestsIds.contains(reqid)) {
				activeRequests.put(reqid, resp);
			}
			Log.i(LOG_TAG, String.format("DiffusionConnector#serviceResponse - END: reqid:%s", resp.getRequestId()));
		}
	}

	// this will be called when a service error is recieved.
	@Override
	public void serviceError(ServiceTopicError serviceTopicError) {
		Log.w(LOG_TAG, "Service topic error: " + serviceTopicError.getErrorMessage());
		String reqid = serviceTopicError.getRequestId();
		// Removing the id makes a waiting sendMessageSync stop at its next check and return null
		// instead of running to the timeout.
		activeRequestsIds.remove(reqid);
		activeRequests.remove(reqid);

	}

	public ServicesListener getListener() {
		return listener;
	}

	public void setListener(ServicesListener listener) {
		this.listener = listener;
	}

	/**
	 * Send a message to the server
	 * 
	 * @param msg
	 *            the message to send
	 * @return status
	 */
	public String sendMessage(final Pns.RequestMessage msg) {
		// A null message returns null without trying to connect.
		if (msg == null) {
			return null;
		}
		Log.i(LOG_TAG, "Send message called");
		// if not connected, connect
		if (!connected.get()) {
			// If the flag is still false straight after this call, the message is not sent and
			// null is returned.
			connectToTopic();
		}
		if (connected.get()) {
			byte[] payload = (msg.toByteArray());
			Log.i(LOG_TAG, "Sending message " + payload.length + " bytes");
			try {
				ServiceTopicHandler theHandler;
				TopicMessage outboundMessage = new TopicMessage(topicName, payload);
				theHandler = serviceTopicHandlers.get(topicName);
				if (theHandler != null) {
					String serviceRequestId = theHandler.request(requestType, outboundMessage);
					Log.i(LOG_TAG, "DiffusionConnector#sendMessage: " + serviceRequestId);
					return serviceRequestId;
				} else {
					Log.w(LOG_TAG, "Diffusion communication error: topic handler not setup yet");
				}
			} catch (APIException e) {
				Log.e(LOG_TAG, "Diffusion API exception", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Send the message and wait for the reply from the server
	 * 
	 * @param msg
	 *            the message to send
	 * @return the server's reply
	 */
	public Pns.ResponseMessage sendMessageSync(final Pns.RequestMessage msg) {
		// Blocks the caller for up to about 2 s. It returns null on timeout, on a service error,
		// or when the send never went out; in that last case it still waits the full time.
		Pns.ResponseMessage result = null;
		// add it to the list
		String key = msg.getRequestId();
		// The id is registered before sending so that a reply arriving before the loop starts is
		// kept. Ids must be unique among concurrent calls, because the first caller to finish
		// removes the entries.
		activeRequestsIds.add(key);
		sendMessage(msg);
		// waited adds up the real elapsed time, so a sleep cut short or overrun counts what
		// actually passed.
		int steps = WAIT_TIME_STEPS_MILLISECONDS;
		int waited = 0;
		// wait
		boolean isToWait = true;
		while (isToWait) {
			if (!activeRequestsIds.contains(key)) {
				break; // the request has been removed.
			}
			if (!activeRequests.containsKey(key)) {
				long init = System.currentTimeMillis();
				try {
					Thread.sleep(steps);
				} catch (Exception e) {
					// do nothing
				}
				long endt = System.currentTimeMillis();
				waited += (endt - init);
			}
			// now check again
			if (activeRequests.containsKey(key)) {
				result = activeRequests.get(key);
				// remove it from the lists
				activeRequests.remove(key);
				activeRequestsIds.remove(key);
				isToWait = false;
				break;
			}
			// The loop runs while waited <= 2000. With 30 ms sleeps the 67th sleep brings it to
			// about 2010 ms and ends the wait.
			isToWait = (waited <= MAX_WAIT_TIME_MILLISECONDS);
		}
		// remove it from the lists
		activeRequests.remove(key);
		activeRequestsIds.remove(key);
		return result;
	}
}
