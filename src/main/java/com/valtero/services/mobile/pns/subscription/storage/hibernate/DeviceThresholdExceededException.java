/*
 * Unchecked Hibernate exception for a registration id that exceeded its device threshold. The id
 * is put in the message.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import org.hibernate.HibernateException;

/**
 * 
 * Device threshold.
 *
 */
public final class DeviceThresholdExceededException extends HibernateException {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -2117320253610904485L;

    public DeviceThresholdExceededException(String regId) {
        super("Device threshold exceeded for registration id " + regId);
    }

}
