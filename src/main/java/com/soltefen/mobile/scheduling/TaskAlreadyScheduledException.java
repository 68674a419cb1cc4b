package com.soltefen.mobile.scheduling;

import com.soltefen.mobile.TaskExecutor;

/**
 * Thrown when trying to schedule a task while another task of the same type
 * is already scheduled.
 */
public final class TaskAlreadyScheduledException extends Exception {

    /**
     * Only assigned from outside; neither constructor sets conflictType.
     */
    public TaskExecutor.TaskState conflictType;
    public TaskExecutor.TaskKind taskType;

    /**
     * taskType must not be null, since name() is called on it.
     */
    public TaskAlreadyScheduledException(TaskExecutor.TaskKind taskType) {
        super("Task of type " + taskType.name() + " is already scheduled.");
        this.taskType = taskType;
    }

    /**
     * Leaves the message, taskType and conflictType all null.
     */
    public TaskAlreadyScheduledException() {
    }
}
