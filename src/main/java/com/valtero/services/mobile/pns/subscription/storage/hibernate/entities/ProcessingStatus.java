package com.valtero.services.mobile.pns.subscription.storage.hibernate.entities;

/**
 * Marketing campaign processing status.
 * 
 */
public enum ProcessingStatus {
    /**
     * Declaration order fixes ordinal(): PROCESSING is 0 and PROCESSED is 1.
     */
    PROCESSING, PROCESSED;
}
