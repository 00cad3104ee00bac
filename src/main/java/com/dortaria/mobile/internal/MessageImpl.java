package com.dortaria.mobile.internal;

import com.dortaria.mobile.Message;
import com.dortaria.mobile.Record;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.MessageType;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A message received from the server: its type, topic, headers and data. The data holds records
 * joined by TopicMessage.RECORD_DELIM, their fields joined by TopicMessage.FIELD_DELIM.
 */
public class MessageImpl implements Message
{
	/** First header of a topic load that opens a service topic; the second is the service type. */
	public static final String SERVICE_LOAD = "!S";
	/** First header of a topic load that opens a paged topic; the second is PS or PR. */
	public static final String PAGED_LOAD = "!P";

	private static int theNextAckID = 0;

	private String theTopic;
	private MessageType theType;
	private String[] theHeaders;
	private byte[] theData;
	private String theAckID;
	private int theAckTimeout;

	public MessageImpl(String topic, MessageType type, String[] headers, byte[] data) {
		theTopic = topic;
		theType = type;
		theHeaders = headers == null ? new String[0] : headers;
		theData = data == null ? new byte[0] : data;
	}

	public String getTopic() {
		return theTopic;
	}

	/**
	 * Replaces the topic, as when the client resolves a topic alias.
	 */
	public void setTopic(String topic) {
		theTopic = topic;
	}

	public MessageType getMessageType() {
		return theType;
	}

	public String[] getHeaders() {
		return theHeaders;
	}

	public int getNumberOfHeaders() {
		return theHeaders.length;
	}

	public int getNumberOfRecords() {
		return getRecords().length;
	}

	public Record[] getRecords() {
		if (theData.length == 0)
			return new Record[0];
		Vector records = new Vector();
		Vector fields = new Vector();
		int start = 0;
		for (int i = 0; i <= theData.length; i++) {
			if (i == theData.length || theData[i] == TopicMessage.RECORD_DELIM || theData[i] == TopicMessage.FIELD_DELIM) {
				fields.addElement(toString(theData, start, i - start));
				start = i + 1;
				if (i == theData.length || theData[i] == TopicMessage.RECORD_DELIM) {
					records.addElement(new Record(fields));
					fields = new Vector();
				}
			}
		}
		Record[] result = new Record[records.size()];
		records.copyInto(result);
		return result;
	}

	public boolean getAckRequired() {
		return theAckID != null;
	}

	public int getAckTimeout() {
		return theAckTimeout;
	}

	public String getAckID() {
		return theAckID;
	}

	/**
	 * Sets the ID under which the server asked for this message's acknowledgement.
	 */
	public void setAckID(String ackID) {
		theAckID = ackID;
	}

	public String setAckRequired(int ackTimeout) {
		synchronized (MessageImpl.class) {
			theAckID = Integer.toString(theNextAckID++, 32);
		}
		theAckTimeout = ackTimeout;
		return theAckID;
	}

	/**
	 * @return the data alone, without topic or headers
	 */
	public byte[] asBytes() {
		return theData;
	}

	public boolean isInitialTopicLoad() {
		return theType == MessageType.TOPIC_LOAD_MESSAGE || theType == MessageType.TOPIC_LOAD_ACK_MESSAGE;
	}

	public boolean isDeltaMessage() {
		return theType == MessageType.DELTA_MESSAGE || theType == MessageType.DELTA_ACK_MESSAGE;
	}

	public boolean isServiceLoad() {
		return isInitialTopicLoad() && theHeaders.length > 1 && SERVICE_LOAD.equals(theHeaders[0]);
	}

	public boolean isPagedLoad() {
		return isInitialTopicLoad() && theHeaders.length > 1 && PAGED_LOAD.equals(theHeaders[0]);
	}

	public String toString() {
		TopicMessage shown = new TopicMessage(theTopic, theData);
		for (int i = 0; i < theHeaders.length; i++)
			shown.addUserHeader(theHeaders[i]);
		return theType + shown.toString();
	}

	static String toString(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}
}
