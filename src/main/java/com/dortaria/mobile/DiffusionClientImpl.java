package com.dortaria.mobile;

import com.dortaria.mobile.enums.MessageType;
import com.dortaria.mobile.internal.DiffusionTransport;
import com.dortaria.mobile.internal.MessageImpl;
import com.dortaria.mobile.internal.Utility;
import com.dortaria.mobile.internal.paged.PagedTopicHandlerImpl;
import com.dortaria.mobile.internal.service.ServiceTopicHandlerImpl;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Diffusion client class, implementing Java version of Diffusion client API.
 *
 */
public abstract class DiffusionClientImpl implements DiffusionConnectionListener, DiffusionTopicStatusListener
{
	/**
	 * Must be set before connect, reconnect or disconnected, which dereference it directly.
	 */
	protected ConnectionDetails theConnectionDetails;
	
	private DiffusionConnectionListener theConnectionListener;
	private DiffusionTopicStatusListener theTopicStatusListener;
	private DiffusionClientCredentials theCredentials = null;
		
	private boolean isConnectedToDiffusion = false;
	private boolean isReconnectedToDiffusion = false;
	private boolean isAutoAck = true;
	private String connectedClientID = null;
	
	private boolean isDebug = false;

	private Vector theTopicListeners = new Vector(2);
	private Hashtable theAliasMap = new Hashtable();
	
	private static final String NOT_CONNECTED = "Not connected";
	/**
	 * Static, so every client instance shares one table.
	 */
	private static final Hashtable properties = new Hashtable();

	/**
	 * Sets the client credentials.
	 * @param credentials the credentials
	 */
	public void setCredentials(DiffusionClientCredentials credentials) {
		theCredentials = credentials;
	}

	/**
	 * @return the client credentials
	 */
	public DiffusionClientCredentials getCredentials() {
		return theCredentials;
	}
	
	 /**
     * Get the DiffusionTopicStatusListener.
     */
    public DiffusionTopicStatusListener getTopicStatusListener() {
        return theTopicStatusListener;
    }

    /**
     * Set the DiffusionTopicStatusListener.
     * @param topicStatusListener the DiffusionTopicStatusListener
     */
    public void setTopicStatusListener(DiffusionTopicStatusListener topicStatusListener) {
        theTopicStatusListener = topicStatusListener;
    }
    
	/**
	 * Connects to the server.
	 */
	public abstract void connect();
	
	/**
	 * @return true if connected to Diffusion
	 */
	public boolean isConnected()
	{
		return isConnectedToDiffusion;
	}

	public boolean isReconnected()
	{
		return isReconnectedToDiffusion;
	}

	/**
	 * Closes the connection.
	 * @throws APIException if not connected
	 */
	public void close() throws APIException	{
		if (getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		// The transport is closed first, then the flags and the listener. Topic listeners and
		// aliases are discarded, so listeners must be added again after a later connect.
		getTransport().close();
		isReconnectedToDiffusion = false;
		isConnectedToDiffusion = false;
		
		if (theConnectionListener != null) {
			theConnectionListener.disconnected();
		}
		
		theTopicListeners = new Vector(0);
		theAliasMap = new Hashtable();
	}

	/**
	 * Connect to the server again, keeping the current client ID.
     * @throws APIException if getClientID() method throws exception.
	 */
	public abstract void reconnect() throws APIException;

	/**
	 * Returns the client ID of the connection.
     * @return the client ID
     * @throws APIException if not connected
	 */
	public String getClientID() throws APIException	{
		// Without a transport this throws, so reconnect before any connect fails with
		// APIException.
		if (getTransport() == null){
			throw new APIException(NOT_CONNECTED);
		}
		return getTransport().getClientID();
	}

	/**
	 * Pings the server.
	 * @throws APIException if not connected
	 */
	public void ping() throws APIException	{
		if(getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().ping();
		} catch (IOException e) {
			// An I/O failure closes the transport and is not rethrown. The same pattern is used by
			// every send-type method below.
			getTransport().close();
		}
	}

	/**
	 * Adds a topic listener at the end of the list.
	 * @param topicListener TopicReceiver topicListener
	 */
	public void addTopicListener(TopicListener topicListener) {
		theTopicListeners.addElement(topicListener);
	}
	
	/**
	 * Adds a topic listener at the start of the list.
	 * @param topicListener TopicReceiver topicListener
	 */
	public void insertTopicListener(TopicListener topicListener) {
		// Listeners at the front are offered messages first in onMessage.
		if(theTopicListeners.size() > 0)
			theTopicListeners.insertElementAt(topicListener, 0);
		else
			theTopicListeners.addElement(topicListener);
	}

	/**
	 * Removes a topic listener.
	 * @param topicListener TopicReceiver topicListener
	 */
	public void removeTopicListener(TopicListener topicListener) {
		theTopicListeners.removeElement(topicListener);
	}

	/**
	 * Sends a message on a topic.
	 * @param topic Topic
	 * @param message Message
	 * @throws APIException if not connected
	 */
	 public void send(String topic, String message) throws APIException{
		if(getTransport()==null){
			throw new APIException(NOT_CONNECTED);
			}
		try {
			getTransport().send(topic, message);
		} catch (IOException e) {
			getTransport().close();
		}
	}

	/**
	 * Sends a topic message.
	 * @param topicMessage TopicMessage
	 * @throws APIException if not connected
	 */
	public void sendTopicMessage(TopicMessage topicMessage) throws APIException {
		if(getTransport()==null){
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().sendTopicMessage(topicMessage);
		} catch (IOException e) {
			getTransport().close();
		}
	}
	
	/**
	 * Sends a topic message with the given message type.
	 * @param topicMessage TopicMessage
	 * @param messageType MessageType
	 * @throws APIException if not connected
	 */
	public void sendMessage(TopicMessage topicMessage, MessageType messageType) throws APIException {
		if(getTransport()==null){
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().sendMessage(topicMessage, messageType);
		} catch (IOException e) {
			getTransport().close();
		}
	}
	
	/**
	 * Fetches the state of a topic.
	 * @param topicName String
	 * @throws APIException if not connected
	 */
	public void fetch(String topicName) throws APIException {
		if(getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		// This overload requires server protocol 3 or above, otherwise it throws RuntimeException.
		// The headers overload makes no such check.
		checkServerProtocolAtLeast(3);
		try {
			getTransport().fetch(topicName, null);
		} catch (IOException e) {
			getTransport().close();
		}
	}
	
	/**
	 * Fetches the state of a topic.
	 * @param topicName Topic Name
	 * @param headers headers to send
	 * @throws APIException if not connected
	 */
	public void fetch(String topicName, String[] headers) throws APIException {
		if(getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().fetch(topicName, headers);
		} catch (IOException e) {
			getTransport().close();
		}
	}
	
	/**
	 * Subscribes to a topic.
	 * @param topic subscription topic
	 * @throws APIException if not connected
	 */
	public void subscribe(String topic) throws APIException {
		if (getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().subscribe(topic);
		} catch (IOException e) {
			getTransport().close();
		}
	}

	/**
	 * Unsubscribes from a topic.
	 * @param topic subscription topic
	 * @throws APIException if not connected
	 */
	public void unsubscribe(String topic) throws APIException {
		if(getTransport() == null) {
			throw new APIException(NOT_CONNECTED);
		}
		try {
			getTransport().unsubscribe(topic);
		} catch (IOException e) {
			getTransport().close();
		}
	}

	/**
	 * Set the DiffusionConnectionListener.
	 * @param connectionListener the DiffusionConnectionListener.
	 */
	public void setConnectionListener(DiffusionConnectionListener connectionListener) {
		theConnectionListener = connectionListener;
	}

	/**
	 * Get the DiffusionConnectionListener.
	 * @return The DiffusionConnectionListener for the connection.
	 */
	public DiffusionConnectionListener getConnectionListener() {
		return theConnectionListener;
	}

	public void onMessage(Message message)	{
		// Ignore any null messages and/or messages with null topics
		if(message == null || message.getTopic() == null)
			return;
		
		// Alias scheme: "prices!7" records 7 -> prices and delivers as "prices"; a later "!7" is
		// delivered as "prices". An unknown alias throws out of onMessage.
		int marker = message.getTopic().indexOf('!');
		if(marker != -1) { // there is a '!'
			MessageImpl messageImpl = (MessageImpl)message;
			String topicName = message.getTopic();
			
			if(marker == 0) {
				// Get the topic name
				topicName = (String) theAliasMap.get(topicName.substring(1));
				if(topicName == null) {
					throw new RuntimeException("Unknown topic alias \""+message.getTopic()+"\"");
				}
				
				// Store the topic name
				messageImpl.setTopic(topicName);
			}
			else {
				// Obtain the tokens
				String topic = topicName.substring(0,marker);
				// Everything after the first '!' is the alias, so "a!b!c" maps "b!c" to "a".
				String alias = topicName.substring(marker+1, topicName.length());
				
				// Map the topic
				theAliasMap.put(alias, topic);
				
				// Store the topic name
				messageImpl.setTopic(topic);
			}
		}
		
		// Decide which TopicListener to call back
		for (int i = 0; i < theTopicListeners.size(); i++) {
			TopicListener listener = (TopicListener) theTopicListeners.elementAt(i);
			if (listener.getTopic().equals(message.getTopic())) {
				try {
					if(listener.onMessage(message)) return; // Handled
				} catch (Throwable thr) {
					logException(thr);
				}
			}
		}
		// Fall back to the connection listener if no TopicListeners called back
		try {
			// Reached when no topic listener returned true. A null connection listener here only
			// ends in a logged exception.
			theConnectionListener.onMessage(message);
		} catch (Throwable thr) {
			logException(thr);
		}
	}

	public abstract void logException(Throwable thr);

	public void connected() {
		boolean reconnected;
		setIsConnectedToDiffusion(true);
		
		try	{
			// Must be evaluated before connectedClientID is overwritten. It is true only when the
			// new ID equals the previous connection's ID.
			reconnected = connectedClientID != null && connectedClientID.equals(getClientID());
			setIsReconnectedToDiffusion(reconnected);
			connectedClientID = getClientID();
		} catch (APIException ex) {
			// Only the message survives; the original exception is not attached as cause.
			throw new RuntimeException (ex.getMessage());
		}
		
		// The connection listener must be non-null here and in the other callbacks below, which
		// call it without a check.
		theConnectionListener.connected();
	}

	public void disconnected() {
		isConnectedToDiffusion = false;
		// With auto failover the listener is not told about the disconnect; connect() starts a new
		// attempt instead.
		if (theConnectionDetails.isAutoFailover())	{
			connect();
		}	else {
			theConnectionListener.disconnected();
		}
	}

	public void setIsConnectedToDiffusion(boolean value) {
		isConnectedToDiffusion = value;
	}

	public void setIsReconnectedToDiffusion(boolean value) {
		isReconnectedToDiffusion = value;
	}

	public abstract DiffusionTransport getTransport();

	public void errorConnecting(Exception e) {
		isReconnectedToDiffusion = false;
		isConnectedToDiffusion = false;
		theConnectionListener.errorConnecting(e);
	}

	public void connectionAborted() {
		isReconnectedToDiffusion = false;
		isConnectedToDiffusion = false;
		theConnectionListener.connectionAborted();
	}
	
	public void onPingMessage(PingMessage message) {
		theConnectionListener.onPingMessage(message);
	}

	public void onServerRejectedCredentials() {
		theConnectionListener.onServerRejectedCredentials();
	}

	public void onMessageNotAcknowledged(TopicMessage message) {
		theConnectionListener.onMessageNotAcknowledged(message);
	}

	public void onConnectionSequenceExhausted()	{
		isReconnectedToDiffusion = false;
		isConnectedToDiffusion = false;
		theConnectionListener.onConnectionSequenceExhausted();
	}

	public void onConnectionDetailsAcquired(ServerDetails serverDetails) {
		theConnectionListener.onConnectionDetailsAcquired(serverDetails);
	}

	/**
	 * Enables/disables automatic message acknowledgement.
	 * @param autoAck true if automatic acknowledgement is desired
	 */
	public void setAutoAck(boolean autoAck) {
		if(getTransport() != null) // may be null if setAutoAck is called before connect.
			getTransport().setAutoAck(autoAck);
		
		isAutoAck = autoAck;
	}

	/**
	 * @return true if automatic acknowledgement is enabled, false otherwise
	 */
	public boolean isAutoAck() {
		return isAutoAck;
	}

	public void topicDeleted(String topicName) {
		String []parts;
		
		// A null result from split is treated as a plain topic name with no alias.
		if((parts = Utility.split(topicName, "!")) == null) {
			// Simple case handling
			if (theTopicStatusListener != null) {
				theTopicStatusListener.topicDeleted(topicName);
			}
		}
		else {
			String topic = parts[0];
			String alias = parts[1];
			
			// After removal, a later "!alias" message throws the unknown-alias error in onMessage.
			theAliasMap.remove(alias);
			if (theTopicStatusListener != null) {
				theTopicStatusListener.topicDeleted(topic);
			}
		}
	}

	public ConnectionDetails getConnectionDetails() {
		return theConnectionDetails;
	}
	
	public void setConnectionDetails(ConnectionDetails connectionDetails) {
		this.theConnectionDetails = connectionDetails;
	}

	/**
	 * Retrieve the time that we last interacted with the server.
	 * @return The time that we last interacted with the server
     */
	public long getLastInteraction() {
		return getTransport().getLastInteraction();
	}

	/**
	 * Creates a handler for a service topic.
	 */
	public ServiceTopicHandler createServiceTopicHandler(Message topicLoad, ServiceTopicListener serviceTopicListener)
			throws APIException
	{
		// Verify that the server ia new enough
		checkServerProtocolAtLeast(4);
		
		// Then go ahead and create the actual object
		return new ServiceTopicHandlerImpl(this, topicLoad, serviceTopicListener);
	}

	/**
	 * Creates a handler for a paged topic.
	 */
	public PagedTopicHandler createPagedTopicHandler(Message topicLoad, PagedTopicListener pagedTopicListener)
			throws APIException
	{
		// Verify that the server ia new enough
		checkServerProtocolAtLeast(4);
		
		// Then go ahead and create the actual object
		return new PagedTopicHandlerImpl(this, topicLoad, pagedTopicListener);
	}

	public boolean isDebug() {
		return isDebug;
	}

	public static Hashtable getProperties() {
		return properties;
	}

	public void setDebug(boolean debug) {
		this.isDebug = debug;
	}

	/**
	 * Needs a live transport. For example, server version 3 with required 4 throws
	 * RuntimeException.
	 */
	private void checkServerProtocolAtLeast(int requiredVersion) {
		if(getTransport().getDiffusionProtocolVersion() < requiredVersion)
			throw new RuntimeException("Server protocol version "+getTransport().getDiffusionProtocolVersion()+" < "+requiredVersion);
	}
}
