/*
 * Saves a device's favourite subscriptions for one application within a Hibernate session. It
 * first makes sure a device row exists for the registration id through the inherited
 * handleDeviceDetails, then handles each requested favourite in order. A favourite is looked up by
 * registration id, application id and selection id: a missing one is inserted, and an existing one
 * has its name and client app version updated in place. The favourite ids are returned in the same
 * order as the input list.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.Favourite;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Favourites persistence.
 * 
 */
final class FavouritesPersistCallback extends DeviceDetailsAwareCallback<List<Long>> {

    private static final Logger LOG = LoggerFactory
            .getLogger("c." + FavouritesPersistCallback.class.getName());

    private final String registrationId;
    private final List<FavouriteNotificationSubscription> favourites;
    private final DeviceDetails deviceDetails;
    private final String clientAppVersion;
    private final int applicationId;

    FavouritesPersistCallback(
            String registrationId,
            List<FavouriteNotificationSubscription> favourites,
            DeviceDetails deviceDetails,
            String clientAppVersion,
            int applicationId) {
        super();
        this.registrationId = registrationId;
        this.favourites = favourites;
        this.deviceDetails = deviceDetails;
        this.clientAppVersion = clientAppVersion;
        this.applicationId = applicationId;
    }

    @Override
    public List<Long> doInHibernate(
            Session session) throws HibernateException {
        // The returned device is not used; the call is made only so that the device row is looked
        // up or created before any favourites are written.
        handleDeviceDetails(session, this.registrationId, this.deviceDetails);
        List<Long> persistedSubscriptions = new ArrayList<>();
        for (FavouriteNotificationSubscription elem : this.favourites) {

            final Favourite favourite = persistFavourite(session, elem);
            persistedSubscriptions.add(favourite.getFavouriteId());
            LOG.info("persist favourites for registrationId={} applicationId={} runnerId={} runnerName={}"
                    + " under favouriteId={}",
                    this.registrationId, this.applicationId,
                    elem.getSelectionId(), elem.getName(), favourite.getFavouriteId());

        }

        return persistedSubscriptions;
    }


    private Favourite persistFavourite(
            Session session,
            FavouriteNotificationSubscription favourite) {

        // The registration, application and selection triple acts as the key. uniqueResult throws
        // if more than one stored favourite matches it.
        final Criteria locateFavourite = session.createCriteria(Favourite.class);
        locateFavourite.add(Restrictions.eq("registrationId", this.registrationId));
        locateFavourite.add(Restrictions.eq("applicationId", this.applicationId));
        locateFavourite.add(Restrictions.eq("selectionId", favourite.getSelectionId()));
        Favourite existingFav = (Favourite) locateFavourite.uniqueResult();

        if (existingFav == null) {


            // A new row gets one timestamp for both its created and last-update times.
            final Timestamp t = new Timestamp(System.currentTimeMillis());
            existingFav = new Favourite();
            existingFav.setRegistrationId(registrationId);
            existingFav.setApplicationId(applicationId);
            existingFav.setSelectionId(favourite.getSelectionId());
            existingFav.setFavouriteName(favourite.getName());
            existingFav.setClientAppVersion(clientAppVersion);
            existingFav.setDateTimeCreated(t);
            existingFav.setDateTimeLastUpdate(t);
            existingFav.setSportType(favourite.getSportType());
            session.persist(existingFav);
        } else {
            // Only the name and client app version are refreshed for an existing favourite; the
            // sport type and created time are kept. The entity is managed by the session, so the
            // changes are written when the session flushes.
            boolean needsUpdate = false;
            // The stored name must be non-null, because equals is called on it. The app version,
            // which may be null, is compared null-safely.
            if (!existingFav.getFavouriteName().equals(favourite.getName())) {
                existingFav.setFavouriteName(favourite.getName());
                needsUpdate = true;
            }
            if (!StringUtils.equals(existingFav.getClientAppVersion(), clientAppVersion)) {
                existingFav.setClientAppVersion(clientAppVersion);
                needsUpdate = true;
            }
            // The last-update time moves only when a field actually changed, so resubmitting an
            // identical favourite leaves the row untouched.
            if (needsUpdate) {
                existingFav.setDateTimeLastUpdate(new Timestamp(System.currentTimeMillis())); 
            }
        }

        return existingFav;
    }


}
