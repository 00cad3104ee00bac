package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushDevice;

/**
 * Factory class of <code>{@link PushDevice}</code> instances.
 * 
 * 
 */
final class Devices {

    private Devices() {
        // helper
    }

    /**
     * Builds an unsaved PushDevice from the device details and registration id, storing the device
     * type as its enum constant name.
     */
    static PushDevice createDevice(DeviceDetails deviceDetails, String registrationId) {
        PushDevice device = new PushDevice();
        // Calls name() on the device type, so a null device type throws here.
        device.setDeviceType(deviceDetails.getDeviceType().name());
        device.setDeviceUserAgent(deviceDetails.getUserAgent());
        device.setOsName(deviceDetails.getOsName());
        device.setOsVersion(deviceDetails.getOsVersion());
        device.setRegistrationId(registrationId);
        return device;
    }

}
