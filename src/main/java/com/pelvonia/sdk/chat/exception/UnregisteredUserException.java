package com.pelvonia.sdk.chat.exception;

/**
 * Exception to be thrown if user data is missing.
 */
public final class UnregisteredUserException extends GenPushException {

    /**
     * Unchecked through GenPushException, so it can escape without a throws clause.
     */
    public UnregisteredUserException() {
        super("User must be registered before executing this action");
    }
}
