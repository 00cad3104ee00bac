/*
 * Deletes, in one bulk HQL statement, the Favourite rows of a single device and application whose
 * favouriteId is in the given id list, and returns how many rows were removed.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

final class RemoveFavouritesCallback implements HibernateCallback<Integer> {

    private final String registrationId;
    private final Integer applicationId;
    private final List<Long> subscriptionIds;

    public RemoveFavouritesCallback(String registrationId, Integer applicationId, List<Long> subscriptionIds) {
        this.registrationId = registrationId;
        this.applicationId = applicationId;
        this.subscriptionIds = subscriptionIds;
    }

    @Override
    public Integer doInHibernate(Session session) throws HibernateException {
        // All three conditions must hold, so favourites of the same ids held by other devices or
        // other applications are left untouched.
        String hql = "delete from Favourite f"
                + " where f.registrationId = :registrationId and f.applicationId = :applicationId"
                + " and f.favouriteId in (:subscriptionIds)";
        Query q = session.createQuery(hql);
        q.setParameter("registrationId", registrationId);
        q.setParameter("applicationId", applicationId);
        // Binding as a list expands each id into its own element of the in clause.
        q.setParameterList("subscriptionIds", subscriptionIds);
        return q.executeUpdate();
    }

}
