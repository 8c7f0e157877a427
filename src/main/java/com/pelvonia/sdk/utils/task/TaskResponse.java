package com.pelvonia.sdk.utils.task;

/**
 * Represents a response from a Task.
 */
public abstract class TaskResponse {

    /**
     * Two independent queries; nothing here forces them to be opposites.
     */
    public abstract boolean isSuccessful();

    public abstract boolean hasErrors();


}
