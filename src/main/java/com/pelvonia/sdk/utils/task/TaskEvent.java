package com.pelvonia.sdk.utils.task;

/**
 * Represents an event executed from the Task Queue.
 */
public abstract class TaskEvent {

	/**
	 * Returns the type of event
	 * 
	 * @return TaskEventType with the type of event
	 */
	public abstract TaskEventType getEventType();

	/**
	 * Describes types of event executed from the Task Queue.
	 */
	public enum TaskEventType {
		/**
		 * Each subclass returns one fixed type: ERROR for TaskErrorEvent, RESPONSE for
		 * TaskResponseEvent.
		 */
		RESPONSE, ERROR, EXCEPTION;
	}

}
