package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.NotificationTypeStatus;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * 
 * Hibernate callback class to insert/update a given {@link NotificationTypeStatus} for a device.
 */
final class NotificationsTypeStatusPersistCallback implements HibernateCallback<Boolean> {

    private static final Logger LOG = LoggerFactory
            .getLogger("c." + NotificationsTypeStatusPersistCallback.class.getName());

    private final String registrationId;
    private final List<NotificationTypesAndStatus> allNotificationTypesStatus;
    private int applicationId;

    /**
     * Constructor
     * 
     * @param registrationId for which the updating has to be performed
     * @param allNotificationTypesStatus list of {@link NotificationTypesAndStatus} for update
     * @param applicationId the application id for which the update has to be done
     */
    NotificationsTypeStatusPersistCallback(String registrationId,
            List<NotificationTypesAndStatus> allNotificationTypesStatus, int applicationId) {
        this.registrationId = registrationId;
        this.allNotificationTypesStatus = allNotificationTypesStatus;
        this.applicationId = applicationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean doInHibernate(Session session) throws HibernateException, SQLException {
        // The log message covers the whole batch; individual notification types are not logged.
        LOG.info("persist notifications type for registrationId={} applicationId={}", registrationId, applicationId);

        // Each entry triggers its own query. An empty list writes nothing and still returns TRUE,
        // and a null list throws NullPointerException.
        for (NotificationTypesAndStatus notifTypeStatus : allNotificationTypesStatus) {
            updateNotificationTypeStatus(session, notifTypeStatus);
        }
        // Always TRUE; problems surface only as exceptions.
        return Boolean.TRUE;
    }

    /**
     * Retrieve the stored {@link NotificationTypeStatus} and persist a new {@link NotificationTypeStatus} or update
     * existing {@link NotificationTypeStatus} for the device
     * 
     * @param session {@link Session} object
     * @param notifTypeStatus new {@link NotificationTypesAndStatus} to save
     */
    private void updateNotificationTypeStatus(Session session, NotificationTypesAndStatus notifTypeStatus) {
        // Never reassigned, so the stored flag below reduces to "status is ACTIVE".
        boolean active = true;

        Criteria locateNotificationTypeStatus = session.createCriteria(NotificationTypeStatus.class);
        locateNotificationTypeStatus.add(Restrictions.eq("registrationId", registrationId));
        locateNotificationTypeStatus.add(Restrictions.eq("applicationId", applicationId));
        // The row key is registration id, application id and notification type. uniqueResult
        // throws if this triple matches more than one row.
        locateNotificationTypeStatus.add(Restrictions.eq("notificationType", notifTypeStatus.getNotificationType()));

        NotificationTypeStatus existingNotificationTypeStatus = (NotificationTypeStatus) locateNotificationTypeStatus
                .uniqueResult();

        if (existingNotificationTypeStatus == null) {
            Timestamp t = new Timestamp(System.currentTimeMillis());
            NotificationTypeStatus newNotificationTypeStatus = new NotificationTypeStatus();
            newNotificationTypeStatus.setRegistrationId(registrationId);
            newNotificationTypeStatus.setApplicationId(applicationId);
            newNotificationTypeStatus.setNotificationType(notifTypeStatus.getNotificationType());
            // Any status other than ACTIVE, including null, stores false.
            newNotificationTypeStatus.setActive(notifTypeStatus.getSubscriptionStatus() != SubscriptionStatus.ACTIVE ? false
                    : active);
            newNotificationTypeStatus.setDateTimeCreated(t);
            newNotificationTypeStatus.setDateTimeLastUpdate(t);

            session.persist(newNotificationTypeStatus);
        } else if (notificationStatusChanged(existingNotificationTypeStatus, notifTypeStatus)) {
            existingNotificationTypeStatus
                    .setActive(notifTypeStatus.getSubscriptionStatus() != SubscriptionStatus.ACTIVE ? false : active);
            existingNotificationTypeStatus.setDateTimeLastUpdate(new Timestamp(System.currentTimeMillis()));
        }
    }

    /**
     * Checks if the status of the notification type changed
     * 
     * @param notificationTypeStatus stored status
     * @param notifTypeStatus requested status
     * @return {@code true} if the status has changed, {@code false} otherwise
     */
    private boolean notificationStatusChanged(NotificationTypeStatus notificationTypeStatus,
            NotificationTypesAndStatus notifTypeStatus) {
        // A change means requested ACTIVE over a stored inactive row, or requested INACTIVE over a
        // stored active one. Any other status never updates an existing row.
        return (notifTypeStatus.getSubscriptionStatus() == SubscriptionStatus.ACTIVE && !notificationTypeStatus
                .isActive())
                || (notifTypeStatus.getSubscriptionStatus() == SubscriptionStatus.INACTIVE && notificationTypeStatus
                        .isActive());
    }

}
