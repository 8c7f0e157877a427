package com.pelvonia.sdk.chat.exception;

/**
 * The application can throw this exception when a problem occurs sending the message
 *
 */
public class SendMessageException extends Exception {
    /**
     * Checked exception; the message should describe why sending failed.
     */
    public SendMessageException(final String exception) {
        super(exception);
    }
}
