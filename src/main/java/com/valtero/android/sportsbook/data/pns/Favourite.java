package com.valtero.android.sportsbook.data.pns;

import com.valtero.android.sportsbook.pns.Pns;

/**
 * Plain mutable holder for one favourite. Nothing is validated; name and sportType stay null and
 * both ids stay 0 until their setters are called.
 */
public class Favourite {

	private String name; // a name for the event
	private Pns.SportType sportType; // the sport type
	/**
	 * Identifies the subscription, kept apart from selectionId.
	 */
	private long favouriteSubscriptionId;
	private long selectionId;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the sportType
	 */
	public Pns.SportType getSportType() {
		return sportType;
	}

	/**
	 * @param sportType
	 *            the sportType to set
	 */
	public void setSportType(Pns.SportType sportType) {
		this.sportType = sportType;
	}

	/**
	 * @return the favouriteSubscriptionId
	 */
	public long getFavouriteSubscriptionId() {
		return favouriteSubscriptionId;
	}

	/**
	 * @param favouriteSubscriptionId
	 *            the favouriteSubscriptionId to set
	 */
	public void setFavouriteSubscriptionId(long favouriteSubscriptionId) {
		this.favouriteSubscriptionId = favouriteSubscriptionId;
	}

	/**
	 * @return the selectionId
	 */
	public long getSelectionId() {
		return selectionId;
	}

	/**
	 * @param selectionId
	 *            the selectionId to set
	 */
	public void setSelectionId(long selectionId) {
		this.selectionId = selectionId;
	}

}
