/*
 * Loads the marketing subscriptions of a list of accounts, joining each with its device to get the
 * device type, and builds MarketingNotificationSubscription objects directly inside the query.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

final class RetrieveMarketingSubscriptionsCallback implements
        HibernateCallback<List<MarketingNotificationSubscription>> {

    /**
     * The join on registrationId is an inner join, so a subscription whose registration id has no
     * PushDevice row is not returned. The constructor arguments must stay in this order to match
     * the target constructor. Rows come back sorted by application id, then device type.
     */
    private static final String HQL = "select new "
            + "com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription"
            + "(m.accountId, m.softwareVendorId, m.registrationId, d.deviceType, m.applicationId, m.active) "
            + "from MarketingSubscription m, PushDevice d "
            + "where m.registrationId=d.registrationId "
            + "and m.accountId in (:accounts) "
            + "order by m.applicationId, d.deviceType";

    private final List<Long> accountIds;

    RetrieveMarketingSubscriptionsCallback(List<Long> accounts) {
        this.accountIds = accounts;
    }
    @Override
    public List<MarketingNotificationSubscription> doInHibernate(Session session) throws HibernateException,
            SQLException {
        // Prepare HQL query
        Query q = session.createQuery(HQL);
        // Set accounts parameter
        q.setParameterList("accounts", this.accountIds);

        // Each element is already a MarketingNotificationSubscription built by the select new
        // clause.
        return q.list();
    }
}
