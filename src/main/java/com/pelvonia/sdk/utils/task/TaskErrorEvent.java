package com.pelvonia.sdk.utils.task;

/**
 * An event executed from the Task Queue with an error from a Task.
 */
public class TaskErrorEvent extends TaskEvent {

	private final TaskError taskError;

	/**
	 * No null check here; unlike TaskResponseEvent, a null error is accepted.
	 */
	public TaskErrorEvent(TaskError taskError) {
		this.taskError = taskError;
	}

	public TaskError getError() {
		return taskError;
	}

	@Override
	public TaskEventType getEventType() {
		return TaskEventType.ERROR;
	}

}
