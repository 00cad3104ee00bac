/*
 * Holds one subscribed device as application id, device type and registration id, as built from
 * query rows by the subscriber retrieval callback. Equality and hashing over all three fields let
 * equal devices be recognised in hash-based collections.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

/**
 * DTO class holding details for subscribed devices.
 *
 */
public final class SubscriberDTO {

    private final int applicationId;
    private final String deviceType;
    private final String registrationId;

    /**
     * Constructor.
     * @param applicationId the application id.
     * @param deviceType the device type.
     * @param registrationId the device registration id.
     */
    public SubscriberDTO(int applicationId, String deviceType, String registrationId) {
        // deviceType must not be null, because intern() is called on it below and would throw a
        // NullPointerException.
        this.applicationId = applicationId;
        // Use string interning to reduce memory footprint
        this.deviceType = deviceType.intern();
        this.registrationId = registrationId;
    }

    int getApplicationId() {
        return applicationId;
    }

    String getRegistrationId() {
        return registrationId;
    }

    String getDeviceType() {
        return deviceType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each step multiplies the running value by 31 and adds the next field, letting int
        // overflow wrap. For example, applicationId 5 gives 31*1+5 = 36, then 36*31 + deviceType
        // hash, and that sum times 31 plus the registrationId hash.
        result = prime * result + applicationId;
        result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
        result = prime * result + ((registrationId != null) ? registrationId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts as equal and only turns false on a mismatch. The same object is equal at once.
        // Otherwise the classes must match exactly, then the fields are compared in order:
        // applicationId, deviceType, registrationId. These are the same fields hashCode uses, so
        // equal objects share a hash.
        boolean result = true;
        if (this != obj) {
            if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                SubscriberDTO other = (SubscriberDTO) obj;
                if (applicationId != other.applicationId) {
                    result = false;
                } else {
                    // Two null device types count as equal. A mismatch here returns false directly
                    // instead of setting result.
                    if (deviceType == null) {
                        if (other.deviceType != null) {
                            return false;
                        }
                    } else if (!deviceType.equals(other.deviceType)) {
                        return false;
                    }
                    if (registrationId == null) {
                        if (other.registrationId != null) {
                            result = false;
                        }
                    } else if (!registrationId.equals(other.registrationId)) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
