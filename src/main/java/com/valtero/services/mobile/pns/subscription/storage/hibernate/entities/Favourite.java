/*
 * Maps one favourite-selection push subscription row to TBL_PUSH_FAVOURITES. Each row has an id
 * from a database sequence and a version number for optimistic locking. The mapping annotations
 * sit on the getters, so JPA uses property access and the persistence provider reads and writes
 * state through these accessor pairs rather than the fields. The timestamp accessors copy values
 * in both directions. equals and hashCode cover every persisted column, so an instance's identity
 * changes whenever any column changes, including id or version.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import com.valtero.services.mobile.pns.subscription.api.SportType;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * The persisted entity representation of individual favourite selection push subscription criteria.
 */
@Entity
@Table(name = "TBL_PUSH_FAVOURITES")
public class Favourite implements Serializable {

	private static final long serialVersionUID = 1L;

	private long favouriteId;
	private String registrationId;
	private int applicationId;
	private long selectionId;
	private String favouriteName;
	private Timestamp dateTimeCreated;
	private Timestamp dateTimeLastUpdate;
	private long version;
	private String clientAppVersion;
	private SportType sportType;

	/**
	 * The id stays 0 until persist. allocationSize 12 lets the provider hand out 12 ids for each
	 * call to SEQ_FAVOURITE_ID, which relies on the database sequence stepping by the same amount.
	 */
	@Id
	@Column(name = "FAVOURITE_ID", scale = 0, precision = 27, nullable = false)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "favourite-subscription-sequence")
	@SequenceGenerator(name = "favourite-subscription-sequence", sequenceName = "SEQ_FAVOURITE_ID", allocationSize = 12)
	public long getFavouriteId() {
		return favouriteId;
	}

	public void setFavouriteId(final long favouriteId) {
		this.favouriteId = favouriteId;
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
	 * The accessors use Integer, but the field is a primitive int, so passing null here throws
	 * NullPointerException on unboxing, and an entity whose setter is never called stores 0.
	 */
	public void setApplicationId(final Integer applicationId) {
		this.applicationId = applicationId;
	}

	@Column(name = "SELECTION_ID", scale = 0, precision = 12, nullable = false)
	public long getSelectionId() {
		return selectionId;
	}

	public void setSelectionId(final long selectionId) {
		this.selectionId = selectionId;
	}

	@Column(name = "FAVOURITE_NAME", length = 150)
	public String getFavouriteName() {
		return favouriteName;
	}

	public void setFavouriteName(final String favouriteName) {
		this.favouriteName = favouriteName;
	}

	/**
	 * The getter and the setter both copy through getTime(), so callers never share the stored
	 * instance. The copy keeps millisecond precision only, and either method throws
	 * NullPointerException while the value is null.
	 */
	@Column(name = "DATE_TIME_CREATED", nullable = false)
	public Timestamp getDateTimeCreated() {
		return new Timestamp(dateTimeCreated.getTime());
	}

	public void setDateTimeCreated(final Timestamp dateTimeCreated) {
		this.dateTimeCreated = new Timestamp(dateTimeCreated.getTime());
	}

	/**
	 * This follows the same copy and null rules as the creation timestamp.
	 */
	@Column(name = "DATE_TIME_LAST_UPDATE", nullable = false)
	public Timestamp getDateTimeLastUpdate() {
		return new Timestamp(dateTimeLastUpdate.getTime());
	}

	public void setDateTimeLastUpdate(final Timestamp dateTimeLastUpdate) {
		this.dateTimeLastUpdate = new Timestamp(dateTimeLastUpdate.getTime());
	}

	/**
	 * This is the optimistic-lock counter. The provider increments it on each update and rejects a
	 * write whose stored number no longer matches. The setter is protected, so only the provider
	 * and subclasses assign it.
	 */
	@Version
	@Column(name = "VERSION_NUMBER", nullable = false)
	public long getVersion() {
		return version;
	}

	protected void setVersion(final long version) {
		this.version = version;
	}

	@Column(name = "CLIENT_APP_VERSION", length = 10)
	public String getClientAppVersion() {
		return clientAppVersion;
	}

	public void setClientAppVersion(final String clientAppVersion) {
		this.clientAppVersion = clientAppVersion;
	}

	/**
	 * The associated {@link SportType} of the favourite
	 * 
	 * @return {@link SportType}
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "SPORT_TYPE", nullable = false)
	public SportType getSportType() {
		// The value is stored as the constant's ordinal, so inserting or reordering SportType
		// constants changes what existing rows decode to.
		return sportType;
	}

    /**
     * See {@link Favourite#getSportType()}
     *
     * @param sportType
     */
	public void setSportType(final SportType sportType) {
		this.sportType = sportType;
	}

	/**
	 * Compares every field, including id, version and both timestamps, so two favourites for the
	 * same selection differ once saved or updated. Both timestamps must be non-null on this object.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof Favourite) {
			Favourite favourite = (Favourite) o;
			// Fields are tested one at a time, and the first mismatch returns false.
			if (applicationId != favourite.applicationId) { // NOSONAR
				return false;
			} else if (favouriteId != favourite.favouriteId) {
				return false;
			} else if (selectionId != favourite.selectionId) {
				return false;
			} else if (version != favourite.version) {
				return false;
			} else if (clientAppVersion != null ? !clientAppVersion.equals(favourite.clientAppVersion) : favourite.clientAppVersion != null) {
				return false;
			} else if (!dateTimeCreated.equals(favourite.dateTimeCreated)) {
				return false;
			} else if (!dateTimeLastUpdate.equals(favourite.dateTimeLastUpdate)) {
				return false;
			} else if (favouriteName != null ? !favouriteName.equals(favourite.favouriteName) : favourite.favouriteName != null) {
				return false;
			} else if (registrationId != null ? !registrationId.equals(favourite.registrationId) : favourite.registrationId != null) {
				return false;
			} else if (sportType !=  favourite.sportType) {
				return false;
			}
			// This is reached only when all ten fields match.
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The 64-bit id is folded into an int by XOR of its two halves. For example, id 5 gives 5,
		// while id 4294967297 (2^32 + 1) gives 4294967296, which casts to 0.
		int result = (int) (favouriteId ^ (favouriteId >>> 32)); // NOSONAR
		result = 31 * result + (registrationId != null ? registrationId.hashCode() : 0); // NOSONAR
		result = 31 * result + applicationId; // NOSONAR
		result = 31 * result + (int) (selectionId ^ (selectionId >>> 32)); // NOSONAR
		result = 31 * result + (favouriteName != null ? favouriteName.hashCode() : 0); // NOSONAR
		result = 31 * result + dateTimeCreated.hashCode(); // NOSONAR
		result = 31 * result + dateTimeLastUpdate.hashCode(); // NOSONAR
		result = 31 * result + (int) (version ^ (version >>> 32)); // NOSONAR
		result = 31 * result + (clientAppVersion != null ? clientAppVersion.hashCode() : 0); // NOSONAR
		// sportType must be set here, or hashCode throws NullPointerException.
		result = 31 * result + sportType.hashCode(); // NOSONAR
		return result;
	}

}
