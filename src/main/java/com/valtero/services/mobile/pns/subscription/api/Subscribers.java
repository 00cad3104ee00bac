package com.valtero.services.mobile.pns.subscription.api;

import java.util.List;
import java.util.Map;

/**
 * Represents subscribers for a particular event
 */
public interface Subscribers {

    /**
     * @param deviceType the device type to get the subscribed applications for
     * @return a map of application ids as keys and a list of ids as values
     * @throws SubscriptionException
     */
    Map<Integer, List<String>> getSubscribedApplications(DeviceType deviceType)
        throws SubscriptionException;

    /**
     * Checks if there are any subscribers.
     *
     * @return if there are any subscribers or not
     */
    boolean hasSubscribers();
}
