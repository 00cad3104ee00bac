package com.valtero.services.mobile.pns.subscription.api;

/**
 * The status of the campaign data processing. With one of the following values:
 * <pre>
 * <ul>
 * <li>{@link ProcessingStatus#PROCESSING}</li>
 * <li>{@link ProcessingStatus#PROCESSED}</li>
 * </ul>
 * </pre>
 */
public enum ProcessingStatus {

    /**
     * A campaign that is being processed.
     */
    PROCESSING,

    /**
     * A campaign with all of its data processed.
     */
    PROCESSED
}
