/*
 * Maps a registered push device to TBL_PUSH_DEVICES, one row per registration id, holding its OS
 * and user-agent details and the push subscriptions that point back to it. The subscription side
 * owns the DEVICE_ID foreign key, so links are made through addSubscription, which sets both ends.
 * activateSubscription builds on addSubscription: it reuses a matching subscription or adds a new
 * one, and returns the public id either way. fromDeviceDetails refreshes the descriptive columns
 * from an API-level device description.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@Table(name = "TBL_PUSH_DEVICES", uniqueConstraints = @UniqueConstraint(columnNames="REGISTRATION_ID"))
public final class PushDevice implements Serializable {

    private static final long serialVersionUID = -4343066411631072402L;

    private long deviceId;
    private String registrationId;
    private String deviceType;
    private String osName;
    private String osVersion;
    private String deviceUserAgent;
    /**
     * The set starts empty so a new device can take subscriptions before persist. The provider may
     * replace it through the setter when it loads the entity.
     */
    private Set<PushSubscription> subscriptions = new HashSet<PushSubscription>(0);

    @Id
    @Column(name = "DEVICE_ID", scale = 0, precision = 27, nullable = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator ="device-sequence")
    @SequenceGenerator(name = "device-sequence", sequenceName = "SEQ_DEVICE_ID", allocationSize=8)
    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final long deviceId) {
        this.deviceId = deviceId;
    }

    @Column(name = "REGISTRATION_ID", length = 80, unique = true)
    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(final String registrationId) {
        this.registrationId = registrationId;
    }

    @Column(name="DEVICE_TYPE", length = 20, nullable = false)
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    @Column(name="OS_NAME", length = 30)
    public String getOsName() {
        return osName;
    }

    public void setOsName(final String osName) {
        this.osName = osName;
    }

    @Column(name="OS_VERSION", length = 30)
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    @Column(name = "DEVICE_USER_AGENT", length = 255)
    public String getDeviceUserAgent() {
        return deviceUserAgent;
    }

    public void setDeviceUserAgent(final String deviceUserAgent) {
        this.deviceUserAgent = deviceUserAgent;
    }

    /**
     * The collection is lazy, so it loads on first access and needs an open session at that point.
     * Only MERGE cascades to the subscriptions; persist and remove of the device do not.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.MERGE, mappedBy="device")
    public Set<PushSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(final Set<PushSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public boolean addSubscription(final PushSubscription subscription) {
        // Membership uses PushSubscription.equals. A subscription equal to one already present is
        // not added and the call returns false, but its device link is still set.
        boolean added = getSubscriptions().add(subscription);
        // mappedBy makes PushSubscription.device the owning side. Without this back-reference, the
        // non-null DEVICE_ID join column would have no value.
        subscription.setDevice(this);
        return added;
    }

    public String activateSubscription(final PushSubscription candidate) {
        String uniqueId = null;
        // This is a linear scan by the subscription business key. An inactive match is switched
        // back on, and its existing uniqueId is returned, so the caller keeps the id it already
        // had.
        for (final PushSubscription existing : getSubscriptions()) {
            if (existing.equals(candidate)) {
                if (!existing.isActive()) {
                    existing.setActive(true);
                }
                uniqueId = existing.getUniqueId();
                break;
            }
        }
        // This branch is reached when no match exists, or when the match has a null uniqueId. The
        // candidate then gets a fresh UUID and goes through addSubscription, whose add returns
        // false in the second case.
        if (uniqueId == null) {
            uniqueId = candidate.generateUniqueId(); 
            addSubscription(candidate);
        }
        return uniqueId;
    }

    @Override
    public String toString() {
        // toString leaves out deviceId and the subscriptions, so printing never iterates the lazy
        // collection.
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("registrationId", getRegistrationId());
        b.append("deviceType", getDeviceType());
        b.append("osName", getOsName());
        b.append("osVersion", getOsVersion());
        b.append("userAgent", getDeviceUserAgent());
        return b.toString();
    }

    public void fromDeviceDetails(final DeviceDetails deviceDetails) {
        setOsName(deviceDetails.getOsName());
        setOsVersion(deviceDetails.getOsVersion());
        setDeviceUserAgent(deviceDetails.getUserAgent());
        // The device type is stored as the enum constant's name, so deviceDetails.getDeviceType()
        // must be non-null. The registration id and the subscriptions are left unchanged.
        setDeviceType(deviceDetails.getDeviceType().name());
    }

}
