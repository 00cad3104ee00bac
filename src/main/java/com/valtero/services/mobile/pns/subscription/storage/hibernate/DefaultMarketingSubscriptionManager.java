/*
 * Writes and reads marketing notification subscriptions through callbacks run on a
 * HibernateTemplate built when the session factory is injected. setSessionFactory must have run
 * first. Updates run in the class-level transaction, and retrieval is marked read-only.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription;

import java.util.List;

import javax.annotation.Resource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of Marketing Subscription Manager class
 */
@Repository("MarketingSubscriptionManager")
@Transactional
final class DefaultMarketingSubscriptionManager implements MarketingSubscriptionManager {

	private HibernateTemplate hibernateTemplate;

	@Override
	public void updateMarketingSubscription(final String registrationId, final DeviceDetails deviceDetails,
			final int applicationId, long softwareVendorId, long accountId, boolean active) {
		
		// Registration, device, application, vendor, account and the active flag are all handed to
		// a single callback in one call.
		hibernateTemplate.execute(new MarketingPersistCallback(registrationId, deviceDetails, applicationId,
				softwareVendorId, accountId, active));
	
	}

	@Override
	@Transactional(readOnly = true)
	public List<MarketingNotificationSubscription> retrieveMarketingSubscriptions(
			final List<Long> accountIds) {
		// The callback builds the whole result list for the given account ids, and it is returned
		// unchanged.
		return hibernateTemplate
				.execute(new RetrieveMarketingSubscriptionsCallback(accountIds));
	}
	/**
	 * Injects the session factory
	 */
	@Resource(name = "sessionFactorySubscription")
	@Autowired
	public void setSessionFactory(final SessionFactory sessionFactory) {
		// The template is rebuilt on each injection and is shared by both public methods.
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
}
