/*
 * The three device platforms that a device can be recorded as.
 */
package com.valtero.services.mobile.pns.subscription.api;

public enum DeviceType {

	ANDROID, IPHONE, BLACKBERRY;
}
