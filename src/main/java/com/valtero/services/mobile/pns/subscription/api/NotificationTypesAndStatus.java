/*
 * Pairs one notification type with the subscription status to apply to it, and both values are
 * fixed at construction.
 */
package com.valtero.services.mobile.pns.subscription.api;

/**
 * Notification type and status
 */
public final class NotificationTypesAndStatus {

    private final NotificationType notificationType;
    private final SubscriptionStatus subscriptionStatus;

    /**
     * The status comes first here, unlike the field order and the text form. The two parameters
     * have different types, so passing them in the wrong order fails to compile.
     */
    public NotificationTypesAndStatus(final SubscriptionStatus pSubscriptionStatus,
                                      final NotificationType pNotificationType) {
        notificationType = pNotificationType;
        subscriptionStatus = pSubscriptionStatus;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // This prints the enum constant names, for example "NotificationTypesAndStatus
        // [notificationType=FOOTBALL_KICK_OFF is ACTIVE]", not the status's "Y" or "N" value.
        return "NotificationTypesAndStatus [notificationType=" + notificationType + " is " + subscriptionStatus +
                "]";
    }
}
