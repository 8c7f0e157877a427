package com.pelvonia.sdk.utils.task;

/**
 * Listener that will notify when Task is finished
 * 
 * @param <R>
 *            Object returned when Task finished
 */
public interface TaskFinishedListener<R, E> {

	/**
	 * Once Task is completed, a R object will be returned
	 * 
	 * @param response
	 */
	public void onSuccess(R response);

	/**
	 * A E object will be returned when a task has failed
	 * 
	 * @param error
	 */
	public void onError(E error);

}
