/*
 * Maps one row of the notification type status table. Each row ties a registration id and an
 * application id to one notification type, its on or off flag, and its creation and last update
 * times. The @Id sits on a getter, so JPA uses property access: the getters carry every column
 * mapping, and the provider reads and writes values through the getter and setter pairs, which
 * must therefore stay paired.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import com.valtero.services.mobile.pns.subscription.api.NotificationType;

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

import org.hibernate.annotations.Type;

/**
 * The persisted on/off status of one notification type for a device and application.
 */
@Entity
@Table(name = "TBL_PUSH_NOTIF_TYPES_STATUS")
public class NotificationTypeStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private long notificationTypeStatusId;
	private String registrationId;
	private int applicationId;
	private NotificationType notificationType;
	private boolean active;
	private Timestamp dateTimeCreated;
	private Timestamp dateTimeLastUpdate;

	/**
	 * Ids are drawn from the database sequence in blocks of 12, so they are known only after
	 * persisting and need not be consecutive; until then the field stays 0.
	 */
	@Id
	@Column(name = "NOTIF_TYPE_STATUS_ID", scale = 0, precision = 27, nullable = false)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "notification-type-status-sequence")
	@SequenceGenerator(name = "notification-type-status-sequence", sequenceName = "SEQ_NOTIF_TYPE_STATUS_ID", allocationSize = 12)
	public long getNotificationTypeStatusId() {
		return notificationTypeStatusId;
	}

	public void setNotificationTypeStatusId(final long notificationTypeStatusId) {
		this.notificationTypeStatusId = notificationTypeStatusId;
	}

	/**
	 * Nullable and up to 80 characters; the tests look rows up by a device's push id in this
	 * column.
	 */
	@Column(name = "REGISTRATION_ID", length = 80)
	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(final String registrationId) {
		this.registrationId = registrationId;
	}

	@Column(name = "APPLICATION_ID", scale = 0, precision = 5, nullable = false)
	public int getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(final int applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Stored as the ordinal, which the subscribers' native query compares.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "NOTIFICATION_TYPE_ID", nullable = false)
	public NotificationType getNotificationType() {
		return notificationType;
	}

	/**
	 * Only the constant's position is stored, so reordering or inserting NotificationType
	 * constants changes what existing rows mean.
	 */
	public void setNotificationType(final NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	/**
	 * Hibernate's yes_no type stores the flag as 'Y' or 'N', which are the values that queries on
	 * ACTIVE_YN compare.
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
	 * Both timestamps map to not null columns, so each must be set before a row is saved.
	 */
	@Column(name = "DATE_TIME_CREATED", nullable = false)
	public Timestamp getDateTimeCreated() {
		return dateTimeCreated;
	}

	public void setDateTimeCreated(final Timestamp dateTimeCreated) {
		this.dateTimeCreated = dateTimeCreated;
	}

	@Column(name = "DATE_TIME_LAST_UPDATE", nullable = false)
	public Timestamp getDateTimeLastUpdate() {
		return dateTimeLastUpdate;
	}

	public void setDateTimeLastUpdate(final Timestamp dateTimeLastUpdate) {
		this.dateTimeLastUpdate = dateTimeLastUpdate;
	}
}
