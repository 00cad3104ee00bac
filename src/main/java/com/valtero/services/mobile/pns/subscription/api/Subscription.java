package com.valtero.services.mobile.pns.subscription.api;

/**
 * A device subscription
 */
public interface Subscription {

    /**
     * Get the subscription unique id
     * 
     * @return String
     */
    String getUniqueId();

    /**
     * Get event id
     * 
     * @return Long
     */
    Long getEventId();

    /**
     * Get notification type
     * 
     * @return NotificationType
     */
    NotificationType getNotificationType();

    /**
     * Get the subscription status
     * 
     * @return SubscriptionStatus
     */
    SubscriptionStatus getStatus();

    /**
     * Get the registration id
     * 
     * @return String
     */
    String getRegistrationId();
}
