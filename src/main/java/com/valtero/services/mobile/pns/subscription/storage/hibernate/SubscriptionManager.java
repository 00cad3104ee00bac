package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;

import java.util.Date;
import java.util.List;

/**
 * Storage operations for push subscriptions, keyed by registration id, application id, event id
 * and notification type.
 */
public interface SubscriptionManager {
	/**
	 * Constant name that callers use to refer to the implementation.
	 */
	public static final String BEAN_ID = "SubscriptionManager";
	/**
	 * This method bulk inserts subscriptions, creating device if necessary. 
	 * @param registrationId the registrationId of the device
	 * @param  details - the device details
	 * @param requests - the subscription requests
	 * 
	 * @return a list of uniqueIds for the new active subscriptions 
	 */
	public List<String> saveSubscriptions(String registrationId,
			DeviceDetails details, List<SubscriptionRequest> requests);

	/**
	 * This method returns the subscribers to the given type of update 
	 * for the given event.
	 */
	public Subscribers getSubscribersForEvent(Long eventId,
			NotificationType notificationType,
			List<Long> selectionIds);

	/**
	 * This method is called when a device which has previously subscribed
	 * to push needs to unsubscribe an application
	 * @param registrationId the registrationId of the device
	 * @param applicationId the application to unsubscribe
	 */
	public int unsubscribeApplication(String registrationId, Integer applicationId);
	/**
	 * This method is called when a user requests to remove one or more of their subscriptions
	 * @param uniqueIds a list of subscription unique ids, must contain at least one
	 */
	public int unsubscribe(List<String> uniqueIds, Integer applicationId);
	/**
	 * This method removes old subscriptions whose event has expired.
	 * @return the number of removed subscriptions
	 */
	public Integer removeOldSubscriptionsWithExpiredEvent(List<Long> expiredEvents);
	/**
	 * Retrieves the races of old horse race subscriptions.
	 */
	
	List<Long> retrieveRacessForOldHorseRaceSubscriptions(Date timeLimit);
	/**
	 * Retrieves the events of old football and tennis subscriptions.
	 */
	
	List<Long> retrieveEventsForOldFootballAndTennisSubscriptions(Date timeLimit);
	/**
	 * Returns the subscriptions of one registration id and application that have the given
	 * notification type and status.
	 */
	List<Subscription> getSubscriptionsByType(String regId, NotificationType type, Integer applicationId, SubscriptionStatus status);
	
	/**
	 * Same as getSubscriptionsByType, but filters by event id instead of notification type.
	 */
	List<Subscription> getSubscriptionsByEvent(String regId, Long eventId, Integer applicationId, SubscriptionStatus status);
	
	/**
	 * Looks up a single subscription by its unique id within the given application.
	 */
	Subscription getSubscriptionById(String uniqueId, Integer applicationId);

	/**
	 * Returns the subscriptions of one registration id and application that have the given status,
	 * whatever their event or type.
	 */
	List<Subscription> getApplicationSubscriptions(String regId, Integer applicationId, SubscriptionStatus status);
	
}
