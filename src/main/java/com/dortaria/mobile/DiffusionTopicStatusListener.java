package com.dortaria.mobile;

/**
 * Receives notifications about the status of topics.
 */
public interface DiffusionTopicStatusListener
{
	/**
	 * The server has removed a topic that this client is subscribed to.
	 * @param topicName the name of the topic
	 */
	public void topicDeleted(String topicName);
}
