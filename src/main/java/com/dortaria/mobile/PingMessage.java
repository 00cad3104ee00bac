package com.dortaria.mobile;

import com.dortaria.mobile.internal.Utility;

/**
 * This class holds the information gathered from a
 * ping message received from the Server.
 *
 */
public class PingMessage
{
	private String theTimestamp;
	 
	private int theQueueSize; 
	
	public PingMessage (String timestamp, int queueSize) {
		theTimestamp = timestamp;
		theQueueSize = queueSize;
	}
	
	/**
	 * Returns the message TimeStamp.
	 * @return the time the message was generated as a string
	 */
	public String getTimestamp() { return theTimestamp; }
	
	/**
	 * Returns the size of the servers outbound queue when the
	 * message was generated.
	 * @return the size of the outbound queue
	 */
	public int getQueueSize() { return theQueueSize; }

	public String toString() {
		// The queue size is turned into a String, so both table values are strings.
		return Utility.toHashtable(new Object[] {
				"timeStamp", getTimestamp(),
				"queueSize", "" + getQueueSize()
			}).toString();
	}
}
