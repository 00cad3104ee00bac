package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.ResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Hibernate callback class to retrieve the subscribed devices for a given event and type.
 *
 */
final class RetrieveSubscribersCallback implements HibernateCallback<Subscribers> {

    // HQL query to locate subscribers for a given, active notification type and event id
    private static final String HQL_QUERY_STRING = "select new " + SubscriberDTO.class.getName() //
            + "(s.applicationId, device.deviceType, device.registrationId) from PushSubscription s " //
            + "join s.device device where s.active=true " //
            + "and s.notificationType=:notificationType" //
            + " and s.eventId=:eventId" //
            + " order by device.deviceType";

    // Native query to locate subscribers for a given event id plus devices with matching favourite selections
    private static final String SELECT_FAVOURITES_NATIVE_QUERY = "select distinct sub.registration_id, sub.application_id, dev.device_type \r\n"
            + "from TBL_PUSH_SUBSCRIPTIONS sub, TBL_PUSH_DEVICES dev \r\n"
            + "where \r\n"
            + "sub.registration_id = dev.registration_id and \r\n"
            + "sub.active_yn = 'Y' and \r\n"
            + "sub.notification_type_id = :notification_type_id and \r\n"
            + "sub.event_id = :event_id \r\n"
            + "union \r\n"
            + "select distinct fav.registration_id, fav.application_id, dev.device_type \r\n"
            + "from TBL_PUSH_FAVOURITES fav , TBL_PUSH_NOTIF_TYPES_STATUS nts , TBL_PUSH_DEVICES dev \r\n"
            + "where \r\n"
            + "fav.registration_id = nts.registration_id and \r\n"
            + "fav.application_id = nts.application_id and \r\n"
            + "fav.registration_id = dev.registration_id and \r\n"
            + "nts.active_yn = 'Y' and \r\n"
            + "nts.notification_type_id = :notification_type_id and \r\n"
            + "fav.selection_id in (:selection_ids) \r\n"
            + "order by device_type, application_id";

    // Names for the HQL query parameters
    private static final String PARAM_NAME_EVENTID = "eventId";
    private static final String PARAM_NAME_NOTIFICATION_TYPE = "notificationType";

    private static final Logger LOG = LoggerFactory.getLogger("c." + RetrieveSubscribersCallback.class.getName());

    // Instance variables
    private final Long eventId;
    private final NotificationType type;
    private final List<Long> selectionIds;

    /**
     * Constructor.
     * @param eventId the id of the event related to the notification.
     * @param type the notification type.
     * @param selectionIds the selection ids that triggered the favourites notification.
     */
    public RetrieveSubscribersCallback(Long eventId, NotificationType type, List<Long> selectionIds) {
        this.eventId = eventId;
        this.type = type;
        this.selectionIds = selectionIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscribers doInHibernate(Session session) throws HibernateException, SQLException {
        // A null or empty selectionIds runs only the event query. Any selection id switches to the
        // native union, which adds favourite holders.
        return ((selectionIds == null) || (selectionIds.isEmpty())) ? new SubscriberMap(getEventSubscribers(session))
                : new SubscriberMap(getAllSubscribers(session));
    }

    /**
     * Retrieves the devices subscribed to the event for the notification type.
     * @param session {@link Session} object
     * @return list of {@link SubscriberDTO}s
     */
    private List<SubscriberDTO> getEventSubscribers(Session session) {
        LOG.info("Retrieving subscribed devices for eventId={}...", eventId);
        // Prepare query
        Query q = session.createQuery(HQL_QUERY_STRING);
        // Set eventId parameter
        q.setLong(PARAM_NAME_EVENTID, eventId);
        // Set notification type parameter
        q.setParameter(PARAM_NAME_NOTIFICATION_TYPE, type);
        // Execute and return
        return q.list();
    }

    private List<SubscriberDTO> getAllSubscribers(Session session) {
        LOG.info("Retrieving subscribed devices for eventId={} notificationType={} selectionIds={}...",
                new Object[] {eventId, type, selectionIds});
        // The favourites branch ignores eventId and requires an active type status row for the
        // same device and application. The union drops duplicate tuples across both branches.
        SQLQuery q = session.createSQLQuery(SELECT_FAVOURITES_NATIVE_QUERY);
        // Scalar declaration order fixes the tuple order read in transformTuple: registration id,
        // application id, device type.
        q.addScalar("registration_id", Hibernate.STRING);
        q.addScalar("application_id", Hibernate.INTEGER);
        q.addScalar("device_type", Hibernate.STRING);
        // The id is bound from the enum ordinal, so reordering NotificationType constants changes
        // which stored type ids match.
        q.setInteger("notification_type_id", type.ordinal());
        q.setLong("event_id", eventId);
        q.setParameterList("selection_ids", selectionIds);
        q.setResultTransformer(new ResultTransformer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object transformTuple(Object[] tuple, String[] aliases) {
                String regId = (String) tuple[0];
                Integer appId = (Integer) tuple[1];
                String deviceType = (String) tuple[2];
                // A null application_id would throw here, because the constructor unboxes it into
                // an int.
                return new SubscriberDTO(appId, deviceType, regId);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public List transformList(List collection) {
                // Passes the list through unchanged, so the result order is the SQL order by
                // clause.
                return collection;
            }

        });
        // Execute and return
        return q.list();
    }
}
