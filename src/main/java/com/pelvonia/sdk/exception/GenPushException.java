/*
 * Unchecked base error for the SDK, built from a message only.
 */
package com.pelvonia.sdk.exception;

public class GenPushException extends RuntimeException {
	
	
	public GenPushException(String message) {
		super(message);
	}

}
