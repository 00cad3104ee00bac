package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import java.util.HashMap;

/**
 * A map that holds no null keys or values. Getting a missing key still gives null.
 */
final class NotNullMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = -1;

	@Override
	public V put(K key, V value) {
		if (key == null || value == null) {
			throw new IllegalArgumentException("null key or value: " + key + "=" + value);
		}
		return super.put(key, value);
	}
}
