package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;

import java.util.List;

/**
 * Interface definition for favorite subscriptions.
 * 
 */
public interface FavouriteSubscriptionManager {

    /** Spring IOC bean */
    String BEAN_ID = "FavouriteSubscriptionManager";

    /**
     * Removes a set of favourites.
     * 
     * @param registrationId The registrationId, which represents a specific device.
     * @param applicationId The application ID.
     * @param subscriptionIds A list of favourite subscription ids that should be removed
     */
    void removeFavourites(
            String registrationId,
            int applicationId,
            List<Long> subscriptionIds);

    /**
     * Retrieve subscriptions by unique selection ID and on sport type.
     * 
     * @param registrationId The registrationId, which represents a specific device.
     * @param selectionIds A list of selection ids that should be retrieved
     * @param sportType The sport type reported by the client application
     * @param applicationId The application ID.
     * 
     * @return A list of currently existing subscriptions
     */
    List<FavouriteNotificationSubscription> retriveFavouritesByCriteria(
            String registrationId,
            List<Long> selectionIds,
            SportType sportType,
            int applicationId);

    /**
     * Retrieve subscriptions by unique selection ID described.
     * 
     * @param registrationId The registrationId, which represents a specific device.
     * @param selectionIds A list of selection ids that should be retrieved
     * @param applicationId The application ID.
     * 
     * @return A list of currently existing subscriptions
     */
    List<FavouriteNotificationSubscription> retriveFavouritesBySelectionIds(
            String registrationId,
            List<Long> selectionIds,
            int applicationId);

    /**
     * Persists a set of favorite subscriptions
     * 
     * @param registrationId The registrationId, which represents a specific device.
     * @param favourites The set of subscription to persist
     * @param notificationTypeStatuses The notification types and their statuses
     * @param deviceDetails The device details that the client application should report
     * @param clientAppVersion The current version of the client application
     * @param applicationId The application ID.
     * 
     * @return The favourite IDs.
     */
    List<Long> subscribeFavourite(
            String registrationId,
            List<FavouriteNotificationSubscription> favourites,
            List<NotificationTypesAndStatus> notificationTypeStatuses,
            DeviceDetails deviceDetails,
            String clientAppVersion,
            int applicationId);

    /**
     * Updates the statuses of notification types.
     * 
     * @param registrationId The registrationId, which represents a specific device.
     * @param notificationTypeStatuses The notification types and their statuses
     * @param applicationId The application ID.
     */
    void updateNotificationTypeStatus(
            String registrationId,
            List<NotificationTypesAndStatus> notificationTypeStatuses,
            int applicationId);
}
