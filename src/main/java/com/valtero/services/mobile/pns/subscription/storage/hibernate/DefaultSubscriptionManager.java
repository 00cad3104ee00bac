/*
 * Spring repository that reads and changes push subscription rows through Hibernate. Most public
 * methods build a HibernateCallback holding their arguments and run it through one
 * HibernateTemplate, which is built from the injected session factory, so that setter must run
 * before any other call. The class-level @Transactional runs each public call in a transaction.
 * Lookups filter PushSubscription rows by registration id and application id, plus event,
 * notification type or active flag, and wrap each entity in a SubscriptionImp. Unsubscribing sets
 * the active flag to false, and the cleanup methods find event ids of subscriptions not updated
 * since a cutoff, then delete those events' subscriptions in batches.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushSubscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation.
 */
@Repository(value = "SubscriptionManager")
@Transactional
final class DefaultSubscriptionManager implements SubscriptionManager {

    /**
     * Entity property names used in Criteria restrictions; they must match PushSubscription's
     * mapped property names, not column names.
     */
    private static final String ACTIVE_FIELD = "active";
    private static final String APPLICATIONID_FIELD = "applicationId";
    /**
     * Fallback for deviceDailyThreshold, kept only if injection does not replace the field.
     */
    private static final int DEFAULT_DEVICE_THRESHOLD = 500;
    /**
     * Largest number of event ids bound into one delete statement's in-list; longer lists are
     * split into several statements.
     */
    private static final int IN_LIST_BATCH_SIZE = 500;
    private static final String REGISTRATIONID_FIELD = "registrationId";
    
    /**
     * The logger category is the class name prefixed with "c.".
     */
    private static final Logger LOG = LoggerFactory.getLogger("c." + DefaultSubscriptionManager.class.getName());
    
    /**
     * A null status adds no filter, so both active and inactive rows match. ACTIVE filters on
     * active=true, and every other status filters on active=false.
     */
    private static void addActiveRestrictionIfStatusIsNotNull(
            Criteria criteria, 
            SubscriptionStatus status) {
        
        if (status != null) {
            criteria.add(
                    Restrictions.eq(
                            ACTIVE_FIELD, 
                            ((SubscriptionStatus.ACTIVE == status) ? Boolean.TRUE : Boolean.FALSE)));
        }
    }
    
    /**
     * Set only by setSessionFactory; it stays null until Spring calls that setter.
     */
    private HibernateTemplate hibernateTemplate;

    /**
     * The initializer runs before injection, so an injected value overrides the 500 default. The
     * value is passed to SubscriptionPersistCallback on every save.
     */
    @Resource(name = "deviceDailyThreshold")
    @Autowired
    private Integer deviceDailyThreshold = DEFAULT_DEVICE_THRESHOLD;


    /**
     * Wraps the factory in a new HibernateTemplate, and every query method in this class goes
     * through that template.
     */
    @Resource(name = "sessionFactorySubscription")
    @Autowired
    public void setSessionFactory(
            final SessionFactory sessionFactory) {
        
        this.hibernateTemplate = new HibernateTemplate(sessionFactory);
    }

    @Override
    public int unsubscribeApplication(
            final String registrationId, 
            final Integer applicationId) {

        LOG.info("Unsubscribing applicationId={}, registrationId={}...", applicationId, registrationId);
        
        // The callback is built first but runs only after all notification types have been set to
        // inactive for this device and application. Both steps run inside the same transactional
        // call.
        final UnsubscribeAppCallback action = new UnsubscribeAppCallback(registrationId, applicationId);
        turnOffNotificationStatuses(registrationId, applicationId);
        return this.hibernateTemplate.execute(action);
    }

    /**
     * Persists an INACTIVE status for every NotificationType value for the given registration id
     * and application.
     */
    private void turnOffNotificationStatuses(final String registrationId, final Integer applicationId) {

        List<NotificationTypesAndStatus> notificationTypeStatuses = generateNotificationTypesStatusInactive();
        NotificationsTypeStatusPersistCallback turnOffFavourites =
            new NotificationsTypeStatusPersistCallback(registrationId, notificationTypeStatuses, applicationId);
        this.hibernateTemplate.execute(turnOffFavourites);
    }


    /**
     * Builds one INACTIVE entry per NotificationType constant, in enum declaration order; a new
     * constant added to the enum is covered automatically.
     */
    private List<NotificationTypesAndStatus> generateNotificationTypesStatusInactive() {

        List<NotificationTypesAndStatus> notificationTypeStatuses = new ArrayList<NotificationTypesAndStatus>();
        for (NotificationType notificationType : NotificationType.values()) {

            NotificationTypesAndStatus typesAndStatus =
                new NotificationTypesAndStatus(SubscriptionStatus.INACTIVE, notificationType);

            notificationTypeStatuses.add(typesAndStatus);
        }
        return notificationTypeStatuses;
    }

    /**
     * Read-only transaction; the work is done by RetrieveSubscribersCallback.
     */
    @Override
    @Transactional(readOnly = true)
    public Subscribers getSubscribersForEvent(
            final Long eventId, 
            final NotificationType notificationType,
            final List<Long> selectionIds) {
        final RetrieveSubscribersCallback action = 
                new RetrieveSubscribersCallback(eventId, notificationType, selectionIds);
        return this.hibernateTemplate.execute(action);
    }

    @Override
    public Subscription getSubscriptionById(final String uniqueId, final Integer applicationId) {
        PushSubscription subscription = this.hibernateTemplate
                .execute(new GetsubscriptionByUniqueId(uniqueId, applicationId));
        // A missing row yields null here rather than an empty SubscriptionImp.
        return  (subscription != null) ?  new SubscriptionImp(subscription) : null;
    }
    
    @Override
    public List<Subscription> getApplicationSubscriptions(
            final String registrationId, 
            final Integer applicationId,
            final SubscriptionStatus status) {

        // Passing a null status returns both active and inactive subscriptions. Each entity is
        // wrapped in a SubscriptionImp, and the list is presized to the result count.
        List<PushSubscription> pushSubscriptionList = 
                this.hibernateTemplate.execute(
                        new GetApplicationSubscriptions(status, registrationId, applicationId));

        List<Subscription> subscriptionList = new ArrayList<>(pushSubscriptionList.size());
        for (PushSubscription pushSubscription : pushSubscriptionList) {
            subscriptionList.add(new SubscriptionImp(pushSubscription));
        }

        return subscriptionList;
    }

    @Override
    public List<Subscription> getSubscriptionsByType(
            final String registrationId,
            final NotificationType type,
            final Integer applicationId,
            final SubscriptionStatus status) {
        // Matches registration id, notification type and application id, then applies the optional
        // active filter. Results are wrapped the same way as in getApplicationSubscriptions.
        List<PushSubscription> pushSubscriptionList =
                this.hibernateTemplate.execute(
                        new GetSubscriptionByType(type, status, applicationId, registrationId));

        List<Subscription> subscriptionList = new ArrayList<>(pushSubscriptionList.size());
        for (PushSubscription pushSubscription : pushSubscriptionList) {
            subscriptionList.add(new SubscriptionImp(pushSubscription));
        }

        return subscriptionList;
    }

    @Override
    public List<Subscription> getSubscriptionsByEvent(
            final String registrationId,
            final Long eventId,
            final Integer applicationId,
            final SubscriptionStatus status) {
        // Matches registration id, event id and application id, then applies the optional active
        // filter.
        List<PushSubscription> pushSubscriptionList =
                this.hibernateTemplate.execute(
                        new GetSubscriptionsByEventCallback(registrationId, eventId, applicationId, status));

        List<Subscription> subscriptionList = new ArrayList<>(pushSubscriptionList.size());
        for (PushSubscription pushSubscription : pushSubscriptionList) {
            subscriptionList.add(new SubscriptionImp(pushSubscription));
        }

        return subscriptionList;
    }

    @Override
    public int unsubscribe(final List<String> uniqueIds, final Integer applicationId) {
        // Logs the requested count; the count logged afterwards is the number of rows actually
        // switched to inactive, which can be smaller.
        LOG.info("Unsubscribing: subscriptionCount={}, applicationId={}", uniqueIds.size(), applicationId);

        final Integer count = this.hibernateTemplate.execute(
                new UnsubscribeByUniqueIdCallback(uniqueIds, applicationId));

        LOG.info("Unsubscribed: subscriptionCount={}", count);
        return count;
    }

    @Override
    public List<String> saveSubscriptions(
            final String regId, 
            final DeviceDetails deviceDetails,
            final List<SubscriptionRequest> requests) {
        
        // Returns the strings produced by SubscriptionPersistCallback, which also receives the
        // device daily threshold.
        return this.hibernateTemplate.execute(
                new SubscriptionPersistCallback(requests, regId, deviceDetails, this.deviceDailyThreshold));
    }

    @Override
    public List<Long> retrieveEventsForOldFootballAndTennisSubscriptions(Date oldDateLimit) {
        // Positional parameters: the first ? is the cutoff date, and the next eight are bound in
        // the order of the types in the array below. The array must keep nine elements in this
        // order.
        String hql =
            "select distinct s.eventId from PushSubscription s where s.dateTimeLastUpdate < ? and s.notificationType in (?, ?, ?, ?, ?, ?, ?, ?)";
        return (List<Long>) this.hibernateTemplate.find(hql, new Object[] { oldDateLimit,
                NotificationType.FOOTBALL_FINAL_SCORE,
                NotificationType.FOOTBALL_HALF_TIME, NotificationType.FOOTBALL_KICK_OFF,
                NotificationType.FOOTBALL_RED_CARD, NotificationType.FOOTBALL_SCORE_CHANGE,
                NotificationType.TENNIS_END_OF_SET, NotificationType.TENNIS_FINAL_RESULT,
                NotificationType.TENNIS_KICK_OFF });
    }

    @Override
    public List<Long> retrieveRacessForOldHorseRaceSubscriptions(Date oldDateLimit) {
        // Same shape as the football and tennis query, with the cutoff date followed by two horse
        // race types.
        String hql =
                "select distinct s.eventId from PushSubscription s where s.dateTimeLastUpdate < ? and s.notificationType in (?, ?)";
        return (List<Long>) this.hibernateTemplate.find(hql, new Object[] { oldDateLimit, NotificationType.HORSE_RACE_FINAL_RESULT,
                        NotificationType.HORSE_RACE_KICK_OFF
                });
    }

    @Override
    public Integer removeOldSubscriptionsWithExpiredEvent(final List<Long> expiredEvents) {
        // An empty list returns 0 at once, so no statement with an empty in-list is ever built.
        if (expiredEvents.isEmpty()) {
            return 0;
        }
        return this.hibernateTemplate.execute(new HibernateCallback<Integer>() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public Integer doInHibernate(Session session) throws HibernateException {
                final String hql = "delete from PushSubscription s where s.eventId in (:events)";
                final Query q = session.createQuery(hql);

                int numberOfDeletedSubscriptions = 0;
                // Each statement reuses the query with a new parameter list. For example, 1200
                // event ids give slices 0–499, 500–999 and 1000–1199, so three deletes run and
                // their row counts are summed.
                for (int i=0; i<expiredEvents.size(); i+=IN_LIST_BATCH_SIZE) {
                    // subList is a view of the caller's list, and Math.min keeps the last slice in
                    // bounds.
                    List<Long> maxBatchEvents = expiredEvents.subList(i, Math.min(i + IN_LIST_BATCH_SIZE, expiredEvents.size()));
                    q.setParameterList("events", maxBatchEvents);
                    numberOfDeletedSubscriptions += q.executeUpdate();
                }
                return numberOfDeletedSubscriptions;
            }
        });
    }

    // ------------------------- NESTED CLASSES ---------------------------//
    private static final class GetSubscriptionsByEventCallback implements HibernateCallback<List<PushSubscription>> {

        private final String registrationId;
        private final Long eventId;
        private final Integer applicationId;
        private final SubscriptionStatus status;

        private GetSubscriptionsByEventCallback(
                final String registrationId,
                final Long eventId,
                final Integer applicationId,
                final SubscriptionStatus status) {
            this.registrationId = registrationId;
            this.eventId = eventId;
            this.applicationId = applicationId;
            this.status = status;
        }

        @Override
        public List<PushSubscription> doInHibernate(
                Session session) throws HibernateException {
            // Registration id, event id and application id must all match exactly.
            Criteria criteria = session.createCriteria(PushSubscription.class);
            criteria.add(Restrictions.eq(REGISTRATIONID_FIELD, registrationId))
                    .add(Restrictions.eq("eventId", eventId));

            criteria.add(Restrictions.eq(APPLICATIONID_FIELD, applicationId));
            addActiveRestrictionIfStatusIsNotNull(criteria, this.status);

            return criteria.list();
        }
    }

    /**
     * Loads the single subscription for a unique id within one application.
     */
    private static final class GetsubscriptionByUniqueId implements HibernateCallback<PushSubscription> {

        private final String uniqueId;
        private final Integer applicationId;


        private GetsubscriptionByUniqueId(String uniqueId, Integer applicationId) {
            this.uniqueId = uniqueId;
            this.applicationId = applicationId;
        }

        @Override
        public PushSubscription doInHibernate(
                Session session) throws HibernateException {
            final Criteria criteria = session.createCriteria(PushSubscription.class);

            LOG.debug("Getting subscription using uniqueId={} and applicationId={}", uniqueId, applicationId);
            criteria.add(Restrictions.eq("uniqueId", this.uniqueId));
            criteria.add(Restrictions.eq(APPLICATIONID_FIELD, this.applicationId));

            // Returns null when nothing matches; Hibernate throws if more than one row matches the
            // pair.
            return (PushSubscription) criteria.uniqueResult();
        }

    }
    
    private static final class GetApplicationSubscriptions implements HibernateCallback<List<PushSubscription>> {

        private final SubscriptionStatus status;
        private final String registrationId;
        private final Integer applicationId;
        
        private GetApplicationSubscriptions(SubscriptionStatus status, String registrationId, Integer applicationId) {
            this.status = status;
            this.registrationId = registrationId;
            this.applicationId = applicationId;
        }

        @Override
        public List<PushSubscription> doInHibernate(
                Session session) throws HibernateException {
            final Criteria criteria = session.createCriteria(PushSubscription.class);
            
            LOG.debug("Using registrationId={}, applicationId={} for subscription lookup",
                    this.registrationId, this.applicationId);
            criteria.add(Restrictions.eq(REGISTRATIONID_FIELD, this.registrationId));
            criteria.add(Restrictions.eq(APPLICATIONID_FIELD, this.applicationId));
            // Shared status filter; with a null status, every subscription of the device for this
            // application is returned.
            addActiveRestrictionIfStatusIsNotNull(criteria, this.status);
            return criteria.list();
        }

    }

    private static final class GetSubscriptionByType implements HibernateCallback<List<PushSubscription>> {

        private final NotificationType type;
        private final SubscriptionStatus status;
        private final Integer applicationId;
        private final String registrationId;

        private GetSubscriptionByType(NotificationType type,
                                      SubscriptionStatus status,
                                      Integer applicationId,
                                      String registrationId) {
            this.type = type;
            this.status = status;
            this.applicationId = applicationId;
            this.registrationId = registrationId;
        }
        @SuppressWarnings("unchecked")
        @Override
        public List<PushSubscription> doInHibernate(Session session) throws HibernateException {
            final Criteria criteria = session.createCriteria(PushSubscription.class);
            // Exact match on registration id and notification type.
            criteria.add(Restrictions.eq(REGISTRATIONID_FIELD, registrationId))
                    .add(Restrictions.eq("notificationType", this.type));

            criteria.add(Restrictions.eq(APPLICATIONID_FIELD, this.applicationId));
            addActiveRestrictionIfStatusIsNotNull(criteria, this.status);

            return criteria.list();

        }


    }

    /**
     * Uses a Hibernate Query Language (HQL) update statement to unsubscribe subscriptions.
     */
    private static final class UnsubscribeByUniqueIdCallback implements HibernateCallback<Integer> {

        /**
         * "versioned" makes the bulk update also increment each changed row's version. The
         * active=true condition means rows that are already inactive are not counted, so the
         * result is the number actually switched.
         */
        private static final String HQL_UPDATE = 
                  "update versioned PushSubscription s"
                + " set s.active=false"
                + " where s.active=true"
                + " and s.applicationId=:appId"
                + " and s.uniqueId=:uuid";
        
        private final List<String> uniqueIds;
        private final Integer applicationId;

        private UnsubscribeByUniqueIdCallback(List<String> uniqueIds, Integer applicationId) {
            this.uniqueIds = uniqueIds;
            this.applicationId = applicationId;
        }

        @Override
        public Integer doInHibernate(
                final Session session) throws HibernateException {

            // The bulk updates go straight to the database, bypassing entities held in the
            // session. Flushing writes pending changes, and clearing then drops cached entities
            // that may still show active=true.
            final int count = executeHqlUpdates(session);
            
            session.flush();
            session.clear();
            
            return count;
        }

        private int executeHqlUpdates(
                final Session session) {

            // One query object is reused, with both parameters rebound for each unique id.
            final Query q = session.createQuery(HQL_UPDATE);

            int count = 0;
            // A duplicate id is counted once: after the first update sets the row inactive, the
            // active=true condition no longer matches it.
            for (String uuid : this.uniqueIds) {
                q.setInteger("appId", this.applicationId);
                q.setString("uuid", uuid);
                count += q.executeUpdate();
            }

            return count;
        }
    }
}
