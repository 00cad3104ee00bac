/*
 * Carries one account's marketing notification setting for a device: the account, software vendor,
 * registration id, device type as free text, application id and an active flag. All values are set
 * only through the constructor and there are no setters. There is no equals override, so two
 * instances are equal only if they are the same object.
 */
package com.valtero.services.mobile.pns.subscription.api;

/**
 * The purpose of this class is to represent a subscription for marketing events.
 */
public final class MarketingNotificationSubscription {

	private Integer applicationId;
	private boolean active;
	private Long softwareVendorId;
	private String registrationId;
	private String deviceType;
	private Long accountId;
	
	/**
	 * The parameter order differs from the field order, and the appId parameter is stored as
	 * applicationId.
	 */
	public MarketingNotificationSubscription(Long accountId, Long softwareVendorId, String registrationId, String deviceType, Integer appId, boolean active) {
		this.accountId = accountId;
		this.softwareVendorId = softwareVendorId;
		this.registrationId = registrationId;
		this.deviceType = deviceType;
		this.applicationId = appId;
		this.active = active;
	}
	
	public Long getAccountId() {
		return accountId;
	}

	public Long getSoftwareVendorId() {
		return softwareVendorId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public Integer getApplicationId() {
		return applicationId;
	}

	public boolean isActive() {
		return active;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
}
