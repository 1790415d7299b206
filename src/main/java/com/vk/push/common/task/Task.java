package com.vk.push.common.task;

/**
 * Represents an asynchronous operation.
 */
public abstract class Task<T> {

    /**
     * @return true if this task has completed.
     */
    public abstract boolean isComplete();

    /**
     * @return true if this task has completed successfully.
     */
    public abstract boolean isSuccessful();

    /**
     * Return the value of the completed task.
     *
     * @return The result of the Task, if it has completed.
     */
    public abstract T getResult();

    /**
     * Returns the exception thrown by the Task.
     *
     * @return The exception that caused the Task to fail, if any.
     */
    public abstract Exception getException();

    /**
     * Adds a listener that will be called if the Task completes successfully.
     *
     * @param listener The listener to be called on success.
     * @return This Task.
     */
    public abstract Task<T> addOnSuccessListener(OnSuccessListener<T> listener);

    /**
     * Adds a listener that will be called if the Task fails.
     *
     * @param listener The listener to be called on exception.
     * @return This Task.
     */
    public abstract Task<T> addOnFailureListener(OnFailureListener listener);
}
