package com.pelvonia.sdk.utils.task;

import android.os.Handler;

/**
 * An entry of the Task Queue containing:
 * <p/>
 * Task: the task to be executed asynchronously Listener: when the task is
 * successfully executed handler necessary to execute the listener callback in
 * the creating thread
 */
public class TaskQueueElement<T extends Task, S extends TaskFinishedListener> {

    private T task;
    private S callback;
    private Handler handler;

    /**
     * Constructor for the Queue's entry
     */
    public TaskQueueElement(T task, S callback, Handler handler) {
        // A callback needs a handler to run on; a null callback may come with a null handler.
        // TaskQueue.addTask always supplies a handler before constructing, so this throws only on
        // direct construction.
        if (callback != null && handler == null) {
            throw new RuntimeException("a handler is needed to execute the callback");
        }
        this.task = task;
        this.callback = callback;
        this.handler = handler;
    }

    public T getTask() {
        return task;
    }

    public void setTask(T task) {
        this.task = task;
    }

    public S getCallback() {
        return callback;
    }

    public void setCallback(S callback) {
        this.callback = callback;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
