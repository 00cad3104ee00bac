package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.MarketingSubscription;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hibernate callback class to insert/update a given {@link MarketingSubscription}.
 *
 */
final class MarketingPersistCallback extends DeviceDetailsAwareCallback<Integer> {

    /**
     * The prefixed logger name is what logging configuration matches on, so changing either part
     * moves these messages to a different logger category.
     */
    private static final Logger LOG = LoggerFactory.getLogger("c." + MarketingPersistCallback.class.getName());
    private static final String APPLICATIONID_FIELD = "applicationId";
    private static final String REGISTRATIONID_FIELD = "registrationId";

    private final String registrationId;
    private final DeviceDetails deviceDetails;
    private final int applicationId;
    private final long softwareVendorId;
    private final long accountId;
    private final boolean active;

    /**
     * Constructor.
     * @param registrationId device registration id
     * @param deviceDetails {@link DeviceDetails} instance
     * @param applicationId application id
     * @param softwareVendorId software vendor id
     * @param accountId account id
     * @param active notification status valid for the given software vendor and account ids 
     */
    MarketingPersistCallback(String registrationId, DeviceDetails deviceDetails, int applicationId,
            long softwareVendorId, long accountId, boolean active) {
        this.registrationId = registrationId;
        this.deviceDetails = deviceDetails;
        this.applicationId = applicationId;
        this.softwareVendorId = softwareVendorId;
        this.accountId = accountId;
        this.active = active;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer doInHibernate(Session session) throws HibernateException, SQLException {
        // Update any device info
        handleDeviceDetails(session, this.registrationId, this.deviceDetails);

        // Retrieve relevant marketing subscription record
        MarketingSubscription ms = retrieveMarketingSubscription(session);

        // Store old account id (for logging)
        long oldAccountId = 0;

        if (ms == null) {
            // This subscription record does not exist: create a new one
            ms = createMarketingSubscription();
            session.persist(ms);
        } else {
            // Store old account id (for logging)
            oldAccountId = ms.getAccountId();
            // Update update time
            ms.setDateTimeLastUpdate(new Timestamp(System.currentTimeMillis()));
            // Worth logging multiple accounts per reg_id and app_id
            if (accountId != oldAccountId) {
                // These checks read ms before the setters below overwrite it, so oldAccId and the
                // stored swvId reported here are the values that were in the database.
                LOG.warn("Detected account change for device regId={}, appId={}, swvId={}! oldAccId={} "
                        + "-> newAccId={}.", new Object[] {this.registrationId, this.applicationId,
                                ms.getSoftwareVendorId(), ms.getAccountId(), this.accountId});
            }
            // Worth logging multiple software vendor ids per application
            if (softwareVendorId != ms.getSoftwareVendorId()) {
                LOG.warn("Application appId={} associated with more than one software vendor id! See below for "
                        + "details.", this.applicationId);
                // The first line shows the stored vendor id and the next the requested one; both
                // must run before setSoftwareVendorId replaces the stored value.
                LOG.info("Software vendor id mapping for appId={}: swvId={}", this.applicationId, ms
                        .getSoftwareVendorId());
                LOG.info("Software vendor id mapping for appId={}: swvId={}", this.applicationId,
                        this.softwareVendorId);
            }
            // Update entry with provided details
            ms.setSoftwareVendorId(this.softwareVendorId);
            // No save or merge is called here: ms was loaded through this session, so these
            // changes are written when the session flushes.
            ms.setAccountId(this.accountId);
            ms.setActive(this.active);
        }

        // Reports " new" whenever oldAccountId is 0. That covers a freshly created row, and also
        // an existing row whose stored account id was 0.
        String action = oldAccountId == 0 ? " new" : " updated";

        // Log update info at info level
        LOG.info("Updating marketing notification subscription status for device regId={}, appId={}, swvId={}: "
                + "oldAccId={}, accId={}, notificationsEnabled={}: {} entry",
                new Object[] {registrationId, applicationId, softwareVendorId, oldAccountId,
                accountId, active, action});

        // Always 1, so the return value never tells a create from an update.
        return 1;
    }

    /**
     * Creates a {@link MarketingSubscription}.
     * @return a new instance of {@link MarketingSubscription} built with the provided details
     */
    private MarketingSubscription createMarketingSubscription() {
        MarketingSubscription ms = new MarketingSubscription();
        ms.setRegistrationId(registrationId);
        ms.setApplicationId(applicationId);
        ms.setSoftwareVendorId(softwareVendorId);
        ms.setAccountId(accountId);
        ms.setActive(active);
        // One Timestamp feeds both fields, so a new row starts with equal created and last-update
        // times.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ms.setDateTimeCreated(now);
        ms.setDateTimeLastUpdate(now);
        return ms;
    }

    /**
     * Retrieve the relevant {@link MarketingSubscription} instance.
     * @param session {@link Session} object
     * @return {@link MarketingSubscription} instance if found, {@code null} otherwise
     */
    private MarketingSubscription retrieveMarketingSubscription(Session session) {
        // The lookup uses registration id and application id only. uniqueResult returns null when
        // nothing matches and throws if more than one row does, so the pair must be unique in
        // storage.
        Criteria c = session.createCriteria(MarketingSubscription.class);
        c.add(Restrictions.eq(REGISTRATIONID_FIELD, registrationId));
        c.add(Restrictions.eq(APPLICATIONID_FIELD, applicationId));
        return (MarketingSubscription) c.uniqueResult();
    }
}
