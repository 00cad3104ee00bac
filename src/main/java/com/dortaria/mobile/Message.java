package com.dortaria.mobile;

/**
 * This interface models a message. A message can contain all fields, delta-encoded fields or absolute-encoded
 * fields.
 *
 */
public interface Message
{
	/**
	 * Gets the topic name.
	 * @return the name of the topic 
	 */
	public String getTopic();
	
	/**
	 * Gets the headers. A message can have multiple headers, hence the array.
	 * @return An array of the headers.
	 */
	public String[] getHeaders();
	
	/**
	 * Returns headers count.
	 * @return The number of headers.
	 */
	public int getNumberOfHeaders();
	
	/**
	 * Returns records count.
	 * @return The number of records.
	 */
	public int getNumberOfRecords();
	
	/**
	 * Gets the records.
	 * @return An array of the records.
	 */
	public Record[] getRecords();
	
	/**
	 * Determines if the message requires to be acknowleged.
	 * @return True if the message requires acknowledgement, false otherwise. 
	 */
	public boolean getAckRequired();
	
	/**
	 * Retrieves the time that we're to wait for the acknowledgement in milliseconds
	 * @return The time that we're to wait for the acknowledgement in milliseconds
	 */
	public int getAckTimeout();
	
	/**
	 * Retrieves the acknowledgement ID.
	 * @return The acknowledgement ID.
	 */
	public String getAckID();
	
	/**
	 * Changes whether the message is to be acknowledged or not.
	 * @param ackTimeout The period of time (in milliseconds) that we are to wait for the acknowledgement.
	 * @return The new ACK ID.
	 */
	public String setAckRequired(int ackTimeout);
	
	/**
	 * Generates a byte array representing all the message, as it can readily be sent to the socket.
	 * @return The byte array.
	 */
	public byte[] asBytes();	

	/**
	 * Determines whether this is an initial topic load or not
	 * @return true if it is an initial topic load, false if otherwise
	 */
	boolean isInitialTopicLoad();

	/**
	 * Determines whether this is a delta message (i.e. contains a delta-coded field) or not
	 * @return true if it contains a delta-coded field, false if not.
	 */
	boolean isDeltaMessage();

	/**
	 * Determines whether this is a service message
	 * @return true if it is a service message
	 */
	boolean isServiceLoad();

	/**
	 * Determines whether this is a paged load
	 * @return true if it is a paged message
	 */
	boolean isPagedLoad();
}
