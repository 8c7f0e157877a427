/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.pelvonia.sdk.exception;

public class ChatNotProvisionedException extends Exception{
	
	
	public ChatNotProvisionedException(String message) {
		super(message);
	}

}
