package com.valtero.services.mobile.pns.subscription.storage.hibernate;

/**
 * Enumeration of all the possible methods implemented in the persistence layer.
 */
public enum CallType {
	/**
	 * Constants are used by name as they stand, so renaming one changes its name() and anything
	 * that relies on that text.
	 */
	subscribeByType, subscribeByEvent, unsubscribe, unsubscribeAll, retrieveSubscription, retrieveApplicationSubscriptions,
	retrieveSubscriptionsByEvent, retrieveSubscriptionsByType, migrateSubscriptions, updateMarketingNotificationsStatus,
	subscribeFavourites, retrieveFavourites, removeFavourites, updateNotificationTypeStatus, retrieveMarketingNotificationStatus,
	retrieveDevice, saveDevice, retriveFavouritesByCriteria
}
