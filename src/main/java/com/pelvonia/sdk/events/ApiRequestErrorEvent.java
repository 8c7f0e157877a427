/*
 * Wraps a failed API call's exception as a task error event, keeping the original exception
 * alongside the TaskError derived from it.
 */
package com.pelvonia.sdk.events;

import com.pelvonia.sdk.utils.task.TaskError;
import com.pelvonia.sdk.utils.task.TaskErrorEvent;

public final class ApiRequestErrorEvent extends TaskErrorEvent {
	
	private final Exception exception;
	
	public ApiRequestErrorEvent(Exception exception) {
		// The exception's hashCode becomes the error code and its message the text. A null
		// exception throws NullPointerException here.
		super(new TaskError(exception.hashCode(), exception.getMessage()));
		this.exception = exception;
	}
	
	public Exception getException() {
		return this.exception;
	}
}
