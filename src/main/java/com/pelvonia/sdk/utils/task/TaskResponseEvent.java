package com.pelvonia.sdk.utils.task;

/**
 * An event executed from the Task Queue with an actual response from a Task.
 */
public class TaskResponseEvent<T extends TaskResponse> extends TaskEvent {

    T response;

    boolean isSuccessful(){
        return response.isSuccessful();
    }

    boolean hasErrors(){
        return response.hasErrors();
    }

    public TaskResponseEvent(T response) {
        // Rejected here so isSuccessful and hasErrors can delegate without a null check.
        if (response == null)
            throw new RuntimeException("response can not be null");
        this.response = response;
    }

    public T getResponse() {
        return response;
    }

    @Override
    public TaskEventType getEventType() {
        return TaskEventType.RESPONSE;
    }

}
