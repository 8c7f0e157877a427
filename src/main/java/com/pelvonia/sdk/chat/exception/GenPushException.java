package com.pelvonia.sdk.chat.exception;

/**
 * Base unchecked exception of the chat SDK.
 *
 */
public class GenPushException extends RuntimeException {
    /**
     * Unchecked, so subclasses need no throws clause at call sites.
     */
    public GenPushException(final String message) {
        super(message);
    }
}
