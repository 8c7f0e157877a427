package com.pelvonia.sdk.utils.task;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Runs queued tasks one at a time in insertion order, each on a new thread; the head stays in the
 * list until its task finishes.
 */
public abstract class TaskQueue<T extends Task, S extends TaskFinishedListener>
        implements ObjectQueueWithCallback<T, S> {

    private final LinkedList<TaskQueueElement<T, S>> elements = new LinkedList<TaskQueueElement<T, S>>();

    protected final Handler TASK_QUEUE_HANDLER = new Handler(
            Looper.getMainLooper());

    private boolean taskRunning = false;

    @Override
    public void add(T entry, S callback) {
        add(entry, callback, null);
    }

    @Override
    public void add(T entry, S callback, Handler h) {
        addTask(entry, callback, h);
    }

    @Override
    public int size() {
        return elements.size();
    }

    private synchronized void addTask(T task, S callback, Handler h) {

        //Callbacks of a thread without a looper (such as a queue's worker) go to the main thread
        if (Looper.myLooper() == null && h == null) {
            h = TASK_QUEUE_HANDLER;
        }

        if (callback != null && h == null) {
            // A callback without a handler gets one bound to the calling thread's looper.
            h = new Handler();
        }
        TaskQueueElement<T, S> element = new TaskQueueElement<T, S>(task, callback, h);
        elements.add(element);
        executeNext();
    }

    public TaskQueueElement<T, S> peek() {
        // Throws NoSuchElementException when the queue is empty.
        return elements.getFirst();
    }

    /**
     * Execute next element in queue.
     * Synchronized to prevent two concurrent calls from being launched.
     */
    private synchronized void executeNext() {

        //Post to main queue handler
        TASK_QUEUE_HANDLER.post(new Runnable() {

            @Override
            public void run() {
                // The running check and set both happen on the main thread, so only one worker
                // starts at a time; if busy, the next task is started from taskFinished instead.
                // A post whose task an earlier worker already ran finds the queue empty.
                if (!anyTaskRunning() && elements.size() != 0) {
                    taskRunning = true;
                    executeInBackground();
                }
            }
        });

    }

    /**
     * Spawns a new thread and executes the task and the callback in background.
     */
    private void executeInBackground() {
        // Runnable to execute task and callback in background
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Execute task on background
                T task = peek().getTask();
                // The worker reads the head it was started for; that head is removed only after
                // executeTask returns.
                Handler callbackHandler = peek().getHandler();
                S callback = peek().getCallback();
                executeTask(task, callback, callbackHandler);
                // Task finished
                taskFinished();
            }
        };

        // Spawn a new thread to execute the task in background
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Determines whether a Task in queue is currently running
     */
    private boolean anyTaskRunning() {
        return taskRunning;
    }

    /**
     * Task is completed, release thread and execute next element.
     */
    private synchronized void taskFinished() {
        // Remove current element
        removeFirst();
        // If there are more elements to process, execute them
        if (elements.size() != 0) {
            executeNext();
        }

    }

    /**
     * Removes the head of the queue and marks no task as running.
     */
    private void removeFirst() {
        elements.remove(peek());

        //release looper if not in main thread
        if (Looper.myLooper() != null && !Looper.myLooper().equals(Looper.getMainLooper())) {
            // Quits only a non-main looper owned by the current thread.
            Looper.myLooper().quit();
        }
        taskRunning = false;
    }

    /**
     * Runs on the worker thread; handler is the one stored with the element and may be null when
     * there is no callback.
     */
    protected abstract void executeTask(T task, S callback, Handler handler);

}
