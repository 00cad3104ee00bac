/*
 * Stores and queries a device's favourite subscriptions and its notification type settings through
 * a HibernateTemplate built when the session factory is injected. Subscribing persists the
 * favourites first and then the statuses of all notification types, returning the ids from the
 * first step. Both retrieval methods share one private criteria query, which they narrow by
 * different filters, and copy each resulting entity into a FavouriteNotificationSubscription. The
 * class-level transactional annotation puts both write steps of a subscribe call in the same
 * transaction.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.Favourite;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of the FavouriteSubscriptionManager.
 */
@Repository("FavouriteSubscriptionManager")
@Transactional
public class DefaultFavouriteSubscriptionManager implements FavouriteSubscriptionManager {
	
	/**
	 * Stays null until setSessionFactory runs, so every method depends on injection having
	 * happened first.
	 */
	private HibernateTemplate hibernateTemplate;

	@Override
	public List<Long> subscribeFavourite(final String registrationId, final List<FavouriteNotificationSubscription> favourites, 
			final List<NotificationTypesAndStatus> allNotificationsTypesStatus,
			final DeviceDetails deviceDetails, final String clientAppVersion,  int applicationId) {
		// The favourite ids come only from this first callback; the status callback that follows
		// returns nothing that is used.
		List<Long> favouriteIds = hibernateTemplate.execute(new FavouritesPersistCallback(registrationId, favourites, deviceDetails, clientAppVersion, applicationId));
		// The full list of notification type statuses is persisted on every subscribe call, not
		// just the favourites that changed.
		hibernateTemplate.execute(new NotificationsTypeStatusPersistCallback(registrationId, allNotificationsTypesStatus, applicationId));
		return favouriteIds;
		
	}
	
	@Override
	public void removeFavourites(String registrationId, int applicationId, List<Long> subscriptionIds) {
		hibernateTemplate.execute(new RemoveFavouritesCallback(registrationId, applicationId, subscriptionIds));
	}

	@Override
	public void updateNotificationTypeStatus(final String registrationId, List<NotificationTypesAndStatus> allNotificationsTypesStatus, final int applicationId) {
		hibernateTemplate.execute(new NotificationsTypeStatusPersistCallback(registrationId, allNotificationsTypesStatus, applicationId));
	}

	@Override
	public List<FavouriteNotificationSubscription> retriveFavouritesBySelectionIds(String registrationId, List<Long> selectionIdsList, int applicationId) {
		// A null sport type is passed, so only the selection ids narrow the result; with a null or
		// empty list, every favourite of the registration and application comes back.
		List<Favourite> favs = retrieveFavourites(registrationId, selectionIdsList, null, applicationId);
		
		List<FavouriteNotificationSubscription> result = new ArrayList<FavouriteNotificationSubscription>();
		for (Favourite fav : favs) {
			FavouriteNotificationSubscription favouriteNotificationSubscription = new FavouriteNotificationSubscription(fav.getSelectionId(), fav.getFavouriteId(), fav.getFavouriteName(), fav.getSportType());
			result.add(favouriteNotificationSubscription);
		}
		return result;
	}
	
	@Override
	public List<FavouriteNotificationSubscription> retriveFavouritesByCriteria(String registrationId, List<Long> selectionIdsList, SportType sportType, int applicationId) {
		// Passing null for either selectionIdsList or sportType drops that filter. For example, an
		// empty id list with one sport type returns all of that sport's favourites for the
		// registration and application.
		List<Favourite> favs = retrieveFavourites(registrationId, selectionIdsList, sportType, applicationId);
		
		List<FavouriteNotificationSubscription> result = new ArrayList<FavouriteNotificationSubscription>();
		for (Favourite fav : favs) {
			FavouriteNotificationSubscription favouriteNotificationSubscription = new FavouriteNotificationSubscription(fav.getSelectionId(), fav.getFavouriteId(), fav.getFavouriteName(), fav.getSportType());
			result.add(favouriteNotificationSubscription);
		}
		return result;
	}
	
	private List<Favourite> retrieveFavourites(String registrationId, List<Long> selectionIdsList, SportType sportType, int applicationId) {
		
		DetachedCriteria criteria = DetachedCriteria.forClass(Favourite.class);

		criteria.add(Restrictions.eq("registrationId", registrationId));
		criteria.add(Restrictions.eq("applicationId", applicationId));
        // Results are sorted by favourite name ascending, so the copied lists the public methods
        // return keep that order.
        criteria.addOrder(Order.asc("favouriteName"));
		
		// An empty list is skipped rather than turned into an empty IN clause, so it means "no
		// filter" instead of "no rows".
		if (selectionIdsList != null && !selectionIdsList.isEmpty()) {
			criteria.add(Restrictions.in("selectionId", selectionIdsList));
		}
		
		// The sport type filter is applied only when a value is given.
		if(sportType != null) {
			criteria.add(Restrictions.eq("sportType",  sportType));
		}
		
		// The template's findByCriteria returns a raw List, hence the unchecked cast to the entity
		// type.
		return (List<Favourite>) hibernateTemplate.findByCriteria(criteria);
	}
	
	
	/**
	 * Injects the session factory
	 */
	@Resource(name = "sessionFactorySubscription")
	@Autowired
	public void setSessionFactory(final SessionFactory sessionFactory) {
		// A new template replaces any earlier one each time this setter is called.
		hibernateTemplate = new HibernateTemplate(sessionFactory);
	}
}
