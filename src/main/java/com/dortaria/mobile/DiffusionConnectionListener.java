package com.dortaria.mobile;

/**
 * Interface connection to receive event notifications about the connection
 * itself, such as when the connection to the server is up, or has been 
 * aborted.
 *
 */
public interface DiffusionConnectionListener {
	
	/**
	 * Notification that the connection has been established. Perform any
	 * initialisation here.
	 */
	public void connected();
	
	/**
	 * The connection has been aborted.
	 */
	public void connectionAborted();
	
	/**
	 * Connection has been disconnected.
	 */
	public void disconnected();
	
	/**
	 * An error occurred while connecting.
	 * @param e Exception params
	 */
	public void errorConnecting(Exception e);
	
	/**
	 * Called when a new set of connection details are acquired.
	 * @param serverDetails Server details
	 */
	public void onConnectionDetailsAcquired(ServerDetails serverDetails);
	
	/**
	 * All connection details have been exhausted.
	 */
	public void onConnectionSequenceExhausted();
	
	/**
	 * This method will be invoked when the server has rejected the supplied
	 * credentials.
	 */
	public void onServerRejectedCredentials();
	
	/**
	 * This method will be called when a received message has not been acknowledged.
	 */
	public void onMessageNotAcknowledged(TopicMessage message);

	/**
	 * Called when a ping message is received.
	 * @param pingMessage The received ping message.
	 */
	public void onPingMessage(PingMessage pingMessage);

	/**
	 * Message receiver.
	 * @param message The received message.
	 */
	public void onMessage(Message message);
}
