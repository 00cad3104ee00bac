package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * 
 * Used to execute custom SQL statements in Hibernate.
 *
 */
final class UnsubscribeAppCallback implements HibernateCallback<Integer> {

    /**
     * "versioned" makes Hibernate increment the version of every updated row. Filtering on
     * active=true keeps already inactive rows out of the returned count.
     */
    private static final String HQL_UPDATE = "update versioned PushSubscription s set s.active=false "
            + "where s.active=true and s.registrationId=:regId and s.applicationId=:appId";

    private final String registrationId;

    private final Integer applicationId;

    UnsubscribeAppCallback(final String registrationId, final Integer applicationId) {
        this.registrationId = registrationId;
        this.applicationId = applicationId;
    }

    /**
     * @param session
     *            session
     * @return the number of subscriptions that have been actually unsubscribed from the application passed.
     * @throws HibernateException
     *             hibernate problems
     * @throws SQLException
     *             sql exceptions
     */
    @Override
    public Integer doInHibernate(final Session session) throws HibernateException, SQLException {
        // executeUpdate runs directly against the database, bypassing loaded entities. Clearing
        // the session afterwards drops cached instances that still hold the old active flag.
        int count = executeUnsubscribeHql(session);
        session.flush();
        session.clear();
        return count;
    }

    private int executeUnsubscribeHql(final Session session) {
        Query q = session.createQuery(HQL_UPDATE);
        q.setString("regId", registrationId);
        // applicationId is unboxed here, so a null value throws NullPointerException.
        q.setInteger("appId", applicationId);
        return q.executeUpdate();
    }

}
