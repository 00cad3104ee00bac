package com.valtero.services.mobile.pns.subscription.api;

/**
 * Raised when the subscription store cannot carry out a request.
 */
public class SubscriptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SubscriptionException(final String message) {
        super(message);
    }

    public SubscriptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
