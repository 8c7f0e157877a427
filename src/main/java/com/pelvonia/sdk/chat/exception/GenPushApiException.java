package com.pelvonia.sdk.chat.exception;

/**
 * Exception for API errors, optionally wrapping the original cause.
 *
 */
public class GenPushApiException extends GenPushException {
    public GenPushApiException(final String message) {
        super(message);
    }

    /**
     * Copies the message and keeps the exception as cause, preserving its stack trace.
     */
    public GenPushApiException(final Exception exception) {
        super(exception.getMessage());
        this.initCause(exception);
    }
}
