package com.pelvonia.sdk.chat.exception;

/**
 * This Exception is triggered when creating a chat and the request was not completed successfully
 * the cause of this is explained in the description.
 *
 */

public class ChatCreationException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public ChatCreationException(final String exception) {
        super(exception);
    }
}
