package com.pelvonia.sdk.chat.exception;

/**
 * This exception is triggered in the case that there has been an error during the elimination of a
 * Chat, the description will detail the cause of the exception.
 *
 */

public final class DeleteChatException extends Exception {

    /**
     * This constructor will initialize the exception with an error description.
     *
     * @param description Cause of the exception.
     */
    public DeleteChatException(final String description) {
        super(description);
    }

    /**
     * This constructor will initialize the exception with an error description.
     *
     * @param exception will use this exception object to get the cause of the problem
     */
    public DeleteChatException(final Exception exception) {
        // Keeps only the toString text of the given exception, not the exception as cause. A null
        // argument throws NullPointerException.
        super(exception.toString());
    }
}
