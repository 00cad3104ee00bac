/*
 * Generic listener: update is handed a service object of type T.
 */
package com.valtero.android.sportsbook.services;

public interface ServicesListener<T> {
	public void update(T service);
}
