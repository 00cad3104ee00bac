package com.dortaria.mobile;

/**
 * Receives the messages of one topic.
 */
public interface TopicListener
{
	/**
	 * @return the name of the topic whose messages this listener receives
	 */
	public String getTopic();

	/**
	 * Called for each message on the topic.
	 * @param message the message
	 * @return true if the message was handled, so that no other listener is offered it
	 */
	public boolean onMessage(Message message);
}
