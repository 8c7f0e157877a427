package com.pelvonia.sdk.utils.task;

/**
 * @param <I> Input object needed to accomplish the Task
 * @param <R> Returned object when the Task is successfully completed
 */
public interface Task<I, R extends TaskResponse> {
	/**
	 * Declared to throw any Exception, so callers must catch or propagate it.
	 */
	R execute(I input) throws Exception;
}
