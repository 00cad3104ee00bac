package com.valtero.android.sportsbook.data.pns;

import com.valtero.android.sportsbook.pns.Pns;

/**
 * One event subscription as the PNS returned it.
 */
public class PnsSubscription {

	private final String subscriptionId;
	private final Pns.SubscriptionStatus status;

	public PnsSubscription(Pns.Subscription subscription) {
		subscriptionId = subscription.getSubscriptionId();
		status = subscription.getStatus();
	}

	/**
	 * @return the subscriptionId
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * @return the status
	 */
	public Pns.SubscriptionStatus getStatus() {
		return status;
	}

}
