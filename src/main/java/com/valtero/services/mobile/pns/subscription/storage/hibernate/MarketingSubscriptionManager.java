package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription;

import java.util.List;

/**
 * Used to manage {@link com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription}'s.
 *
 */
interface MarketingSubscriptionManager {

    /**
     * As an interface field this is implicitly public, static and final, so it is a compile-time
     * constant. Changing it renames every reference to BEAN_ID, but not literal copies of the
     * string elsewhere.
     */
    String BEAN_ID = "MarketingSubscriptionManager";

    /**
     * Creates or updates a marketing notification subscription.
     * It updates any device details for the provided registration id.
     *
     * @param registrationId registration id to use as subscription key
     * @param deviceDetails {@link DeviceDetails} to be used for updating the device details for the provided
     *            {@code registrationId}
     * @param applicationId to use for marketing notification subscription creation
     * @param softwareVendorId to use for marketing notification subscription creation
     * @param accountId to use for marketing notification subscription creation
     * @param active to use for marketing notification subscription creation
     */
    void updateMarketingSubscription(String registrationId, DeviceDetails deviceDetails, int applicationId,
            long softwareVendorId, long accountId, boolean active);

    /**
     * Retrieves all the {@link MarketingNotificationSubscription}s associated with the given account numbers.
     *
     * @param accounts list of account ids
     * @return list of {@link MarketingNotificationSubscription}s or empty list if no subscriptions are found
     */
    List<MarketingNotificationSubscription> retrieveMarketingSubscriptions(List<Long> accounts);
}
