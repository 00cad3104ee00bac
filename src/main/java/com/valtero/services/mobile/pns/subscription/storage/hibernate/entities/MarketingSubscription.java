/*
 * Maps a device registration's marketing push opt-in to TBL_PUSH_MARKETING. Each row ties an
 * application, a software vendor and an account to an active flag, with created and last-update
 * timestamps and an optimistic-lock version. equals and hashCode both use the same five columns:
 * account, active flag, application, registration id and vendor. They ignore the generated id, the
 * timestamps and the version, so an unsaved instance can equal a stored one.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "TBL_PUSH_MARKETING")
public final class MarketingSubscription implements Serializable { 

	private static final long serialVersionUID = 1L;

	private long marketingId;
	private String registrationId;
	private int applicationId;
	private long softwareVendorId;
	private long accountId;
	private boolean active;
	private Timestamp dateTimeCreated;
	private Timestamp dateTimeLastUpdate;
	private long version;

	/**
	 * The id stays 0 until persist. allocationSize 12 lets the provider take 12 ids for each call
	 * to SEQ_MARKETING_ID.
	 */
	@Id
	@Column(name = "MARKETING_ID", scale = 0, precision = 27, nullable = false)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "marketing-subscription-sequence")
	@SequenceGenerator(name = "marketing-subscription-sequence", sequenceName = "SEQ_MARKETING_ID", allocationSize = 12)
	public long getMarketingId() {
		return marketingId;
	}

	public void setMarketingId(final long marketingId) {
		this.marketingId = marketingId;
	}

	@Column(name = "REGISTRATION_ID", length = 80)
	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(final String registrationId) {
		this.registrationId = registrationId;
	}

	@Column(name = "APPLICATION_ID", scale = 0, precision = 5, nullable = false)
	public Integer getApplicationId() {
		return applicationId;
	}

	/**
	 * The field is a primitive int, so passing null throws NullPointerException on unboxing, and
	 * an unset value stores 0.
	 */
	public void setApplicationId(final Integer applicationId) {
		this.applicationId = applicationId;
	}

	@Column(name = "SOFTWARE_VENDOR_ID", scale = 0, precision = 12, nullable = false)
	public long getSoftwareVendorId() {
		return softwareVendorId;
	}

	public void setSoftwareVendorId(final long softwareVendorId) {
		this.softwareVendorId = softwareVendorId;
	}

	@Column(name = "ACCOUNT_ID", scale = 0, precision = 12, nullable = false)
	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(final long accountId) {
		this.accountId = accountId;
	}

	/**
	 * Hibernate's yes_no type stores the boolean as the character Y or N in this one-character
	 * column.
	 */
	@Type(type = "yes_no")
	@Column(name = "ACTIVE_YN", length = 1, nullable = false)
	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	/**
	 * Both accessors copy through getTime(), keeping millisecond precision only, and they throw
	 * NullPointerException while the value is null. The last-update pair below follows the same
	 * rules.
	 */
	@Column(name = "DATE_TIME_CREATED", nullable = false)
	public Timestamp getDateTimeCreated() {
		return new Timestamp(dateTimeCreated.getTime());
	}

	public void setDateTimeCreated(final Timestamp dateTimeCreated) {
		this.dateTimeCreated = new Timestamp(dateTimeCreated.getTime());
	}

	@Column(name = "DATE_TIME_LAST_UPDATE", nullable = false)
	public Timestamp getDateTimeLastUpdate() {
		return new Timestamp(dateTimeLastUpdate.getTime());
	}

	public void setDateTimeLastUpdate(final Timestamp dateTimeLastUpdate) {
		this.dateTimeLastUpdate = new Timestamp(dateTimeLastUpdate.getTime());
	}

	/**
	 * This is the optimistic-lock counter. The provider increments it on each update and rejects
	 * stale writes, and the protected setter keeps application code from assigning it.
	 */
	@Version
	@Column(name = "VERSION_NUMBER", nullable = false)
	public long getVersion() {
		return version;
	}

	protected void setVersion(final long version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (accountId ^ (accountId >>> 32)); // NOSONAR
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. Because active
		// is part of the hash, flipping it while the instance sits in a hash-based collection
		// leaves the instance in its old bucket.
		result = prime * result + (active ? 1231 : 1237); // NOSONAR
		result = prime * result + applicationId; // NOSONAR
		result = prime * result + ((registrationId == null) ? 0 : registrationId.hashCode()); // NOSONAR
		result = prime * result + (int) (softwareVendorId ^ (softwareVendorId >>> 32)); // NOSONAR
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The class is final, so this check accepts exactly MarketingSubscription instances.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MarketingSubscription other = (MarketingSubscription) obj;
		if (accountId != other.accountId) {
			return false;
		}
		if (active != other.active) {
			return false;
		}
		if (applicationId != other.applicationId) {
			return false;
		}
		// StringUtils.equals treats two null registration ids as equal, which matches the 0 that
		// hashCode uses for a null registration id.
		if (!StringUtils.equals(registrationId, other.getRegistrationId())) {
			return false;
		}
		if (softwareVendorId != other.softwareVendorId) {
			return false;
		}
		return true;
	}

}
