package com.vk.push.common.task;

/**
 * Callback registered through Task.addOnSuccessListener; T matches the task's result type.
 */
public interface OnSuccessListener<T> {

    /**
     * Called if the Task finishes successfully.
     *
     * @param result The result of the Task.
     */
    void onSuccess(T result);
}
