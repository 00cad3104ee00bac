package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;

/**
 * Device manipulation.
 */
interface DeviceManager {

    /**
     * Spring bean name of the implementation; it must match the name the bean is registered under.
     */
    public static final String BEAN_ID = "deviceManager";

    /**
     * Moves device subscriptions from an existing device or unregistered device.
     *       
     * @param oldRegId The RegId that should be the device to move subscriptions *from*.
     * @param newRegId The RegId that currently points to the device to move the subscriptions *to*
     * @param deviceDetails The new or existing device to move the subscriptions to.
     * @return The number of subscriptions moved. 
     */
    int migrateDeviceSubscriptions(
            String oldRegId,
            String newRegId,
            DeviceDetails deviceDetails) throws SubscriptionException;
}
