package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionRepository;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushDevice;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushSubscription;

import java.sql.SQLException;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Hibernate callback class to migrate a device and its subscriptions to a new registration id.
 *
 */
final class MigrateSubscriptionsCallback implements HibernateCallback<Integer> {

    private static final Logger LOG = LoggerFactory.getLogger("c." + MigrateSubscriptionsCallback.class.getName());

    private final String registrationId;
    private final String newRegId;
    private final DeviceDetails updatedDetails;

    /**
     * Constructor.
     *
     * @param registrationId registration id to update
     * @param newRegId new device registration id to be set
     * @param updatedDetails optional {@link DeviceDetails} to update
     */
    MigrateSubscriptionsCallback(String registrationId, String newRegId, DeviceDetails updatedDetails) {
        this.registrationId = registrationId;
        this.newRegId = newRegId;
        this.updatedDetails = updatedDetails;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer doInHibernate(Session session) throws HibernateException, SQLException {

        Integer result;

        // Lookup device to update
        Criteria c = session.createCriteria(PushDevice.class);
        c.add(Restrictions.eq("registrationId", registrationId));
        // uniqueResult throws if more than one device shares this registration id, and returns
        // null if none does.
        PushDevice d = (PushDevice) c.uniqueResult();

        // If found, update all necessary entries
        if (d == null) {
            LOG.warn("Device {} not found. Cannot migrate subscriptions", registrationId);
            // -1 marks a missing device, kept apart from 0, which means a device was found with no
            // subscriptions.
            result = SubscriptionRepository.DEVICE_NOT_FOUND;
        } else {
            LOG.debug("Device found, updating details...");
            // Store new reg id
            d.setRegistrationId(newRegId);
            // Store any updated device info
            if (updatedDetails != null) {
                d.setOsVersion(updatedDetails.getOsVersion());
                d.setOsName(updatedDetails.getOsName());
                d.setDeviceUserAgent((updatedDetails.getUserAgent()));
            }

            // Update all associated subscriptions with the new registration id
            for (PushSubscription s : d.getSubscriptions()) {
                s.setRegistrationId(newRegId);
            }
            // This counts every subscription in the collection, so it is 0 for a device with none.
            int count = d.getSubscriptions().size();
            LOG.debug("{} subscriptions updated.", count);
            // Merge changes
            session.merge(d);

            // Result message
            result = count;
        }

        return result;
    }
}
