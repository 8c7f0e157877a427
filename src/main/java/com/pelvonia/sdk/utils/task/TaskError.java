/*
 * Immutable value pairing a failed task's numeric code with its message, both fixed when it is
 * built.
 */
package com.pelvonia.sdk.utils.task;

/**
 * The code and message of a Task that failed, carried by a TaskErrorEvent.
 */
public class TaskError {

	private final int code;
	private final String message;

	public TaskError(int code, String message) {
		this.code = code;
		this.message = message;
	}

}
