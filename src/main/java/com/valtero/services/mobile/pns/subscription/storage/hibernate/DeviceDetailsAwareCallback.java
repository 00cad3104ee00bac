package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.mantis.performance.aspect.TracedMethod;
import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.PushDevice;

import java.io.Serializable;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Encapsulation of a Hibernate callback.
 * 
 * The focus is on persisting a device.
 * 
 * @param <T> return parameter of implementing callback.
 */
abstract class DeviceDetailsAwareCallback<T> implements HibernateCallback<T> {

    private static final String MONITORING_OPERATION_NAME = "database";
    private static final String MONITORING_SERVICE_NAME = "MobilePushEndpoint";

    /**
     * The logger is named after the runtime subclass, with a "c." prefix.
     */
    private final Logger LOG = LoggerFactory.getLogger("c." + this.getClass().getName());

    /**
     * Find the device identified by registration id.
     * 
     * @param session Hibernate Session.
     * @param registrationId Device's registration id.
     * 
     * @return Device object, or NULL if cannot be found.
     */
    @TracedMethod(
            operationName = MONITORING_OPERATION_NAME, 
            serviceName = MONITORING_SERVICE_NAME,
            tags = "CallType=retrieveDevice")
    private PushDevice retrieveDeviceForRegId(Session session, String registrationId) {
        // Returns null when no device has this registration id. uniqueResult throws if several
        // devices share it.
        final Criteria locateDevice = session.createCriteria(PushDevice.class);
        locateDevice.add(Restrictions.eq("registrationId", registrationId));
        return (PushDevice) locateDevice.uniqueResult();
    }

    /**
     * Save a device.
     * 
     * @param session Hibernate Session.
     * @param device Device to be saved.
     * 
     * @return deviceId, as a Serializable
     */
    @TracedMethod(
            operationName = MONITORING_OPERATION_NAME, 
            serviceName = MONITORING_SERVICE_NAME,
            tags = "CallType=saveDevice")
    private Serializable saveDevice(Session session, PushDevice device) {
        return session.save(device);
    }

    /**
     * Ensures device exists. If it doesn't then it creates and saves it.
     * 
     * Subclasses of this callback will use what this method returns as part of their processing.
     *  
     * @param session Hibernate Session.
     * @param registrationId Device's registration id.
     * @param deviceDetails Properties of Device.
     * 
     * @return Device created or retrieved from database
     */
    protected final PushDevice handleDeviceDetails(Session session, String registrationId, DeviceDetails deviceDetails) {
        // An existing device is returned unchanged and deviceDetails is ignored. deviceDetails
        // must be non-null only when the device has to be created.
        PushDevice device = retrieveDeviceForRegId(session, registrationId);
        if (device == null) {
            device = createDevice(deviceDetails, registrationId);
            // save returns the generated identifier. The row itself may not be written until the
            // session flushes.
            Serializable deviceId = saveDevice(session, device);
            LOG.info("Will attempt to create device: deviceType={}, registrationId={}, deviceId={}.",
                    deviceDetails.getDeviceType(), registrationId, deviceId);
        }
        return device;
    }


    /**
     * Create a new device based on the device details and registration id provided.
     * 
     * @param details Device properties.
     * @param registrationId Device registration id.
     * @return A newly created device (unsaved).
     */
    private PushDevice createDevice(DeviceDetails details, String registrationId) {
        PushDevice device = new PushDevice();
        device.setRegistrationId(registrationId);
        device.fromDeviceDetails(details);
        return device;
    }

}
