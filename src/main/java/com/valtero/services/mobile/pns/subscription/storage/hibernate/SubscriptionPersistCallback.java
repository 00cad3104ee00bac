/*
 * Runs as a Hibernate session callback that resolves the device for a registration id, adds one
 * new active subscription per request, and returns the ids those activations give, in request
 * order. Afterwards it counts the device's active subscriptions created within the last day and
 * throws DeviceThresholdExceededException if they exceed the threshold. The device is merged into
 * the session only when that check passes.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushDevice;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushSubscription;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and activates subscriptions for a device, enforcing the daily per-device threshold. 
 */
final class SubscriptionPersistCallback extends DeviceDetailsAwareCallback<List<String>> {
	private static final Logger LOG = LoggerFactory.getLogger("c."+SubscriptionPersistCallback.class.getName());
	private final List<SubscriptionRequest> requests;
	private final String registrationId;
	private final DeviceDetails deviceDetails;
	private final int deviceDailyThreshold;

	public SubscriptionPersistCallback(List<SubscriptionRequest> requests, String registrationId, DeviceDetails details, int deviceDailyThreshold){
		this.requests= requests;
		this.registrationId = registrationId;
		this.deviceDetails = details;
		this.deviceDailyThreshold=deviceDailyThreshold;
	}
	@Override
	public List<String> doInHibernate(Session session)
	throws HibernateException, SQLException {
		LOG.info("Request to create subscriptions for registrationId={}: requests={}",registrationId,requests);
		PushDevice device = handleDeviceDetails(session,registrationId,deviceDetails);
		List<String> uniqueIdList = new ArrayList<String>(requests.size());
		// One Calendar yields both the creation timestamp shared by the whole batch and, after
		// stepping back a day, the start of the threshold window.
		Calendar c = Calendar.getInstance();
		Timestamp now = new Timestamp(c.getTimeInMillis());
		for (SubscriptionRequest request : requests){
			PushSubscription s = createSubscription(request,now);
			s.setRegistrationId(registrationId);
			// The id returned by activateSubscription is what the caller gets back; the
			// registration id is set just before because createSubscription leaves it unset.
			uniqueIdList.add(device.activateSubscription(s));
		}
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date dateLimit = c.getTime();
		// Checked after the new subscriptions are added, so they count too: with threshold 10,
		// eight recent active ones plus three requests give 11 and the call throws.
		if (deviceThresholdExceeded(device,dateLimit)){
			throw new DeviceThresholdExceededException(registrationId);
		}
		session.merge(device);
		return uniqueIdList;
	}

	private boolean deviceThresholdExceeded(PushDevice device, Date timeLimit) {
		int count =0 ;
		Iterator<PushSubscription> subscriptions = device.getSubscriptions().iterator();
		// Counting stops once it passes the threshold, since one over decides the result; with
		// threshold 0, a single recent active subscription is enough.
		while (count<= deviceDailyThreshold && subscriptions.hasNext()){
			PushSubscription s = subscriptions.next();
			// Creation times at or after the limit count, so a subscription made exactly one day
			// earlier is still inside the window.
			if (s.isActive() && s.getDateTimeCreated().compareTo(timeLimit)>=0){
				count++;
			}
		}
		return count>deviceDailyThreshold;
	}
	private PushSubscription createSubscription(SubscriptionRequest request, Timestamp now) {
		PushSubscription s = new PushSubscription();
		s.setEventId(request.getEventId());
		s.setDateTimeCreated(now);
		s.setNotificationType(request.getType());
		s.setActive(true);
		s.setClientAppVersion(request.getClientAppVersion());
		s.setApplicationId(request.getApplicationId());
		return s;
	}
}
