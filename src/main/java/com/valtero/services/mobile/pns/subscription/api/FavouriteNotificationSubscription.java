/*
 * Holds an immutable favourite: a selection id, the id of its subscription, a display name and a
 * sport. Equality and hashing cover all four fields and treat two null values as equal. The class
 * is not final and equals uses instanceof, so an instance of a subclass can compare equal to an
 * instance of this class.
 */
package com.valtero.services.mobile.pns.subscription.api;

public class FavouriteNotificationSubscription {

	private final Long selectionId;
	private final Long subscriptionId;
	private final String name;
	private final SportType sportType;

	public FavouriteNotificationSubscription(Long selectionId, Long subscriptionId, String name, SportType sportType) {
		super();
		this.selectionId = selectionId;
		this.subscriptionId = subscriptionId;
		this.name = name;
		this.sportType = sportType;
	}

	public Long getSelectionId() {
		return selectionId;
	}

	public String getName() {
		return name;
	}

	public SportType getSportType() {
		return sportType;
	}

	public Long getSubscriptionId() {
		return subscriptionId;
	}

	@Override
	public int hashCode() {
		// The hash starts at 1 and multiplies by 31 before adding each field, and a null field
		// adds 0. With all four fields null this gives 31, then 961, then 29791, then 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((selectionId == null) ? 0 : selectionId.hashCode());
		result = prime * result
				+ ((sportType == null) ? 0 : sportType.hashCode());
		result = prime * result
				+ ((subscriptionId == null) ? 0 : subscriptionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FavouriteNotificationSubscription))
			return false;
		FavouriteNotificationSubscription other = (FavouriteNotificationSubscription) obj;
		// The fields are compared in a different order than they are hashed. The order only
		// changes which mismatch returns false first, not the result.
		if (subscriptionId == null) {
			if (other.subscriptionId != null)
				return false;
		} else if (!subscriptionId.equals(other.subscriptionId))
			return false;
		if (selectionId == null) {
			if (other.selectionId != null)
				return false;
		} else if (!selectionId.equals(other.selectionId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// The sport is compared by reference because each enum constant has one instance, and two
		// nulls also match here.
		if (sportType != other.sportType)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FavouriteNotificationSubscription [selectionId=" + selectionId
				+ ", name=" + name + ", sportType=" + sportType
				+ ", subscriptionId=" + subscriptionId + "]";
	}

}
