package com.valtero.services.mobile.pns.subscription.api;

/**
 * Subscription to a particular event with specific unique id, event id and notification type
 */
public final class SubscriptionDetails {

    private final String uniqueId;
    /**
     * Held as a String, while Subscription.getEventId returns a Long, so callers must convert
     * between the two.
     */
    private final String eventId;
    private final NotificationType notificationType;

    /**
     * Nothing is checked for null. With no equals override, instances compare by identity.
     */
    public SubscriptionDetails(final String pUniqueId,
                               final String pEventId,
                               final NotificationType pNotificationType) {
        uniqueId = pUniqueId;
        eventId = pEventId;
        notificationType = pNotificationType;
    }

    /**
     * Get the device identifier
     * 
     * @return String
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Get the event id for the subscription
     * 
     * @return String
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * Get the type of event
     * 
     * @return NotificationType
     */
    public NotificationType getNotificationType() {
        return notificationType;
    }
}
