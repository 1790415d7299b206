package com.vk.push.common.task;

/**
 * Callback registered through Task.addOnFailureListener for a failed task.
 */
public interface OnFailureListener {

    /**
     * Called if the Task fails.
     *
     * @param exception The error that caused the Task to fail.
     */
    void onFailure(Exception exception);
}
