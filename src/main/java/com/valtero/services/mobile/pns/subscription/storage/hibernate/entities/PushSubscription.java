/*
 * Maps one push subscription of a device to TBL_PUSH_SUBSCRIPTIONS. Each row holds a notification
 * type, an optional event id, an application, a client version, an active flag and a public UUID
 * handed to clients. Each row belongs to a PushDevice through the non-null DEVICE_ID join column,
 * which this side owns. equals and hashCode use only the business key of registration id, event
 * id, notification type and application id. That key is what lets PushDevice.activateSubscription
 * find a stored subscription from a freshly built candidate.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import com.valtero.services.mobile.pns.subscription.api.NotificationType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "TBL_PUSH_SUBSCRIPTIONS")
public final class PushSubscription implements Serializable {

    /**
     * This is the mixing factor in hashCode: each step multiplies the running value by 31 before
     * adding the next field's hash.
     */
    private static final int HASH_CODE_MULTIPLIER = 31;

    private static final long serialVersionUID = -3581074461624418445L;

    private long subscriptionId;
    private PushDevice device;
    private boolean active;
    private NotificationType notificationType;
    private String registrationId;
    private String uniqueId;
    private Long eventId;
    private Integer applicationId;
    private String clientAppVersion;
    private Timestamp dateTimeCreated;
    private Timestamp dateTimeLastUpdate;

    /**
     * The id stays 0 until persist. allocationSize 12 lets the provider take 12 ids for each call
     * to SEQ_SUBSCRIPTION_ID.
     */
    @Id
    @Column(name = "SUBSCRIPTION_ID", scale = 0, precision = 27, nullable = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator ="subscription-sequence")
    @SequenceGenerator(name = "subscription-sequence", sequenceName ="SEQ_SUBSCRIPTION_ID", allocationSize=12)
    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(final long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * The device loads lazily on first access. This is the owning side of the link, so the stored
     * DEVICE_ID comes from this reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEVICE_ID", nullable = false)
    public PushDevice getDevice() {
        return device;
    }

    public void setDevice(final PushDevice device) {
        this.device = device;
    }

    /**
     * Hibernate's yes_no type stores the flag as the character Y or N.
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
     * The notification type is stored as an ordinal, so reordering NotificationType constants
     * changes what existing rows decode to.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name="NOTIFICATION_TYPE_ID", nullable = false)
    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(final NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    @Column(name = "REGISTRATION_ID", length = 80)
    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(final String registrationId) {
        this.registrationId = registrationId;
    }

    @Column(name="CLIENT_APP_VERSION", length = 10)
    public String getClientAppVersion() {
        return clientAppVersion;
    }

    public void setClientAppVersion(final String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    /**
     * The last-update time doubles as the optimistic-lock version. The provider writes it on each
     * update and compares it on write to detect a concurrent change.
     */
    @Version
    @Column(name = "DATE_TIME_LAST_UPDATE", nullable = false)
    public Timestamp getDateTimeLastUpdate() {
        return dateTimeLastUpdate;
    }

    public void setDateTimeLastUpdate(final Timestamp dateTimeLastUpdate) {
        this.dateTimeLastUpdate = dateTimeLastUpdate;
    }

    @Column(name = "DATE_TIME_CREATED", nullable = false)
    public Timestamp getDateTimeCreated() {
        return dateTimeCreated;
    }

    public void setDateTimeCreated(final Timestamp dateTimeCreated) {
        // The setter copies its argument, while the getter returns the stored instance. A null
        // argument throws NullPointerException.
        this.dateTimeCreated = new Timestamp(dateTimeCreated.getTime());
    }

    /**
     * 36 characters fits the string form of the UUID that generateUniqueId produces.
     * updatable=false keeps the first written value, so later changes to this field are not sent
     * in updates.
     */
    @Column(name = "SUBSCRIPTION_PUBLIC_ID", length = 36, nullable = false, updatable = false)
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Subscriptions without an event store NULL here, and equals treats two null event ids as
     * equal.
     */
    @Column(name="EVENT_ID")
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(final Long eventId) {
        this.eventId = eventId;
    }

    @Column(name= "APPLICATION_ID", nullable = false)
    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(final Integer applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof PushSubscription) {
            final PushSubscription s = (PushSubscription) other;
            // The id, device, active flag, client version and timestamps are ignored, so an
            // inactive stored subscription equals a new candidate with the same key.
            return StringUtils.equals(getRegistrationId(), s.getRegistrationId())
                    && ObjectUtils.equals(getEventId(), s.getEventId())
                    && ObjectUtils.equals(getNotificationType(), s.getNotificationType())
                    && ObjectUtils.equals(getApplicationId(), s.getApplicationId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result;
        // ObjectUtils.hashCode gives 0 for null, so null fields still hash. The field order
        // differs from equals, which does not affect consistency between the two.
        result = ObjectUtils.hashCode(getRegistrationId());
        result = HASH_CODE_MULTIPLIER * result + ObjectUtils.hashCode(getNotificationType());
        result = HASH_CODE_MULTIPLIER * result + ObjectUtils.hashCode(getEventId());
        result = HASH_CODE_MULTIPLIER * result + ObjectUtils.hashCode(getApplicationId());
        return result;
    }

    public String generateUniqueId() {
        // Each call replaces any earlier value on this instance with a new random UUID string.
        // Once the row is inserted, the stored column keeps its first value.
        setUniqueId(UUID.randomUUID().toString());
        return getUniqueId();
    }

}
