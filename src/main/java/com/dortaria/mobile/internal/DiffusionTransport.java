package com.dortaria.mobile.internal;

import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.MessageType;

import java.io.IOException;

/**
 * A client's connection to one server, as DiffusionClientImpl uses it.
 */
public interface DiffusionTransport
{
	public String getClientID();

	/**
	 * @return the protocol version the server reported when the connection was made
	 */
	public int getDiffusionProtocolVersion();

	/**
	 * @return the time in milliseconds of the last message sent or received
	 */
	public long getLastInteraction();

	public void setAutoAck(boolean autoAck);

	public void ping() throws IOException;

	public void send(String topic, String message) throws IOException;

	public void sendTopicMessage(TopicMessage message) throws IOException;

	public void sendMessage(TopicMessage message, MessageType type) throws IOException;

	public void fetch(String topic, String[] headers) throws IOException;

	public void subscribe(String topic) throws IOException;

	public void unsubscribe(String topic) throws IOException;

	public void close();
}
