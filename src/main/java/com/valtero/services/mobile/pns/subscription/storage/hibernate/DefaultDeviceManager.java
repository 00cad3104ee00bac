/*
 * Passes device subscription migrations to a Hibernate callback, run through a template built when
 * the session factory is injected. setSessionFactory must have run before
 * migrateDeviceSubscriptions, because the template field stays null until then. The class-level
 * transactional annotation wraps the migration in one transaction, so the callback's database work
 * commits or rolls back as a whole.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;

import javax.annotation.Resource;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of Device Manager class
 */
@Repository("deviceManager")
@Transactional
final class DefaultDeviceManager implements DeviceManager {

	/**
	 * The logger name carries a "c." prefix before the class name, so logging configuration must
	 * target that prefixed name to control this output.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("c." + DefaultDeviceManager.class.getName());
	private HibernateTemplate hibernateTemplate;

	/**
	 * Injects the session factory
	 */
	@Resource(name = "sessionFactorySubscription")
	@Autowired
	public void setSessionFactory(final SessionFactory sessionFactory) {
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}

	@Override
	public int migrateDeviceSubscriptions(final String oldRegId, final String newRegId, 
			final DeviceDetails updatedDeviceDetails) throws SubscriptionException {
		
		// Both registration ids and the updated device details are logged before any database work
		// starts.
		LOG.info("Request to migrate subscriptions from reg id[{}] to {}. Updated device data: {}", 
				new Object[] {oldRegId, newRegId, updatedDeviceDetails});
		// The callback's Integer result is unboxed to int, so a null result would throw here.
		return hibernateTemplate.execute(new MigrateSubscriptionsCallback(oldRegId, newRegId, updatedDeviceDetails));
	}
}
