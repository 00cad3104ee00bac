package com.dortaria.mobile.internal;

import com.dortaria.mobile.DiffusionClientCredentials;
import com.dortaria.mobile.DiffusionClientImpl;
import com.dortaria.mobile.DiffusionConnectionListener;
import com.dortaria.mobile.DiffusionTopicStatusListener;
import com.dortaria.mobile.PingMessage;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.EncodingValue;
import com.dortaria.mobile.enums.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The transport of a client over a stream connection; a subclass makes the connection itself.
 * <p>
 * Handshake: the client writes its protocol version (byte), client type (byte), then as UTF
 * strings its client ID ("" for a new one), user name, password and the topics to subscribe
 * (comma separated, "" for none). The server answers a response code (byte), its protocol
 * version (byte) and the client ID (UTF).
 * <p>
 * Then each message is a frame: its length (int, counting what follows), the MessageType's byte,
 * the EncodingValue's byte, then the topic and the headers joined by TopicMessage.FIELD_DELIM,
 * a TopicMessage.RECORD_DELIM, and the data, encoded as the encoding byte says. The ack ID of a
 * message that asks for acknowledgement (DELTA_ACK_MESSAGE, TOPIC_LOAD_ACK_MESSAGE) is its first
 * header; ACK_MESSAGE carries it back.
 */
public abstract class DiffusionSocketImpl implements DiffusionTransport
{
	public static final byte PROTOCOL_VERSION = 4;
	/** Handshake response codes */
	public static final byte CONNECTION_ACCEPTED = 0;
	public static final byte CREDENTIALS_REJECTED = 1;
	/** First header of a SUBSCRIBE_MESSAGE that asks for a FETCH_RESPONSE instead */
	public static final String FETCH = "!F";
	/** Header of a TOPIC_STATUS_NOTIFICATION telling that the topic was removed */
	public static final String TOPIC_REMOVED = "R";

	private DiffusionClientImpl theClient;
	private ServerDetails theServerDetails;
	private DiffusionClientCredentials theCredentials;
	private DiffusionConnectionListener theConnectionListener;
	private DiffusionTopicStatusListener theTopicStatusListener;

	private String theClientID;
	private int theProtocolVersion;
	private volatile long theLastInteraction;
	private volatile boolean isAutoAck;
	private volatile boolean isClosed;

	/** Sent messages awaiting their acknowledgement, by ack ID */
	private Hashtable theAwaitedAcks = new Hashtable();
	private Timer theAckTimer;

	protected DiffusionSocketImpl(DiffusionClientImpl client, ServerDetails serverDetails) {
		theClient = client;
		theServerDetails = serverDetails;
		isAutoAck = client.isAutoAck();
	}

	/** @return the client type reported to the server */
	public abstract byte getClientType();

	public abstract DataInputStream getInputStream();

	public abstract DataOutputStream getOutputStream();

	/** Opens the connection, so that both streams are ready. */
	public abstract void socketConnect() throws IOException;

	public abstract void socketClose();

	public void setCredentials(DiffusionClientCredentials credentials) {
		theCredentials = credentials;
	}

	public void setConnectionListener(DiffusionConnectionListener listener) {
		theConnectionListener = listener;
	}

	public void setTopicStatusListener(DiffusionTopicStatusListener listener) {
		theTopicStatusListener = listener;
	}

	/**
	 * Connects, offering the credentials and subscribing the server details' topics, tells the
	 * connection listener, then starts the thread that reads the server's messages.
	 * @param clientID the ID to reconnect with, or null for a new one
	 * @throws IOException if the connection fails or the server refuses it
	 */
	public void connect(String clientID) throws IOException {
		socketConnect();
		try {
			// Each message is assembled first and written at once, not in small pieces
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream request = new DataOutputStream(bytes);
			String topics = theServerDetails.getTopics();
			request.writeByte(PROTOCOL_VERSION);
			request.writeByte(getClientType());
			request.writeUTF(clientID == null ? "" : clientID);
			request.writeUTF(theCredentials == null || theCredentials.getUsername() == null ? "" : theCredentials.getUsername());
			request.writeUTF(theCredentials == null || theCredentials.getPassword() == null ? "" : theCredentials.getPassword());
			request.writeUTF(topics == null ? "" : topics);
			bytes.writeTo(getOutputStream());
			getOutputStream().flush();
			DataInputStream in = getInputStream();
			byte response = in.readByte();
			theProtocolVersion = in.readByte();
			theClientID = in.readUTF();
			if (response == CREDENTIALS_REJECTED) {
				theConnectionListener.onServerRejectedCredentials();
				throw new IOException("Server rejected the credentials");
			}
			if (response != CONNECTION_ACCEPTED)
				throw new IOException("Server refused the connection, response " + response);
		}
		catch (IOException ex) {
			isClosed = true;
			socketClose();
			throw ex;
		}
		theLastInteraction = System.currentTimeMillis();
		theConnectionListener.connected();

		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, "Diffusion reader " + theClientID);
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		try {
			while (!isClosed) {
				MessageImpl message = readMessage(getInputStream());
				try {
					if (message != null)
						handle(message);
				} catch (Throwable thr) {
					theClient.logException(thr);
				}
			}
		} catch (IOException ex) {
			// The connection was lost, unless close() ended it
			if (!isClosed) {
				close();
				theConnectionListener.disconnected();
			}
		}
	}

	private void handle(MessageImpl message) throws IOException {
		MessageType type = message.getMessageType();
		String[] headers = message.getHeaders();
		if (type == MessageType.PING_SERVER) {
			theConnectionListener.onPingMessage(new PingMessage(headers[0], Integer.parseInt(headers[1])));
		} else if (type == MessageType.ACK_MESSAGE) {
			theAwaitedAcks.remove(headers[0]);
		} else if (type == MessageType.ABORT_MESSAGE_NOTIFICATION) {
			close();
			theConnectionListener.connectionAborted();
		} else if (type == MessageType.TOPIC_STATUS_NOTIFICATION) {
			if (TOPIC_REMOVED.equals(headers[0]) && theTopicStatusListener != null)
				theTopicStatusListener.topicDeleted(message.getTopic());
		} else {
			if (type == MessageType.TOPIC_LOAD_ACK_MESSAGE || type == MessageType.DELTA_ACK_MESSAGE) {
				String ackID = headers[0];
				message = new MessageImpl(message.getTopic(), type, Utility.slice(headers, 1), message.asBytes());
				message.setAckID(ackID);
				if (isAutoAck)
					write(MessageType.ACK_MESSAGE, EncodingValue.NONE, message.getTopic(), new String[] {ackID}, new byte[0]);
			}
			theConnectionListener.onMessage(message);
		}
	}

	/**
	 * @return the next message, or null for a frame of a type or encoding this client does not know
	 */
	private MessageImpl readMessage(DataInputStream in) throws IOException {
		int length = in.readInt();
		MessageType type = MessageType.valueOf(in.readByte());
		EncodingValue encoding = EncodingValue.valueOf(in.readByte());
		byte[] body = new byte[length - 2];
		in.readFully(body);
		theLastInteraction = System.currentTimeMillis();
		int end = 0;
		while (end < body.length && body[end] != TopicMessage.RECORD_DELIM)
			end++;
		if (type == null || encoding == null || !Codecs.canHandle(encoding) || end == body.length) {
			theClient.logException(new IOException("Message dropped: type " + type + ", encoding " + encoding));
			return null;
		}
		String[] fields = MessageImpl.toString(body, 0, end).split(String.valueOf((char) TopicMessage.FIELD_DELIM), -1);
		return new MessageImpl(fields[0], type, Utility.slice(fields, 1), Codecs.decode(encoding, body, end + 1));
	}

	private void write(MessageType type, EncodingValue encoding, String topic, String[] headers, byte[] data) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(topic.getBytes("UTF-8"));
		for (int i = 0; i < headers.length; i++) {
			body.write(TopicMessage.FIELD_DELIM);
			body.write(headers[i].getBytes("UTF-8"));
		}
		body.write(TopicMessage.RECORD_DELIM);
		body.write(Codecs.encode(encoding, data, 0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(body.size() + 6);
		DataOutputStream frame = new DataOutputStream(bytes);
		frame.writeInt(body.size() + 2);
		frame.writeByte(type.getByte());
		frame.writeByte(encoding.getByte());
		body.writeTo(frame);
		DataOutputStream out = getOutputStream();
		synchronized (out) {
			bytes.writeTo(out);
			out.flush();
		}
		theLastInteraction = System.currentTimeMillis();
	}

	public String getClientID() {
		return theClientID;
	}

	public int getDiffusionProtocolVersion() {
		return theProtocolVersion;
	}

	public long getLastInteraction() {
		return theLastInteraction;
	}

	public void setAutoAck(boolean autoAck) {
		isAutoAck = autoAck;
	}

	/**
	 * Asks the server for a ping reply, which comes back through onPingMessage.
	 */
	public void ping() throws IOException {
		write(MessageType.PING_SERVER, EncodingValue.NONE, "", new String[] {"" + System.currentTimeMillis()}, new byte[0]);
	}

	public void send(String topic, String message) throws IOException {
		sendTopicMessage(new TopicMessage(topic, message));
	}

	public void sendTopicMessage(TopicMessage message) throws IOException {
		sendMessage(message, MessageType.DELTA_MESSAGE);
	}

	/**
	 * Sends the message with its user headers. A DELTA_MESSAGE that requires acknowledgement goes
	 * as DELTA_ACK_MESSAGE with its ack ID, and onMessageNotAcknowledged is told if no ACK_MESSAGE
	 * comes back within its timeout. Other types are sent without asking for acknowledgement.
	 */
	public void sendMessage(TopicMessage message, MessageType type) throws IOException {
		Vector headers = new Vector();
		if (message.getUserHeaders() != null)
			headers.addAll(message.getUserHeaders());
		if (message.isAckRequired() && type == MessageType.DELTA_MESSAGE) {
			type = MessageType.DELTA_ACK_MESSAGE;
			headers.insertElementAt(message.getAckID(), 0);
			awaitAck(message);
		}
		String[] array = new String[headers.size()];
		headers.copyInto(array);
		write(type, message.getEncoding(), message.getTopic(), array, message.asBytes());
	}

	private synchronized void awaitAck(final TopicMessage message) throws IOException {
		if (isClosed)
			throw new IOException("Connection closed");
		theAwaitedAcks.put(message.getAckID(), message);
		if (theAckTimer == null)
			theAckTimer = new Timer("Diffusion acks", true);
		theAckTimer.schedule(new TimerTask() {
			public void run() {
				if (theAwaitedAcks.remove(message.getAckID()) != null)
					theConnectionListener.onMessageNotAcknowledged(message);
			}
		}, message.getTimeout());
	}

	/**
	 * Asks for the topic's state once, without subscribing; it comes as a FETCH_RESPONSE.
	 */
	public void fetch(String topic, String[] headers) throws IOException {
		String[] request = new String[headers == null ? 1 : headers.length + 1];
		request[0] = FETCH;
		for (int i = 1; i < request.length; i++)
			request[i] = headers[i - 1];
		write(MessageType.SUBSCRIBE_MESSAGE, EncodingValue.NONE, topic, request, new byte[0]);
	}

	/**
	 * @param topic a topic name, or several separated by commas
	 */
	public void subscribe(String topic) throws IOException {
		write(MessageType.SUBSCRIBE_MESSAGE, EncodingValue.NONE, topic, new String[0], new byte[0]);
	}

	public void unsubscribe(String topic) throws IOException {
		write(MessageType.UNSUBSCRIBE_MESSAGE, EncodingValue.NONE, topic, new String[0], new byte[0]);
	}

	public synchronized void close() {
		isClosed = true;
		if (theAckTimer != null)
			theAckTimer.cancel();
		socketClose();
	}
}
