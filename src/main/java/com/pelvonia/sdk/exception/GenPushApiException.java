/*
 * Unchecked API error; the Exception constructor copies the cause's message and records it as the
 * cause.
 */
package com.pelvonia.sdk.exception;

public class GenPushApiException extends GenPushException {
	
	public GenPushApiException(String message) {
		super(message);
	}
	
	public GenPushApiException(Exception ex) {
		super(ex.getMessage());
		initCause(ex);
	}

}
