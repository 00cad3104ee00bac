package com.valtero.services.mobile.pns.subscription.api;

/**
 * Raised when a request breaks a rule of the store, such as the daily device threshold.
 */
public class ValidationException extends SubscriptionException {

    private static final long serialVersionUID = 1L;

    public ValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
