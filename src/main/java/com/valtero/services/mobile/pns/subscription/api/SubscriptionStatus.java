package com.valtero.services.mobile.pns.subscription.api;

/**
 * Status of a subscription: active or inactive
 */
public enum SubscriptionStatus {

    /** When the subscription is active. */
    ACTIVE("Y"),
    /** When the subscription is inactive. */
    INACTIVE("N");

    /**
     * Holds "Y" or "N". This is separate from name(), which still returns ACTIVE or INACTIVE.
     */
    private String name;

    private SubscriptionStatus(final String pName) {
        name = pName;
    }

    /**
     * Get the name for this status.
     *
     * @return subscription status name
     */
    public String getSubscriptionStatus() {
        return name;
    }
}
