/*
 * Groups subscriber rows into a two-level lookup from device type name to application id to the
 * list of registration ids. The constructor seeds one empty inner map per DeviceType and then
 * fills them from the rows in a single pass. Callers read one type's map through
 * getSubscribedApplications and use hasSubscribers to learn whether any row was given.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceType;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final implementation of {@link Subscribers} API. A map of maps... map/key=DeviceType, map/value= map/key=appId,
 * map/value=List<regId>
 */
final class SubscriberMap extends HashMap<String, Map<Integer, List<String>>> implements Subscribers {
	private static final long serialVersionUID = -1;
	/**
	 * Set only when the constructor receives a non-empty list; with an empty list it stays false
	 * even though every device type still has its seeded map.
	 */
	private boolean hasSubscribers;

	SubscriberMap(List<SubscriberDTO> subscribers) {
		// Room for twice the number of device types, so the seeded entries fit under the default
		// load factor without a resize.
		super(DeviceType.values().length * 2);
		for (DeviceType d : DeviceType.values()) {
			put(d.name(), new NotNullMap<Integer, List<String>>());
		}
		populateDeviceTypeLists(subscribers);
	}

	void populateDeviceTypeLists(List<SubscriberDTO> subscribers) {
		if (!subscribers.isEmpty()) {
			hasSubscribers = true;
			SubscriberDTO first = subscribers.get(0);
			String currentType = first.getDeviceType();
			Map<Integer, List<String>> currentTypeMap = get(currentType);
			for (SubscriberDTO d : subscribers) {
				// The inner map is fetched again only when the type differs from the previous row,
				// so rows sorted by type cost one lookup per type.
				if (!d.getDeviceType().equals(currentType)) {
					currentType = d.getDeviceType();
					currentTypeMap = get(currentType);
				}
				updateTypeMap(currentTypeMap, d);
			}
		}
	}

	private void updateTypeMap(Map<Integer, List<String>> currentTypeMap, SubscriberDTO d) {
		List<String> regIds = currentTypeMap.get(d.getApplicationId());
		if (regIds == null) {
			regIds = new ArrayList<String>();
			currentTypeMap.put(d.getApplicationId(), regIds);
		}
		// Duplicates and order are kept: rows for app 7 with ids a, b, then c give [a, b, c].
		regIds.add(d.getRegistrationId());
	}

	@Override
	public Map<Integer, List<String>> getSubscribedApplications(DeviceType deviceType)
		throws SubscriptionException {
		// Returns the stored inner map itself, not a copy; the empty map is used only when no
		// entry exists for the name.
		Map<Integer, List<String>> applications = get(deviceType.name());
		if (applications == null) {
			applications = Collections.emptyMap();
		}
		return applications;
	}

	@Override
	public boolean hasSubscribers() {
		return hasSubscribers;
	}
}
