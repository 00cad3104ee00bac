/*
 * Copies the fields of a PushSubscription entity into a Subscription value whose fields cannot be
 * reassigned after construction.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushSubscription;

/**
 * Immutable {@link Subscription} built from a {@link PushSubscription}.
 */
final class SubscriptionImp implements Subscription {
	private final String uniqueId;
	private final String registrationId;
	private final Long eventId;
	private final SubscriptionStatus status;
	private final NotificationType notificationType;
	
	/**
	 * Each field is read once here, so later changes to the entity do not show up in this object.
	 */
	public SubscriptionImp(PushSubscription subscription){
		this.uniqueId = subscription.getUniqueId();
		this.registrationId = subscription.getRegistrationId();
		this.eventId = subscription.getEventId();
		// The entity's boolean flag maps onto the two statuses: true gives ACTIVE, false gives
		// INACTIVE, and no other status is ever produced here.
		this.status = subscription.isActive() ? SubscriptionStatus.ACTIVE : SubscriptionStatus.INACTIVE; 
		this.notificationType = subscription.getNotificationType();
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public String getRegistrationId() {
		return registrationId;
	}

	@Override
	public Long getEventId() {
		return eventId;
	}

	@Override
	public NotificationType getNotificationType() {
		return notificationType;
	}

	@Override
	public SubscriptionStatus getStatus() {
		return status;
	}

}
