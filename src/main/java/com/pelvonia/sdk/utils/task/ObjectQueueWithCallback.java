package com.pelvonia.sdk.utils.task;

import android.os.Handler;

/**
 * Interface for a Queue Data structure.
 */
public interface ObjectQueueWithCallback<T, S> {

	/**
	 * Adds a element to the queue.
	 * 
	 * @param t
	 *            to be added
	 */
	public void add(T t, S s);

	/**
	 * Same as add(t, s), with the Handler to store with the entry.
	 */
	public void add(T t, S s, Handler handler);

	/**
	 * Returns the size of the Queue.
	 * 
	 * @return the size of the Queue.
	 */
	public int size();

}
