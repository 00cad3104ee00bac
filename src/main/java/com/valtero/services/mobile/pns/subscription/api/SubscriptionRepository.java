package com.valtero.services.mobile.pns.subscription.api;

import java.util.List;

/**
 * Repository for storing device subscriptions
 */
public interface SubscriptionRepository {

    /** The spring container bean id. */
    String BEAN_ID = "subscriptionRepository";

    /** Default return value for device not found */
    int DEVICE_NOT_FOUND = -1;

    /**
     * Unsubscribe an application based on specific UniqueIds
     *
     * @param uniqueIds 
     *      The unique id's to unsubscribe 
     * @param applicationId
     *      The application id.
     * 
     * @return int
     *      The number of subscriptions affected
     */
    int unsubscribe(List<String> uniqueIds, Integer applicationId);

    /**
     * Unsubscribe an application from its alerts
     * 
     * @param registrationId
     *            The device registration id
     * @param applicationId
     *      The application id.
     * @return int
     * @throws SubscriptionException
     */
    int unsubscribeApplication(String registrationId, Integer applicationId)
        throws SubscriptionException;

    /**
     * Get a list of the subscriptions for the given device and status
     * 
     * @param registrationId
     *            The device registration id
     * @param applicationId
     *      The application id.     
     * @param status
     *            Return only subscriptions with this status; if <code>null</code>, all subscriptions are returned
     * @return List<Subscription> the list of subscriptions
     * @throws SubscriptionException
     */
    List<Subscription> getApplicationSubscriptions(String registrationId, 
                                                   Integer applicationId, 
                                                   SubscriptionStatus status)
        throws SubscriptionException;

    /**
     * Get a list of the subscriptions for the given device, event and status
     * 
     * @param registrationId
     *            The device registration id
     * @param eventId
     *            The event id.
     * @param applicationId
     *      The application id.            
     * @param status
     *            Return only subscriptions with this status; if <code>null</code>, all subscriptions are returned
     * @return List<Subscription> the list of subscriptions
     * @throws SubscriptionException
     */
    List<Subscription> getSubscriptionsByEvent(String registrationId, 
                                               Long eventId, 
                                               Integer applicationId,
                                               SubscriptionStatus status)
        throws SubscriptionException;

    /**
     * Get a list of the subscriptions for the given device and type
     * 
     * @param registrationId
     *            The device registration id
     * @param notificationType
     *            The event type.
     * @param applicationId
     *      The application id.
     * @param status
     *            Return only subscriptions with this status; if <code>null</code>, all subscriptions are returned
     * 
     * @return List<Subscription> the list of subscriptions
     * @throws SubscriptionException
     */
    List<Subscription> getSubscriptionsByType(String registrationId,
                                              NotificationType notificationType,
                                              Integer applicationId,
                                              SubscriptionStatus status) 
        throws SubscriptionException;

    /**
     * @param registrationId device registration id
     * @param selectionIds list of selection IDs
     * @param applicationId the application id
     * @return List<FavouriteNotificationSubscription> a list of favourites for a given registrationId and for specified
     *         selectionIds
     * @throws SubscriptionException
     */
    List<FavouriteNotificationSubscription> retriveFavouritesBySelectionIds(String registrationId, 
                                                                            List<Long> selectionIds,
                                                                            final Integer applicationId)
        throws SubscriptionException;

    /**
     * @param registrationId device registration id
     * @param selectionIds - A list of selection ids
     * @param sport the sport type
     * @param applicationId the application id
     * @return List<FavouriteNotificationSubscription> a list of Favourites for an application for a list of selection ids
     */
    List<FavouriteNotificationSubscription> retriveFavouritesByCriteria(String registrationId,
                                                                        List<Long> selectionIds, 
                                                                        SportType sport,
                                                                        int applicationId);

    /**
     * Removes multiple number of Favourites from the application for the specified favourite subscription ids
     * 
     * @param registrationId device registration id
     * @param subscriptionIds the favourite subscription ids
     * @param applicationId the application id
     * @throws SubscriptionException
     */
    void removeFavourites(String registrationId, List<Long> subscriptionIds, final Integer applicationId)
        throws SubscriptionException;

    /**
     * This method returns the subscribers based upon the specified event and type of alert
     * 
     * @param eventId
     *            the valtero event to retrieve the subscribers for
     * @param notificationType
     *            the type of notification that has been selected by an Account.
     * @param selectionIds
     *        List of favourite selection ids to process
     * @return the subscribers based upon the search parameters
     */
    Subscribers getSubscribersForEvent(final Long eventId,
                                       final NotificationType notificationType,
                                       final List<Long> selectionIds);

    /**
     * This method returns a list of MarketingNotificationSubscription objects that are filtered by the list passed in
     * 
     * @param accountIds
     *            the list of account ids to filter results
     * @return list of MarketingNotificationSubscription objects
     * @throws SubscriptionException
     *             exception for any error case
     */
    List<MarketingNotificationSubscription> getMarketingNotificationStatus(final List<Long> accountIds)
        throws SubscriptionException;

    /**
     * Updates marketing status for subscription by a registration id
     * 
     * @param registrationId
     *      The device registration id
     * @param deviceDetails
     *  the details of deviceDetails
     * @param applicationId
     *  the application id against an accountId and softwareVendorId
     * @param accountId
     *      The account id
     * @param softwareVendorId
     *      The software vendor id
     * @param active
     *      Boolean value setting if marketing is active or inactive
     *      
     * @throws SubscriptionException
     */
    void updateMarketingSubscription(String registrationId,
                                     DeviceDetails deviceDetails,
                                     int applicationId, 
                                     long accountId,
                                     long softwareVendorId,
                                     boolean active)
        throws SubscriptionException;

    /**
     * Accepts a list of notification types and their status. Updates the status of an already existing notifications
     * using the registration id and notification type.
     * 
     * @param registrationId
     *            registration id for the subscription
     * @param notificationTypesAndStatuses
     *            A List of NotificationTypesAndStatus
     * @param applicationId
     *            The application id.
     * @throws SubscriptionException
     *             is any error occurs while updating the repository
     */
    void updateNotificationTypeStatus(String registrationId,
                                      List<NotificationTypesAndStatus> notificationTypesAndStatuses,
                                      Integer applicationId)
        throws SubscriptionException;

    /**
     * The purpose of this method is to migrate a list of event subscriptions based upon the specified oldRegistrationId
     * to a new registration id
     * 
     * @param oldRegistrationId
     *      The registration id that has subscriptions that will be migrated to the new registration id
     * @param newRegistrationId
     *      The new registration id
     * @param deviceDetails 
     *      The device details
     * @return
     *      The number of subscriptions that have been migrated
     */
    int migrateSubscriptions(String oldRegistrationId, String newRegistrationId, DeviceDetails deviceDetails) 
        throws SubscriptionException;

    /**
     * The purpose of this method is to subscribe a list of favourites based upon the specified registrationId
     * 
     * @return List<Long> - a list of Favourite Ids
     * @throws SubscriptionException
     */
    List<Long> subscribeFavourite(String registrationId, 
                                  List<FavouriteNotificationSubscription> favourites,
                                  List<NotificationTypesAndStatus> notificationTypes,
                                  DeviceDetails deviceDetails,
                                  String clientAppVersion, 
                                  Integer applicationId)
        throws SubscriptionException;

    /**
     * The purpose of this method is to retrieve a subscription by id and application id
     *      
     * @param uniqueId the subscription unique id
     * @param applicationId the application id
     * @return Subscription the matching subscription
     */
    Subscription getSubscriptionById(String uniqueId, 
                                     Integer applicationId)
        throws SubscriptionException;

    /**
     * The purpose of this method is to subscribe a specified notification for all events
     * 
     * @return List<String>
     * @throws SubscriptionException
     */
    List<String> subscribeByType(String registrationId, 
                                 NotificationType notificationType,
                                 List<Long> eventIds,
                                 DeviceDetails deviceDetails,
                                 String clientAppVersion, 
                                 Integer applicationId)
        throws SubscriptionException;

    /**
     * The purpose of this method is to subscribe a specified notification for an individual
     * events
     * 
     * @return List<String>
     * @throws SubscriptionException
     */
    List<String> subscribeByEvent(String registrationId, 
                                  List<NotificationType> notificationTypes,
                                  Long eventId,
                                  DeviceDetails deviceDetails,
                                  String clientAppVersion, 
                                  Integer applicationId)
        throws SubscriptionException;
}
