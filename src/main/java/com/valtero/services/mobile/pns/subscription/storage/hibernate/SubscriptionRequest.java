/*
 * Holds the data for one subscription to create: notification type, client app version, event id
 * and application id. The repository service builds it in lists, and the subscription manager
 * consumes it. Fields are set only in the constructor.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.NotificationType;

final class SubscriptionRequest {

    private NotificationType type;
    private String clientAppVersion;
    private Long eventId;
    private Integer applicationId;

    public SubscriptionRequest(NotificationType type, String clientAppVersion, Long eventId, Integer applicationId) {
        this.type = type;
        this.clientAppVersion = clientAppVersion;
        this.eventId = eventId;
        this.applicationId = applicationId;
    }

    NotificationType getType() {
        return type;
    }

    String getClientAppVersion() {
        return clientAppVersion;
    }

    Long getEventId() {
        return eventId;
    }

    Integer getApplicationId() {
        return applicationId;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // applicationId is left out, so logged requests show only the type, event and version.
        builder.append("[type=").append(type);
        builder.append(", eventId=").append(eventId);
        builder.append(", clientAppVersion=").append(clientAppVersion).append("]");
        
        return builder.toString();
    }

}
